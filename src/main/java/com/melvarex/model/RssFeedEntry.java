/*
 * Overview entry that carries the URL of an RSS feed.
 */
package com.melvarex.model;

public class RssFeedEntry extends OverviewEntry
{
    public String feedURL;
}
