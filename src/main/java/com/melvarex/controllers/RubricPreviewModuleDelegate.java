/*
 * Shows a horizontal row of issue covers for one rubric and keeps those covers in sync with
 * download progress. configureRubricPreviewView picks the first displayable issues, keeping
 * issueList and issueContentIdList parallel so the same index names the same issue, cover adapter
 * and cover view. handleDownloadEvent maps an event's content id to that index and updates only
 * that cover, while refreshCovers rebuilds every cover adapter from the current issue state.
 * Clicks on a cover run the issue action, and the plus button or the slot after the last cover
 * open the rubric screen.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.Issue;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.util.ArrayList;
import java.util.List;

public class RubricPreviewModuleDelegate extends ContextWrapper {
    private RubricPreviewEntry rubricPreviewEntry;
    private HorizontalCoverListWidget horizontalCoverListWidget;
    /**
     * Parallel to issueContentIdList: entry i of each belongs to the same cover at position i.
     */
    private final List<Issue> issueList = new ArrayList<>();
    private final List<String> issueContentIdList = new ArrayList<>();

    public RubricPreviewModuleDelegate(Context context){
        super(context);
    }

    public void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry, HorizontalCoverListWidget horizontalCoverListWidget, boolean isFirstRubricPreview) {
        final GenericMagDataHolder myDataHolder = GenericMagDataHolder.getSharedInstance();

        this.rubricPreviewEntry = rubricPreviewEntry;
        // The rubric's display range caps how many covers are taken from the entry's content ids.
        final int nbItemsDisplayed  = myDataHolder.getRubricById(rubricPreviewEntry.rubricId).getOverviewIssueDisplayRange();

        //get issueList
        for (int row = 0; (row < rubricPreviewEntry.getDisplayedContentIds().size()) && (row < nbItemsDisplayed); row++) {
            final Issue issue = myDataHolder.getIssueByContentId(rubricPreviewEntry.getDisplayedContentIds().get(row));
            // Nil issues are skipped in both lists, so a cover index can differ from its position
            // in getDisplayedContentIds.
            if (!issue.isNil()) {
                issueList.add(issue);
                issueContentIdList.add(rubricPreviewEntry.getDisplayedContentIds().get(row));
            }
        }

        this.horizontalCoverListWidget = horizontalCoverListWidget;

        // Accessibility
        if (isFirstRubricPreview){
            horizontalCoverListWidget.setContentDescription(getString(R.string.first_rubric_preview_view));
        }


        final HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter = new HorizontalCoverListWidget.HorizontalCoverListAdapter();
        // The shortcut is shown only when the rubric holds more issues than are displayed, e.g. 10
        // issues with a range of 4.
        horizontalCoverListAdapter.isShortcutViewShown = rubricPreviewEntry.issueCount > nbItemsDisplayed;
        horizontalCoverListAdapter.title = rubricPreviewEntry.title;
        horizontalCoverListAdapter.accessibilityDescription = getString(R.string.access_rubric_description,rubricPreviewEntry.title);

        for (Issue issue : issueList){
            final IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
            horizontalCoverListAdapter.addCoverViewAdapter(issueBinderVisitor.getFullAdapterForCoverThumb());
        }

        horizontalCoverListWidget.setTag(R.string.view_tag_key,rubricPreviewEntry.identifier);
        horizontalCoverListWidget.setHorizontalCoverListCallback(horizontalCoverListCallback);
        horizontalCoverListWidget.fillViewWithData(horizontalCoverListAdapter);

    }

    public void handleDownloadEvent(final IssueDownloadEvent event){
        // indexOf gives -1 for ids not in the preview and the first index if an id appears twice.
        final int indexOfIssueList = issueContentIdList.indexOf(event.getIssueContentId());

        // Only issues shown in the preview have a cover to update
        if (indexOfIssueList < 0 || indexOfIssueList >= issueList.size()){
            return;
        }

        final Issue issue = issueList.get(indexOfIssueList);
        final IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
        // The adapter is replaced even when no cover view exists, so a later redraw uses the new
        // state.
        horizontalCoverListWidget.updateViewAdapterAtIndex(issueBinderVisitor.getFullAdapterForCoverThumb(),indexOfIssueList);
        final IssueCoverView issueCoverView = horizontalCoverListWidget.getCoverViewAtIndex(indexOfIssueList);
        // When getCoverViewAtIndex returns null the widget refreshes that position itself;
        // otherwise the event is applied directly to the live cover view.
        if (issueCoverView == null){
            horizontalCoverListWidget.refreshCoverAtIndex(indexOfIssueList);
        }else {
            final DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(event);
            downloadEventVisitor.visit(issueCoverView);
        }
    }

    public void refreshCovers(){
        final HorizontalCoverListWidget.HorizontalCoverListAdapter horizontalCoverListAdapter = horizontalCoverListWidget.getHorizontalCoverListAdapter();
        final List<IssueCoverView.IssueCoverViewAdapter> adapterList = horizontalCoverListAdapter.getCoverViewAdaptersList();
        // Walks the widget's adapter list and replaces each entry in place with one rebuilt from
        // issueList at the same index, which relies on the two lists having matching order and
        // length.
        for (int i = 0; i < adapterList.size(); i++){
            final Issue issue = issueList.get(i);
            final IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
            horizontalCoverListAdapter.getCoverViewAdaptersList().set(i,issueBinderVisitor.getFullAdapterForCoverThumb());
        }
        horizontalCoverListWidget.fillViewWithData(horizontalCoverListAdapter);
    }

    private final HorizontalCoverListWidget.HorizontalCoverListCallback horizontalCoverListCallback = new HorizontalCoverListWidget.HorizontalCoverListCallback() {
        @Override
        public void onPlusButtonClicked(String moduleId) {
            openRubricScreen(moduleId);
        }

        @Override
        public void onItemClickedAtIndex(String moduleId, int i) {
            // An index equal to the cover count is the slot after the last cover and opens the
            // rubric screen, like the plus button.
            if (i == issueList.size()){
                openRubricScreen(moduleId);
            }else {
                final Issue issue = issueList.get(i);
                final OnIssueAction issueAction = new OnIssueAction(getBaseContext());
                issueAction.actionPerformedOnCover(issue);
            }
        }

        private void openRubricScreen(String moduleId){
            final UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            // The module id is passed through as the rubric id for the OPEN_RUBRIC_VIEW action.
            uiAction.addParameter("rubricId",moduleId);
            UIActionManager.performUIAction(getBaseContext(),uiAction);
        }
    };


}
