package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helper class to access table of contents related info.
 */
public class IssueTableContentsHelper extends ContextWrapper {

    /**
     * Also used to strip the suffix when the timestamp is read back from a file name.
     */
    private static final String FILE_EXTENSION = ".conts";
    /**
     * For example, contentId "abc" with timestamp 1700 gives "abc_1700.conts". The timestamp must
     * stay the last "_" part for getTableOfContentsTimestamp to parse it.
     */
    private static final String FILE_NAME_FORMAT = "%s_%d" + FILE_EXTENSION;
    /**
     * Created on first request, with the shared data holder as its context.
     */
    private static IssueTableContentsHelper issueTableContentsHelper;
    private final FileLoader fileLoader = new FileLoader();
    /**
     * One list is refilled on each successful load. The getter hands out this same list, so
     * callers see later reloads.
     */
    private final List<IssueTableOfContentsTheme> issueTableOfContentsThemeList = new ArrayList<>();
    /**
     * The last issue passed in. getTableOfContentsTimestamp reads this field, not a parameter.
     */
    private Issue issue;

    /**
     * Class constructor.
     *
     * @param context : {@link Context}. Not <b>null</b>
     */
    private IssueTableContentsHelper(Context context) {
        super(context);
    }

    /**
     * Create new or return current instance of the IssueTableContentsHelper class.
     *
     * @return {@link IssueTableContentsHelper}.
     */
    public static IssueTableContentsHelper getIssueTableContentsHelper() {
        if (issueTableContentsHelper == null)
            issueTableContentsHelper = new IssueTableContentsHelper(GenericMagDataHolder.getSharedInstance());
        return issueTableContentsHelper;
    }

    /**
     * Get the list of "Table of contents themes" for the setup Issue.
     *
     * @return {@link List} of {@link IssueTableOfContentsTheme}.
     */
    public List<IssueTableOfContentsTheme> getIssueTableOfContentsThemeList() {
        return issueTableOfContentsThemeList;
    }

    /**
     * Load the table of contents for a certain Issue contentId.
     *
     * @param contentId  : {@link String}. Not <b>null</b>.
     * @param callback   : {@link ReadFileCallback}. Not <b>null</b>.
     */
    public void loadTableOfContentsForContentId(String contentId, ReadFileCallback callback) {
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        this.issue = issue;
        loadTableOfContents(issue, callback);
    }

    /**
     * Load the table of contents for an Issue.
     *
     * @param issue      : {@link Issue}. Not <b>null</b>.
     * @param callback   : {@link ReadFileCallback}. Not <b>null</b>.
     */
    public void loadTableOfContentsForIssue(Issue issue, ReadFileCallback callback) {
        this.issue = issue;
        loadTableOfContents(issue, callback);
    }

    /**
     * Load the tables of contents for an Issue, based on the content ID of the passed Issue.
     *
     * @param issue    : {@link Issue}. Not <b>null</b>.
     * @param callback : {@link com.melvarex.utils.ReadFileCallback}. Not <b>null</b>
     */
    private void loadTableOfContents(Issue issue,
                                     ReadFileCallback callback) {
        // Looked up before the update check, but used only on the no-update branch.
        File currentIndexFile = getTableOfContentsFileByIssueId(issue.contentId);
        if (tableOfContentsUpdateAvailable(issue)) {
            //Download table of contents from server
            downloadTableOfContentsFile(issue, callback);
        } else {
            //Load existing table of contents from storage
            loadTableOfContentsFromFile(currentIndexFile, callback);
        }
    }

    /**
     * Check if table of contents file update is available for an issue.
     *
     * @param issue : {@link Issue}. Not <b>null</b>.
     *
     * @return <b>boolean</b>
     */
    private boolean tableOfContentsUpdateAvailable(Issue issue) {
        // Must be set before the timestamp lookup, which reads this field.
        this.issue = issue;
        // Strictly newer only: an equal timestamp reuses the stored file. With no stored file the
        // stored value is 0, so any positive timestamp downloads.
        return  issue.tableOfContentsTimestamp > getTableOfContentsTimestamp();
    }

    /**
     * Download the required tables of contents file.
     *
     * @param issue        : {@link Issue}
     * @param readFileCallback : {@link com.melvarex.utils.ReadFileCallback}
     */
    private void downloadTableOfContentsFile(Issue issue, ReadFileCallback readFileCallback) {
        fileLoader.loadFileAtUrl(issue.tableOfContentsURL,
                AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH);
        fileLoader.setFileLoaderCallback(new FileLoader.FileLoaderCallback() {
            @Override
            public void onFileLoaded(String filePath) {
                // The old file is removed before the rename, so the prefix lookup cannot find and
                // delete the new one.
                File tableOfContentsFile = getTableOfContentsFileByIssueId(issue.contentId);
                //Delete old table of contents file, if any
                if (tableOfContentsFile != null)
                    GenericFileUtils.deleteFileIfExists(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH,
                            tableOfContentsFile.getName());

                File tocTmpFile = new File(filePath);
                String tocFileName = String.format(Locale.US, FILE_NAME_FORMAT, issue.contentId,
                        issue.tableOfContentsTimestamp);
                File tocFile = new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, tocFileName);
                //noinspection ResultOfMethodCallIgnored
                tocTmpFile.renameTo(tocFile);
                loadTableOfContentsFromFile(tocFile, readFileCallback);
            }

            @Override
            public void onFileLoadFailed() {
                // A failed download reports an empty string. It is not posted to the main thread
                // here.
                if (readFileCallback != null)
                    readFileCallback.onReturnData("");
            }
        });
    }

    /**
     * Helper method to get tables of contents file related to contentID of an Issue.
     *
     * @param contentId : {@link String}. Not <b>null</b>
     *
     * @return {@link File} or null
     */
    private File getTableOfContentsFileByIssueId(String contentId) {
        String indexesFileDirectory = AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH;
        File indexesFileDirectoryFile = new File(indexesFileDirectory);
        //File names are "<contentId>_<timestamp>.conts"
        File[] tableOfContentsFiles = indexesFileDirectoryFile.listFiles((dir, name) ->
                name.startsWith(contentId + "_") && name.endsWith(FILE_EXTENSION));
        // Only one file per contentId is expected; the first match is used.
        if (tableOfContentsFiles != null && tableOfContentsFiles.length > 0)
            return tableOfContentsFiles[0];
        else
            return null;
    }

    /**
     * Get timestamp of the table of contents file downloaded for an issue.
     *
     * @return long.
     */
    private long getTableOfContentsTimestamp() {
        // For example, "abc_1700.conts" becomes "1700", which parses to 1700. A non-numeric
        // remainder throws NumberFormatException.
        File indexesFile = getTableOfContentsFileByIssueId(issue.contentId);
        if (indexesFile == null)
            return 0;
        else
            return Long.parseLong(indexesFile.getName()
                    .replace(FILE_EXTENSION, "")
                    .replace(issue.contentId + "_", ""));
    }

    /**
     * Load table of contents from local storage.
     *
     * @param indexesFile : {@link File}. Not <b>null</b>.
     * @param callback    : {@link ReadFileCallback}. Not <b>null</b>.
     */
    private void loadTableOfContentsFromFile(File indexesFile, ReadFileCallback callback) {
        // With a null file or callback nothing is read and the callback is never invoked.
        if (indexesFile == null || callback == null) return;

        Utils.executeTask(() -> {
            String indexes = "";
            try {
                indexes = GenericFileUtils.readFileFromExternalStorage(indexesFile.getPath());
                //Parse the resulting json info
                JSONArray indexesJson = new JSONArray(indexes);
                // Reached only after the text parses as a JSON array, so a bad file keeps the
                // previous list. A bad element later on leaves the list partly filled.
                if(!issueTableOfContentsThemeList.isEmpty())
                    issueTableOfContentsThemeList.clear();
                for (int i = 0; i < indexesJson.length(); i++) {
                    IssueTableOfContentsTheme tableOfContentsTheme = new IssueTableOfContentsTheme();
                    tableOfContentsTheme.fillObjectFromJSON(indexesJson.getJSONObject(i));
                    issueTableOfContentsThemeList.add(tableOfContentsTheme);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The callback gets the raw file text even when parsing failed.
            String finalIndexes = indexes;
            Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
            handler.post(() -> callback.onReturnData(finalIndexes));
        });
    }
}
