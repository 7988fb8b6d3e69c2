package com.melvarex.events;

/*
* Notification that the data has been loaded
* */
public class DataLoadedEvent {
    /**
     * Holds no state, so any two instances are interchangeable.
     */
    public DataLoadedEvent() {
    }
}
