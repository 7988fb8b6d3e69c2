package com.melvarex.vanlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SplashScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.backend.StubBackend;

/** The start: splash, MainActivity's tabs and the home page from the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    /** From the launcher to MainActivity with its home page loaded. */
    public static Activity startApp() {
        Activity splash = AppRun.launch();
        assertTrue(AppRun.idleUntil(splash::isFinishing, 10));
        Activity main = AppRun.next(splash);
        assertTrue(AppRun.idleUntil(() -> modules(main).getChildCount() > 0, 60));
        return main;
    }

    public static ViewGroup modules(Activity main) {
        return main.findViewById(R.id.content_view);
    }

    private static Fragment shownFragment(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Test
    public void splashShowsTheCachedImagesThenMainActivity() {
        startApp();
        Activity splash = AppRun.launch();
        assertTrue(splash instanceof SplashScreenActivity);
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_background_image_view)).getDrawable());
        assertTrue(AppRun.idleUntil(splash::isFinishing, 10));
        assertTrue(AppRun.next(splash) instanceof MainActivity);
    }

    @Test
    public void tabsSwitchScreens() {
        Activity main = startApp();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        List<Class<?>> shown = new ArrayList<>();
        for (int i = 1; i < navigation.getMenu().size(); i++) {
            navigation.setSelectedItemId(navigation.getMenu().getItem(i).getItemId());
            AppRun.idleUntil(() -> false, 1);
            shown.add(shownFragment(main).getClass());
        }
        navigation.setSelectedItemId(R.id.action_home);
        AppRun.idleUntil(() -> false, 1);
        shown.add(shownFragment(main).getClass());
        assertEquals(Arrays.asList(RssFeedParentFragment.class, LibraryFragment.class, BookmarksParentFragment.class,
                PlusSectionFragment.class, OverviewFragment.class), shown);
    }

    @Test
    public void homeShowsEveryModuleAndATapRunsItsAction() {
        Activity main = startApp();
        List<String> names = new ArrayList<>();
        ViewGroup modules = modules(main);
        for (int i = 0; i < modules.getChildCount(); i++) {
            if (modules.getChildAt(i).getClass() != android.widget.Space.class) {
                names.add(modules.getChildAt(i).getClass().getSimpleName());
            }
        }
        assertEquals(Arrays.asList("ALaUneView", "HorizontalCoverListWidget", "RssFeedView", "SubscriptionHighlightView",
                "RubricShortcutsView", "BannerWidget", "BannerView", "AssociatedApplicationsView", "SASBannerLayout",
                "WebLinksView", "InfoView"), names);

        // the à la une cover keeps the covers' shape, and its details button shows on the first screen
        View cover = modules.getChildAt(0).findViewById(R.id.cover_image_view);
        assertEquals(1.294, (double) cover.getHeight() / cover.getWidth(), 0.01);
        View details = modules.getChildAt(0).findViewById(R.id.details_button);
        assertTrue(details.getBottom() < main.getResources().getDisplayMetrics().heightPixels);
        details.performClick();
        AppRun.idleUntil(() -> false, 1);
        assertEquals(IssueDetailsActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkErrorDialogRetriesOnceTheBackendRuns() {
        StubBackend.start().stop();
        Activity splash = AppRun.launch();
        AppRun.idleUntil(splash::isFinishing, 10);
        FragmentActivity main = (FragmentActivity) AppRun.next(splash);
        assertTrue(AppRun.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag") != null, 60));
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag");
        assertEquals(0, modules(main).getChildCount());

        StubBackend.start();
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> modules(main).getChildCount() > 0, 60));
    }

    @Test
    public void backTwiceExits() {
        Activity main = startApp();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
