package com.melvarex.vanlife;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.reader.ReaderEventsManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.backend.StubBackend;

/**
 * Runs the app as a device would: the manifest's launcher activity first, then each activity that the
 * current one starts, with the main looper's clock moving while the stub backend answers on real threads.
 */
public final class AppRun {

    private static Context lastApplication;

    private AppRun() {
    }

    /** The stub backend for each test: started before it and stopped after it, so that no test sees another's data. */
    public static TestRule stubBackend() {
        return new ExternalResource() {
            @Override
            protected void before() {
                StubBackend.start();
            }

            @Override
            protected void after() {
                StubBackend.start().stop();
            }
        };
    }

    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        startProcess();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** The app's process as the system starts it, e.g. for a push message, before any activity. */
    public static void startProcess() {
        Context context = RuntimeEnvironment.getApplication();
        if (context != lastApplication) {
            lastApplication = context;
            newProcessStatics();
        }
        // the manifest's install-time permissions, granted as a device grants them at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        installProviders(context);
        bindServices(context);
    }

    /**
     * Each test's application is a new process on a device, but the JVM keeps the static fields: FileProvider's
     * roots and the app's singletons that hold the previous user's state.
     */
    private static void newProcessStatics() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setStaticField(SecureDataHandler.class, "secureDataHandler", null);
        ReflectionHelpers.setStaticField(PreviewManager.class, "previewManager", null);
        ReflectionHelpers.setStaticField(LocalStorageManager.class, "localStorageManagerSharedInstance", null);
        ReflectionHelpers.setStaticField(BookmarksManager.class, "bookmarksManager", null);
        ReflectionHelpers.setStaticField(IssueTableContentsHelper.class, "issueTableContentsHelper", null);
        ReflectionHelpers.setStaticField(FCAdManager.class, "fcAdManager", null);
        ReflectionHelpers.setStaticField(ReaderEventsManager.class, "readerEventsManager", null);
    }

    /** As the system does on a device before the app runs: the manifest's content providers are created. */
    @SuppressWarnings("unchecked")
    private static void installProviders(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            for (ProviderInfo providerInfo : info.providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(providerInfo.name)).create(providerInfo);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As the system does on a device: bindService() reaches the manifest's services, whatever the intent's action
     * (Firebase binds its measurement service with an action as well as the component): an intent other than the
     * component-only ones registered here is bound by Robolectric to the manifest's service itself.
     */
    @SuppressWarnings("unchecked")
    private static void bindServices(Context context) {
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo serviceInfo : info.services) {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(serviceInfo.name);
                ComponentName name = new ComponentName(context, serviceClass);
                Service service = Robolectric.buildService(serviceClass).create().get();
                Intent intent = new Intent().setComponent(name);
                IBinder binder = service.onBind(intent);
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that {@code from} asked for last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Starts the activity of the intent, e.g. a notification's once tapped. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger's tap at (x, y) of the view: down, then up 50 ms later. */
    public static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the item at {@code position} of a RecyclerView as a finger would, the main looper running 1 s before and after. */
    public static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = list.getLayoutManager().findViewByPosition(position);
        touch(list, item.getX() + item.getWidth() / 2f, item.getY() + item.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The view itself or its first descendant of the type, null if none. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets time pass until the condition holds; false after {@code seconds} of real time. */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}