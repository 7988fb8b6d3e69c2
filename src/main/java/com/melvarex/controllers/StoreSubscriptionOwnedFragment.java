/*
 * Subscription store screen listing the subscriptions the user already owns, optionally limited to
 * one rubric. For each matching subscription with an owned offer, it builds one owned-item row
 * showing that offer's period, start date, renewal or expiry date and price. The row is followed
 * by rows for the subscription's other visible offers, whose buttons reuse the base class
 * purchase-or-change callback. When some subscriptions got no row, a more-offers row is added; its
 * callback closes this dialog and opens the store on the available subscriptions.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.subscription.StoreMoreOffersView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;

import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionOwnedFragment extends StoreSubscriptionFragment {

    /**
     * Stores the rubric under "rubricId", the key the base class reads in onCreate; an empty id
     * leaves the screen unfiltered.
     */
    public static StoreSubscriptionOwnedFragment newInstance(String linkedRubricId) {

        StoreSubscriptionOwnedFragment fragment = new StoreSubscriptionOwnedFragment();

        Bundle arguments = new Bundle();
        arguments.putString("rubricId", linkedRubricId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void generateAdaptersFromData(List<Object> adapters) {

        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions()) {

            if (!subscriptionDeliversLinkedRubricIds(storeSubscription)) {
                continue;
            }

            StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter storeSubscriptionOwnedItemViewAdapter = new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter();

            storeSubscriptionOwnedItemViewAdapter.title = resolveOfferName(storeSubscription);

            /*
            we retain the ownedSubscriptionOffers for the current storeSubscription
            */

            List<StoreSubscription.StoreSubscriptionOffer> displayedSubscriptionOffers = new ArrayList<>(storeSubscription.storeSubscriptionOfferList);
            displayedSubscriptionOffers.retainAll(ownedSubscriptionOffers);

            // A subscription with no owned offer gets no row here.
            if (displayedSubscriptionOffers.isEmpty()) {

                continue;
            }

            // If several offers of one subscription are owned, only the first in offer-list order
            // is shown.
            StoreSubscription.StoreSubscriptionOffer displayedStoreSubscriptionOffer = displayedSubscriptionOffers.get(0);

            storeSubscriptionOwnedItemViewAdapter.offerTitle = resolveSubscribeToPeriodTitle(displayedStoreSubscriptionOffer.periodicity);

            PurchasedSubscriptionOffer purchasedSubscriptionOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(displayedStoreSubscriptionOffer.productId);

            storeSubscriptionOwnedItemViewAdapter.startDate = resolveStartDatePhrase(purchasedSubscriptionOffer);

            String renewalTitle;
            // Auto-renewing purchases show next_renewal with the auto_renewal label after the
            // date; others show expiry, and the date is followed by a trailing space.
            boolean autoRenewing = purchasedSubscriptionOffer.isAutoRenewing();
            renewalTitle = getString(autoRenewing ? R.string.next_renewal : R.string.expiry);
            storeSubscriptionOwnedItemViewAdapter.renewalTitle = renewalTitle;

            String autoRenewal = autoRenewing ? getString(R.string.auto_renewal) : "";

            storeSubscriptionOwnedItemViewAdapter.renewalDate
                    = String.format("%s %s",
                    Utils.timestampToDateString(Utils.getTimestampFromDateString(purchasedSubscriptionOffer.getEndDate())),
                    autoRenewal);

            storeSubscriptionOwnedItemViewAdapter.price = secureDataHandler.getPriceForProductId(displayedStoreSubscriptionOffer.productId);

            List<StoreSubscription.StoreSubscriptionOffer> otherDisplayedStoreSubscriptionOffers = new ArrayList<>(storeSubscription.storeSubscriptionOfferList);

            // remove drops only the first equal offer, so the other-offer rows cover every
            // remaining offer of this subscription.
            otherDisplayedStoreSubscriptionOffers.remove(displayedStoreSubscriptionOffer);

            generateOtherOffersAdapters(otherDisplayedStoreSubscriptionOffers, storeSubscriptionOwnedItemViewAdapter.storeOfferItemViewAdapters);

            adapters.add(storeSubscriptionOwnedItemViewAdapter);
        }

        // At this point adapters holds only this method's rows, so the check counts subscriptions
        // without a row, including those filtered out by rubric; 3 subscriptions with 1 owned row
        // adds the more-offers row.
        if (genericMagDataHolder.getStoreSubscriptions().size() > adapters.size()) {

            StoreMoreOffersView.StoreMoreOffersViewAdapter storeMoreOffersViewAdapter = new StoreMoreOffersView.StoreMoreOffersViewAdapter();

            adapters.add(storeMoreOffersViewAdapter);
        }

        storeSubscriptionView.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
    }

    /**
     * Builds the subscription_start_date label, a space, the date in bold and a final period;
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps the appended period from taking the bold style.
     */
    private SpannableStringBuilder resolveStartDatePhrase(PurchasedSubscriptionOffer purchasedSubscriptionOffer) {

        SpannableStringBuilder startDate = new SpannableStringBuilder();

        startDate.append("" + getString(R.string.subscription_start_date)).append(" ");
        long startDateTimestamp = Utils.getTimestampFromDateString(purchasedSubscriptionOffer.getStartDate());
        // Offset recorded before the date is appended, so the span covers exactly the date.
        int actualStartDate = startDate.length();
        startDate.append(Utils.timestampToDateString(startDateTimestamp));
        startDate.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), actualStartDate, startDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        startDate.append(".");
        return startDate;
    }

    /**
     * Looks up the dialog by the tag "store_subscription_owned_fragment" in the activity's
     * fragment manager and does nothing when it is absent. Otherwise it dismisses the dialog
     * first, then opens the store with the same rubric and display_available_subs set to "true".
     */
    private final StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback = () -> {

        AppCompatDialogFragment fragment = (AppCompatDialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("store_subscription_owned_fragment");

        if (fragment == null) {
            return;
        }

        fragment.dismiss();

        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
        uiAction.addParameter("rubricId", linkedRubricId);
        uiAction.addParameter("display_available_subs", Boolean.toString(true));
        UIActionManager.performUIAction(requireActivity(), uiAction);
    };
}
