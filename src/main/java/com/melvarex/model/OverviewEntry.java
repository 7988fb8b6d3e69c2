/*
 * Abstract base for overview entries that carry an identifier, a title and an entry type. Two
 * entries of the same concrete class are equal when their identifiers match, and an entry counts
 * as nil until its entryType is set.
 */
package com.melvarex.model;

import android.text.TextUtils;

public abstract class OverviewEntry implements NullObject {
    public String identifier;
    public String title;
    public EntryType entryType;

    @Override
    public boolean equals(Object o) {
        if (getClass() != o.getClass()) {
            return false;
        }
        return TextUtils.equals(((OverviewEntry) o).identifier, identifier);
    }

    @Override
    public boolean isNil() {
        return this.entryType == null;
    }

    public enum EntryType {
        A_LA_UNE,
        RUBRIC_SHORTCUT,
        SUBSCRIPTION_HIGHLIGHT,
        RUBRIC_PREVIEW,
        HIGHLIGHT,
        BANNER,
        ASSOCIATED_APPLICATIONS,
        SAS_BANNER,
        RSS_FEED,
        WEB_LINKS,
        INFO,
        NONE
    }
}
