/*
 * Parses a search mode string: "web" and "none" match exactly, and anything else, null included,
 * gives READER_ONLY rather than NONE.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum SearchMode
{
    NONE, WEB, READER_ONLY;

    public static SearchMode fromString(String str)
    {
        if (TextUtils.equals(str, "web"))
            return WEB;
        if (TextUtils.equals(str, "none"))
            return NONE;

        return READER_ONLY;
    }
}
