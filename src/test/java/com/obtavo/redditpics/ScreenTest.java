package com.obtavo.redditpics;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.After;
import org.junit.Before;

/** Screens start without pro, and nothing stays bought after a test. */
public abstract class ScreenTest {
    /**
     * Every test starts with the pro flag off.
     */
    @Before
    public void notPro() {
        RedditConstants.setProUpgrade(false);
    }

    /**
     * Purchases marked in a test are cleared so they cannot reach the next one.
     */
    @After
    public void nothingBought() {
        BillingProcessor.clearPurchases();
    }
}
