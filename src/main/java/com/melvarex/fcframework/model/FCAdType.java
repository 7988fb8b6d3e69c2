/*
 * An ad type read from text: only the exact string "interstitial" gives INTERSTITIAL, and null or
 * anything else gives BANNER.
 */
package com.melvarex.fcframework.model;

import android.text.TextUtils;

public enum FCAdType {
    BANNER,
    INTERSTITIAL;

    public static FCAdType fromString(String typeString) {
        if (TextUtils.equals(typeString, "interstitial")) { return INTERSTITIAL; }
        return BANNER;
    }
}
