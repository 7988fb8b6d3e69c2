/*
 * Parses a subscription type: only the exact string STORE gives STORE; everything else, null
 * included, gives EDITOR.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum SubscriptionType
{
    EDITOR, STORE;


    public static SubscriptionType fromString(String str) {
        if (TextUtils.equals(str, "STORE"))
            return STORE;

        return EDITOR;
    }
}
