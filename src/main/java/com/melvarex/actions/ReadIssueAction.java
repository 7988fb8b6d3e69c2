/*
 * Opens a stored issue in ReaderActivity, either in full or as a timed preview. execute reloads
 * the issue from local storage and stops if it is absent or still queued for download. It then
 * picks the play mode from ownership. Preview mode loads preview data and either shows a popup
 * with the preview length or starts the reader at once. Standard mode lets the content update
 * check start the reader through its callback. startReaderForIssue packs reading options, caller
 * parameters and the decryption key into the intent extras, then sends an analytics tag.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.CheckContentUpdateManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.vanlife.R;

import java.util.Map;

public class ReadIssueAction extends ContextWrapper {

    private final PreviewManager previewManager;
    private final CheckContentUpdateManager issueUpdateManager;
    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
    /**
     * Holds the stored copy of the issue, not the object passed to execute; execute assigns it
     * before any path can reach startReaderForIssue.
     */
    private Issue issue;
    private IssuePlayMode issuePlayMode;
    /**
     * Extra reader options merged into the reader bundle. It stays empty unless the two-argument
     * execute supplies some, and the last ones supplied stay in place for later calls on the same
     * object.
     */
    private Bundle params;

    public ReadIssueAction(Context base) {
        super(base);
        issueUpdateManager = new CheckContentUpdateManager(base);
        // The callback reads the issue field when it fires, not when it is registered, so it uses
        // the issue set by the latest execute.
        issueUpdateManager.setIssueUpdateManagerCallback(() -> startReaderForIssue(issue));
        previewManager = PreviewManager.getPreviewManager();
        params = new Bundle();
    }

    public void execute(Issue targetIssue){
        issue = localStorageManager.getStoredIssueByContentId(targetIssue.contentId);

        if(!localStorageManager.isIssueOnStorage(issue) ||
                DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)){
            return;
        }

        // Ownership is checked on the caller's object, and an issue that is not owned opens only
        // as a preview.
        issuePlayMode = secureDataHandler.isIssueOwned(targetIssue) ? IssuePlayMode.STANDARD : IssuePlayMode.PREVIEW;

        if(issuePlayMode == IssuePlayMode.PREVIEW){
            previewManager.loadData(() -> {
                // When this returns true, the popup is shown and its button starts the reader;
                // otherwise the reader starts at once.
                if(previewManager.previewSessionNotStartedYetForContentId(issue.contentId)){
                    showPreviewIsActivatedPopup();
                }else{
                    startReaderForIssue(issue);
                }
            });
        }else if(issuePlayMode == IssuePlayMode.STANDARD){
            // Any preview recorded for this contentId is removed once the issue is owned.
            previewManager.removePreviewForContentId(issue.contentId);

            // The reader is started from the update manager's callback
            issueUpdateManager.checkUpdateForOnDeviceIssue(issue);

            UserFeedbackManager userFeedbackManager = new UserFeedbackManager(getBaseContext());
            userFeedbackManager.incrementReadCount();
        }
    }

    public void execute(Issue targetIssue,Bundle params){
        this.params = params;
        execute(targetIssue);
    }

    private void showPreviewIsActivatedPopup() {
        int[] previewDuration = previewManager.getDurationInMinutesAndSeconds(issue.getPreviewDurationInSeconds());

        String durationInMinutes = getResources().getQuantityString(R.plurals.minutes, previewDuration[0], previewDuration[0]);
        String durationInSeconds = getResources().getQuantityString(R.plurals.seconds, previewDuration[1], previewDuration[1]);

        // A zero part is left out. For example, [1, 30] gives both strings joined by a space, [2,
        // 0] gives only the minutes string, [0, 45] gives only the seconds string, and [0, 0]
        // gives an empty string.
        String previewDurationString = durationInMinutes;
        if(previewDuration[0] > 0 && previewDuration[1] > 0){
            previewDurationString = String.format("%s %s", durationInMinutes, durationInSeconds);
        }else if(previewDuration[0] <= 0){
            if (previewDuration[1] > 0) {
                previewDurationString = durationInSeconds;
            }else{
                previewDurationString = "";
            }
        }

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.free_preview))
                .withMessage(getString(R.string.preview_popup_message, previewDurationString))
                .setPositiveButton(R.string.validate, () -> startReaderForIssue(issue))
                .build()
                .showDialog();
    }

    private void startReaderForIssue(Issue targetIssue) {

        Intent readerIntent = new Intent(getBaseContext(), ReaderActivity.class);
        Bundle readerBundle = new Bundle();

        readerBundle.putString("contentId", targetIssue.contentId);
        readerBundle.putString("PLAY_MODE", issuePlayMode.toString());
        // In preview mode, the price is added and the preview is recorded with its duration each
        // time the reader starts.
        if(issuePlayMode == IssuePlayMode.PREVIEW){
            String price = secureDataHandler.getPriceForProductId(targetIssue.productId);
            readerBundle.putString("ISSUE_PRICE", price);
            previewManager.addPreviewForContentId(targetIssue.contentId, targetIssue.getPreviewDurationInSeconds());
        }

        // Caller parameters are added before the fixed keys below, so a caller value for any of
        // those keys is overwritten.
        if(!params.isEmpty()){
            readerBundle.putAll(params);
        }

        readerBundle.putBoolean("SEARCH_ENABLED", targetIssue.isInReaderSearchEnabled());
        readerBundle.putString("ID_FOR_PUBLISHER", targetIssue.idForPublisher);
        readerBundle.putString("CONTENT_DATE", targetIssue.publicationDate);

        // The indexes and reflow flags are true only when the issue has that content and it is
        // downloaded locally.
        readerBundle.putBoolean("HAS_INDEXES", targetIssue.hasIndexes && localStorageManager.areIndexesDownloadedForIssue(targetIssue));
        readerBundle.putBoolean("HAS_TABLE_OF_CONTENTS", targetIssue.hasTableOfContents);
        readerBundle.putBoolean("HAS_REFLOW", targetIssue.hasReflow && localStorageManager.isReflowDownloadedForIssue(targetIssue));
        // Reader properties come after the fixed flags, so they can override the keys above but
        // not PDF_DECRYPTION_KEY, ISSUE_DIR_PATH or DOCUMENT_NAME.
        for(Map.Entry<String, String> entry : targetIssue.getReaderProperties().entrySet()){
            readerBundle.putString(entry.getKey(), entry.getValue());
        }
        readerBundle.putString("PDF_DECRYPTION_KEY", targetIssue.pdfDecryptionKey);
        readerBundle.putString("ISSUE_DIR_PATH", targetIssue.getLocalStoragePath());
        readerBundle.putString("DOCUMENT_NAME", targetIssue.pdfName);

        readerIntent.putExtras(readerBundle);
        startActivity(readerIntent);

        AnalyticTag analyticTag = AnalyticTag.newInstance("\u00e9dition_lue");
        analyticTag.addParameter("code", targetIssue.idForPublisher);
        analyticTag.addParameter("contentId", targetIssue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    public enum IssuePlayMode {
        STANDARD,
        PREVIEW
    }
}
