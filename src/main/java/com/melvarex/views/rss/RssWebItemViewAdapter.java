/*
 * Adds description and accessibility text fields to the base feed item.
 */
package com.melvarex.views.rss;

public class RssWebItemViewAdapter extends RssFeedItemViewAdapter {
    public String description;
    public String accessibilityDescription;
}
