/*
 * Holds the fields every feed row shares, and subclasses add row-specific data. Two instances are
 * equal only when they are the same class and their titles are equal, with two null titles
 * counting as equal.
 */
package com.melvarex.views.rss;

import android.text.TextUtils;

import com.melvarex.model.RssFeedItem;

public abstract class RssFeedItemViewAdapter {

    public RssFeedItem.FeedItemType feedItemType;
    public String title;
    public String imageUrl;
    public String comments;
    public String time;
    public String tag;
    public String author;
    public String authorDescription;
    public boolean areCommentsClickable;
    public boolean isLockVisible;

    @Override
    public boolean equals(Object obj) {
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RssFeedItemViewAdapter rssFeedItemViewAdapter = (RssFeedItemViewAdapter) obj;
        return TextUtils.equals(rssFeedItemViewAdapter.title, this.title);
    }

}
