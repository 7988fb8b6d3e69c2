/*
 * Pairs a tag with two independent flags: whether data loaded and whether it changed.
 */
package com.melvarex.events;

public class RssFeedLoadedEvent {
    private final String tag;
    private final boolean dataLoaded;
    private final boolean dataUpdated;

    public RssFeedLoadedEvent(String tag, boolean dataLoaded, boolean dataUpdated) {
        this.tag = tag;
        this.dataLoaded = dataLoaded;
        this.dataUpdated = dataUpdated;
    }

    public boolean areDataLoaded() {
        return dataLoaded;
    }

    public boolean areDataUpdated() {
        return dataUpdated;
    }

    public String getTag() {
        return tag;
    }
}
