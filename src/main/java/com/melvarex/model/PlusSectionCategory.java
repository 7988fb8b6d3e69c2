/*
 * Groups menu items, each a title, icon URL and UIAction, under a fixed category title; the
 * constructor starts an empty list and addLink appends items in call order.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

import java.util.ArrayList;
import java.util.List;

public class PlusSectionCategory
{
    private final String title;
    private final List<PlusSectionMenuItem> plusSectionMenuItemList;

    public String getTitle()
    {
        return title;
    }

    public PlusSectionCategory(String title)
    {
        this.title = title;
        plusSectionMenuItemList = new ArrayList<>();
    }

    public void addLink(PlusSectionMenuItem plusSectionMenuItem)
    {
        plusSectionMenuItemList.add(plusSectionMenuItem);
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in this
     * category.
     */
    public List<PlusSectionMenuItem> getPlusSectionMenuItemList()
    {
        return plusSectionMenuItemList;
    }


    public static class PlusSectionMenuItem
    {
        public String title;
        public String iconUrl;
        public UIAction action;
    }
}
