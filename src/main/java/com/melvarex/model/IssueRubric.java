/*
 * Groups issues under a rubric id and a display name. It keeps an ordered list of related content
 * ids without duplicates and a separate list of offered ids that is replaced as a whole. A display
 * range of 0 becomes 12, and rubrics compare and count as nil by rubricId alone.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class IssueRubric implements NullObject {
    private final String rubricId;
    private final List<String> relatedContentIdsList;
    private final List<String> offeredContentIdsList;
    private String rubricName;
    private int overviewIssueDisplayRange;

    public IssueRubric(final String rubricId) {
        this.rubricId = rubricId;
        this.rubricName = "";
        this.relatedContentIdsList = new ArrayList<>();
        this.offeredContentIdsList = new ArrayList<>();
    }

    public String getRubricId() {
        return this.rubricId;
    }

    public String getRubricName() {
        return this.rubricName;
    }

    public void setRubricName(final String rubricName) {
        this.rubricName = rubricName;
    }

    /**
     * Returns the live list, so changes made by callers alter the rubric.
     */
    public List<String> getOfferedContentIdsList() {
        return offeredContentIdsList;
    }

    /**
     * Replaces the offered ids rather than merging, so passing ["a"] after ["b", "c"] leaves
     * ["a"].
     */
    public void addOfferedContentIds(final List<String> contentIdsList) {
        if (!offeredContentIdsList.isEmpty()) {
            offeredContentIdsList.clear();
        }
        offeredContentIdsList.addAll(contentIdsList);
    }

    /**
     * Returns the first position i, below both the related-id count and issuesList's size, where
     * issuesList holds an issue with the given contentId, or -1 when none matches.
     */
    public int getIssueIndexByContentId(final List<Issue> issuesList, final String contentId) {
        for (int i = 0; i < relatedContentIdsList.size(); i++) {
            if (i < issuesList.size() && TextUtils.equals(issuesList.get(i).contentId, contentId)) {
                return i;
            }
        }
        return -1;
    }

    public int getIssueCount() {
        return this.relatedContentIdsList.size();
    }

    public int getOverviewIssueDisplayRange() {
        return overviewIssueDisplayRange;
    }

    /**
     * Only exactly 0 becomes 12; negative values are stored unchanged.
     */
    public void setOverviewIssueDisplayRange(final int overviewIssueDisplayRange) {
        this.overviewIssueDisplayRange = overviewIssueDisplayRange;
        if (overviewIssueDisplayRange == 0) {
            this.overviewIssueDisplayRange = 12;
        }
    }

    /**
     * Uses a linear contains check, keeping first-insertion order and ignoring repeats.
     */
    public void addRelatedContentId(final String contentId) {
        if (!this.relatedContentIdsList.contains(contentId)) {
            this.relatedContentIdsList.add(contentId);
        }
    }

    public void addRelatedContentIdsList(final List<String> contentIdsList) {
        for (String contentId : contentIdsList) {
            addRelatedContentId(contentId);
        }
    }

    public List<String> getRelatedContentIdsList() {
        return this.relatedContentIdsList;
    }

    @Override
    public boolean equals(Object o) {
        if (getClass() != o.getClass()) {
            return false;
        }
        return TextUtils.equals(((IssueRubric) o).rubricId, rubricId);
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(this.rubricId);
    }
}
