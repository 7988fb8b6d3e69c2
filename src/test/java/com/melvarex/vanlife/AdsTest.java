package com.melvarex.vanlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.fcframework.model.FCConst;
import com.melvarex.views.overview.SASBannerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Ads from the app's start: the FCAd interstitial, the Smart AdServer banner and interstitial (stand-in in stubs/sas). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    private static DialogFragment fcInterstitial(Activity main) {
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(FCConst.INTERSTITIAL_FRAGMENT_TAG);
    }

    /** From the launcher until the FCAd interstitial loaded at start shows. */
    private static Activity startUntilFcInterstitial() {
        Activity splash = AppRun.launch();
        assertTrue(AppRun.idleUntil(splash::isFinishing, 10));
        Activity main = AppRun.next(splash);
        assertTrue(AppRun.idleUntil(() -> fcInterstitial(main) != null && fcInterstitial(main).getView() != null, 60));
        return main;
    }

    @Test
    public void fcAdInterstitialShowsAtStartAndATapOpensTheCampaign() {
        Activity main = startUntilFcInterstitial();
        fcInterstitial(main).requireView().findViewById(R.id.background_image_view).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/web/solar-kits.html", browser.getDataString());
        assertTrue(AppRun.idleUntil(() -> fcInterstitial(main) == null, 5));
    }

    @Test
    public void fcAdInterstitialCloses() {
        Activity main = startUntilFcInterstitial();
        fcInterstitial(main).requireView().findViewById(R.id.close_button).performClick();
        assertTrue(AppRun.idleUntil(() -> fcInterstitial(main) == null, 5));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The interstitial's display event, sent through AnalyticsManager, is stored by Firebase Analytics. */
    @Test
    public void fcAdInterstitialDisplayIsStoredByFirebaseAnalytics() {
        Activity main = startUntilFcInterstitial();
        assertTrue(AppRun.idleUntil(() -> storedEvents(main).contains("interstitiel_affiché"), 30));
    }

    /** The names of the events in Firebase Analytics' store on the device. */
    private static List<String> storedEvents(Context context) {
        List<String> names = new ArrayList<>();
        File database = context.getDatabasePath("google_app_measurement.db");
        if (database.exists()) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT name FROM raw_events", null)) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
            } catch (SQLiteException e) {
                // not made yet
            }
        }
        return names;
    }

    @Test
    public void sasBannerShowsOnHome() {
        Activity main = HomeTest.startApp();
        ViewGroup modules = HomeTest.modules(main);
        SASBannerLayout banner = null;
        for (int i = 0; i < modules.getChildCount(); i++) {
            if (modules.getChildAt(i) instanceof SASBannerLayout) {
                banner = (SASBannerLayout) modules.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
        TextView ad = (TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertEquals("Ad 1/home/1", ad.getText().toString());
    }

    private static String sasInterstitialText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog == null || !dialog.isShowing() ? null : ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof TextView ? ((TextView) content).getText().toString() : null;
    }

    @Test
    public void sasInterstitialAfterTheConfiguredPageCount() {
        Activity main = HomeTest.startApp();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(navigation.getMenu().getItem(1).getItemId());
        AppRun.idleUntil(() -> false, 1);
        assertNull(sasInterstitialText());
        navigation.setSelectedItemId(navigation.getMenu().getItem(2).getItemId());
        assertTrue(AppRun.idleUntil(() -> "Ad 1/tabs/2".equals(sasInterstitialText()), 5));
    }

}
