/*
 * Applies one issue download event to cover views: the event's download state decides whether the
 * overlay layer is shown, waiting, paused, updated with progress or hidden. An IssueCoverView gets
 * the same layer handling plus a readable icon once its issue is on storage.
 */
package com.melvarex.helpers;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Handles issue download events : display full cover or icon on all covers duplicates, and display correct
 * progress status of download
 */
public class DownloadEventVisitor {

	private final IssueDownloadEvent event;

	public DownloadEventVisitor(IssueDownloadEvent event) {
		this.event = event;
	}

	public void visit(CoverLayerView view) {

		switch (event.getDownloadState()) {

			case PENDING:
				view.showLayer();
				view.setWaitingForDownload(true);
				break;

			case STARTED:
				view.showLayer();
				view.setWaitingForDownload(false);
				view.setPaused(false);
				view.setProgress(event.getProgress());
				break;

			// RUNNING does not touch the waiting flag; only STARTED clears it.
			case RUNNING:
				view.showLayer();
				view.setPaused(false);
				view.setProgress(event.getProgress());
				break;

			// Only the paused flag changes here; layer visibility and progress keep whatever the
			// previous state set.
			case PAUSED:
				view.setPaused(true);
				break;

			case FAILED:
			case PENDING_CANCELLED:
			case DOWNLOAD_CANCELLED:
			case SUCCESSFUL:
				view.hideLayer();
				break;
		}

	}

	public void visit(IssueCoverView view) {
		visit(view.getCoverLayerView());
		// The readable icon is only ever turned on here, never off.
		if (LocalStorageManager.getLocalStorageManagerSharedInstance()
							   .isIssueOnStorage(GenericMagDataHolder.getSharedInstance()
																	 .getIssueByContentId(event.getIssueContentId()))) {
			view.setIssueReadableIcon(true);
		}
	}

}
