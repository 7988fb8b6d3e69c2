/*
 * Declares one boolean check a component answers when the back button is pressed.
 */
package com.melvarex.vanlife;

public interface BackButtonDelegate {
    boolean onBackButtonPressedEventHandled();
}
