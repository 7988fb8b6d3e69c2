package com.melvarex.reader.reflow;

/**
 * Event carrying a new zoom factor.
 */
public class ZoomChangedEvent {
    /**
     * Immutable. The value is stored exactly as given, with no range check.
     */
    private final float zoomFactor;

    public ZoomChangedEvent(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }
}
