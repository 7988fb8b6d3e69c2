/*
 * Chooses normal or reduced indicator sizing for CoverLayerView.
 */
package com.melvarex.views.cover;

public enum CoverSize {
    NORMAL,
    LARGE
}
