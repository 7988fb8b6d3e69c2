/*
 * Overview entry previewing a rubric: it keeps two ordered lists of content ids, offered and
 * displayed, filled through the add methods, alongside the display range, rubric id and issue
 * count.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class RubricPreviewEntry extends OverviewEntry
{
    private final List<String> offeredIssuesContentIds;
    private final List<String> displayedIssuesContentIds;
    public int overviewIssueDisplayRange;
    public String rubricId;
    public int issueCount;

    /**
     * Both lists allow duplicates and null, and the getters return them directly rather than
     * copies.
     */
    public RubricPreviewEntry()
    {
        offeredIssuesContentIds = new ArrayList<>();
        displayedIssuesContentIds = new ArrayList<>();
    }

    public void addOfferedContentId(String id)
    {
        offeredIssuesContentIds.add(id);
    }

    public List<String> getOfferedContentIds()
    {
        return offeredIssuesContentIds;
    }

    public void addDisplayedContentId(String id)
    {
        displayedIssuesContentIds.add(id);
    }

    public List<String> getDisplayedContentIds()
    {
        return displayedIssuesContentIds;
    }

}
