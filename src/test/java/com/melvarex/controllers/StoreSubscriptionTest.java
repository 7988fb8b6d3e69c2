package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store subscriptions from the home highlight, with no Play service to buy from. */
@RunWith(RobolectricTestRunner.class)
public class StoreSubscriptionTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();

    @Test
    public void offersShowWithoutPriceAndBuyingGrantsNothing() {
        Activity main = HomeTest.startApp();
        ViewGroup modules = main.findViewById(R.id.content_view);
        View highlight = null;
        for (int i = 0; i < modules.getChildCount(); i++) {
            if (modules.getChildAt(i) instanceof SubscriptionHighlightView) {
                highlight = modules.getChildAt(i);
            }
        }
        highlight.findViewById(R.id.action_button).performClick();
        AppRun.idleUntil(() -> false, 1);
        FullscreenFragment fullscreen = (FullscreenFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("store_subscription_available_fragment");
        ViewGroup list = (ViewGroup) fullscreen.getChildFragmentManager().findFragmentById(R.id.content_layout).requireView();
        assertTrue(AppRun.idleUntil(() -> findItem(list) != null, 5));
        View offer = findItem(list);
        assertEquals("", ((TextView) offer.findViewById(R.id.price_text_view)).getText().toString());

        offer.findViewById(R.id.action_button).performClick();
        AppRun.idleUntil(() -> false, 3);
        SecureDataHandler secure = SecureDataHandler.getSecureDataHandler();
        assertTrue(secure.getPurchasedSubscriptionOfferByProductId("sub_m1").isNil());
        assertFalse(secure.isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("issue-002")));
        assertFalse(WorkerFragment.getWorkerFragment().isBillingRestoring());
    }

    private static View findItem(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof StoreSubscriptionAvailableItemView) {
                return group.getChildAt(i);
            }
        }
        return null;
    }
}
