/*
 * Callback with one method that receives a String argument.
 */
package com.melvarex.views.subscription;

public interface ActionButtonCallback {
    void onActionButtonPressedPressedAtIndex(String number);
}
