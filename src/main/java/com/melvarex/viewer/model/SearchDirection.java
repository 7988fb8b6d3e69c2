package com.melvarex.viewer.model;

/**
 * Possible searching directions
 */
public enum SearchDirection{
    FORWARD,
    BACKWARD,
    /**
     * NONE is a value in its own right, so callers must handle it too.
     */
    NONE
}
