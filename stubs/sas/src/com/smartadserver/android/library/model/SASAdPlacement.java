/*
 * Stand-in for the Smart AdServer SDK (test classpath only, see the README): the placement of an ad, as
 * SASBannerLayout.fillViewWithData and SASInterstitialHelper.displaySASInterstitial build it by reflection.
 */
package com.smartadserver.android.library.model;

public class SASAdPlacement {

    private final long siteId;
    private final String pageId;
    private final long formatId;

    public SASAdPlacement(long siteId, String pageId, long formatId, String keywordTargeting) {
        this(siteId, pageId, formatId, keywordTargeting, false);
    }

    public SASAdPlacement(long siteId, String pageId, long formatId, String keywordTargeting, boolean master) {
        this.siteId = siteId;
        this.pageId = pageId;
        this.formatId = formatId;
    }

    public long getSiteId() {
        return siteId;
    }

    @Override
    public String toString() {
        return "Ad " + siteId + "/" + pageId + "/" + formatId;
    }
}
