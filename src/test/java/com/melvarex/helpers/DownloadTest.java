package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.melvarex.controllers.IssueDetailsTest;
import com.melvarex.model.Issue;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.backend.StubBackend;

/** Downloading the free issue from its details: DownloadIssueAction, DownloadManager, DownloadService, IssueSetUpHandler. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    public static Issue freeIssue() {
        return GenericMagDataHolder.getSharedInstance().getIssueByContentId("issue-001");
    }

    /** Installed, and its stored description (written in the background) up to date. */
    public static boolean installed() {
        return installed("issue-001");
    }

    public static boolean installed(String contentId) {
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        LocalStorageManager storage = LocalStorageManager.getLocalStorageManagerSharedInstance();
        return storage.isIssueOnStorage(issue) && !DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue)
                && storage.getStoredIssueByContentId(contentId).issueTimestamp == issue.issueTimestamp;
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Taps "Download" on the free issue and waits for it to be installed. */
    public static FragmentActivity downloadFreeIssue(Activity main) {
        FragmentActivity details = IssueDetailsTest.openFreeIssue(main);
        IssueDetailsTest.mainButton(details).performClick();
        assertTrue(AppRun.idleUntil(DownloadTest::installed, 60));
        return details;
    }

    @Test
    public void downloadInstallsEveryPartAndNotifies() {
        FragmentActivity details = downloadFreeIssue(HomeTest.startApp());
        File dir = new File(freeIssue().getLocalStoragePath());
        assertEquals(freeIssue().pdfSize, new File(dir, "issue-001.pdf").length());
        assertTrue(new File(dir, "indexes.idx").length() > 0);
        assertTrue(new File(dir, "enrichment").list().length > 0);
        assertTrue(new File(dir, "reflow").list().length > 0);
        List<Notification> notifications = notifications();
        assertEquals(freeIssue().issueName, notifications.get(notifications.size() - 1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(details.getString(R.string.read), IssueDetailsTest.mainButton(details).getText().toString());
    }

    @Test
    public void stoppedDownloadResumesWithARangeRequest() {
        StubBackend stub = StubBackend.start();
        FragmentActivity details = IssueDetailsTest.openFreeIssue(HomeTest.startApp());
        long half = freeIssue().pdfSize / 2;
        stub.holdFilesAfter(half);
        IssueDetailsTest.mainButton(details).performClick();
        CoverLayerView layer = IssueDetailsTest.layout(details).getHeaderView().getCoverLayerView();
        CircularProgressIndicator progress = layer.findViewById(R.id.circular_progress_bar);
        assertTrue(AppRun.idleUntil(() -> progress.getProgress() > 0, 20));

        layer.findViewById(R.id.pause_image_view).performClick();
        stub.release();
        AppRun.idleUntil(() -> false, 2);
        assertEquals(half, new File(freeIssue().getLocalStoragePath(), "issue-001.pdf_tmp").length());
        assertFalse(installed());

        layer.findViewById(R.id.pause_image_view).performClick();
        assertTrue(AppRun.idleUntil(DownloadTest::installed, 60));
        List<Map<String, String>> files = stub.received("file");
        Map<String, String> last = files.stream().filter(f -> f.get("path").endsWith("issue-001.pdf")).reduce((x, y) -> y).get();
        assertEquals("bytes=" + half + "-", last.get("range"));
        assertEquals(freeIssue().pdfSize, new File(freeIssue().getLocalStoragePath(), "issue-001.pdf").length());
    }

    /** A PDF whose download ended but which was never installed, as when the app was stopped in between: it is installed, not fetched again. */
    @Test
    public void completeDownloadedPdfIsInstalledWithoutFetchingItAgain() throws Exception {
        StubBackend stub = StubBackend.start();
        FragmentActivity details = IssueDetailsTest.openFreeIssue(HomeTest.startApp());
        File dir = new File(freeIssue().getLocalStoragePath());
        dir.mkdirs();
        try (InputStream pdf = new URL(freeIssue().pdfURL).openStream()) {
            Files.copy(pdf, new File(dir, "issue-001.pdf_tmp").toPath());
        }
        long pdfRequests = stub.received("file").stream().filter(f -> f.get("path").endsWith("issue-001.pdf")).count();

        IssueDetailsTest.mainButton(details).performClick();
        assertTrue(AppRun.idleUntil(DownloadTest::installed, 60));
        assertEquals(freeIssue().pdfSize, new File(dir, "issue-001.pdf").length());
        assertEquals(pdfRequests, stub.received("file").stream().filter(f -> f.get("path").endsWith("issue-001.pdf")).count());
    }

    /** A reflow archive cut off inside its first entry: the issue is not taken as up to date, and Read offers to fetch it again. */
    @Test
    public void brokenReflowArchiveIsOfferedAgainWhenTheIssueIsRead() throws Exception {
        FragmentActivity details = IssueDetailsTest.openFreeIssue(HomeTest.startApp());
        File dir = new File(freeIssue().getLocalStoragePath());
        dir.mkdirs();
        byte[] reflow;
        try (InputStream zip = new URL(freeIssue().reflowURL).openStream()) {
            reflow = zip.readAllBytes();
        }
        byte[] cutOff = Arrays.copyOf(Arrays.copyOf(reflow, reflow.length / 3), reflow.length);
        Files.write(new File(dir, freeIssue().reflowFileName + "_tmp").toPath(), cutOff);

        IssueDetailsTest.mainButton(details).performClick();
        assertTrue(AppRun.idleUntil(() -> details.getString(R.string.read).equals(IssueDetailsTest.mainButton(details).getText().toString()), 60));
        assertFalse(installed());
        IssueDetailsTest.mainButton(details).performClick();
        assertTrue(AppRun.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null, 10));
        TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(details.getString(R.string.update_issue_message), message.getText().toString());
    }

    @Test
    public void wifiOnlyWithoutWifiShowsItsDialogInsteadOfDownloading() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_only", true).apply();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // as a device has
        FragmentActivity details = IssueDetailsTest.openFreeIssue(HomeTest.startApp());
        IssueDetailsTest.mainButton(details).performClick();
        AppRun.idleUntil(() -> false, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(details.getString(R.string.wifi_only_popup_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(DownloadManager.getDownloadManager().isIssueInDownloadQueue(freeIssue()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> false, 1);
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag("settings_fragment"));
    }
}
