/*
 * Callback that receives the new value of the pro-upgrade flag.
 */
package com.obtavo.redditpics;

public interface IFPBillingHandler {
    void onProUpgradeSet(boolean value);
}
