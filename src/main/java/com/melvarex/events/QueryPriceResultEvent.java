package com.melvarex.events;

/**
 * Result of a price query, telling whether new price data is available.
 */
public class QueryPriceResultEvent {

    private final boolean areNewDataAvailable;

    /**
     * Fixed at construction; false means no new price data arrived.
     */
    public QueryPriceResultEvent(boolean areNewDataAvailable) {
        this.areNewDataAvailable = areNewDataAvailable;
    }

    public boolean areNewDataAvailable() {
        return areNewDataAvailable;
    }
}
