package com.melvarex.reader.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.reader.ReaderActivity;
import com.melvarex.reader.ReaderRun;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

/** The reflow job, from the app's start on the free issue downloaded from the stub. */
@RunWith(RobolectricTestRunner.class)
public class ReflowTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    @Test
    public void reflowButtonOpensTheArticlesAndClosingReturnsToTheArticlePage() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        View reflowButton = reader.findViewById(R.id.open_reflow_image_view);
        assertTrue(AppRun.idleUntil(() -> reflowButton.getVisibility() == View.VISIBLE, 10));
        reflowButton.performClick();
        Intent intent = Shadows.shadowOf(reader).getNextStartedActivity();
        ActivityController<ReflowActivity> controller = Robolectric.buildActivity(ReflowActivity.class, intent).setup();
        ReflowActivity reflow = controller.get();
        AppRun.idleUntil(() -> false, 2);

        ViewPager articles = reflow.findViewById(R.id.view_pager);
        assertEquals(2, articles.getAdapter().getCount());
        openGalleryOfFirstArticle(reflow);
        ReaderRun.swipe(articles, true);
        assertEquals(1, articles.getCurrentItem());

        reflow.findViewById(R.id.articles_list_button_view).performClick();
        AppRun.idleUntil(() -> false, 1);
        assertNotNull(reflow.getSupportFragmentManager().findFragmentById(R.id.list_container));
        reflow.findViewById(R.id.articles_list_button_view).performClick();
        AppRun.idleUntil(() -> false, 1);

        float zoom = PreferenceManager.getDefaultSharedPreferences(reflow).getFloat("reflow_zoom_factor", 1f);
        reflow.findViewById(R.id.zoom_in_image_view).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(reflow).getFloat("reflow_zoom_factor", 1f) > zoom);

        reflow.findViewById(R.id.close_reflow_image_view).performClick();
        assertTrue(reflow.isFinishing());
        Shadows.shadowOf(reader).receiveResult(intent, Shadows.shadowOf(reflow).getResultCode(), Shadows.shadowOf(reflow).getResultIntent());
        AppRun.idleUntil(() -> false, 1);
        assertEquals(1, ReaderRun.docView(reader).getDisplayedViewIndex());
    }

    /** A tap on the first article's picture: its link asks the article's web view for the app's gallery. */
    private static void openGalleryOfFirstArticle(ReflowActivity reflow) {
        for (Fragment fragment : reflow.getSupportFragmentManager().getFragments()) {
            WebView page = fragment instanceof ReflowArticleFragment ? fragment.requireView().findViewById(R.id.web_view) : null;
            String html = page == null ? "" : Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
            if (html.contains("Keeping warm")) {
                String gallery = "http://melvarex.fake.launchgallery";
                assertTrue(html.contains("href=\"" + gallery + "\""));
                Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new Tap(Uri.parse(gallery)));
                AppRun.idleUntil(() -> false, 1);
                assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("reflow_gallery_fragment"));
                return;
            }
        }
        throw new AssertionError("first article not shown");
    }

    /** A finger's tap on a link of a web page. */
    private static final class Tap implements WebResourceRequest {
        private final Uri url;

        Tap(Uri url) {
            this.url = url;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return true;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return true;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
