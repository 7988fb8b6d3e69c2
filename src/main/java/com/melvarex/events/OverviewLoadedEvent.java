package com.melvarex.events;

/*
* Notification that the overview has been loaded
* */
public class OverviewLoadedEvent {
    /**
     * Holds no state; receivers react only to the event type.
     */
    public OverviewLoadedEvent() {
    }
}
