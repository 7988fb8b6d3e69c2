package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.views.cover.IssueDetailsLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stub.backend.StubBackend;

/** The reader's jobs, each from the app's start on the free issue downloaded from the stub. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    @Test
    public void openRendersTheFirstPageThenReopensAtTheSavedPage() {
        FragmentActivity main = ReaderRun.downloadFreeIssue();
        ActivityController<ReaderActivity> reader = ReaderRun.open(main);
        assertTrue(ReaderRun.whiteWithDarkText(ReaderRun.page(reader.get())));
        ReaderRun.swipe(ReaderRun.docView(reader.get()), true);
        assertEquals(1, ReaderRun.docView(reader.get()).getDisplayedViewIndex());
        ReaderRun.close(reader);

        ActivityController<ReaderActivity> reopened = ReaderRun.open(main);
        assertEquals(1, ReaderRun.docView(reopened.get()).getDisplayedViewIndex());
    }

    @Test
    public void swipeForthAndBackThenDoublePagesInLandscape() {
        FragmentActivity main = ReaderRun.downloadFreeIssue();
        ActivityController<ReaderActivity> reader = ReaderRun.open(main);
        DocumentReaderView docView = ReaderRun.docView(reader.get());
        ReaderRun.swipe(docView, true);
        ReaderRun.swipe(docView, true);
        assertEquals(2, docView.getDisplayedViewIndex());
        ReaderRun.swipe(docView, false);
        assertEquals(Arrays.asList(1), ReaderRun.controller(reader.get()).getCurrentPageIndexList());
        // a short flick turns the page as well
        ReaderRun.swipe(docView, true, 0.2f);
        assertEquals(2, docView.getDisplayedViewIndex());
        ReaderRun.swipe(docView, false, 0.2f);
        assertEquals(1, docView.getDisplayedViewIndex());
        ReaderRun.close(reader);

        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<ReaderActivity> landscape = ReaderRun.open(main);
        DocumentReaderView spreads = ReaderRun.docView(landscape.get());
        assertEquals(2, spreads.getAdapter().getCount());
        assertEquals(Arrays.asList(1, 2), ReaderRun.controller(landscape.get()).getCurrentPageIndexList());
        assertTrue(ReaderRun.whiteWithDarkText(ReaderRun.page(landscape.get())));
        ReaderRun.swipe(spreads, false);
        assertEquals(Arrays.asList(0), ReaderRun.controller(landscape.get()).getCurrentPageIndexList());
    }

    @Test
    public void doubleTapZoomsInThenOut() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        DocumentReaderView docView = ReaderRun.docView(reader);
        int fitted = docView.getSelectedView().getWidth();
        ReaderRun.doubleTap(docView);
        assertTrue(docView.getSelectedView().getWidth() > fitted * 3 / 2);
        ReaderRun.doubleTap(docView);
        assertEquals(fitted, docView.getSelectedView().getWidth());
    }

    @Test
    public void railwayShowsThumbnailsAndJumpsToAPage() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        ReaderRun.menu(reader, R.id.railway_text_view);
        RecyclerView railway = ReaderRun.fragmentView(reader, "reader_railway_fragment").findViewById(R.id.recycler_view);
        assertEquals(3, railway.getAdapter().getItemCount());
        assertTrue(AppRun.idleUntil(() -> railway.getChildAt(1).findViewById(R.id.thumbLoader).getVisibility() == View.GONE, 20));
        AppRun.tap(railway, 2);
        assertEquals(2, ReaderRun.docView(reader).getDisplayedViewIndex());
    }

    @Test
    public void tableOfContentsGoesToTheArticlePage() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        ReaderRun.menu(reader, R.id.table_of_contents_text_view);
        RecyclerView contents = ReaderRun.fragmentView(reader, "reader_table_of_contents_fragment").findViewById(R.id.recycler_view);
        assertTrue(AppRun.idleUntil(() -> contents.getAdapter() != null && contents.getAdapter().getItemCount() > 2, 20));
        AppRun.tap(contents, contents.getAdapter().getItemCount() - 1);
        assertEquals(1, ReaderRun.docView(reader).getDisplayedViewIndex());
    }

    /** Issue #2 made free: a bookmark in each issue; deleting issue #2's in its reader keeps issue #1's. */
    @Test
    public void bookmarksAddListOpenInTheTabAndRemove() throws Exception {
        ReaderRun.publishCatalog("\"productType\": \"consumable\"", "\"productType\": \"free\"");
        FragmentActivity main = ReaderRun.downloadRelatedIssues(2);
        ActivityController<ReaderActivity> reader = ReaderRun.open(main, 1);
        assertEquals("issue-001", reader.get().getIssueContentId());
        ReaderRun.swipe(ReaderRun.docView(reader.get()), true);
        addBookmark(reader.get(), "Snow chains");
        ReaderRun.swipe(ReaderRun.docView(reader.get()), true);
        ReaderRun.menu(reader.get(), R.id.bookmarks_text_view);
        RecyclerView list = ReaderRun.fragmentView(reader.get(), "reader_bookmarks_fragment").findViewById(R.id.bookmarks_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        AppRun.tap(list, 0);
        assertEquals(1, ReaderRun.docView(reader.get()).getDisplayedViewIndex());
        ReaderRun.close(reader);

        ActivityController<ReaderActivity> other = ReaderRun.open(main, 0);
        assertEquals("issue-003", other.get().getIssueContentId());
        ReaderRun.swipe(ReaderRun.docView(other.get()), true);
        addBookmark(other.get(), "Larch gold");
        ReaderRun.close(other);

        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.action_bookmarks);
        AppRun.idleUntil(() -> false, 1);
        RecyclerView tab = main.findViewById(R.id.main_fragment_container).findViewById(R.id.recycler_view);
        assertEquals(4, tab.getAdapter().getItemCount());
        AppRun.tap(tab, 3);
        ActivityController<ReaderActivity> fromTab = ReaderRun.started(main);
        assertEquals("issue-003", fromTab.get().getIssueContentId());
        assertEquals(1, ReaderRun.docView(fromTab.get()).getDisplayedViewIndex());
        ReaderRun.menu(fromTab.get(), R.id.bookmarks_text_view);
        RecyclerView again = ReaderRun.fragmentView(fromTab.get(), "reader_bookmarks_fragment").findViewById(R.id.bookmarks_recycler_view);
        assertEquals(1, again.getAdapter().getItemCount());
        again.getLayoutManager().findViewByPosition(0).findViewById(R.id.delete_bookmark_image_view).performClick();
        AppRun.idleUntil(() -> false, 1);
        assertEquals(0, again.getAdapter().getItemCount());
        ReaderRun.close(fromTab);

        navigation.setSelectedItemId(R.id.action_my_editions);
        AppRun.idleUntil(() -> false, 1);
        navigation.setSelectedItemId(R.id.action_bookmarks);
        AppRun.idleUntil(() -> false, 1);
        RecyclerView left = main.findViewById(R.id.main_fragment_container).findViewById(R.id.recycler_view);
        assertEquals(2, left.getAdapter().getItemCount());
        TextView label = left.getLayoutManager().findViewByPosition(1).findViewById(R.id.bookmark_title_text_view);
        assertEquals("Snow chains", label.getText().toString());
    }

    private static void addBookmark(ReaderActivity reader, String label) {
        ReaderRun.menu(reader, R.id.bookmarks_text_view);
        View bookmarks = ReaderRun.fragmentView(reader, "reader_bookmarks_fragment");
        ((EditText) bookmarks.findViewById(R.id.bookmark_edit_text)).setText(label);
        bookmarks.findViewById(R.id.add_bookmark_button).performClick();
    }

    @Test
    public void freeSearchHighlightsHitsAndStepsThroughThem() throws Exception {
        ReaderRun.publishCatalog("\"parts\": [\"summary\", \"index\",", "\"parts\": [\"summary\",");
        ReaderActivity reader = ReaderRun.openFreeIssue();
        ReaderRun.menu(reader, R.id.search_text_view);
        EditText keyword = reader.findViewById(R.id.search_edit_text);
        keyword.setText("snow");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.idleUntil(() -> ReaderRun.docView(reader).getDisplayedViewIndex() == 1 && ReaderRun.highlightedPixels(reader) > 10, 20));
        assertTrue(ReaderRun.whiteWithDarkText(ReaderRun.page(reader)));
        reader.findViewById(R.id.next_button_image_view).performClick();
        assertTrue(AppRun.idleUntil(() -> ReaderRun.docView(reader).getDisplayedViewIndex() == 2 && ReaderRun.highlightedPixels(reader) > 10, 20));
    }

    @Test
    public void indexSearchListGoesToTheKeywordPage() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        ReaderRun.menu(reader, R.id.search_text_view);
        View search = ReaderRun.fragmentView(reader, "reader_search_list_fragment");
        AutoCompleteTextView keyword = search.findViewById(R.id.auto_complete_text_view);
        keyword.requestFocus();
        keyword.setText("chains");
        assertTrue(AppRun.idleUntil(() -> keyword.getAdapter().getCount() > 0, 10));
        // The drop-down's first suggestion, as its row's tap reports it (the popup's list is out of reach)
        ListView suggestions = new ListView(reader);
        suggestions.setAdapter(keyword.getAdapter());
        keyword.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        RecyclerView results = search.findViewById(R.id.recycler_view);
        assertTrue(AppRun.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() > 0, 10));
        AppRun.tap(results, 0);
        assertTrue(AppRun.idleUntil(() -> ReaderRun.docView(reader).getDisplayedViewIndex() == 1 && ReaderRun.highlightedPixels(reader) > 10, 20));
    }

    @Test
    public void pdfLinkOpensTheBrowser() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        ReaderRun.swipe(ReaderRun.docView(reader), true);
        AppRun.idleUntil(() -> false, 2);
        ReaderRun.tapPage(reader, 100, 842 - 84, 595);
        Intent browser = Shadows.shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(StubBackend.BASE_URL + "/web/winter-campsites.html", browser.getDataString());
    }

    @Test
    public void pdfLinkToAPageGoesThere() throws Exception {
        ReaderRun.publishCatalog("\"url\": \"{base}/web/winter-campsites.html\"}", "\"url\": \"#page=3\"}");
        ReaderActivity reader = ReaderRun.openFreeIssue();
        ReaderRun.swipe(ReaderRun.docView(reader), true);
        AppRun.idleUntil(() -> false, 2);
        ReaderRun.tapPage(reader, 100, 842 - 84, 595);
        assertTrue(AppRun.idleUntil(() -> ReaderRun.docView(reader).getDisplayedViewIndex() == 2, 5));
    }

    @Test
    public void rightToLeftIssueReadsInItsOrder() throws Exception {
        ReaderRun.publishCatalog("\"reader\": {", "\"reader\": {\"readingDirection\": \"RL\", ");
        ReaderActivity reader = ReaderRun.openFreeIssue();
        DocumentReaderView docView = ReaderRun.docView(reader);
        assertEquals(2, docView.getDisplayedViewIndex());
        assertEquals(0, docView.getSelectedView().getPageView().getPage());
        ReaderRun.swipe(docView, false);
        assertEquals(1, docView.getSelectedView().getPageView().getPage());
    }

    /** Issue #2, offered by the publisher and downloaded, then read once the offer is over: the preview rule of a page-based preview leaves no reading time, so the buy offer shows. */
    @Test
    public void unownedIssueRunsItsPreviewRuleThenOffersToBuyIt() throws Exception {
        ReaderRun.publishCatalog("\"offeredIssues\": []", "\"offeredIssues\": [\"issue-003\"]");
        FragmentActivity home = (FragmentActivity) HomeTest.startApp();
        home.findViewById(R.id.details_button).performClick();
        FragmentActivity paid = (FragmentActivity) AppRun.next(home);
        AppRun.idleUntil(() -> false, 1);
        IssueDetailsLayout related = ReaderRun.details(paid);
        AppRun.tap(related, related.getViewAdaptersList().size() - 2);
        FragmentActivity offered = (FragmentActivity) AppRun.next(paid);
        assertEquals("issue-003", offered.getIntent().getStringExtra("contentId"));
        AppRun.idleUntil(() -> false, 1);
        TextView button = ReaderRun.details(offered).getHeaderView().findViewById(R.id.main_action_button);
        button.performClick();
        assertTrue(AppRun.idleUntil(() -> button.getText().toString().equals(offered.getString(R.string.read)), 60));

        ReaderRun.publishCatalog("\"offeredIssues\": []", "\"offeredIssues\": []");
        FragmentActivity main = (FragmentActivity) HomeTest.startApp();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_my_editions);
        AppRun.idleUntil(() -> false, 1);
        ActivityController<ReaderActivity> reader = ReaderRun.open(main);
        assertEquals(ReadIssueAction.IssuePlayMode.PREVIEW.toString(), reader.get().getIntent().getStringExtra("PLAY_MODE"));
        assertTrue(AppRun.idleUntil(() -> reader.get().getSupportFragmentManager().findFragmentByTag("buy_popup_fragment") != null, 10));
        ReaderRun.fragmentView(reader.get(), "buy_popup_fragment").findViewById(R.id.buy_issue_button).performClick();
        assertTrue(AppRun.idleUntil(reader.get()::isFinishing, 5));
    }
}
