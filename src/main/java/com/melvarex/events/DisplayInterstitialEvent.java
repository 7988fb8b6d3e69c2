package com.melvarex.events;

import com.melvarex.fcframework.model.FCAdType;

public class DisplayInterstitialEvent {

    /**
     * Both fields are final and stored as given; the constructor does not check either for null.
     */
    private final FCAdType fcAdType;
    private final String adName;

    /**
     * Holds information about an interstitial to be displayed.
     *
     * @param fcAdType the type of ad to display
     * @param adName   the name of the ad to be displayed
     */
    public DisplayInterstitialEvent(FCAdType fcAdType, String adName) {
        this.fcAdType = fcAdType;
        this.adName = adName;
    }

    public FCAdType getFcAdType() {
        return fcAdType;
    }

    public String getAdName() {
        return adName;
    }
}
