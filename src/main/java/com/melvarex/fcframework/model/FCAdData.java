/*
 * A plain mutable holder for one ad: its type, orientation, duration, redirect URL, image URLs and
 * local paths per orientation, a timestamp and two flags.
 */
package com.melvarex.fcframework.model;

public class FCAdData {
    public String campaignName;
    public FCAdType adType;
    public String redirectionURL;
    public int durationInSeconds;
    public AdOrientation adOrientation;
    public String portraitImageURL;
    public String landscapeImageURL;
    public long modificationTimestamp;
    public String portraitImagePath;
    public String landscapeImagePath;
    public boolean isContentDelivered;
    public boolean isMediaEnabled;
}
