package com.melvarex.viewer.events;

/**
 * Notify after success of page loading
 */
public class PageLoadedEvent {
}
