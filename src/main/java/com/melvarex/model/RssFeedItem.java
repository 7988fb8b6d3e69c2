/*
 * Holds one parsed item of an RSS feed: mostly public fields set by the code that reads the feed,
 * plus a fixed item id and a list of tags. Two nested enums turn string values from the feed into
 * an item type and an access level, each falling back to a default for unknown input.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RssFeedItem
{
    public String author;
    public String authorDescription;
    public String title;
    public String subtitle;
    public long publishedOn;
    public AccessPermission accessPermission;
    public long duration;
    public String description;
    public String imageLink;
    public String mediaUrl;
    public String articleLink;
    public String articlePaidLink;
    public String articleFreeLink;
    public String commentsURL;
    public int commentsCount;
    public FeedItemType rssFeedItemType;
    /**
     * Identity of the item; equals compares this id alone, ignoring every other field.
     */
    private final String rssItemId;
    private final List<String> tagsList;


    public RssFeedItem(String rssItemId)
    {
        this.rssItemId = rssItemId;
        tagsList = new ArrayList<>();
    }

    public String getRssItemId()
    {
        return rssItemId;
    }

    /**
     * Returns the live list, so tags are added through it.
     */
    public List<String> getTagsList()
    {
        return tagsList;
    }

    @Override
    public boolean equals(Object obj)
    {
        return (getClass() == obj.getClass() && TextUtils.equals(((RssFeedItem) obj).rssItemId, this.rssItemId));
    }

    public enum FeedItemType
    {
        WEB, VIDEO, AUDIO, IMAGE;

        /**
         * Matching is exact and lowercase only; "Video", null or any unknown value gives WEB.
         */
        public static FeedItemType fromString(String str)
        {
            if (TextUtils.equals(str, "video"))
                return VIDEO;
            if (TextUtils.equals(str, "audio"))
                return AUDIO;

            if (TextUtils.equals(str, "image"))
                return IMAGE;

            return WEB;
        }
    }

    public enum AccessPermission
    {
        FREE, STORE_SUBSCRIBERS, EDITOR_SUBSCRIBERS, ALL_SUBSCRIBERS;

        /**
         * Unknown or null strings map to FREE, so an item with no permission value is treated as
         * free.
         */
        public static AccessPermission fromString(String str)
        {
            if (TextUtils.equals(str, "allSubscribers"))
                return ALL_SUBSCRIBERS;
            if (TextUtils.equals(str, "storeSubscribers"))
                return STORE_SUBSCRIBERS;
            if (TextUtils.equals(str, "editorSubscribers"))
                return EDITOR_SUBSCRIBERS;

            return FREE;
        }
    }
}
