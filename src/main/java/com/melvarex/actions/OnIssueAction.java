/*
 * Opens the issue view for an issue through UIActionManager, using an OPEN_ISSUE_VIEW action whose
 * contentId parameter is the issue's contentId.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.model.Issue;

public class OnIssueAction extends ContextWrapper {
    public OnIssueAction(Context base) {
        super(base);
    }

    public void actionPerformedOnCover(Issue issue) {
        UIAction uiAction= new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        uiAction.addParameter("contentId", issue.contentId);
        UIActionManager.performUIAction(getBaseContext(), uiAction);
    }
}
