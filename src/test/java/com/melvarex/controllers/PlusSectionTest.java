package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.reader.ReaderRun;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The More tab: the stub's menu and the action of each entry. */
@RunWith(RobolectricTestRunner.class)
public class PlusSectionTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    /** The More tab of a freshly started app. */
    static RecyclerView openMoreTab(Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        AppRun.idleUntil(() -> false, 1);
        return main.findViewById(R.id.recycler_view);
    }

    /** A finger tap on the row showing {@code title}. */
    static void tap(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.option_title_text_view)).getText().toString())) {
                AppRun.touch(list, row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f);
                AppRun.idleUntil(() -> false, 1);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static Fragment shownChild(Activity main, String tag) {
        FullscreenFragment fullscreen = (FullscreenFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        return fullscreen.getChildFragmentManager().findFragmentById(R.id.content_layout);
    }

    @Test
    public void moreTabListsTheMenuAndEachEntryRunsItsAction() {
        Activity main = HomeTest.startApp();
        RecyclerView list = openMoreTab(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header_title_text_view);
            TextView option = list.getChildAt(i).findViewById(R.id.option_title_text_view);
            rows.add(header.getVisibility() == View.VISIBLE ? header.getText().toString() : option.getText().toString());
        }
        assertEquals(Arrays.asList("PURCHASES", "Restore purchases", "Reload the catalogue", "HELP", "Contact us", "Credits",
                "Our website"), rows);
        assertEquals(9, list.getAdapter().getItemCount());

        tap(list, "Our website");
        assertNotNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("web_fragment"));

        tap(list, "Contact us");
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vanlife.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(list, "Reload the catalogue");
        assertEquals(main.getString(R.string.data_reset), ShadowToast.getTextOfLatestToast());

        tap(list, "Restore purchases");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> false, 3);
        assertTrue(WorkerFragment.getWorkerFragment().isBillingRestoring());
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("issue-002")));

        tap(list, "Credits");
        View about = shownChild(main, "about_fragment").requireView();
        assertEquals("Vanlife is published every other month.", ((TextView) about.findViewById(R.id.description_text_view)).getText().toString());
        assertTrue(AppRun.idleUntil(() -> ((ImageView) about.findViewById(R.id.app_icon_image_view)).getDrawable() != null, 10));
    }

    /** A publisher's data without the optional More menu: the app starts all the same, with an empty More tab. */
    @Test
    public void dataWithoutAMoreMenuStartsWithAnEmptyMoreTab() throws Exception {
        ReaderRun.publish("app.json", "\"more\": [", "\"unused\": [");
        AppParameters.ABOUT_VIEW_DESCRIPTION = null; // as in a new process
        Activity main = HomeTest.startApp();
        assertEquals(0, openMoreTab(main).getAdapter().getItemCount());
        assertEquals("Vanlife is published every other month.", AppParameters.ABOUT_VIEW_DESCRIPTION);
    }
}
