package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.HomeTest;
import com.melvarex.vanlife.R;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;

import org.json.JSONException;
import org.json.JSONObject;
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

    /** Taps the home highlight's button and returns the list of the subscription screen shown under {@code tag}. */
    private static ViewGroup openSubscriptions(Activity main, String tag) {
        ViewGroup modules = main.findViewById(R.id.content_view);
        View highlight = null;
        for (int i = 0; i < modules.getChildCount(); i++) {
            if (modules.getChildAt(i) instanceof SubscriptionHighlightView) {
                highlight = modules.getChildAt(i);
            }
        }
        highlight.findViewById(R.id.action_button).performClick();
        AppRun.idleUntil(() -> false, 1);
        FullscreenFragment fullscreen = (FullscreenFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        return (ViewGroup) fullscreen.getChildFragmentManager().findFragmentById(R.id.content_layout).requireView();
    }

    @Test
    public void offersShowWithoutPriceAndBuyingGrantsNothing() {
        Activity main = HomeTest.startApp();
        ViewGroup list = openSubscriptions(main, "store_subscription_available_fragment");
        assertTrue(AppRun.idleUntil(() -> findItem(list, StoreSubscriptionAvailableItemView.class) != null, 5));
        View offer = findItem(list, StoreSubscriptionAvailableItemView.class);
        assertEquals("", ((TextView) offer.findViewById(R.id.price_text_view)).getText().toString());

        offer.findViewById(R.id.action_button).performClick();
        AppRun.idleUntil(() -> false, 3);
        SecureDataHandler secure = SecureDataHandler.getSecureDataHandler();
        assertTrue(secure.getPurchasedSubscriptionOfferByProductId("sub_m1").isNil());
        assertFalse(secure.isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("issue-002")));
        assertFalse(WorkerFragment.getWorkerFragment().isBillingRestoring());
    }

    /** A user whose store subscription is stored, as a purchase leaves it: the highlight shows it owned, and its rubric's issues open. */
    @Test
    public void storedSubscriptionShowsOwnedAndUnlocksItsRubric() throws JSONException {
        Activity main = HomeTest.startApp();
        PurchasedSubscriptionOffer bought = new PurchasedSubscriptionOffer();
        bought.fillObjectFromJSON(new JSONObject().put("productId", "sub_m1").put("startDate", "2024-01-01").put("endDate", "2099-12-31").put("autoRenewing", 1));
        SecureDataHandler secure = SecureDataHandler.getSecureDataHandler();
        secure.addStorePurchasedSubscription(bought);
        assertTrue(secure.isIssueOwned(GenericMagDataHolder.getSharedInstance().getIssueByContentId("issue-002")));

        ViewGroup list = openSubscriptions(main, "store_subscription_owned_fragment");
        assertTrue(AppRun.idleUntil(() -> findItem(list, StoreSubscriptionOwnedItemView.class) != null, 5));
    }

    private static View findItem(ViewGroup group, Class<? extends View> kind) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (kind.isInstance(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }
}
