/*
 * Shows a full-screen dialog listing the bookmarks of the issue open in ReaderActivity. The user
 * can add a bookmark for the current page, jump to a bookmark, or delete one. Once the view
 * exists, it looks up the reader controller, reads the content id and registers the view callback.
 * It then loads bookmarks from storage and, on completion, filters them by content id into view
 * data. Page numbers are stored in left-to-right order and mirrored for right-to-left documents,
 * both when saving and when navigating. Each add or remove updates the manager's list, then the
 * view's list, then saves.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

public class ReaderBookmarksFragment extends AppCompatDialogFragment {

    private String contentId;
    private BookmarksManager bookmarksManager;
    private ReaderDataHolder readerDataHolder;
    private ReaderBookmarksView readerBookmarksView;
    private ReaderViewController readerViewController;

    public static ReaderBookmarksFragment newInstance() {
        return new ReaderBookmarksFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame plus the full-screen theme makes the dialog cover the reader.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        bookmarksManager = BookmarksManager.getBookmarksManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.reader_bookmarks_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentManager fragmentManager = getParentFragmentManager();
        // The controller is the fragment in the reader container; the add and click callbacks call
        // it directly.
        readerViewController = (ReaderViewController) fragmentManager.findFragmentById(R.id.reader_fragment_layout);
        readerBookmarksView = (ReaderBookmarksView)view;
        // The cast requires the host activity to be a ReaderActivity.
        contentId = ((ReaderActivity)requireActivity()).getIssueContentId();
        readerBookmarksView.setReaderBookmarksViewCallback(readerBookmarksViewCallback);

        // Filling runs as the load's completion callback, so the list stays empty until storage
        // has been read.
        bookmarksManager.loadBookmarksFromStorage(requireContext(), this::fillViewAdaptersFromModel);
    }

    private void fillViewAdaptersFromModel() {

        final List<ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter> viewAdapterList = new ArrayList<>();

        for (Bookmark bookmark : bookmarksManager.getBookmarksList()) {
            // TextUtils.equals also treats two null ids as equal.
            if (TextUtils.equals(contentId, bookmark.contentId))
                viewAdapterList.add(getBookmarkViewAdapter(bookmark));
        }

        readerBookmarksView.fillViewWithData(viewAdapterList);
    }

    private ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter
        getBookmarkViewAdapter(Bookmark bookmark) {

        final ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter viewAdapter =
                new ReaderBookmarkItemView.ReaderBookmarkItemViewAdapter();

        viewAdapter.label = bookmark.label;
        viewAdapter.pageNumber = bookmark.pageNumber;
        // The thumbnail is looked up by the stored left-to-right index, matching the number stored
        // in the bookmark.
        viewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(bookmark.pageNumber);

        return viewAdapter;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(requireContext(), getTheme());

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The slide animation is replaced while paused, so the window does not slide out when the
        // app leaves the foreground; onResume restores it.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null)
            return;

        // Restoring is delayed 500 ms so the return to the foreground does not replay the slide.
        // The dialog is checked again because it may be gone by the time this runs.
        requireView().postDelayed(() -> {
            if (getDialog() != null)
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
        }, 500);
    }

    private final ReaderBookmarksView.ReaderBookmarksViewCallback readerBookmarksViewCallback = new ReaderBookmarksView.ReaderBookmarksViewCallback() {
        @Override
        public void onAddBookmarkButtonClicked(String bookmarkLabel) {

            // An empty or blank label from the edit text falls back to the default bookmark name.
            if (Utils.isEmptyString(bookmarkLabel))
                bookmarkLabel = getString(R.string.new_bookmark);

            int currentPageIndex = readerViewController.getCurrentPageIndex();

            // -1 means the controller has no current page, so nothing is added or saved.
            if (currentPageIndex == -1)
                return;

            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                currentPageIndex = readerDataHolder.getDocumentPagesCount() - currentPageIndex - 1;

            final Bookmark newBookmark = new Bookmark(contentId, bookmarkLabel, currentPageIndex);
            // The view row is inserted at position 0. Clicks and deletes later use the row index
            // directly into getBookmarksListForContentId, so the two lists must stay in the same
            // order.
            bookmarksManager.addBookmark(newBookmark);
            readerBookmarksView.addBookmarksViewAdapterToList(getBookmarkViewAdapter(newBookmark));
            bookmarksManager.saveBookmarksData(requireContext());
            // The event reports the one-based page, e.g. stored index 7 is tagged as 8.
            ReaderEventsManager.getReaderEventsManager().tagBookmarkCreated(currentPageIndex + 1);
        }

        @Override
        public void onBookmarkClickedAtIndex(int index) {

            int pageIndex = bookmarksManager.getBookmarksListForContentId(contentId).get(index).pageNumber;

            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                pageIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;

            readerViewController.goToPage(pageIndex);
            // Allows the dismissal to proceed even after state has been saved.
            dismissAllowingStateLoss();
        }

        @Override
        public void onRemoveBookmarkButtonClicked(int index) {

            final Bookmark removed = bookmarksManager.getBookmarksListForContentId(contentId).get(index);
            // Matches by reference, so only this exact object is removed, even if another bookmark
            // has equal fields.
            bookmarksManager.getBookmarksList().removeIf(bookmark -> bookmark == removed);
            readerBookmarksView.removeBookmarksViewAdapterAtIndex(index);
            bookmarksManager.saveBookmarksData(requireContext());
        }
    };
}
