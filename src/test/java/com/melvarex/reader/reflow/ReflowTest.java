package com.melvarex.reader.reflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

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

/** Issue 9's reflow job, from the app's start on the free issue downloaded from the stub. */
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
}
