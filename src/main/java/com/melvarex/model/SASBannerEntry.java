/*
 * Overview entry holding a banner's page id and numeric format id.
 */
package com.melvarex.model;

public class SASBannerEntry extends OverviewEntry
{
    public String pageId;
    public int formatId;
}
