package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.views.overview.RubricShortcutsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stub.backend.StubBackend;

/** A rubric shortcut of the home page opens ContentsListActivity with the rubric's issues. */
@RunWith(RobolectricTestRunner.class)
public class ContentsListTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    private static Activity openRubricShortcut(Activity main) {
        ViewGroup modules = HomeTest.modules(main);
        for (int i = 0; i < modules.getChildCount(); i++) {
            if (modules.getChildAt(i) instanceof RubricShortcutsView) {
                modules.getChildAt(i).findViewWithTag("mag").performClick();
            }
        }
        return AppRun.next(main);
    }

    @Test
    public void rubricShortcutShowsTheRubricIssuesAndACoverOpensItsDetails() {
        Activity list = openRubricShortcut(HomeTest.startApp());
        assertTrue(list instanceof ContentsListActivity);
        RecyclerView covers = list.findViewById(R.id.recycler_view);
        assertTrue(AppRun.idleUntil(() -> covers.getAdapter().getItemCount() == 3, 20));
        assertEquals("The magazine", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());

        AppRun.tap(covers, 0);
        Activity details = AppRun.next(list);
        assertTrue(details instanceof IssueDetailsActivity);
    }

    /** A rubric issue the app has not loaded yet is fetched from the server, then shown. */
    @Test
    public void missingRubricIssueIsFetched() {
        Activity main = HomeTest.startApp();
        GenericMagDataHolder.getSharedInstance().removeIssueByContentId("issue-003");
        int fetchesBefore = StubBackend.start().received("fetchContent").size();
        RecyclerView covers = openRubricShortcut(main).findViewById(R.id.recycler_view);
        assertTrue(AppRun.idleUntil(() -> covers.getAdapter().getItemCount() == 3, 20));
        List<Map<String, String>> fetches = StubBackend.start().received("fetchContent");
        assertEquals(fetchesBefore + 1, fetches.size());
        assertTrue(fetches.get(fetchesBefore).get("contentIds").contains("issue-003"));
    }
}
