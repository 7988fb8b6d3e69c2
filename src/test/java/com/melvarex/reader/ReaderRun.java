package com.melvarex.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.helpers.DownloadTest;
import com.melvarex.vanlife.AppRun;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueDetailsLayout;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import stub.backend.StubBackend;

/** A new user's way to the reader: home, the free issue's details, Download, then its cover in the library. */
public final class ReaderRun {

    private ReaderRun() {
    }

    /** Downloads the free issue #1 from its details page and returns MainActivity on the library tab. */
    public static FragmentActivity downloadFreeIssue() {
        return downloadRelatedIssues(1);
    }

    /**
     * Downloads the last {@code count} issues related to the home's issue, last first, from their details pages
     * (free ones), and returns MainActivity on the library tab.
     */
    static FragmentActivity downloadRelatedIssues(int count) {
        FragmentActivity main = (FragmentActivity) HomeTest.startApp();
        main.findViewById(R.id.details_button).performClick();
        FragmentActivity paid = (FragmentActivity) AppRun.next(main);
        AppRun.idleUntil(() -> false, 1);
        for (int i = 1; i <= count; i++) {
            IssueDetailsLayout related = details(paid);
            AppRun.tap(related, related.getViewAdaptersList().size() - i);
            FragmentActivity free = (FragmentActivity) AppRun.next(paid);
            AppRun.idleUntil(() -> false, 1);
            String contentId = free.getIntent().getStringExtra("contentId");
            TextView button = details(free).getHeaderView().findViewById(R.id.main_action_button);
            button.performClick();
            assertTrue(AppRun.idleUntil(() -> button.getText().toString().equals(free.getString(R.string.read)) && DownloadTest.installed(contentId), 60));
            free.finish();
        }
        paid.finish();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        navigation.setSelectedItemId(R.id.action_my_editions);
        AppRun.idleUntil(() -> false, 1);
        return main;
    }

    /** Downloads the free issue and opens it from the library. */
    public static ReaderActivity openFreeIssue() {
        return open(downloadFreeIssue()).get();
    }

    /** Taps the first cover of the library and runs the reader it starts until its page is drawn. */
    public static ActivityController<ReaderActivity> open(FragmentActivity main) {
        return open(main, 0);
    }

    /** Taps the library's cover at {@code position} and runs the reader it starts until its page is drawn. */
    static ActivityController<ReaderActivity> open(FragmentActivity main, int position) {
        AppRun.tap(main.findViewById(R.id.deletion_grid_view), position);
        return started(main);
    }

    /** Runs the reader that {@code from} started until its page is drawn. */
    public static ActivityController<ReaderActivity> started(FragmentActivity from) {
        AppRun.idleUntil(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null, 20);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent.getExtras() != null);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        assertTrue(AppRun.idleUntil(() -> page(controller.get()) != null, 30));
        return controller;
    }

    /** Back out of the reader, as the system then pauses, stops and destroys it. */
    public static void close(ActivityController<ReaderActivity> controller) {
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }

    static IssueDetailsLayout details(FragmentActivity activity) {
        return (IssueDetailsLayout) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).requireView();
    }

    public static DocumentReaderView docView(ReaderActivity reader) {
        return (DocumentReaderView) reader.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout).getView();
    }

    /** The displayed page's rendered bitmap, once PageView has drawn it. */
    static Bitmap page(ReaderActivity reader) {
        DocumentReaderView docView = docView(reader);
        if (docView == null || docView.getSelectedView() == null) {
            return null;
        }
        Drawable drawable = ((ImageView) docView.getSelectedView().getPageView().getChildAt(0)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** True when the page reads as paper: most of it white, with some dark ink (its text). */
    static boolean whiteWithDarkText(Bitmap bitmap) {
        int white = 0;
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (c == Color.WHITE) {
                    white++;
                } else if (Color.alpha(c) == 255 && Color.red(c) < 128 && Color.green(c) < 128 && Color.blue(c) < 128) {
                    dark++;
                }
            }
        }
        return white > bitmap.getWidth() * bitmap.getHeight() / 2 && dark > 40;
    }

    /** A finger swipe across the reader, right to left for the next page when {@code forward}. */
    public static void swipe(View view, boolean forward) {
        swipe(view, forward, 0.6f);
    }

    /** As {@link #swipe(View, boolean)}, over {@code length} of the reader's width. */
    public static void swipe(View view, boolean forward, float length) {
        float from = view.getWidth() * (forward ? 0.8f : 0.2f);
        float to = from + view.getWidth() * (forward ? -length : length);
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, to, y, 0));
        AppRun.idleUntil(() -> false, 2);
    }

    /**
     * Restarts the stub backend on a copy of its data set whose catalog has {@code from} replaced by {@code to},
     * as the publisher would publish an issue with other properties.
     */
    public static void publishCatalog(String from, String to) throws IOException {
        publish("catalog.json", from, to);
    }

    /** As {@link #publishCatalog}, in another file of the data set (app.json, accounts.json). */
    public static void publish(String fileName, String from, String to) throws IOException {
        Path data = Paths.get("stubs/backend/data");
        Path copy = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(data.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Path edited = copy.resolve(fileName);
        String json = new String(Files.readAllBytes(edited), StandardCharsets.UTF_8);
        assertTrue(json.contains(from));
        Files.write(edited, json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        StubBackend.start().stop();
        System.setProperty("stub.backend.data", copy.toString());
        try {
            StubBackend.start();
        } finally {
            System.clearProperty("stub.backend.data");
        }
    }

    /** The displayed page's overlay pixels in the search highlight's amber. */
    static int highlightedPixels(ReaderActivity reader) {
        View overlay = docView(reader).getSelectedView().getPageView().getChildAt(2);
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        int amber = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) > 0 && Color.red(c) > 200 && Color.blue(c) < 100) {
                    amber++;
                }
            }
        }
        return amber;
    }

    /** Taps the displayed page at a point given in PDF units (origin at the top left). */
    static void tapPage(ReaderActivity reader, float x, float y, float pageWidth) {
        DocumentReaderView docView = docView(reader);
        View page = docView.getSelectedView().getPageView();
        int[] pageAt = new int[2];
        int[] docAt = new int[2];
        page.getLocationInWindow(pageAt);
        docView.getLocationInWindow(docAt);
        float scale = page.getWidth() / pageWidth;
        tap(docView, pageAt[0] - docAt[0] + x * scale, pageAt[1] - docAt[1] + y * scale);
        AppRun.idleUntil(() -> false, 1);
    }

    /** Two quick taps in the middle of the view. */
    static void doubleTap(View view) {
        doubleTap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Two quick taps at a point of the view. */
    static void doubleTap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 130, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idleUntil(() -> false, 1);
    }

    /** Opens the reader menu, then taps its button {@code buttonId}. */
    static void menu(ReaderActivity reader, int buttonId) {
        reader.findViewById(R.id.open_menu_image_view).performClick();
        AppRun.idleUntil(() -> false, 1);
        fragmentView(reader, "reader_menu_fragment").findViewById(buttonId).performClick();
        AppRun.idleUntil(() -> false, 1);
    }

    /** The view of the dialog fragment shown under {@code tag}. */
    static View fragmentView(ReaderActivity reader, String tag) {
        return ((androidx.fragment.app.DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    public static ReaderViewController controller(ReaderActivity reader) {
        return (ReaderViewController) reader.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
    }

    public static void tap(View view, float x, float y) {
        AppRun.touch(view, x, y);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
