package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Helper class to handle issues download steps.
 */
class IssueSetUpHandler extends ContextWrapper {
    private final LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
    // One part at a time, in download order: each step keeps the stored timestamps of the parts installed after it
    private final Executor installExecutor = Executors.newSingleThreadExecutor();
    private WeakReference<IssueSetUpHandlerCallback> issueSetUpHandlerCallbackWeakReference = new WeakReference<>(null);

    /**
     * Class constructor.
     *
     * @param base : Context. Not <b>null</b>.
     */
    public IssueSetUpHandler(Context base) {
        super(base);
    }

    /**
     * Set callback for object.
     *
     * @param issueSetUpHandlerCallback : {@link IssueSetUpHandlerCallback}. Weak reference.
     * Not <b>null</b>.
     */
    void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback) {
        issueSetUpHandlerCallbackWeakReference = new WeakReference<>(issueSetUpHandlerCallback);
    }

    /**
     * Make the downloaded PDF file available.
     *
     * @param newIssueVersion : {@link Issue}. Not <b>null</b>
     */
    void installPdfOnDevice(Issue newIssueVersion) {
        final Issue newIssue = new Issue();
        try {
            newIssue.fillObjectFromJSON(newIssueVersion.parseToJSON());
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        //Execute PDF set up steps
        installExecutor.execute(() -> {
            //Delete old PDF, if any
            File localStoragePath = new File(newIssue.getLocalStoragePath());
            String[] listFiles = localStoragePath.list((dir, name) -> name.endsWith(".pdf"));
            if (listFiles != null && listFiles.length > 0)
                GenericFileUtils.deleteFileIfExists(newIssue.getLocalStoragePath(), listFiles[0]);
            //Re-name the PDF tmp file
            renameTmpFile(newIssue.getLocalStoragePath(), newIssue.pdfName, newIssue.pdfOriginalFileName);
            //Delete thumb images
            GenericFileUtils.deleteFolderRecursively(newIssue.getLocalStoragePath() + "/thumbCache/");
            /* Update the new issue object timestamps to match the old object timestamps values
             * since in this point we only update the PDF file */
            Issue oldIssue = localStorageManager.getStoredIssueByContentId(newIssue.contentId);
            if (newIssue.hasIndexes) {
                newIssue.indexesTimestamp = oldIssue.indexesTimestamp;
                newIssue.issueTimestamp = oldIssue.issueTimestamp;
            }
            if (newIssue.hasEnrichment) {
                newIssue.enrichmentTimestamp = oldIssue.enrichmentTimestamp;
                newIssue.issueTimestamp = oldIssue.issueTimestamp;
            }
            if (newIssue.hasReflow) {
                newIssue.reflowTimestamp = oldIssue.reflowTimestamp;
                newIssue.issueTimestamp = oldIssue.issueTimestamp;
            }
            //Save file to device
            saveContentJson(newIssue);
            //Notify UI thread
            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
            handler.post(() -> {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportPdfInstallationComplete();
            });
        });
    }

    /**
     * Make the downloaded indexes available.
     *
     * @param newIssueVersion : {@link Issue}. Not <b>null</b>
     */
    void installIndexesOnDevice(Issue newIssueVersion) {
        final Issue newIssue = new Issue();
        try {
            newIssue.fillObjectFromJSON(newIssueVersion.parseToJSON());
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        //Execute indexes set up steps
        installExecutor.execute(() -> {
            //Delete old indexes, if any
            GenericFileUtils.deleteFileIfExists(newIssue.getLocalStoragePath(), "indexes.idx");
            //Re-name the indexes tmp file
            renameTmpFile(newIssue.getLocalStoragePath(), "indexes.idx", newIssue.indexesFileName);
            /* Update the new issue object timestamps, to match the old object timestamps values
             * since in this point we only update the indexes file */
            Issue oldIssue = localStorageManager.getStoredIssueByContentId(newIssue.contentId);
            if (newIssue.hasEnrichment) {
                newIssue.enrichmentTimestamp = oldIssue.enrichmentTimestamp;
                newIssue.issueTimestamp = oldIssue.issueTimestamp;
            }
            if (newIssue.hasReflow) {
                newIssue.reflowTimestamp = oldIssue.reflowTimestamp;
                newIssue.issueTimestamp = oldIssue.issueTimestamp;
            }
            //Save file to device
            saveContentJson(newIssue);
            //Notify UI thread
            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
            handler.post(() -> {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportIndexesInstallationComplete();
            });
        });
    }

    /**
     * Make the downloaded enrichment files available.
     *
     * @param newIssueVersion : {@link Issue}. Not <b>null</b>
     */
    void installEnrichmentOnDevice(Issue newIssueVersion) {
        final Issue newIssue = new Issue();
        try {
            newIssue.fillObjectFromJSON(newIssueVersion.parseToJSON());
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        //Execute enrichment set up steps
        installExecutor.execute(() -> {
            //Delete old enrichment unzipped folder, if any
            GenericFileUtils.deleteFolderRecursively(String.format(Locale.US,
                    "%s/%s", newIssue.getLocalStoragePath(), "enrichment"));
            //Re-name the enrichment tmp file to the final name and unzip it
            boolean isUnzipped = GenericFileUtils.unZipRecursive(renameTmpFile(newIssue.getLocalStoragePath(),
                            newIssue.enrichmentFileName, newIssue.enrichmentFileName),
                    new File(newIssue.getLocalStoragePath() + File.separatorChar +
                            "enrichment" + File.separatorChar));
            //Delete the enrichment archive once unzipped
            GenericFileUtils.deleteFileIfExists(newIssue.getLocalStoragePath(), newIssue.enrichmentFileName);
            /* Update the new issue object timestamps, to match the old object timestamps values
             * since in this point we only update the enrichment file */
            Issue oldIssue = localStorageManager.getStoredIssueByContentId(newIssue.contentId);
            if (newIssue.hasReflow) {
                newIssue.reflowTimestamp = oldIssue.reflowTimestamp;
                newIssue.issueTimestamp = oldIssue.issueTimestamp;
            }
            //Save file to device, unless the archive could not be unzipped whole
            if (isUnzipped)
                saveContentJson(newIssue);
            //Notify UI thread
            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
            handler.post(() -> {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportEnrichmentInstallationComplete();
            });
        });
    }

    /**
     * Make reflow files available.
     *
     * @param issue : {@link Issue}. Not <b>null</b>
     */
    void installReflowOnDevice(Issue issue) {
        //Execute reflow set up steps
        installExecutor.execute(() -> {
            //Delete old reflow unzipped folder, if any
            GenericFileUtils.deleteFolderRecursively(String.format(Locale.US,
                    "%s/%s", issue.getLocalStoragePath(), "reflow"));
            //Re-name the reflow tmp file if it exists to the final name and unzip it
            File reflowFile = renameTmpFile(issue.getLocalStoragePath(), issue.reflowFileName,
                    issue.reflowFileName);
            if (reflowFile.exists()) {
                boolean isUnzipped = GenericFileUtils.unZipRecursive(reflowFile,
                        new File(issue.getLocalStoragePath() + File.separatorChar +
                                "reflow" + File.separatorChar));
                //Delete the reflow archive once unzipped
                GenericFileUtils.deleteFileIfExists(issue.getLocalStoragePath(), issue.reflowFileName);
                //Save file to device, unless the archive could not be unzipped whole
                if (isUnzipped)
                    saveContentJson(issue);
            }
            //Notify UI thread
            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
            handler.post(() -> {
                if (issueSetUpHandlerCallbackWeakReference.get() != null)
                    issueSetUpHandlerCallbackWeakReference.get().reportReflowInstallationComplete();
            });
        });
    }

    /**
     * Save .json file for the local stored Issue.
     *
     * @param issue : {@link Issue}. Not <b>null</b>
     */
    private void saveContentJson(Issue issue) {
        //Encrypt and save issue info file to device
        GenericFileUtils.saveEncryptedDataInExternalStorage(issue.getLocalStoragePath(),
                issue.contentId + ".json", issue.parseToJSON().toString());
        //Notify LocalStorageManager that data has changed and needs to updated
        localStorageManager.refreshStoredIssuesMap();
    }

    /**
     * Change the name of the temp version of the downloaded file to
     * its final name.
     *
     * @param localStoragePath: {@link String}. Not <b>null</b>.
     * @param fileName: {@link String}. Not <b>null</b>.
     * @param originalFileName: {@link String}. Not <b>null</b>.
     *
     * @return {@link File}.
     */
    private File renameTmpFile(String localStoragePath, String fileName, String originalFileName) {
        File tmpFile = new File(localStoragePath, String.format(Locale.US,
                "%s_tmp", originalFileName));
        File finalVersionFile = new File(localStoragePath, fileName);
        //noinspection ResultOfMethodCallIgnored
        tmpFile.renameTo(finalVersionFile);
        return finalVersionFile;
    }

    /**
     * Interface to report methods execution to the caller of this object methods.
     */
    public interface IssueSetUpHandlerCallback {
        /**
         * To be called when the PDF file is installed on the device.
         */
        void reportPdfInstallationComplete();
        /**
         * To be called when the indexes file is installed on the device.
         */
        void reportIndexesInstallationComplete();
        /**
         * To be called when the enrichment file is installed on the device.
         */
        void reportEnrichmentInstallationComplete();
        /**
         * To be called when the reflow file is installed on the device.
         */
        void reportReflowInstallationComplete();
    }

}
