package com.melvarex.vanlife;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.views.overview.OverviewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import stub.backend.StubBackend;

/**
 * The start command (README): the stub backend, then the launcher activity as a device starts it, until the
 * home tab shows; prints the tabs and home modules and saves target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StubBackend backend = StubBackend.start();
        try {
            Activity splash = AppRun.launch();
            AppRun.idleUntil(() -> splash.isFinishing(), 10);
            Activity main = AppRun.next(splash);
            AppRun.idleUntil(() -> ((ViewGroup) main.findViewById(R.id.content_view)).getChildCount() > 0, 60);

            Menu menu = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("tab: " + menu.getItem(i).getTitle());
            }
            ViewGroup modules = ((ViewGroup) main.findViewById(R.id.content_view));
            for (int i = 0; i < modules.getChildCount(); i++) {
                System.out.println("module: " + modules.getChildAt(i).getClass().getSimpleName());
            }

            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            backend.stop();
        }
    }
}
