package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.AppParameters;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Settings, opened from the More tab, on a device with an SD card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.DeviceWithSdCard.class)
public class SettingsTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    /** The device's storages: the emulated (internal) one and an SD card. */
    @Implements(className = "android.app.ContextImpl")
    public static class DeviceWithSdCard extends ShadowContextImpl {
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File base = RuntimeEnvironment.getApplication().getCacheDir().getParentFile();
            return new File[] {new File(base, "storage/emulated/0/files"), new File(base, "storage/sdcard1/files")};
        }
    }

    @Test
    public void switchesPersistContentMovesAndTheAppIdCopies() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9d3b4e77");
        Activity main = HomeTest.startApp();
        RecyclerView list = PlusSectionTest.openMoreTab(main);
        list.scrollToPosition(7);
        AppRun.idleUntil(() -> false, 1);
        PlusSectionTest.tap(list, "Settings");
        SettingsFragment settings = (SettingsFragment) ((FullscreenFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("settings_fragment")).getChildFragmentManager().getFragments().get(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

        tap(settings, "activate_push");
        tap(settings, "wifi_only");
        assertFalse(prefs.getBoolean("activate_push", true));
        assertTrue(AppParameters.PUSH_DISABLED);
        assertTrue(prefs.getBoolean("wifi_only", false));
        assertTrue(AppParameters.DOWNLOAD_ON_WIFI_ONLY);

        File internal = GenericMagDataHolder.getSharedInstance().getActiveRootDirectory();
        File issue = new File(internal, "issues/issue-001/issue.pdf");
        issue.getParentFile().mkdirs();
        Files.write(issue.toPath(), new byte[] {1, 2, 3});
        tap(settings, "external_storage");
        assertTrue(prefs.getBoolean("external_storage", false));
        File sdCard = GenericMagDataHolder.getSharedInstance().getActiveRootDirectory();
        assertTrue(sdCard.getPath().contains("sdcard1"));

        tap(settings, "transfer_content");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> new File(sdCard, "issues/issue-001/issue.pdf").exists(), 10));
        assertFalse(issue.exists());

        tap(settings, "application_uuid");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5e1f0c2a9d3b4e77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static void tap(SettingsFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.performClick();
        AppRun.idleUntil(() -> false, 1);
    }
}
