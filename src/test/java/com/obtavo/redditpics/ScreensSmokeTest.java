package com.obtavo.redditpics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class ScreensSmokeTest {
    @Test
    public void home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.mainList);
        assertTrue(list.getAdapter().getCount() > 0);
    }
}
