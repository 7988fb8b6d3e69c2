/*
 * Shows the user's downloaded and in-progress issues as a grid of covers. Lets them select and
 * delete issues, and keeps the grid in step with download, worker, billing and unlock events from
 * the EventBus. onCreate registers for events and fetches the shared managers, onCreateView wires
 * the toolbar and view callbacks, and onViewCreated fills the grid and restores the selection.
 * refreshCoverAdapters rebuilds issuesArrayList and the parallel issueCoverViewAdaptersList
 * together, so a grid position, a selected index and a list index all refer to the same issue.
 * Deletion runs as a background task whose completion event triggers a full refresh.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.BackButtonDelegate;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.MainActivity;
import com.melvarex.vanlife.R;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.library.EmptyLibraryView;
import com.melvarex.views.library.LibraryView;
import com.melvarex.views.widget.ToolbarWidget;
import com.melvarex.views.widget.TriangleView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryFragment extends Fragment {

    /**
     * Task id shared by the background deletion and onWorkerEventReceived; only worker events
     * carrying this id refresh the library.
     */
    public static final String REFRESH_LIBRARY_TASK_ID = "refresh_library_task";
    /**
     * Bundle keys written by onSaveInstanceState and read by restoreStateAfterRotation to carry
     * deletion mode and the selected grid positions across recreation.
     */
    public static final String DELETION_MODE_ACTIVATED = "deletionModeActivated";
    public static final String SELECTED_INDEXES_ARRAY = "indexArray";

    /**
     * Used when the library is empty; it sends the user to the overview through the host activity,
     * so the host must be a MainActivity or the cast fails.
     */
    private final EmptyLibraryView.EmptyLibraryViewCallback emptyLibraryViewCallback = () -> ((MainActivity) requireActivity()).showOverview();
    /**
     * Grid callbacks: the delete button asks for confirmation and then removes the selected
     * issues, and a cover tap opens a stored issue for reading.
     */
    private final DeletionGridView.DeletionGridViewCallback deletionGridViewCallback = new DeletionGridView.DeletionGridViewCallback() {
        @Override
        public void onDeleteButtonClicked(List<Integer> selectedIndexList) {
            // With nothing selected, no confirmation dialog is shown.
            if (selectedIndexList.isEmpty()) {
                return;
            }

            // The plural resource gets the count both as quantity and as format argument, so 3
            // selected issues picks the plural form and shows 3.
            final MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(requireContext())
                    .withTitle(getString(R.string.deletion_popup_title))
                    .withMessage(getResources().getQuantityString(R.plurals.confirm_deletion_message, selectedIndexList.size(), selectedIndexList.size()));
            builder.setPositiveButton(R.string.delete, () -> {
                final int selectedIssuesCount = selectedIndexList.size();
                deleteSelectedIssues(selectedIndexList, selectedIssuesCount);
            });

            builder.setNegativeButton(R.string.cancel);

            builder.build().showDialog();
        }

        // Maps grid positions to issues on the main thread before the task starts, skipping
        // positions past the end of the list; indexes [0, 5] with 3 issues yield only the first
        // issue. The task deletes each issue, drops its bookmarks and saved last-read page, then
        // refreshes the stored-issues map. Its completion event with REFRESH_LIBRARY_TASK_ID makes
        // onWorkerEventReceived rebuild the grid.
        private void deleteSelectedIssues(List<Integer> selectedIndexList, int selectedIssuesCount) {
            // The context and activity are captured now because the lambda runs later, when
            // requireContext would throw if the fragment had been detached.
            final Context context = requireContext().getApplicationContext();
            final FragmentActivity activity = requireActivity();
            final List<Issue> selectedIssues = new ArrayList<>();
            for (final int index : selectedIndexList) {
                if (index < issuesArrayList.size()) {
                    selectedIssues.add(issuesArrayList.get(index));
                }
            }
            WorkerFragment.getWorkerFragment().launchBackgroundTask(REFRESH_LIBRARY_TASK_ID, () -> {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor editor = prefs.edit();
                // Records whether any issue had bookmarks, so bookmark data is written back only
                // when something was removed.
                boolean someBookmarksDeleted = false;
                for (final Issue currentIssue : selectedIssues) {
                    deleteSingleIssue(currentIssue);
                    if (bookmarksManager.removeBookmarksForContentId(currentIssue.contentId)) {
                        someBookmarksDeleted = true;
                    }
                    // The last-read page key is built from the content id, so each issue's saved
                    // page is removed along with the issue.
                    final String lastReadPageKey = context.getString(R.string.page_number_preference_name, currentIssue.contentId);
                    editor.remove(lastReadPageKey);
                }
                // All key removals are committed together in one apply after the loop.
                editor.apply();

                if (selectedIssuesCount > 0) {
                    localStorageManager.refreshStoredIssuesMap();
                    if (someBookmarksDeleted) {
                        bookmarksManager.saveBookmarksData(activity);
                    }
                }
            });
        }

        // An issue still in the download queue is only cancelled; only issues outside the queue
        // are reported to analytics and removed from local storage.
        private void deleteSingleIssue(Issue currentIssue) {
            if (downloadManager.isIssueInDownloadQueue(currentIssue)) {
                downloadManager.cancelDownload(currentIssue);
            } else {
                //tag pour suivi des suppression
                final AnalyticTag tag = AnalyticTag.newInstance("édition_supprimée");
                tag.addParameter("code", currentIssue.idForPublisher);
                tag.addParameter("contentId", currentIssue.contentId);
                AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);

                localStorageManager.deleteIssue(currentIssue);
            }
        }

        @Override
        public void onCoverClickedAtIndex(Integer index) {
            // Only issues present on storage are opened; a tap on an issue that is still
            // downloading does nothing.
            final Issue currentIssue = issuesArrayList.get(index);
            if (!localStorageManager.isIssueOnStorage(currentIssue)) {
                // Issue not available on storage
                return;
            }

            new ReadIssueAction(requireContext()).execute(currentIssue);
        }
    };

    /**
     * Buttons on a cover's download overlay; each acts only in the matching download state, so
     * stop while stopped or restart while running does nothing.
     */
    private final CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {
        @Override
        public void onStopDownloadButtonClicked() {
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                // Resumes the issue the download manager reports as the current one.
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }
    };

    /**
     * One adapter per entry of issuesArrayList, in the same order; refreshCoverAdapters rebuilds
     * both lists together.
     */
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * Issues shown in the grid: current downloads first, then stored issues with the newest
     * download first.
     */
    private List<Issue> issuesArrayList;
    private GenericMagDataHolder genericMagDataHolder;
    private LocalStorageManager localStorageManager;
    private DownloadManager downloadManager;
    private SecureDataHandler secureDataHandler;
    private OnBillingEventAction onBillingEventAction;
    private BookmarksManager bookmarksManager;

    private LibraryView libraryView;

    /**
     * Back press: while deletion mode is active, it leaves that mode by resetting the view and
     * returns true; otherwise it returns false.
     */
    private final BackButtonDelegate backButtonDelegate = () -> {
        if (libraryView.isDeletionModeActivated()) {
            libraryView.resetView();
            return true;
        }
        return false;
    };

    public LibraryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, which is longer than the view's lifetime.
        EventBus.getDefault().register(this);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        downloadManager = DownloadManager.getDownloadManager();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        bookmarksManager = BookmarksManager.getBookmarksManager();
        issueCoverViewAdaptersList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.library_layout, container, false);

        final ToolbarWidget toolbar = view.findViewById(R.id.toolbar);

        toolbar.setToolbarTitle(getString(R.string.my_editions));
        toolbar.setUpInitialMenu();
        // On tablets, or on phones in portrait, the toolbar is pinned by clearing its scroll
        // flags; only phones in landscape keep the flags set in the layout.
        final boolean isTabletOrPortrait = getResources().getBoolean(R.bool.deviceIsATablet)
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isTabletOrPortrait) {
            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }

        this.libraryView = view.findViewById(R.id.library_view);
        this.libraryView.setToolbarWidget(toolbar);
        this.libraryView.seDeletionGridViewCallback(deletionGridViewCallback);
        this.libraryView.setEmptyLibraryViewCallback(emptyLibraryViewCallback);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here because it needs a context; billing events reach it only while the fragment
        // is resumed.
        this.onBillingEventAction = new OnBillingEventAction(requireContext());
        setupEmptyLibraryView();
        showDiskInformation();
        // The grid is filled before the selection is restored, so the restored indexes refer to
        // the freshly built list.
        refreshCoverAdapters();
        ((MainActivity) requireActivity()).setBackButtonDelegate(backButtonDelegate);

        bookmarksManager.loadBookmarksFromStorage(requireContext(), null);

        //get deletion mode
        //get the selected content indexes
        restoreStateAfterRotation(savedInstanceState);
    }

    /**
     * Check if a la une content is available and populate view accordingly
     */
    private void setupEmptyLibraryView() {
        final Issue currentALaUne = getALaUneIssue();
        // A nil result means neither an A la une entry nor a rubric preview gave an issue, so the
        // empty view is shown without a cover.
        if (currentALaUne.isNil()) {
            libraryView.showDefaultEmptyView(false);
        } else {
            libraryView.showDefaultEmptyView(true);
            libraryView.setEmptyLibraryCoverUrl(currentALaUne.coverURL, currentALaUne.coverSpareURL, currentALaUne.coverTimestamp);
        }
    }

    /**
     * Picks the cover for the empty library. It takes the issue of the last A_LA_UNE overview
     * entry, since the loop does not stop at a match. If that issue is nil, it takes the first
     * displayed content of the first RUBRIC_PREVIEW entry. When no entry matches, the new Issue
     * created at the start is returned.
     */
    private Issue getALaUneIssue() {
        String contentId;
        Issue currentALaUne = new Issue();
        for (final OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
            if (entry.entryType == OverviewEntry.EntryType.A_LA_UNE ) {
                final ALaUneEntry aLaUneEntry = (ALaUneEntry) entry;
                contentId = aLaUneEntry.contentId;
                currentALaUne = genericMagDataHolder.getIssueByContentId(contentId);
            }
        }
        // No A La Une in the app, retrieve from Rubric
        if (currentALaUne.isNil()) {
            for (final OverviewEntry entry : genericMagDataHolder.getOverviewEntries()) {
                if (entry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
                    RubricPreviewEntry rubricEntry = (RubricPreviewEntry) entry;
                    contentId = rubricEntry.getDisplayedContentIds().get(0);
                    currentALaUne = genericMagDataHolder.getIssueByContentId(contentId);
                    break;
                }
            }
        }
        return currentALaUne;
    }

    /**
     * show disk space information (Max available and actual free space)
     */
    private void showDiskInformation() {
        // Called again after downloads and deletions, since both change the free space shown.
        this.libraryView.setDiskSpaceInformation(Utils.getTotalInternalMemorySize(), Utils.getAvailableInternalMemorySize());
    }

    private void restoreStateAfterRotation(Bundle savedInstanceState) {
        // Nothing is restored on first creation; selected indexes are read only when deletion mode
        // was saved as active.
        if (savedInstanceState != null) {
            final boolean isDeletionModeActivated = savedInstanceState.getBoolean(DELETION_MODE_ACTIVATED);
            if (isDeletionModeActivated) {
                final int[] indexesArray = savedInstanceState.getIntArray(SELECTED_INDEXES_ARRAY);
                this.libraryView.setSelectedIndexList(indexesArray);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // If state is saved before onCreateView has set the view, nothing is written.
        if (libraryView == null) {
            return;
        }
        outState.putBoolean(DELETION_MODE_ACTIVATED, libraryView.isDeletionModeActivated());
        outState.putIntArray(SELECTED_INDEXES_ARRAY, libraryView.getSelectedIndexArray());
    }

    /**
     * Retrieve issues being downloaded and issues on storage, and update adapters list accordingly
     */
    private void refreshCoverAdapters() {
        final List<Issue> currentDownloads = downloadManager.getDownloadsList();
        final List<Issue> issuesList = localStorageManager.getOnStorageIssuesList();

        // The reversed comparator sorts by download timestamp, newest first: timestamps 100, 300,
        // 200 come out as 300, 200, 100.
        Collections.sort(issuesList, Collections.reverseOrder((lhs, rhs) -> Long.compare(localStorageManager.getDownloadTimestampForIssue(lhs),localStorageManager.getDownloadTimestampForIssue(rhs))));

        issuesArrayList = new ArrayList<>();
        // Downloads go in first; a stored issue that is also downloading is not added twice, as
        // judged by contains.
        issuesArrayList.addAll(currentDownloads);
        for (final Issue storedIssue : issuesList) {
            if (!issuesArrayList.contains(storedIssue)) {
                issuesArrayList.add(storedIssue);
            }
        }
        addAdaptersToList(issuesArrayList);
        libraryView.fillContentsGridViewWithData(issueCoverViewAdaptersList);
        // Reports the number of issues shown, downloads included, as an analytics user property.
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("nb_éditions_téléchargées", Integer.toString(issuesArrayList.size()));
    }

    private void addAdaptersToList(List<Issue> issuesArrayList) {
        // The old adapters are cleared, so the adapter list matches the new issue list one to one.
        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }
        for (final Issue issue : issuesArrayList) {
            final IssueCoverView.IssueCoverViewAdapter currentAdapter = getIssueBinderVisitor(issue);
            issueCoverViewAdaptersList.add(currentAdapter);
        }

    }

    /**
     * Builds the cover adapter from the issue, hooks the overlay buttons to coverLayerViewCallback
     * and hides the on-storage icon. Issues the user does not own get a rotated preview band,
     * which is turned to the left only when the app's band placement is LEFT.
     */
    private IssueCoverView.IssueCoverViewAdapter getIssueBinderVisitor(Issue issue) {
        final IssueBinderVisitor visitor = new IssueBinderVisitor(issue);
        final IssueCoverView.IssueCoverViewAdapter adapter = visitor.getBaseAdapterForCoverThumb();
        adapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        adapter.onStorageIconVisible = false;

        adapter.triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        adapter.triangleViewAdapter.triangleViewEnabled = !secureDataHandler.isIssueOwned(issue);
        if (adapter.triangleViewAdapter.triangleViewEnabled) {
            adapter.triangleViewAdapter.rotatedText = getString(R.string.preview);
            adapter.triangleViewAdapter.rotatedToLeft = AppParameters.COVER_BAND_PLACEMENT_STRATEGY == CoverBandPlacement.LEFT;
        }
        return adapter;
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it, so
     * progress is handled after the current main-thread work.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        if (libraryView == null) {
            return;
        }
        // A pending cancel is ignored; the grid is rebuilt when DOWNLOAD_CANCELLED arrives.
        if (downloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.PENDING_CANCELLED) {
            return;
        }

        // Progress updates only the matching cover, without rebuilding the grid; the view lookup
        // may return null, and then the update is skipped.
        if (downloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.RUNNING) {
            final int itemIndex = getIssueIndexByContentId(issuesArrayList, downloadEvent.getIssueContentId());
            final IssueCoverView gridView = libraryView.getCoverViewAtIndex(itemIndex);
            if (gridView != null) {
                new DownloadEventVisitor(downloadEvent).visit(gridView);
            }
        } else if (downloadEvent.getDownloadState() == IssueDownloadEvent.DownloadState.DOWNLOAD_CANCELLED) {
            refreshCoverAdapters();
            libraryView.resetView();
        } else {
            // Other states rebuild the grid. The selection is read before the rebuild and set
            // again afterwards if deletion mode is still on, so a finished download keeps the
            // user's choice.
            final int[] selectedIndexesArray = libraryView.getSelectedIndexArray();
            refreshCoverAdapters();
            if (libraryView.isDeletionModeActivated()) {
                libraryView.setSelectedIndexList(selectedIndexesArray);
            }
        }
        // Free space changes with every download step, so it is refreshed for each handled event.
        showDiskInformation();
    }

    /**
     * Looks for Issue with given contentId in given List of Issues and returns its index
     *
     * @param issueList    the List of Issues we are interested in
     * @param issueContentId the contentId of the Issue we are looking for
     * @return the index of the Issue in the List, or -1 if none can be found
     */
    private int getIssueIndexByContentId(List<Issue> issueList, String issueContentId) {
        if (issueList == null) {
            return -1;
        }
        for (int i = 0; i < issueList.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null id matches the first issue
            // that also has a null content id.
            if (TextUtils.equals(issueList.get(i).contentId, issueContentId)) {
                return i;
            }
        }
        return -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkerEventReceived(WorkerEvent event) {
        // Only the deletion task's completion refreshes the library.
        if (TextUtils.equals(event.getTaskId(), REFRESH_LIBRARY_TASK_ID)) {
            refreshAndResetLibraryView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent event) {
        // Billing events are handled only while resumed, since the handler works on the fragment's
        // view.
        if (!isResumed()) {
            return;
        }
        this.onBillingEventAction.handleBillingEvent(event, getView());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // The progress message is dismissed only while resumed, but the grid is rebuilt in any
        // state, so preview bands are recomputed from current ownership.
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }
        refreshAndResetLibraryView();
    }

    /**
     * Rebuilds the grid, leaves deletion mode and updates the disk figures.
     */
    private void refreshAndResetLibraryView() {
        refreshCoverAdapters();
        libraryView.resetView();
        showDiskInformation();
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
