package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stub.backend.StubBackend;

/** The feedback popup at start-up once the user has read enough issues (stub: 3 reads over one day). */
@RunWith(RobolectricTestRunner.class)
public class UserFeedbackPopupTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    /** The user has read three issues in earlier sessions, the first a day ago, and starts the app again. */
    private static View popupAfterThreeReads() {
        RuntimeEnvironment.getApplication().getSharedPreferences("user_feedback_prefs", Context.MODE_PRIVATE).edit()
                .putInt("read_count", 3).putLong("read_count_start_time", System.currentTimeMillis() - 86400000L).commit();
        Activity main = HomeTest.startApp();
        assertTrue(AppRun.idleUntil(() -> popup(main) != null, 10));
        return popup(main).requireView();
    }

    private static Fragment popup(Activity main) {
        Fragment overview = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return overview.getChildFragmentManager().findFragmentByTag("user_feedback_fragment");
    }

    private static void rate(View popup, int stars) {
        ((RatingBar) popup.findViewById(R.id.rating_bar)).setRating(stars);
        popup.findViewById(R.id.validate_button).performClick();
        AppRun.idleUntil(() -> false, 1);
    }

    @Test
    public void goodRatingOpensTheStorePage() {
        View popup = popupAfterThreeReads();
        rate(popup, 4);
        popup.findViewById(R.id.message_positive_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(StubBackend.BASE_URL + "/web/store.html", store.getDataString());
    }

    @Test
    public void lowRatingSendsTheMessageToMonitoring() {
        View popup = popupAfterThreeReads();
        rate(popup, 2);
        ((TextView) popup.findViewById(R.id.message_edit_text)).setText("Pages load slowly");
        popup.findViewById(R.id.positive_button).performClick();
        assertTrue(AppRun.idleUntil(() -> StubBackend.start().received("monitoring").stream()
                .map(Map::toString).anyMatch(p -> p.contains("Pages load slowly")), 10));
    }
}
