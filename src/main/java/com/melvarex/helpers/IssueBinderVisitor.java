/*
 * Turns one Issue plus the current ownership, storage and download-queue state into the adapter
 * objects the cover views read. getFullAdapterForCoverThumb extends the base thumb adapter with a
 * triangle adapter. The base adapter embeds the cover layer adapter and an accessibility text
 * built from the same flags.
 */
package com.melvarex.helpers;

import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * -------------------------------------------------------------------------------------------
 * CLASS DESCRIPTION
 * This class provides methods that help to bind data from Issue objects to separate utility objects,
 * used mostly by views to receive fragmented data they need.
 * -------------------------------------------------------------------------------------------
 **/
public class IssueBinderVisitor
{
	/**
	 * Shared singletons fetched once per visitor; the download manager may be null, which
	 * getAdapterForCoverLayerView checks.
	 */
	private final DownloadManager downloadManager;
	private final Issue issue;
	private final LocalStorageManager localStorageManager;
	private final SecureDataHandler secureDataHandler;

	public IssueBinderVisitor(Issue issue)
	{
		this.issue = issue;
		localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
		downloadManager = DownloadManager.getDownloadManager();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
	}

	public IssueCoverView.IssueCoverViewAdapter getBaseAdapterForCoverThumb()
	{
		IssueCoverView.IssueCoverViewAdapter adapter = new IssueCoverView.IssueCoverViewAdapter();
		adapter.coverURL = issue.coverURL;
		adapter.coverSpareURL = issue.coverSpareURL;
		adapter.coverTimestamp = issue.coverTimestamp;
		adapter.title = issue.issueName;
		// Owned issues show the storage icon; an issue counts as readable only when it is both
		// owned and found on storage.
		adapter.onStorageIconVisible = secureDataHandler.isIssueOwned(issue);
		adapter.isIssueReadable = adapter.onStorageIconVisible && localStorageManager.isIssueOnStorage(issue);
		adapter.coverLayerViewAdapter = getAdapterForCoverLayerView();
		adapter.accessibilityDescription = buildAccessibilityDescription(adapter.onStorageIconVisible, adapter.isIssueReadable);
		return adapter;
	}

	private String buildAccessibilityDescription(boolean onStorageIconVisible, boolean isIssueReadable)
	{
		/*-- Initialize variables --*/
		StringBuilder descriptionBuilder = new StringBuilder();
		/*-- Start creating accessibilityDescription for cover thumb --*/
		descriptionBuilder.append(secureDataHandler.getString(R.string.access_issue_description, issue.issueName, Utils.timestampToDateString(issue.publicationTimestamp)));
		issue.getSupplementsList().isEmpty();
		descriptionBuilder.append(" ");
		// After the name, the date and a space, the text gets the downloaded string when readable,
		// the available string when owned but not stored, and nothing otherwise.
		if (isIssueReadable)
			descriptionBuilder.append(secureDataHandler.getString(R.string.access_downloaded));
		else if (onStorageIconVisible)
			descriptionBuilder.append(secureDataHandler.getString(R.string.access_available));
		return descriptionBuilder.toString();
	}

	public IssueCoverView.IssueCoverViewAdapter getFullAdapterForCoverThumb()
	{
		IssueCoverView.IssueCoverViewAdapter adapter = getBaseAdapterForCoverThumb();
		adapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(
				issue
		);
		return adapter;
	}

	public CoverLayerView.CoverLayerViewAdapter getAdapterForCoverLayerView()
	{
		CoverLayerView.CoverLayerViewAdapter adapter = new CoverLayerView.CoverLayerViewAdapter();
		// Issues not in the queue, or a null manager, leave the adapter at its defaults.
		if(downloadManager!=null && downloadManager.isIssueInDownloadQueue(issue))
		{
			adapter.coverLayerVisible = true;
			// Only the issue being downloaded gets a progress bar, shown as paused when the
			// manager reports no running download.
			if (issue.equals(downloadManager.getCurrentlyDownloadingIssue()))
			{
				adapter.isProgressVisible = true;
				adapter.isWaitingForDownload = false;
				adapter.isPaused = !downloadManager.isDownloadRunning();
				adapter.progress = downloadManager.getCurrentlyDownloadingIssueProgress();
			}
			else
			{
				// Queued issues behind it show a waiting state without progress.
				adapter.isProgressVisible = false;
				adapter.isWaitingForDownload = true;
			}
		}
		return adapter;
	}
}
