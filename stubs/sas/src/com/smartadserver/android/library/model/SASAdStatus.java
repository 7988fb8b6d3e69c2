/*
 * Stand-in for the Smart AdServer SDK (test classpath only, see the README): SASInterstitialHelper shows the
 * interstitial when the status is the third constant, the loaded one.
 */
package com.smartadserver.android.library.model;

public enum SASAdStatus {
    NOT_AVAILABLE,
    LOADING,
    READY,
    SHOWING
}
