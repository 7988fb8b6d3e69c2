package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.helpers.DownloadTest;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.SearchResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Content search from the home toolbar and MC search, against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    private static SearchActivity openSearch() {
        Activity main = HomeTest.startApp();
        main.findViewById(R.id.action_search).performClick();
        return (SearchActivity) AppRun.next(main);
    }

    /** Types the phrase and presses the keyboard's search key. */
    private static void search(SearchActivity search, String phrase) {
        EditText input = search.findViewById(R.id.search_edit_text);
        input.setText(phrase);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void chooseOptions(SearchActivity search, int modeButton, int sortButton) {
        search.findViewById(R.id.search_options).performClick();
        AppRun.idleUntil(() -> false, 1);
        View popup = ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag("search_options_fragment")).requireView();
        popup.findViewById(modeButton).performClick();
        popup.findViewById(sortButton).performClick();
        popup.findViewById(R.id.positive_button).performClick();
    }

    /** Issue names in the results grid once {@code count} results are there (all pages loaded). */
    private static List<String> results(SearchActivity search, int count) {
        RecyclerView grid = search.findViewById(R.id.recycler_view);
        assertTrue(AppRun.idleUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getItemCount() == count + 1, 30));
        List<String> names = new ArrayList<>();
        for (int position = 1; position <= count; position++) {
            grid.scrollToPosition(position);
            AppRun.idleUntil(() -> false, 1);
            names.add(((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title_text_view)).getText().toString());
        }
        return names;
    }

    private static void assertNoResult(SearchActivity search) {
        TextView message = search.findViewById(R.id.message_text_view);
        assertTrue(AppRun.idleUntil(() -> message.getText().toString().equals(search.getString(R.string.no_result_found)), 30));
    }

    @Test
    public void searchWordsWithOptionsAndPagedResults() {
        SearchActivity search = openSearch();
        search(search, "   ");
        AppRun.idleUntil(() -> false, 1);
        assertFalse(search.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE);

        // 4 results, 2 a page from the stub: the grid's scroll listener loads the second page
        search(search, "water");
        assertEquals(Arrays.asList("Vanlife #2 - Spring repairs", "Vanlife #3 - Solar summer", "Vanlife #1 - Winter roads",
                "Vanlife #3 - Route maps"), results(search, 4));
        chooseOptions(search, R.id.keyword_combination_and_button, R.id.sort_by_date_button);
        assertEquals(Arrays.asList("Vanlife #3 - Solar summer", "Vanlife #3 - Route maps", "Vanlife #2 - Spring repairs",
                "Vanlife #1 - Winter roads"), results(search, 4));

        search(search, "solar tyres");
        assertNoResult(search);
        chooseOptions(search, R.id.keyword_combination_or_button, R.id.sort_by_relevance_button);
        assertEquals(Arrays.asList("Vanlife #3 - Solar summer", "Vanlife #2 - Spring repairs", "Vanlife #1 - Winter roads"),
                results(search, 3));

        search(search, "chains snow");
        chooseOptions(search, R.id.keyword_combination_equal_button, R.id.sort_by_relevance_button);
        assertNoResult(search);
        search(search, "snow chains");
        assertEquals(Arrays.asList("Vanlife #1 - Winter roads"), results(search, 1));
    }

    /** Taps the item at {@code position} of a RecyclerView as a finger would. */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppRun.idleUntil(() -> false, 1);
        View item = list.getLayoutManager().findViewByPosition(position);
        AppRun.touch(list, item.getX() + item.getWidth() / 2f, item.getY() + item.getHeight() / 2f);
        AppRun.idleUntil(() -> false, 1);
    }

    /** The highlights the reader shows: DocumentReaderView's search result (page index, boxes). */
    private static SearchResult highlights(Activity reader) throws ReflectiveOperationException {
        DocumentReaderView document = AppRun.find(reader.getWindow().getDecorView(), DocumentReaderView.class);
        Field result = DocumentReaderView.class.getDeclaredField("searchResult");
        result.setAccessible(true);
        return document == null ? null : (SearchResult) result.get(document);
    }

    @Test
    public void aResultShowsItsPagesThatOpenTheDownloadedIssueInTheReader() throws ReflectiveOperationException {
        SearchActivity search = openSearch();
        search(search, "snow");
        assertEquals(Arrays.asList("Vanlife #1 - Winter roads"), results(search, 1));
        tap(search.findViewById(R.id.recycler_view), 1);
        View details = search.getSupportFragmentManager().findFragmentByTag("search_detail_fragment").requireView();
        RecyclerView pages = details.findViewById(R.id.recycler_view);
        assertEquals(3, pages.getAdapter().getItemCount());
        pages.scrollToPosition(2);
        assertTrue(AppRun.idleUntil(() -> {
            View page = pages.getLayoutManager().findViewByPosition(2);
            return page != null && ((ImageView) page.findViewById(R.id.cover_image_view)).getDrawable() instanceof BitmapDrawable;
        }, 20));
        assertEquals("Page 3", ((TextView) pages.getLayoutManager().findViewByPosition(2).findViewById(R.id.title_text_view)).getText().toString());

        // not on the device yet: no reader; the header opens the issue's details, where it is downloaded
        tap(pages, 2);
        assertNull(Shadows.shadowOf(search).getNextStartedActivity());
        pages.scrollToPosition(0);
        AppRun.idleUntil(() -> false, 1);
        pages.getLayoutManager().findViewByPosition(0).findViewById(R.id.details_button).performClick();
        Activity issue = AppRun.next(search);
        assertEquals("issue-001", issue.getIntent().getStringExtra("contentId"));
        AppRun.idleUntil(() -> false, 1);
        TextView mainButton = issue.findViewById(R.id.main_action_button);
        mainButton.performClick();
        assertTrue(AppRun.idleUntil(() -> mainButton.getText().toString().equals(issue.getString(R.string.read)) && DownloadTest.installed(), 60));
        issue.finish();

        tap(pages, 2);
        Activity reader = AppRun.next(search);
        assertEquals(2, reader.getIntent().getIntExtra("START_PAGE", -1));
        assertTrue(AppRun.idleUntil(() -> {
            try {
                SearchResult shown = highlights(reader);
                return shown != null && shown.getPageNumber() == 2 && shown.getSearchBoxes().length > 0;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }, 30));
        assertEquals(2, AppRun.find(reader.getWindow().getDecorView(), DocumentReaderView.class).getDisplayedViewIndex());
    }

    @Test
    public void moreEntryOpensTheMCSearchPageWithItsSignedToken() throws Exception {
        FragmentActivity main = (FragmentActivity) HomeTest.startApp();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        AppRun.idleUntil(() -> false, 1);
        RecyclerView more = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView().findViewById(R.id.recycler_view);
        tap(more, more.getAdapter().getItemCount() - 1);

        DialogFragment page = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mc_search_web_fragment");
        WebView webView = AppRun.find(page.requireView(), WebView.class);
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/web/mc-search.html?"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Subscriber access: NONE"));
        }
    }
}
