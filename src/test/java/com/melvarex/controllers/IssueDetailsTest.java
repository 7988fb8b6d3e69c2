package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueDetailsLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** Issue details from the home page: main button, table of contents, extracts, supplements, related issues, share. */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailsTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    /** Home's "à la une" details button: the paid issue #3. */
    public static FragmentActivity openALaUne(Activity main) {
        main.findViewById(R.id.details_button).performClick();
        FragmentActivity details = (FragmentActivity) AppRun.next(main);
        AppRun.idleUntil(() -> false, 1);
        return details;
    }

    public static IssueDetailsLayout layout(Activity details) {
        return (IssueDetailsLayout) ((FragmentActivity) details).getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView();
    }

    public static TextView mainButton(Activity details) {
        return layout(details).getHeaderView().findViewById(R.id.main_action_button);
    }

    /** À la une, then its related cover of the free issue #1. */
    public static FragmentActivity openFreeIssue(Activity main) {
        return relatedFreeIssue(openALaUne(main));
    }

    private static FragmentActivity relatedFreeIssue(FragmentActivity paid) {
        AppRun.tap(layout(paid), 5);
        FragmentActivity free = (FragmentActivity) AppRun.next(paid);
        AppRun.idleUntil(() -> false, 1);
        return free;
    }

    /** À la une (paid, not owned): no download; its supplement and the rubric's other issues; a related cover opens the free one. */
    @Test
    public void detailsOfThePaidThenTheFreeIssue() {
        FragmentActivity paid = openALaUne(HomeTest.startApp());
        List<Object> items = layout(paid).getViewAdaptersList();
        assertEquals("...", mainButton(paid).getText().toString());
        assertEquals(View.VISIBLE, layout(paid).getHeaderView().findViewById(R.id.subscribe_button).getVisibility());
        assertEquals(Arrays.asList("Supplement", "More editions"), Arrays.asList(items.get(1), items.get(3)));
        assertEquals(6, items.size());

        FragmentActivity free = relatedFreeIssue(paid);
        assertEquals("issue-001", free.getIntent().getStringExtra("contentId"));
        assertEquals(free.getString(R.string.download), mainButton(free).getText().toString());

        layout(free).getHeaderView().findViewById(R.id.contents_button).performClick();
        assertTrue(AppRun.idleUntil(() -> {
            RecyclerView list = free.getSupportFragmentManager().findFragmentByTag("table_of_contents").requireView().findViewById(R.id.recycler_view);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        }, 20));

        layout(free).getHeaderView().findViewById(R.id.extract_button).performClick();
        assertTrue(AppRun.idleUntil(() -> {
            ImageView page = free.getSupportFragmentManager().findFragmentByTag("extracts_fragment").requireView().findViewById(R.id.image_view);
            return page != null && page.getDrawable() instanceof BitmapDrawable;
        }, 20));
    }

    @Test
    public void shareSendsTheCoverThroughTheFileProvider() throws Exception {
        FragmentActivity details = openFreeIssue(HomeTest.startApp());
        AppRun.idleUntil(() -> false, 2);
        layout(details).getHeaderView().findViewById(R.id.share_button).performClick();
        Intent chooser = Shadows.shadowOf(details).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri cover = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melvarex.vanlife.provider", cover.getAuthority());
        try (InputStream in = details.getContentResolver().openInputStream(cover)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }
}
