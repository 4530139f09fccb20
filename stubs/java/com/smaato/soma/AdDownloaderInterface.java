/*
 * Stand-in for the Smaato SOMA SDK, with the members the ad library calls. No ad network is
 * contacted: a load fills the banner with one plain placeholder and reports success on the UI
 * thread.
 */
package com.smaato.soma;

public interface AdDownloaderInterface {
}
