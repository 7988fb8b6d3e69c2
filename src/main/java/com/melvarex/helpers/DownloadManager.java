/*
 * Keeps an ordered queue of issues and downloads them one at a time through a bound download
 * service. Each issue's chosen parts are fetched in a fixed order: document, indexes, enrichment,
 * reflow. Each part is requested from the service, which answers with local broadcasts carrying a
 * status and a request id. The receiver uses these to update byte counters, launch the next part,
 * or drop the queue head on error, cancellation or success. Every installed part counts down a
 * latch sized to the issue's chosen parts; when it reaches zero the issue is reported successful
 * and the next queued one starts. The queue is saved as encrypted JSON after changes and reloaded
 * on creation, and progress is published through EventBus events and notifications.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.DownloadService;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as a retained fragment so its queue and service binding survive configuration changes.
 * onCreate must run before other methods, since it creates the queue, the helpers and the service
 * binding.
 */
public class DownloadManager extends Fragment {

    /**
     * Encrypted internal-storage file holding the JSON dump of the queue; it is written by
     * saveDownloadQueueToLocalStorage and read once in loadDumpedQueueFromLocalStorage.
     */
    private static final String DOWNLOADS_DUMP_FILE_NAME = "downloads_data_dump";
    /**
     * Partial part files sit next to the final files in the issue folder with "_tmp" appended, so
     * a part named "x.pdf" is looked up as "x.pdf_tmp". The length of that file is used both to
     * decide whether to resume and to estimate progress.
     */
    public static final String TMP_FILE_FORMAT = "%s_tmp";
    /**
     * Tag sent with each part request and echoed back in the "request_id" broadcast extra; the
     * receiver switches on these tags, so each part needs its own distinct value.
     */
    private static final int PDF_REQUEST_ID = 268;
    private static final int INDEXES_REQUEST_ID = 818;
    private static final int ENRICHMENT_REQUEST_ID = 269;
    private static final int REFLOW_REQUEST_ID = 270;

    /**
     * FIFO of issues. The head is the issue being downloaded or waiting to resume, and the rest
     * are pending. It is changed both from tasks run through Utils.executeTask and on the main
     * thread, hence a concurrent queue.
     */
    private Queue<Issue> issuesToDownloadQueue;
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Returned by getDownloadManager; onCreate overwrites it with the instance the framework
     * actually created.
     */
    private static DownloadManager downloadManager;
    private LocalStorageManager localStorageManager;
    private DownloadService downloadService;
    private boolean serviceBound;
    private IssueSetUpHandler issueSetUpHandler;
    private DownloadNotificationManager downloadNotificationManager;
    /**
     * Bytes received so far for each part of the current head, taken from progress broadcasts and
     * reset to zero whenever a download starts.
     */
    private long downloadedDataOfPdf;
    private long downloadedDataOfIndexes;
    private long downloadedDataOfEnrichment;
    private long downloadedDataOfReflow;
    /**
     * elapsedRealtime of the last posted progress event, used to throttle updates.
     */
    private long startTime;
    /**
     * Last posted percentage; a progress event is sent only when the value rises above it.
     */
    private int previousProgress;
    /**
     * Counts the parts of the current issue still to be installed; a new latch is created for each
     * issue in configureCountDownLatch.
     */
    private CountDownLatch countDownLatch;
    /**
     * True from the start of a download, or from any progress broadcast, until an error, stop,
     * cancel or success. It decides whether progress comes from the live counters or from tmp file
     * sizes.
     */
    private boolean isDownloadRunning;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to the service's local binder to reach the service object
            // directly. downloadService stays null until this runs, and both downloadIssueFile and
            // stopRunningDownloadWithAction dereference it.
            DownloadService.LocalBinder localBinder = (DownloadService.LocalBinder) binder;
            downloadService = localBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private final BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to 0 when missing; a value that matches no case is ignored.
            int result = intent.getIntExtra("result", 0);
            int requestId = intent.getIntExtra("request_id", 0);

            switch (result) {
                case DownloadService.STATUS_IN_PROGRESS:
                    isDownloadRunning = true;
                    // downloaded_size is the running total for that part, not a delta, so it
                    // replaces the stored count instead of adding to it.
                    long downloadedDataSize = intent.getLongExtra("downloaded_size", 0);
                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            downloadedDataOfPdf = downloadedDataSize;
                            reportIssueDownloadProgress();
                            break;
                        case INDEXES_REQUEST_ID:
                            downloadedDataOfIndexes = downloadedDataSize;
                            reportIssueDownloadProgress();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            downloadedDataOfEnrichment = downloadedDataSize;
                            reportIssueDownloadProgress();
                            break;
                        case REFLOW_REQUEST_ID:
                            downloadedDataOfReflow = downloadedDataSize;
                            reportIssueDownloadProgress();
                            break;
                    }
                    break;
                case DownloadService.STATUS_FINISHED:
                    // Finished broadcasts that arrive after the queue has emptied are dropped, so
                    // nothing is installed for the placeholder issue.
                    if (getIssueDownloadQueueHead().isNil()) {
                        return;
                    }
                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            onPdfDownloadComplete();
                            break;
                        case INDEXES_REQUEST_ID:
                            onIndexesDownloadComplete();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            onEnrichmentDownloadComplete();
                            break;
                        case REFLOW_REQUEST_ID:
                            // Reflow is last in the chain, so its completion only installs it; the
                            // install callback then counts down the latch.
                            issueSetUpHandler.installReflowOnDevice(getIssueDownloadQueueHead());
                            break;
                    }
                    break;
                // On error the head is dropped and reported FAILED; the remaining queued issues
                // are not started from here.
                case DownloadService.STATUS_ERROR:
                    isDownloadRunning = false;
                    Issue issue = getIssueDownloadQueueHead();
                    if (!issue.isNil()) {
                        String issueContentId = issue.contentId;
                        // contentId is read before poll, because the event needs the id of the
                        // issue being removed.
                        issuesToDownloadQueue.poll();
                        saveDownloadQueueToLocalStorage();
                        EventBus.getDefault().post(new IssueDownloadEvent(issueContentId, IssueDownloadEvent.DownloadState.FAILED));
                        downloadNotificationManager.cancelNotification();
                        showNoInternetToast();
                    }
                    break;
                // A stopped download keeps its issue at the head so it can be resumed.
                // isDownloadRunning is already false, so the progress attached to the PAUSED event
                // is computed from tmp file sizes on disk.
                case DownloadService.STATUS_STOPPED:
                    isDownloadRunning = false;
                    if (!getIssueDownloadQueueHead().isNil()) {
                        saveDownloadQueueToLocalStorage();
                        IssueDownloadEvent issueDownloadEvent = new IssueDownloadEvent(getIssueDownloadQueueHead().contentId, IssueDownloadEvent.DownloadState.PAUSED);
                        issueDownloadEvent.setProgress(getCurrentlyDownloadingIssueProgress());
                        EventBus.getDefault().post(issueDownloadEvent);
                        downloadNotificationManager.showDownloadPendingNotification(issuesToDownloadQueue.size());
                    }
                    break;
                case DownloadService.STATUS_CANCELLED:
                    isDownloadRunning = false;
                    // File cleanup is handed to Utils.executeTask, and the queue changes are then
                    // posted to the main looper. cleanIssueFilesAfterCancellation reads the queue
                    // head, so it must run before that head is polled.
                    Utils.executeTask(() -> {
                        cleanIssueFilesAfterCancellation();
                        Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
                        handler.post(() -> {
                            // The queue may have emptied while the cleanup ran.
                            if (getIssueDownloadQueueHead().isNil()) {
                                return;
                            }

                            String issueContentId = getIssueDownloadQueueHead().contentId;
                            issuesToDownloadQueue.poll();
                            EventBus.getDefault().post(new IssueDownloadEvent(issueContentId, IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED));
                            saveDownloadQueueToLocalStorage();
                            downloadNotificationManager.cancelNotification();
                            // Unlike the error path, a cancellation moves on to the next queued
                            // issue.
                            continueDownloadsIfAnyLeft();
                        });
                    });
                    break;
            }
        }
    };

    /**
     * Install callbacks from IssueSetUpHandler. All four share one path because the latch only
     * tracks how many parts remain, not which ones.
     */
    private final IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback = new IssueSetUpHandler.IssueSetUpHandlerCallback() {
        @Override
        public void reportPdfInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportIndexesInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportEnrichmentInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportReflowInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        private void reportSuccessAfterAllPartsDownloaded() {
            // The latch is null until the first startDownloadForIssue; callbacks that arrive
            // earlier are ignored.
            if (countDownLatch == null) {
                return;
            }

            countDownLatch.countDown();
            // Example: an issue with document and indexes gets a latch of 2. The document install
            // brings it to 1, and the indexes install brings it to 0, so the issue is reported
            // successful.
            if (countDownLatch.getCount() == 0) {
                reportIssueDownloadSuccess();
            }
        }
    };

    /**
     * Returns the instance stored by onCreate, or creates a plain one. A created instance has no
     * queue, helpers or service until the framework runs its onCreate.
     */
    public static DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }

        return downloadManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        // From here on the static accessor returns this framework-managed instance.
        downloadManager = this;
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        issuesToDownloadQueue = new ConcurrentLinkedQueue<>();
        issueSetUpHandler = new IssueSetUpHandler(genericMagDataHolder);
        issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);

        Intent intent = new Intent(genericMagDataHolder, DownloadService.class);
        // BIND_AUTO_CREATE starts the service if needed. The connection callback arrives
        // asynchronously, so downloadService is not yet set when onCreate returns.
        genericMagDataHolder.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        downloadNotificationManager = new DownloadNotificationManager(genericMagDataHolder);
        // Only "download_service_event" broadcasts sent through LocalBroadcastManager reach the
        // receiver.
        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(downloadEventReceiver, new IntentFilter("download_service_event"));
        // The read is asynchronous, so restored issues are appended after onCreate returns, behind
        // anything enqueued in the meantime.
        loadDumpedQueueFromLocalStorage();
    }

    private void loadDumpedQueueFromLocalStorage() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, DOWNLOADS_DUMP_FILE_NAME, savedData -> {
            // A missing or empty dump restores nothing.
            if (Utils.isEmptyString(savedData)) {
                return;
            }

            try {
                JSONArray downloadsJson = new JSONArray(savedData);
                Queue<Issue> anteriorDownloadsQueue = fillDownloadQueueFromJSON(downloadsJson);
                issuesToDownloadQueue.addAll(anteriorDownloadsQueue);
                // The temporary queue is only an intermediate holder; its issues now live in
                // issuesToDownloadQueue.
                anteriorDownloadsQueue.clear();
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        });
    }

    /**
     * Queue membership and head matching use Issue.equals. A request for the idle head restarts it
     * and then stops at the duplicate check. A request for any other issue that is already queued
     * does nothing.
     */
    public void downloadIssue(Issue issue) {
        // Resume the queue head if it is not downloading
        if (isDownloadRunning() == false && getIssueDownloadQueueHead().equals(issue)) {
            startDownloadForIssue(issue);
        }

        // Download already enqueued, ignore this request
        if (issuesToDownloadQueue.contains(issue)) {
            return;
        }

        // Only an empty queue starts a download at once, and only when the network is reachable.
        // Without a network the issue is not queued at all and a toast is shown. When the queue is
        // not empty, the issue is appended with a PENDING event and starts after the earlier
        // issues finish.
        if (issuesToDownloadQueue.isEmpty()) {
            if (Utils.isNetworkReachable(genericMagDataHolder)) {
                issuesToDownloadQueue.add(issue);
                startDownloadForIssue(issue);
            } else {
                showNoInternetToast();
            }
        } else {
            issuesToDownloadQueue.add(issue);
            IssueDownloadEvent issueDownloadEvent = new IssueDownloadEvent(issue.contentId, IssueDownloadEvent.DownloadState.PENDING);
            EventBus.getDefault().post(issueDownloadEvent);
        }
        // The queue is saved on every path past the duplicate check, including the no-network path
        // where it is unchanged.
        saveDownloadQueueToLocalStorage();
    }

    private void showNoInternetToast() {
        // The toast is skipped when the fragment is not attached, since requireContext would
        // throw.
        if (isAdded()) {
            Toast toast = Toast.makeText(requireContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void continueDownloadForIssue(Issue issue) {
        // Issues that are not queued are ignored; a queued issue is restarted through the same
        // path as a new start.
        if (!issuesToDownloadQueue.contains(issue)) {
            return;
        }
        startDownloadForIssue(issue);
    }

    public Issue getCurrentlyDownloadingIssue() {
        return getIssueDownloadQueueHead();
    }

    /**
     * When the queue is empty this returns a new Issue from the no-arg constructor, so callers
     * never get null and check isNil() instead.
     */
    private Issue getIssueDownloadQueueHead() {
        Issue issue = issuesToDownloadQueue.peek();
        return issue == null ? new Issue() : issue;
    }

    /**
     * Percentage is downloaded bytes times 100 divided by the summed sizes of the chosen parts.
     * Example: pdf 800 plus indexes 200 gives 1000, and 250 bytes received gives 25. A zero total
     * returns 0 to avoid dividing by zero.
     */
    private int getDownloadProgressForIssue(Issue issue) {
        int totalIssueFilesWeight = 0;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            totalIssueFilesWeight += issue.pdfSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            totalIssueFilesWeight += issue.indexesSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            totalIssueFilesWeight += issue.enrichmentSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            totalIssueFilesWeight += issue.reflowSize;
        }

        if (totalIssueFilesWeight == 0) {
            return 0;
        }

        long downloadedBytes = downloadedDataOfPdf + downloadedDataOfIndexes + downloadedDataOfEnrichment + downloadedDataOfReflow;

        // The live counters are zero or stale when nothing is running or no broadcast has arrived
        // yet, so the byte count is rebuilt from files on disk.
        if (isDownloadRunning == false || downloadedBytes == 0) {
            downloadedBytes = getDownloadedTmpSizeForIssue(issue);
        }

        // The multiplication happens before the division, in long arithmetic, and the result is
        // truncated toward zero.
        return (int) ((downloadedBytes * 100) / totalIssueFilesWeight);
    }

    public int getCurrentlyDownloadingIssueProgress() {
        return getDownloadProgressForIssue(getIssueDownloadQueueHead());
    }

    /**
     * Walks the parts in download order. Each part already installed adds its full size, and the
     * walk stops at the first part that has a tmp file, adding that file's length. Example:
     * document installed (800) and an indexes tmp of 50 bytes gives 850. Parts after that tmp file
     * are not counted.
     */
    private long getDownloadedTmpSizeForIssue(Issue issue) {
        long downloadedBytes = 0;
        File file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName));

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            if (file.exists()) {
                return downloadedBytes + file.length();
            }
            if (localStorageManager.isDocumentDownloadedForIssue(issue)) {
                downloadedBytes += issue.pdfSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.indexesFileName));
            if (file.exists()) {
                return downloadedBytes + file.length();
            }
            if (localStorageManager.areIndexesDownloadedForIssue(issue)) {
                downloadedBytes += issue.indexesSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.enrichmentFileName));
            if (file.exists()) {
                return downloadedBytes + file.length();
            }
            if (localStorageManager.areEnrichmentDownloadedForIssue(issue)) {
                downloadedBytes += issue.enrichmentSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.reflowFileName));
            if (file.exists()) {
                return downloadedBytes + file.length();
            }
            if (localStorageManager.isReflowDownloadedForIssue(issue)) {
                downloadedBytes += issue.reflowSize;
            }
        }

        return downloadedBytes;
    }

    public boolean isIssueInDownloadQueue(Issue issue) {
        // The null check covers an instance from getDownloadManager whose onCreate has not run.
        return issuesToDownloadQueue != null && issuesToDownloadQueue.contains(issue);
    }

    public List<Issue> getDownloadsList() {
        // Returns a copy in queue order; changing the list does not change the queue.
        return new ArrayList<>(issuesToDownloadQueue);
    }

    public boolean isDownloadRunning() {
        return isDownloadRunning;
    }

    private void startDownloadForIssue(Issue issue) {
        // An issue with a zero pdfSize is cancelled instead of started.
        if (issue.pdfSize == 0) {
            cancelDownload(issue);
            return;
        }

        // The counters are reset before the started event, so the progress it carries comes from
        // tmp files because downloadedBytes is zero.
        downloadedDataOfPdf = 0;
        downloadedDataOfIndexes = 0;
        downloadedDataOfEnrichment = 0;
        downloadedDataOfReflow = 0;
        previousProgress = 0;
        isDownloadRunning = true;
        sendDownloadStartedEvent(issue);

        File file = new File(issue.getLocalStoragePath());
        if (!file.exists()) {
            // Creates the issue folder and any missing parents so tmp files can be written into
            // it.
            file.mkdirs();
        }

        // The latch must exist before any part is installed below, because the install callbacks
        // count it down.
        configureCountDownLatch(issue);

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName));
            // A document already installed with the same pdfTimestamp and no partial file left is
            // counted as complete without installing it again.
            if ((file.exists() == false) && localStorageManager.getStoredIssueByContentId(issue.contentId).pdfTimestamp == issue.pdfTimestamp
                    && localStorageManager.isDocumentDownloadedForIssue(issue)) {
                downloadedDataOfPdf = issue.pdfSize;
                issueSetUpHandlerCallback.reportPdfInstallationComplete();
            }
            else if ((file.exists() == false) || ((file.exists()) && (file.length() < issue.pdfSize))) {
                // The tmp file is missing or shorter than pdfSize, so the document is requested
                // and the method stops. The later parts are launched from onPdfDownloadComplete
                // once the finished broadcast arrives.
                downloadIssueFile(PDF_REQUEST_ID, issue.pdfURL, issue.pdfSpareURL, issue.getLocalStoragePath());
                return;
            }
            else {
                // A tmp file at least pdfSize long is treated as complete and installed without
                // any network request.
                downloadedDataOfPdf = file.length();
                issueSetUpHandler.installPdfOnDevice(issue);
            }
        }

        // Each launch returns true when it sent a network request, which ends this method. False
        // means the part was installed from a complete tmp file, so the next chosen part is tried.
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES) && launchIndexesDownload()) {
            return;
        }
        else if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT) && launchEnrichmentDownload()) {
            return;
        }
        else if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    private void sendDownloadStartedEvent(Issue issue) {
        IssueDownloadEvent issueDownloadEvent = new IssueDownloadEvent(issue.contentId, IssueDownloadEvent.DownloadState.STARTED);
        // The progress attached here is nonzero when resuming from partial files.
        issueDownloadEvent.setProgress(getCurrentlyDownloadingIssueProgress());
        EventBus.getDefault().post(issueDownloadEvent);
    }

    /**
     * The service gets the target folder, a primary and a spare URL, and the request id it echoes
     * back in its broadcasts. The service must already be bound.
     */
    private void downloadIssueFile(int requestId, String downloadURL, String downloadSpareURL, String localIssuePath) {
        Bundle args = new Bundle();
        args.putString("download_action", "com.melvarex.vanlife.action.START_DOWNLOAD");
        args.putString("download_path", localIssuePath);
        args.putString("file_url", downloadURL);
        args.putString("spare_url", downloadSpareURL);
        args.putInt("request_id", requestId);
        downloadService.executeCommand(args);
    }

    /**
     * Sizes the latch to the number of chosen parts, for example 2 for document plus reflow, so
     * success waits for both install callbacks.
     */
    private void configureCountDownLatch(Issue issue) {
        int partCountToDownload = 0;
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            partCountToDownload++;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            partCountToDownload++;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            partCountToDownload++;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            partCountToDownload++;
        }

        countDownLatch = new CountDownLatch(partCountToDownload);
    }

    /**
     * Installs the document, then launches the first later part that the issue both has and has
     * chosen.
     */
    private void onPdfDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        issueSetUpHandler.installPdfOnDevice(issue);

        if (issue.hasIndexes && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            launchIndexesDownload();
        } else if (issue.hasEnrichment && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            launchEnrichmentDownload();
        } else if (issue.hasReflow && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }


    /**
     * Returns true when a network request was sent. Returns false when the queue is empty, or when
     * a tmp file at least indexesSize long exists, in which case the indexes are installed right
     * away.
     */
    private boolean launchIndexesDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return false;
        }

        File file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.indexesFileName));
        if ((file.exists() == false) || ((file.exists()) && (file.length() < issue.indexesSize))) {
            downloadIssueFile(INDEXES_REQUEST_ID, issue.indexesURL, issue.indexesSpareURL, issue.getLocalStoragePath());
            return true;
        }
        else {
            downloadedDataOfIndexes = file.length();
            issueSetUpHandler.installIndexesOnDevice(issue);
            return false;
        }
    }

    /**
     * Same chain step for the indexes: install them, then launch enrichment or reflow.
     */
    private void onIndexesDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        issueSetUpHandler.installIndexesOnDevice(issue);

        if (issue.hasEnrichment && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            launchEnrichmentDownload();
        } else if (issue.hasReflow && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Same contract as launchIndexesDownload, applied to the enrichment file and enrichmentSize.
     */
    private boolean launchEnrichmentDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return false;
        }

        File file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.enrichmentFileName));
        if ((file.exists() == false) || ((file.exists()) && (file.length() < issue.enrichmentSize))) {
            downloadIssueFile(ENRICHMENT_REQUEST_ID, issue.enrichmentURL, issue.enrichmentSpareURL, issue.getLocalStoragePath());
            return true;
        }
        else {
            downloadedDataOfEnrichment = file.length();
            issueSetUpHandler.installEnrichmentOnDevice(issue);
            return false;
        }
    }

    /**
     * Installs the enrichment, then launches the reflow if the issue has it and it was chosen.
     */
    private void onEnrichmentDownloadComplete() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        issueSetUpHandler.installEnrichmentOnDevice(issue);

        if (issue.hasReflow && issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Has no return value because reflow has no part after it; a complete tmp file is installed
     * directly.
     */
    private void launchReflowDownload() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        File file = new File(issue.getLocalStoragePath(), String.format(Locale.US, TMP_FILE_FORMAT, issue.reflowFileName));
        if ((file.exists() == false) || ((file.exists()) && (file.length() < issue.reflowSize))) {
            downloadIssueFile(REFLOW_REQUEST_ID, issue.reflowURL, issue.reflowSpareURL, issue.getLocalStoragePath());
        }
        else {
            downloadedDataOfReflow = file.length();
            issueSetUpHandler.installReflowOnDevice(issue);
        }
    }

    private void reportIssueDownloadProgress() {
        Issue issue = getIssueDownloadQueueHead();
        if (issue.isNil()) {
            return;
        }

        int downloadProgress = getCurrentlyDownloadingIssueProgress();
        // Posts only while running and when progress has risen, and then only if more than 150 ms
        // have passed since the last post or progress is above 95. Example: 40 to 41 after 100 ms
        // is skipped, while 96 after 100 ms is posted. A skipped value leaves previousProgress
        // unchanged, so the next broadcast tries again.
        if (isDownloadRunning && downloadProgress > previousProgress && (SystemClock.elapsedRealtime() - startTime > 150 || downloadProgress > 95)) {
            IssueDownloadEvent issueDownloadEvent = new IssueDownloadEvent(issue.contentId, IssueDownloadEvent.DownloadState.RUNNING);
            issueDownloadEvent.setProgress(downloadProgress);
            EventBus.getDefault().post(issueDownloadEvent);
            downloadNotificationManager.showDownloadProgressNotification(issue.contentId, issue.issueName, downloadProgress, issuesToDownloadQueue.size());
            previousProgress = downloadProgress;
            startTime = SystemClock.elapsedRealtime();
        }
    }

    private void continueDownloadsIfAnyLeft() {
        Issue issue = getIssueDownloadQueueHead();
        // Starts the new head if there is one; an empty queue leaves the manager idle.
        if (!issue.isNil()) {
            startDownloadForIssue(issue);
        }
    }

    private void reportIssueDownloadSuccess() {
        // This is cleared before the next issue starts; continueDownloadsIfAnyLeft sets it again
        // if another issue is queued.
        isDownloadRunning = false;
        Issue currentDownloadingIssue = getIssueDownloadQueueHead();
        if (currentDownloadingIssue.isNil()) {
            return;
        }

        String issueContentId = currentDownloadingIssue.contentId;
        String issueName = currentDownloadingIssue.issueName;
        // The finished head is removed first so continueDownloadsIfAnyLeft sees the next issue.
        // The queue is saved after that start.
        issuesToDownloadQueue.poll();
        EventBus.getDefault().post(new IssueDownloadEvent(issueContentId, IssueDownloadEvent.DownloadState.SUCCESSFUL));
        downloadNotificationManager.showDownloadCompleteNotification(issueContentId, issueName);
        continueDownloadsIfAnyLeft();
        saveDownloadQueueToLocalStorage();
    }

    public void cancelDownload(Issue issue) {
        // Looks the issue up by equals in a snapshot and acts on the queued instance. There are
        // three cases: running head, idle head, or pending issue.
        List<Issue> issues = new ArrayList<>(issuesToDownloadQueue);
        int issueIndex = issues.indexOf(issue);
        if (issueIndex < 0) {
            return;
        }

        Issue issueInQueue = issues.get(issueIndex);
        if (getIssueDownloadQueueHead().equals(issueInQueue)) {
            if (isDownloadRunning()) {
                // For a running head, only the cancel action is sent. File cleanup and queue
                // removal happen when the STATUS_CANCELLED broadcast arrives.
                stopRunningDownloadWithAction("com.melvarex.vanlife.action.CANCEL_DOWNLOAD");
            } else {
                // For an idle head, the same cleanup and removal run directly through
                // Utils.executeTask.
                Utils.executeTask(() -> {
                    cleanIssueFilesAfterCancellation();
                    Issue currentIssue = getIssueDownloadQueueHead();
                    if (currentIssue.isNil()) {
                        return;
                    }

                    String issueContentId = currentIssue.contentId;
                    issuesToDownloadQueue.remove(currentIssue);
                    saveDownloadQueueToLocalStorage();
                    EventBus.getDefault().post(new IssueDownloadEvent(issueContentId, IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED));
                    downloadNotificationManager.cancelNotification();
                    continueDownloadsIfAnyLeft();
                });
            }
        } else {
            // A pending issue is removed at once with no file cleanup, and a PENDING_CANCELLED
            // event is posted.
            String issueContentId = issueInQueue.contentId;
            issuesToDownloadQueue.remove(issueInQueue);
            saveDownloadQueueToLocalStorage();
            EventBus.getDefault().post(new IssueDownloadEvent(issueContentId, IssueDownloadEvent.DownloadState.PENDING_CANCELLED));
        }
    }

    public void cancelAllDownloads() {
        Issue currentDownloadingIssue = getIssueDownloadQueueHead();
        if (currentDownloadingIssue.isNil()) {
            return;
        }

        // The head goes through the normal cancel path; the other entries are then removed without
        // per-issue events.
        cancelDownload(currentDownloadingIssue);

        // The ConcurrentLinkedQueue iterator tolerates removal during the loop without throwing
        // ConcurrentModificationException.
        for (Issue issue : issuesToDownloadQueue) {
            if (!issue.equals(currentDownloadingIssue)) {
                issuesToDownloadQueue.remove(issue);
            }
        }

        saveDownloadQueueToLocalStorage();
    }

    private void cleanIssueFilesAfterCancellation() {
        // If the issue is already stored, only its tmp files are deleted and installed parts are
        // kept; otherwise the whole issue is deleted. The head is read each time, so this must run
        // while the cancelled issue is still at the head.
        if (localStorageManager.isIssueOnStorage(getIssueDownloadQueueHead())) {
            localStorageManager.deleteTmpFilesFromFolder(new File(getIssueDownloadQueueHead().getLocalStoragePath()));
        } else {
            localStorageManager.deleteIssue(getIssueDownloadQueueHead());
        }
    }

    public void stopDownload() {
        // The service answers a stop with STATUS_STOPPED, which keeps the issue queued for
        // resuming.
        stopRunningDownloadWithAction("com.melvarex.vanlife.action.STOP_DOWNLOAD");
    }

    private void stopRunningDownloadWithAction(String stoppingAction) {
        Bundle args = new Bundle();
        args.putString("download_action", stoppingAction);
        // Only the action is sent; the service must already be bound.
        downloadService.executeCommand(args);
    }

    private void saveDownloadQueueToLocalStorage() {
        // The whole queue is written as encrypted JSON text, asynchronously and without a
        // completion callback.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, DOWNLOADS_DUMP_FILE_NAME, convertDownloadQueueToJSON().toString(), null);
    }

    private JSONArray convertDownloadQueueToJSON() {
        JSONArray downloadQueueJson = new JSONArray();

        for (Issue issue : issuesToDownloadQueue) {
            downloadQueueJson.put(issue.parseToJSON());
        }

        return downloadQueueJson;
    }

    private Queue<Issue> fillDownloadQueueFromJSON(JSONArray downloadsJson) {
        // Builds one Issue per array element. On a JSONException it stops and returns the issues
        // parsed before the failure.
        Queue<Issue> downloadsQueue = new ConcurrentLinkedQueue<>();

        try {
            for (int i = 0; i < downloadsJson.length(); i++) {
                JSONObject jsonObject = downloadsJson.getJSONObject(i);
                Issue issue = new Issue();
                issue.fillObjectFromJSON(jsonObject);

                downloadsQueue.add(issue);
            }
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        return downloadsQueue;
    }

    @Override
    public void onDestroy() {
        // A running download is stopped before the receiver is unregistered and the service
        // unbound, so no further broadcasts reach this instance.
        if (isDownloadRunning) {
            stopDownload();
        }
        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(downloadEventReceiver);
        if (serviceBound) {
            genericMagDataHolder.unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }
}
