package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.DownloadTest;
import com.melvarex.model.Bookmark;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.widget.ToolbarWidget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The library tab: downloaded issues, disk bar, reading and deleting. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    /** From the start: the free issue downloaded, then the library tab on a disk 3/4 full. */
    private static Activity library() {
        Activity main = HomeTest.startApp();
        DownloadTest.downloadFreeIssue(main);
        ShadowStatFs.registerStats(GenericMagDataHolder.getSharedInstance().getActiveRootDirectory(), 1000000, 250000, 250000);
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(navigation.getMenu().getItem(2).getItemId());
        AppRun.idleUntil(() -> false, 1);
        return main;
    }

    @Test
    public void libraryShowsTheDownloadedIssueAndATapOpensTheReader() {
        Activity main = library();
        DeletionGridView grid = main.findViewById(R.id.deletion_grid_view);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(75, ((LinearProgressIndicator) main.findViewById(R.id.space_view_progress_bar)).getProgress());

        AppRun.tap(grid, 0);
        assertTrue(AppRun.idleUntil(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null, 20));
        assertEquals(ReaderActivity.class.getName(), Shadows.shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheSelectedIssueRemovesItsFilesBookmarksAndLastPage() {
        Activity main = library();
        BookmarksManager bookmarks = BookmarksManager.getBookmarksManager();
        bookmarks.addBookmark(new Bookmark("issue-001", "Snow", 2));
        bookmarks.addBookmark(new Bookmark("issue-003", "Rust", 1));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putInt("page_number_issue-001", 2).putInt("page_number_issue-003", 1).apply();

        ToolbarWidget toolbar = main.findViewById(R.id.toolbar);
        DeletionGridView grid = main.findViewById(R.id.deletion_grid_view);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AppRun.idleUntil(() -> false, 1);
        AppRun.tap(grid, 0);
        toolbar.getMenu().performIdentifierAction(R.id.action_delete_all, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File dir = new File(DownloadTest.freeIssue().getLocalStoragePath());
        assertTrue(AppRun.idleUntil(() -> !dir.exists() && grid.getAdapter().getItemCount() == 0, 20));
        assertTrue(bookmarks.getBookmarksListForContentId("issue-001").isEmpty());
        assertEquals(1, bookmarks.getBookmarksListForContentId("issue-003").size());
        assertFalse(prefs.contains("page_number_issue-001"));
        assertTrue(prefs.contains("page_number_issue-003"));
    }
}
