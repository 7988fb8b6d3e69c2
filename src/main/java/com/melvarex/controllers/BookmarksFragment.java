package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.vanlife.R;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.bookmarks.BookmarksView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bookmarks of every issue on the device, grouped by issue: open one in the reader, or delete it.
 */
public class BookmarksFragment extends Fragment {

    private final BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();
    private BookmarksView bookmarksView;

    /**
     * Index in the bookmarks list of each item shown; -1 for an issue header.
     */
    private final List<Integer> bookmarkIndexList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bookmarks_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bookmarksView = (BookmarksView) view;
        bookmarksView.setBookmarksViewCallback(bookmarksViewCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bookmarks may have changed in the reader
        fillViewWithBookmarks();
        bookmarksManager.loadBookmarksFromStorage(requireContext(), () -> {
            if (getView() != null) fillViewWithBookmarks();
        });
    }

    private void fillViewWithBookmarks() {
        List<Bookmark> bookmarks = bookmarksManager.getBookmarksList();
        Map<String, List<Integer>> bookmarkIndexesByContentId = new LinkedHashMap<>();
        for (int i = 0; i < bookmarks.size(); i++) {
            List<Integer> indexes = bookmarkIndexesByContentId.get(bookmarks.get(i).contentId);
            if (indexes == null) {
                indexes = new ArrayList<>();
                bookmarkIndexesByContentId.put(bookmarks.get(i).contentId, indexes);
            }
            indexes.add(i);
        }

        List<BookmarkItemView.BookmarkItemViewAdapter> items = new ArrayList<>();
        bookmarkIndexList.clear();
        for (Map.Entry<String, List<Integer>> entry : bookmarkIndexesByContentId.entrySet()) {
            Issue issue = LocalStorageManager.getLocalStorageManagerSharedInstance().getStoredIssueByContentId(entry.getKey());
            if (issue.isNil()) continue;

            BookmarkItemView.BookmarkItemViewAdapter header = new BookmarkItemView.BookmarkItemViewAdapter();
            header.isHeader = true;
            header.label = issue.issueName;
            header.thumbFilePath = getThumbnailPath(issue, 0);
            items.add(header);
            bookmarkIndexList.add(-1);

            for (int index : entry.getValue()) {
                Bookmark bookmark = bookmarks.get(index);
                BookmarkItemView.BookmarkItemViewAdapter item = new BookmarkItemView.BookmarkItemViewAdapter();
                item.label = bookmark.label;
                item.pageNumber = bookmark.pageNumber + 1;
                item.thumbFilePath = getThumbnailPath(issue, bookmark.pageNumber);
                items.add(item);
                bookmarkIndexList.add(index);
            }
        }
        bookmarksView.fillContentsGridViewWithData(items);
    }

    /**
     * The reader's thumbnail of a real page (ReaderDataHolder.getThumbnailPathAtIndex).
     */
    private String getThumbnailPath(Issue issue, int pageIndex) {
        return issue.getLocalStoragePath() + File.separator + "thumbCache" + File.separator + pageIndex + ".bin";
    }

    private final BookmarksView.BookmarksViewCallback bookmarksViewCallback = new BookmarksView.BookmarksViewCallback() {
        @Override
        public void onBookmarkClickedAtIndex(int index) {
            if (index < 0 || index >= bookmarkIndexList.size() || bookmarkIndexList.get(index) == -1) return;
            Bookmark bookmark = bookmarksManager.getBookmarksList().get(bookmarkIndexList.get(index));
            Issue issue = LocalStorageManager.getLocalStorageManagerSharedInstance().getStoredIssueByContentId(bookmark.contentId);

            Bundle readerParams = new Bundle();
            readerParams.putInt("START_PAGE", bookmark.pageNumber);
            new ReadIssueAction(requireContext()).execute(issue, readerParams);
        }

        @Override
        public void onDeleteButtonClickedAtIndex(int index) {
            if (index < 0 || index >= bookmarkIndexList.size() || bookmarkIndexList.get(index) == -1) return;
            bookmarksManager.removeBookmarkAtPosition(bookmarkIndexList.get(index));
            bookmarksManager.saveBookmarksData(requireContext());
            fillViewWithBookmarks();
        }
    };
}
