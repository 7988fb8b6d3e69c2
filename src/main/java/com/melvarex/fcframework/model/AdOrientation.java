/*
 * Maps an ad's supported orientation to and from a short code: "P" is portrait, "L" is landscape,
 * anything else is ANY.
 */
package com.melvarex.fcframework.model;

import android.text.TextUtils;

public enum AdOrientation {
    PORTRAIT_ONLY,
    LANDSCAPE_ONLY,
    ANY;

    public static AdOrientation fromString(String typeString) {
        if (TextUtils.equals(typeString, "P")) { return PORTRAIT_ONLY; }
        if (TextUtils.equals(typeString, "L")) { return LANDSCAPE_ONLY; }
        return ANY;
    }

    @Override
    public String toString() {
        if (this == PORTRAIT_ONLY) { return "P"; }
        if (this == LANDSCAPE_ONLY) { return "L"; }
        // ANY is written as "PL", which fromString reads back as ANY because it matches neither
        // single code.
        return "PL";
    }
}
