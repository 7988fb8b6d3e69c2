package com.melvarex.vanlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.views.overview.SASBannerLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.StubBackend;

/** Ads from the app's start: the Smart AdServer banner and interstitial (stand-in in stubs/sas). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void startBackend() {
        StubBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        StubBackend.start().stop();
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
