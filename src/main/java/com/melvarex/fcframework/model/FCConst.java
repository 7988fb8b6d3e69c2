/*
 * Shared string constants: one fragment tag and two background image names, one for each
 * orientation.
 */
package com.melvarex.fcframework.model;

public class FCConst {
    public static final String INTERSTITIAL_FRAGMENT_TAG = "interstitial_fragment";
    public static final String BACKGROUND_PORTRAIT_NAME = "background_portrait_image";
    public static final String BACKGROUND_LANDSCAPE_NAME = "background_landscape_image";
}
