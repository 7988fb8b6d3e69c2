/*
 * Overview entry holding web links in the order added; the getter returns the live list rather
 * than a copy.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class WebLinksEntry extends OverviewEntry
{
    private final List<WebLink> webLinkList;

    public WebLinksEntry()
    {
        webLinkList = new ArrayList<>();
    }

    public void addWebLink(WebLink webLink)
    {
        webLinkList.add(webLink);
    }

    public List<WebLink> getWebLinkList()
    {
        return webLinkList;
    }
}
