/*
 * Stand-in for the Smart AdServer SDK (test classpath only, see the README): only the members that the app
 * reaches by reflection (DataWebServicesHelper.initSASConfigurationIfAvailable). Written from those calls.
 */
package com.smartadserver.android.library.util;

import android.content.Context;

public class SASConfiguration {

    private static final SASConfiguration sharedInstance = new SASConfiguration();

    private int siteId;

    public static SASConfiguration getSharedInstance() {
        return sharedInstance;
    }

    public void configure(Context context, int siteId) {
        this.siteId = siteId;
    }

    /** Ads are served only once configure() was called with the placement's site id */
    public static boolean isConfigured(long siteId) {
        return sharedInstance.siteId > 0 && sharedInstance.siteId == siteId;
    }
}
