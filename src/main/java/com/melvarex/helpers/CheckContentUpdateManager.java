/*
 * Decides whether an issue stored on the device needs newer parts and asks the user to download
 * them. checkUpdateForOnDeviceIssue stores the local issue and its catalog entry in shared fields.
 * With the device flag in AppParameters set, it first sends the issue id and timestamp to a
 * webservice under a 3000 ms timeout. When the reply shows a newer catalog issue, the stored issue
 * file is refreshed and the UI step is posted back to the main looper. The UI step fills the
 * catalog issue's list of parts to download, then shows a dialog or reports issueIsUpToDate
 * through the weakly held callback.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.os.HandlerCompat;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.events.WorkerEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.ProgressSnackBarHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper so getString, getApplicationContext and getBaseContext resolve against
 * the Context given to the constructor.
 */
public class CheckContentUpdateManager extends ContextWrapper {

    /**
     * issueIsUpToDate is also what the caller gets for a service or network error, a timeout, and
     * a declined or dismissed update dialog.
     */
    public interface IssueUpdateManagerCallback {
        void issueIsUpToDate();
    }

    private final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();

    private final ProgressSnackBarHelper progressSnackBarHelper;
    private final Timer timer;
    /**
     * Runs once, 3000 ms after the request starts, unless a reply cancels the timer first. It
     * aborts the call and posts onNetworkError to the main looper, so handleError runs on the main
     * thread like a normal failure.
     */
    private final TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            webserviceProxy.cancelWebserviceCall();
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> webserviceProxyCallback.onNetworkError(0, 0));
        }
    };
    private WebserviceProxy webserviceProxy;
    /**
     * Read at each notification; when get() returns null the notification is skipped.
     */
    private WeakReference<IssueUpdateManagerCallback> issueUpdateManagerCallbackWeakReference;
    private IssueUpdateManagerCallback issueUpdateManagerCallback; // held while the check runs: callers keep no reference to it

    /**
     * Both issue fields are overwritten by each check or refresh and are read by the callbacks,
     * helper methods and dialog lambdas. onDeviceIssue holds the local metadata and upToDateIssue
     * holds the catalog entry with the same contentId.
     */
    private Issue onDeviceIssue;
    private Issue upToDateIssue;

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int responseCode, boolean fromCache, JSONObject response) {

            // Cancelled first so the timeout task cannot produce a second outcome after a real
            // reply.
            timer.cancel();

            if (progressSnackBarHelper.isSnackBarShown()) {
                progressSnackBarHelper.dismissProgressSnackBar();
            }

            try {
                // When parsing reports true, upToDateIssue is looked up again by contentId, so the
                // checks below use the holder's current entry.
                boolean result = FetchContentJSONParser.parseIssuesList(response);

                if (result) {
                    upToDateIssue = genericMagDataHolder.getIssueByContentId(upToDateIssue.contentId);
                }

                // Compares only issue-level timestamps: a catalog value of 1700 against a local
                // 1600 leads to a refresh, while equal values count as up to date.
                if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {

                    // The file write and event post run inside Utils.executeTask, and the dialog
                    // work is posted back to the main looper afterwards.
                    Utils.executeTask(() -> {

                        // refreshLocalIssueData repeats the same timestamp test against the same
                        // catalog entry. When it passes, the file was rewritten and the
                        // stored-issues map is rebuilt.
                        if (refreshLocalIssueData(onDeviceIssue)) {
                            LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap();
                        }

                        EventBus.getDefault().post(new WorkerEvent("refresh_library_task"));

                        HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                            // on the main thread
                            determineIssuePartsToBeUpdated();

                            if (upToDateIssue.hasPartsToBeDownloaded()) {
                                // Both timestamps are 0 when neither the issue nor its document
                                // has a recorded download. In that case only the forceful dialog,
                                // which has no decline option, is shown.
                                if (onDeviceIssue.issueTimestamp == 0 && onDeviceIssue.pdfTimestamp == 0) {
                                    showForcefulUpdateDialog();
                                } else {
                                    showUpdateDialog();
                                }
                            } else {
                                if (issueUpdateManagerCallbackWeakReference.get() != null) {
                                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                                }
                            }
                        });

                    });
                } else {
                    if (issueUpdateManagerCallbackWeakReference.get() != null) {
                        issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                    }
                }
            } catch (JSONException e) {
                // On a parse failure the exception is reported and the caller is never notified;
                // the snack bar has already been dismissed.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }

        @Override
        public void onServiceError(int responseCode, JSONObject response) {
            handleError();
        }

        @Override
        public void onNetworkError(int reason, int statusCode) {
            handleError();
        }

        // Shared by service errors, network errors and the timeout; any failure is treated like an
        // up-to-date result.
        private void handleError() {
            timer.cancel();

            progressSnackBarHelper.dismissProgressSnackBar();
            if (issueUpdateManagerCallbackWeakReference.get() != null) {
                issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
            }
        }
    };

    public CheckContentUpdateManager(Context base) {
        super(base);

        progressSnackBarHelper = new ProgressSnackBarHelper(base);

        timer = new Timer();

        // Starts empty so get() returns null and outcomes are dropped until
        // setIssueUpdateManagerCallback is called.
        issueUpdateManagerCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Must be called before checkUpdateForOnDeviceIssue, or no outcome reaches the caller.
     */
    public void setIssueUpdateManagerCallback(IssueUpdateManagerCallback issueUpdateManagerCallback) {
        issueUpdateManagerCallbackWeakReference = new WeakReference<>(issueUpdateManagerCallback);
        this.issueUpdateManagerCallback = issueUpdateManagerCallback;
    }

    /**
     * Returns true when the catalog issueTimestamp is newer and the stored JSON was rewritten; it
     * still returns true if a JSONException occurs. It also overwrites the shared issue fields.
     */
    public boolean refreshLocalIssueData(Issue issueToRefresh) {
        onDeviceIssue = issueToRefresh;
        upToDateIssue = genericMagDataHolder.getIssueByContentId(onDeviceIssue.contentId);

        if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {
            // The local per-part values are saved here because fillObjectFromJSON overwrites them
            // with catalog values, and they are restored right after.
            long issueTimestamp = onDeviceIssue.issueTimestamp;
            long coverTimestamp = onDeviceIssue.coverTimestamp;
            String currentPdfUrl = onDeviceIssue.pdfURL;
            long pdfTimestamp = onDeviceIssue.pdfTimestamp;
            long indexesTimestamp = onDeviceIssue.indexesTimestamp;
            long enrichmentTimestamp = onDeviceIssue.enrichmentTimestamp;
            long reflowTimestamp = onDeviceIssue.reflowTimestamp;
            boolean isSupplement = onDeviceIssue.isSupplement;
            String parentContentId = onDeviceIssue.parentContentId;

            try {
                onDeviceIssue.fillObjectFromJSON(upToDateIssue.parseToJSON());

                // keep the local download state of the issue parts
                onDeviceIssue.pdfTimestamp = pdfTimestamp;
                onDeviceIssue.pdfURL = currentPdfUrl;
                onDeviceIssue.indexesTimestamp = indexesTimestamp;
                onDeviceIssue.coverTimestamp = coverTimestamp;
                onDeviceIssue.enrichmentTimestamp = enrichmentTimestamp;
                onDeviceIssue.reflowTimestamp = reflowTimestamp;
                onDeviceIssue.isSupplement = isSupplement;
                onDeviceIssue.parentContentId = parentContentId;

                // While any part is still outdated, the old issueTimestamp is put back so later
                // checks still see the issue as outdated. Example: local issue 100, catalog issue
                // 200, catalog indexes 50 against local 40 keeps 100; with no outdated part, the
                // issue takes 200.
                if (shouldUpdatePdf() || upToDateIssue.indexesTimestamp > indexesTimestamp || upToDateIssue.enrichmentTimestamp > enrichmentTimestamp || upToDateIssue.reflowTimestamp > reflowTimestamp) {
                    onDeviceIssue.issueTimestamp = issueTimestamp;
                }

                // Persists the merged metadata encrypted, as contentId plus ".json", under the
                // issue's local storage path.
                GenericFileUtils.saveEncryptedDataInExternalStorage(onDeviceIssue.getLocalStoragePath(), onDeviceIssue.contentId + ".json", onDeviceIssue.parseToJSON().toString());

            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true for a newer pdfTimestamp or a changed file name guessed from the URLs. For
     * example, equal timestamps but URLs ending in issue_v2.pdf and issue.pdf still return true.
     */
    private boolean shouldUpdatePdf() {
        String upToDateFileName = URLUtil.guessFileName(upToDateIssue.pdfURL, null, null);
        String localFileName = URLUtil.guessFileName(onDeviceIssue.pdfURL, null, null);

        return upToDateIssue.pdfTimestamp > onDeviceIssue.pdfTimestamp || !TextUtils.equals(upToDateFileName, localFileName);
    }

    public void checkUpdateForOnDeviceIssue(Issue onDeviceIssue) {
        this.onDeviceIssue = onDeviceIssue;
        upToDateIssue = genericMagDataHolder.getIssueByContentId(onDeviceIssue.contentId);

        if (AppParameters.IS_MOZZO_READER_DEVICE) {
            progressSnackBarHelper.showProgressSnackWithMessage(getString(R.string.opening_issue));

            Map<String, String> headerParameters = new HashMap<>();

            List<String> contentIds = new ArrayList<>();
            contentIds.add(onDeviceIssue.contentId);
            // Both values use List.toString, so one id and one timestamp are sent as bracketed
            // strings such as "[1600]".
            headerParameters.put("contentIds", contentIds.toString());

            List<Long> contentTs = new ArrayList<>();
            contentTs.add(onDeviceIssue.issueTimestamp);
            headerParameters.put("contentTs", contentTs.toString());

            webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CHECK_CONTENT_UPDATE_URL).withParameters(headerParameters).responseCallback(webserviceProxyCallback).build();
            // Scheduled before the call starts, so a slow call is cut off 3000 ms later.
            timer.schedule(timerTask, 3000);
            webserviceProxy.callWebservice();

        } else {
            // Without the webservice step, the stored issue file is not refreshed, and the parts
            // are judged against the catalog already held in memory.
            determineIssuePartsToBeUpdated();

            if (upToDateIssue.hasPartsToBeDownloaded()) {
                if (onDeviceIssue.issueTimestamp == 0 && onDeviceIssue.pdfTimestamp == 0) {
                    showForcefulUpdateDialog();
                } else {
                    showUpdateDialog();
                }
            } else {
                if (issueUpdateManagerCallbackWeakReference.get() != null) {
                    issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
                }
            }

        }
    }

    /**
     * Rebuilds the catalog issue's download list from scratch. A part the catalog lists but that
     * is missing on disk gets its local timestamp and the issueTimestamp set to 0, which forces
     * both checks below to pass. Example: catalog reflowTimestamp 300 with no reflow on disk leads
     * to local 0, and 300 > 0 adds REFLOW. These changes happen in memory only.
     */
    private void determineIssuePartsToBeUpdated() {
        upToDateIssue.clearToBeDownloadedParts();

        if (upToDateIssue.hasIndexes && !localStorageManager.areIndexesDownloadedForIssue(onDeviceIssue)) {
            onDeviceIssue.indexesTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        if (upToDateIssue.hasEnrichment && !localStorageManager.areEnrichmentDownloadedForIssue(onDeviceIssue)) {
            onDeviceIssue.enrichmentTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        if (upToDateIssue.hasReflow && !localStorageManager.isReflowDownloadedForIssue(onDeviceIssue)) {
            onDeviceIssue.reflowTimestamp = 0;
            onDeviceIssue.issueTimestamp = 0;
        }

        // Parts are only compared once the issue as a whole is older than the catalog.
        if (upToDateIssue.issueTimestamp > onDeviceIssue.issueTimestamp) {

            if (shouldUpdatePdf()) {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
            }

            if (upToDateIssue.indexesTimestamp > onDeviceIssue.indexesTimestamp) {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.INDEXES);
            }

            if (upToDateIssue.enrichmentTimestamp > onDeviceIssue.enrichmentTimestamp) {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.ENRICHMENT);
            }

            if (upToDateIssue.reflowTimestamp > onDeviceIssue.reflowTimestamp) {
                upToDateIssue.addPartToBeDownloaded(Issue.PartToDownload.REFLOW);
            }
        }
    }

    /**
     * Offers only an OK button that downloads upToDateIssue with its part list; the caller's
     * callback is never notified from this dialog.
     */
    private void showForcefulUpdateDialog() {
        MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.update_issue_title))
                .withMessage(getString(R.string.forceful_update_issue_message));
        materialDialogBuilder.setPositiveButton(R.string.ok, () -> DownloadIssueAction.execute(getBaseContext(), upToDateIssue));

        MaterialDialog materialDialog = materialDialogBuilder.build();

        materialDialog.showDialog();
    }

    /**
     * Declining or triggering the dialog callback both route to cancelUpdate; accepting starts the
     * download instead.
     */
    private void showUpdateDialog() {
        MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.update_issue_title))
                .withMessage(getString(R.string.update_issue_message));
        materialDialogBuilder.setPositiveButton(R.string.yes, () -> DownloadIssueAction.execute(getBaseContext(), upToDateIssue));
        materialDialogBuilder.setNegativeButton(R.string.no_thanks, this::cancelUpdate);

        MaterialDialog materialDialog = materialDialogBuilder.build();

        materialDialog.setMaterialDialogCallback(this::cancelUpdate);
        materialDialog.showDialog();
    }

    /**
     * Reports up to date so the caller can continue with the local copy.
     */
    private void cancelUpdate() {
        if (issueUpdateManagerCallbackWeakReference.get() != null) {
            issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
        }
    }
}
