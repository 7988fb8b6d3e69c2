/*
 * Holds the download state of one issue, keyed by content id. The id and the state are fixed at
 * construction. Progress is the only mutable value.
 */
package com.melvarex.events;

public class IssueDownloadEvent {

    /**
     * Stays 0 until setProgress is called; no range is enforced on it.
     */
    private int progress;
    private final String contentId;
    private final DownloadState downloadState;

    public IssueDownloadEvent(String contentId, DownloadState downloadState) {
        this.contentId = contentId;
        this.downloadState = downloadState;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getIssueContentId() {
        return contentId;
    }

    public enum DownloadState {PENDING, STARTED, RUNNING, SUCCESSFUL, PAUSED, DOWNLOAD_CANCELLED, PENDING_CANCELLED, FAILED}

}
