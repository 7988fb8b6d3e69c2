package com.melvarex.vanlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import stub.backend.StubBackend;

/** Push: a message delivered to PushMessagingService as Firebase delivers it, its notification and its tap. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    private static final String ACTION = "mozzo://open_issue_details_view?contentId=issue-002";

    /** The intent that Firebase's receiver hands to the app's messaging service for a notification message. */
    private static Intent firebaseMessage() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:" + System.nanoTime())
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "New issue")
                .putExtra("gcm.n.body", "Van life #2 is out")
                .putExtra("action", ACTION);
    }

    private static Notification postedNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    @Test
    public void notificationTapRunsTheActionAndTheNewTokenIsRegistered() {
        Activity main = HomeTest.startApp();
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
        service.handleIntent(firebaseMessage());
        Notification notification = postedNotification();
        assertEquals("New issue", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Van life #2 is out", notification.extras.getString(Notification.EXTRA_TEXT));

        // MainActivity is singleTop and on top: the tap reaches its onNewIntent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(notification.contentIntent).getSavedIntent());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("issue-002", started.getStringExtra("contentId"));

        service.onNewToken("token-42");
        assertTrue(AppRun.idleUntil(() -> StubBackend.start().received("pushRegister").stream()
                .anyMatch(call -> "token-42".equals(call.get("regId"))), 10));
    }

    /** A push whose image can't be loaded is shown all the same, with its text. */
    @Test
    public void notificationWhoseImageFailsIsShownWithItsText() {
        AppRun.startProcess();
        Robolectric.buildService(PushMessagingService.class).create().get()
                .handleIntent(firebaseMessage().putExtra("gcm.n.image", StubBackend.BASE_URL + "/files/missing.png"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRun.idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 20));
        assertEquals("Van life #2 is out", postedNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void coldStartKeepsTheActionThroughTheSplash() {
        AppRun.startProcess();
        // No activity runs: Firebase shows the notification itself, its tap starts the launcher with the data
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Robolectric.buildService(PushMessagingService.class).create().get().handleIntent(firebaseMessage());

        Activity splash = AppRun.start(shadowOf(postedNotification().contentIntent).getSavedIntent());
        assertTrue(splash instanceof SplashScreenActivity);
        assertTrue(AppRun.idleUntil(splash::isFinishing, 10));
        Activity main = AppRun.next(splash);
        assertTrue(AppRun.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 60));
        assertEquals("issue-002", shadowOf(main).getNextStartedActivity().getStringExtra("contentId"));
    }
}
