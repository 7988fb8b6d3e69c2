package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.views.rss.RssFeedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.util.Collections;
import java.util.Map;

import stub.backend.StubBackend;

/** The RSS tab: feeds, articles in the in-app web page, subscriber-only items. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    /** As on a device, views are drawn: the pager's page scroll and the pull spinner's animation run in draw passes. */
    @Before
    public void drawViews() {
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    /** Later tests in this JVM start as a new user again: no editor login kept in the shared data handler. */
    @After
    public void stopDrawingAndSignOut() {
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
        SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().setConnectedToEditor(false);
        SecureDataHandler.getSecureDataHandler().saveData();
        AppRun.idleUntil(() -> false, 1);
    }

    /** From the start to the RSS tab with the first feed's items shown. */
    public static AppCompatActivity openRssTab() {
        AppCompatActivity main = (AppCompatActivity) HomeTest.startApp();
        main.findViewById(R.id.action_rss_feed).performClick();
        assertTrue(AppRun.idleUntil(() -> list(main) != null && list(main).getAdapter().getItemCount() > 0, 20));
        return main;
    }

    public static RecyclerView list(Activity main) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() - pager.getScrollX() == 0) {
                return child.findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    /** The list's item at this position, scrolled into view. */
    public static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 2);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger tap on the list's item at this position. */
    static void tap(RecyclerView list, int position) {
        View item = item(list, position);
        AppRun.touch(list, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f);
    }

    static WebFragment article(AppCompatActivity main) {
        return (WebFragment) main.getSupportFragmentManager().findFragmentByTag("web_fragment");
    }

    static String shownHtml(WebFragment fragment) {
        return shadowOf((WebView) fragment.requireView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void rssTabShowsOnePagePerFeedAndPullReloads() {
        AppCompatActivity main = openRssTab();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("News", tabs.getTabAt(0).getText());
        assertEquals("Members", tabs.getTabAt(1).getText());
        assertEquals(3, list(main).getAdapter().getItemCount());

        RssFeedView feedView = (RssFeedView) list(main).getParent();
        float x = feedView.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        feedView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y < 1500; y += 40) {
            feedView.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
            feedView.dispatchTouchEvent(MotionEvent.obtain(now, now + 1600, MotionEvent.ACTION_UP, x, 1500, 0));
            assertTrue(feedView.isRefreshing());
            assertTrue(AppRun.idleUntil(() -> !feedView.isRefreshing(), 20));

            tabs.getTabAt(1).view.performClick();
            assertTrue(AppRun.idleUntil(() -> list(main).getAdapter().getItemCount() == 1, 20));
    }

    @Test
    public void freeArticleOpensInTheWebPageWithShareBackAndAppLinks() {
        AppCompatActivity main = openRssTab();
        tap(list(main), 0);
        assertTrue(AppRun.idleUntil(() -> article(main) != null && article(main).getView() != null, 20));
        WebFragment fragment = article(main);
        assertTrue(shownHtml(fragment).contains("Twelve coastal towns opened free drinking water taps"));

        Toolbar toolbar = fragment.requireView().findViewById(R.id.toolbar);
        assertEquals("New water points along the coast", toolbar.getTitle());
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(StubBackend.BASE_URL + "/web/news/water-points.html"));

        WebView webView = fragment.requireView().findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, linkTap("mozzo://open_issue_details_view?contentId=issue-002")));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("issue-002", details.getStringExtra("contentId"));

        fragment.requireDialog().onBackPressed();
        assertTrue(AppRun.idleUntil(() -> article(main) == null, 5));
    }

    @Test
    public void subscriberOnlyItemIsLockedUntilAnEditorLogin() {
        AppCompatActivity main = openRssTab();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        assertTrue(AppRun.idleUntil(() -> list(main).getAdapter().getItemCount() == 1, 20));
        tap(list(main), 0);
        AppRun.idleUntil(() -> false, 1);
        AlertDialog locked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.you_need_editor_subscription), ((TextView) locked.findViewById(android.R.id.message)).getText().toString());
        assertNull(article(main));

        locked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment") != null, 5);
        View editor = main.getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment").requireView();
        ((EditText) editor.findViewById(R.id.input_login)).setText("demo");
        ((EditText) editor.findViewById(R.id.input_password)).setText("demo");
        editor.findViewById(R.id.login_button).performClick();
        assertTrue(AppRun.idleUntil(() -> SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().isConnectedToEditor(), 20));
        AppRun.idleUntil(() -> false, 1);

        tap(list(main), 0);
        assertTrue(AppRun.idleUntil(() -> article(main) != null && article(main).getView() != null, 20));
        assertTrue(shownHtml(article(main)).contains("Stage ten ends at the surf beaches"));
    }

    /** The request a WebView hands its client when a link is tapped. */
    private static WebResourceRequest linkTap(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
