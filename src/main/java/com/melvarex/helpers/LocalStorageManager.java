package com.melvarex.helpers;

import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that manages the local Issues storage.
 */
@SuppressWarnings("unused")
public class LocalStorageManager {
    /**
     * Local file system storage. Map {@link String} : {@link Issue}
     * Key object is the <b>contentId</b> of the {@link Issue}.
     */
    private final Map<String, Issue> localStorageMap = new HashMap<>();

    /**
     * Created lazily on first request.
     */
    private static LocalStorageManager localStorageManagerSharedInstance;

    /**
     * Get shared instance of {@link LocalStorageManager}.
     *
     * @return {@link LocalStorageManager}.
     */
    public static LocalStorageManager getLocalStorageManagerSharedInstance() {
        if (localStorageManagerSharedInstance == null)
            localStorageManagerSharedInstance = new LocalStorageManager();
        return localStorageManagerSharedInstance;
    }

    /**
     * Private constructor.
     */
    private LocalStorageManager() {
    }

    /**
     * Indicate if specified Issue exists on a local file storage.
     *
     * @param issue : {@link Issue}. Not <b>null</b>.
     *
     * @return <b>boolean</b>
     */
    public boolean isIssueOnStorage(Issue issue) {
        // Not synchronized; it answers from the map as of the last refresh.
        return localStorageMap.containsKey(issue.contentId);
    }

    /**
     * Synchronized method that return a copy of the list of {@link Issue} in local storage.
     *
     * @return List of {@link Issue} in local storage.
     */
    public synchronized List<Issue> getOnStorageIssuesList() {
        // Copy, so callers can iterate while a refresh clears the map.
        return new ArrayList<>(localStorageMap.values());
    }

    /**
     * Delete specified Issue from local file storage.
     *
     * @param issue : {@link Issue}. Not <b>null</b>
     */
    public void deleteIssue(Issue issue) {
        // Only the files are deleted. The map still lists the issue until refreshStoredIssuesMap
        // runs.
        GenericFileUtils.deleteFolderRecursively(
                issue.getLocalStoragePath() + File.separatorChar);
    }

    /**
     * Delete all _tmp files from a certain folder.
     *
     * @param folder : {@link File}. Not <b>null</b>.
     */
    public void deleteTmpFilesFromFolder(File folder) {
        // The format yields "_tmp", matching the temp suffix used when files are renamed after
        // download.
        String[] listFiles = folder.list((dir, name) ->
                name.endsWith(String.format("%s_tmp", "")));
        if (listFiles == null || listFiles.length == 0)
            return;
        for (String file : listFiles)
            GenericFileUtils.deleteFileIfExists(folder.getPath(), file);
    }

    /**
     * Get Issue object whose <b>contentId</b> matches <b>contentId</b> argument value.
     *
     * @param contentId : {@link String}. Not <b>null</b>
     *
     * @return {@link Issue}
     */
    public synchronized Issue getStoredIssueByContentId(String contentId) {
        // Never returns null. An unknown contentId gives a new Issue, whose timestamps callers
        // copy as defaults.
        return localStorageMap.get(contentId) == null ? new Issue() :
                localStorageMap.get(contentId);
    }

    /**
     * Retrieve the download timestamp for an issue.
     *
     * @param issue : {@link Issue}. Not <b>null</b>.
     *
     * @return long
     */
    public long getDownloadTimestampForIssue(Issue issue) {
        File docFile = new File(issue.getLocalStoragePath(), issue.pdfName);
        // 0 means no PDF with the expected name exists.
        return docFile.exists() ? docFile.lastModified() : 0;
    }

    /**
     * Indicate if specified Issue PDF file is fully
     * downloaded on a local file storage.
     *
     * @param issue : {@link Issue}. Not <b>null</b>.
     *
     * @return boolean
     */
    boolean isDocumentDownloadedForIssue(Issue issue) {
        // Besides checking, this renames the first .pdf found to pdfName, so later lookups by name
        // find it.
        if (issue.isNil())
            return false;
        File localFolder = new File(issue.getLocalStoragePath());
        String[] pdfFiles = localFolder.list((dir, name) -> name.endsWith(".pdf"));
        if (pdfFiles == null || pdfFiles.length == 0)
            return false;
        File docFile = new File(issue.getLocalStoragePath(), pdfFiles[0]);
        File originalFile = new File(issue.getLocalStoragePath(), issue.pdfName);
        if (docFile.exists()) {
            if (!TextUtils.equals(docFile.getName(), originalFile.getName()))
                docFile.renameTo(originalFile);
            return true;
        }
        return false;
    }

    /**
     * Indicate if specified Issue indexes file is fully downloaded on a
     * local file storage.
     *
     * @param issue : {@link Issue}. Not <b>null</b>.
     *
     * @return boolean
     */
    public boolean areIndexesDownloadedForIssue(Issue issue) {
        File indexesFile = new File(issue.getLocalStoragePath(), "indexes.idx");
        return indexesFile.exists();
    }

    /**
     * Indicate if specified Issue enrichment files are fully
     * downloaded on a local file storage.
     *
     * @param issue : {@link Issue}. Not <b>null</b>.
     *
     * @return boolean
     */
    boolean areEnrichmentDownloadedForIssue(Issue issue) {
        File enrichmentFile = new File(issue.getLocalStoragePath(), "enrichment");
        if (!enrichmentFile.exists())
            return false;
        // An existing but empty folder counts as not downloaded.
        return enrichmentFile.isDirectory() && enrichmentFile.list().length > 0;
    }

    /**
     * Indicate if specified Issue reflow files are fully
     * downloaded on a local file storage.
     *
     * @param issue : {@link Issue}. Not <b>null</b>.
     *
     * @return boolean
     */
    public boolean isReflowDownloadedForIssue(Issue issue) {
        File reflowFolder = new File(issue.getLocalStoragePath(), "reflow");
        if (!reflowFolder.exists())
            return false;
        // An existing but empty folder counts as not downloaded.
        return reflowFolder.isDirectory() && reflowFolder.list().length > 0;
    }

    /**
     * Update map that contains all stored Issues info.
     */
    public synchronized void refreshStoredIssuesMap() {
        // Cleared first, so a missing or unreadable issues folder leaves the map empty.
        localStorageMap.clear();
        String issuesPath = AppParameters.ISSUE_FILES_PATH;
        File issuesFolder = new File(issuesPath);
        //Check if issues folder is invalid
        if (!issuesFolder.isDirectory() || issuesFolder.listFiles() == null)
            return;
        //Traverse and iterate through sub-folders for each issue
        for (File child : issuesFolder.listFiles())
            if (child.isDirectory()) {
                addCompleteIssuesToMap(child);
            }
    }

    /**
     * Traverse and add specified folder to Issues Map, if all content files are fully
     * downloaded.
     *
     * @param folder : {@link File}. Not <b>null</b>.
     */
    private void addCompleteIssuesToMap(File folder) {
        // Each issue folder is expected to hold one JSON file; only the first is read.
        String[] listFiles = folder.list((dir, name) -> name.endsWith(".json"));
        if (listFiles == null || listFiles.length == 0)
            return;
        String folderName = folder.getName();
        String path = folder.getPath();
        String encryptedIssueJSON = GenericFileUtils.readEncryptedFileFromExternalStorage(path, listFiles[0]);
        try {
            JSONObject issueJSON = new JSONObject(encryptedIssueJSON);
            Issue probableLocalMagToAdd = new Issue();
            probableLocalMagToAdd.fillObjectFromJSON(issueJSON);
            //Check that file name matches "contentId" property content
            boolean issueFileOnStorage = TextUtils.equals(folderName, probableLocalMagToAdd.contentId) &&
                    isDocumentDownloadedForIssue(probableLocalMagToAdd);
            if (issueFileOnStorage)
                localStorageMap.put(probableLocalMagToAdd.contentId, probableLocalMagToAdd);
        } catch (JSONException e) {
            // Unparseable JSON only skips this folder; the refresh goes on.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }
}
