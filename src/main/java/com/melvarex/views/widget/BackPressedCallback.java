/*
 * Declares a single no-argument notification method for implementers to supply.
 */
package com.melvarex.views.widget;

public interface BackPressedCallback {
    void onBackButtonPressed();
}
