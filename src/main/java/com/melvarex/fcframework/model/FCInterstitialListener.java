package com.melvarex.fcframework.model;

/**
 * Callback for the interstitial; only a click is reported through this interface.
 */
public interface FCInterstitialListener {
    /**
     * Triggered when the user has clicked on the Interstitial.
     */
    void onAdClicked();

}
