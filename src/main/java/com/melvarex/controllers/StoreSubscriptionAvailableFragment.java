/*
 * Lists the store subscriptions that can still be bought for a given rubric, one item per
 * subscription. A subscription is kept only if it delivers the linked rubric and shares no offer
 * with the user's owned offers. For each kept subscription it picks a headline offer, shows the
 * cover of the most recently published issue in that offer's rubrics, and turns the remaining
 * offers into secondary rows. After a purchase, the callback set in onViewCreated dismisses the
 * dialog tagged store_subscription_available_fragment and opens the store subscription screen for
 * the linked rubric.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.subscription.StoreOfferItemView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreSubscriptionAvailableFragment extends StoreSubscriptionFragment {

    public static StoreSubscriptionAvailableFragment newInstance(String rubricId) {
        StoreSubscriptionAvailableFragment fragment = new StoreSubscriptionAvailableFragment();

        Bundle args = new Bundle();
        args.putString("rubricId", rubricId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assigned after super.onViewCreated. If no fragment is registered under that tag, the
        // callback does nothing.
        executeOnSubscriptionPurchased = () -> {
            AppCompatDialogFragment storeSubscriptionFragment = (AppCompatDialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("store_subscription_available_fragment");
            if (storeSubscriptionFragment == null) return;

            storeSubscriptionFragment.dismiss();

            // Open store
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
            uiAction.addParameter("rubricId", linkedRubricId);
            UIActionManager.performUIAction(requireActivity(), uiAction);
        };
    }

    @Override
    protected void generateAdaptersFromData(List<Object> itemViewAdapters) {
        List<StoreSubscription> storeSubscriptions = genericMagDataHolder.getStoreSubscriptions();
        for (StoreSubscription subscription : storeSubscriptions) {
            if (!subscriptionDeliversLinkedRubricIds(subscription)) continue;

            StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter itemViewAdapter = new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter();
            itemViewAdapter.title = resolveOfferName(subscription);

            // This is a copy, so removing the headline offer below leaves the subscription's own
            // list untouched.
            List<StoreSubscription.StoreSubscriptionOffer> offerList = new ArrayList<>(subscription.storeSubscriptionOfferList);
            // If the user owns any offer of this subscription, the whole item is dropped, even
            // though its title was already resolved.
            if (!Collections.disjoint(ownedSubscriptionOffers, offerList)) continue;

            StoreSubscription.StoreSubscriptionOffer offer = selectDisplayedOffer(offerList);
            Issue issue = selectDisplayedIssueForSubscription(offer);
            itemViewAdapter.coverUrl = issue.coverURL;
            itemViewAdapter.coverSpareUrl = issue.coverSpareURL;
            itemViewAdapter.coverTimestamp = issue.coverTimestamp;

            itemViewAdapter.selectedOfferTitle = resolveSubscribeToPeriodTitle(offer.periodicity);

            int trialPeriod = secureDataHandler.getTrialPeriodForProductId(offer.productId);
            // A positive trial count is formatted through the days plural; for example 7 becomes
            // the trial_period text with the quantity 7. A count of zero or less leaves the field
            // empty.
            itemViewAdapter.trialPeriod = trialPeriod > 0 ? getString(R.string.trial_period, getResources().getQuantityString(R.plurals.days, trialPeriod, trialPeriod)) : "";

            itemViewAdapter.price = secureDataHandler.getPriceForProductId(offer.productId);
            itemViewAdapter.actionButtonTag = resolveIndexForOffer(offer).toString();

            // After the headline offer is removed, only the other offers remain for the secondary
            // rows.
            offerList.remove(offer);

            generateOtherOffersAdapters(offerList, itemViewAdapter.storeOfferItemViewAdapters);

            itemViewAdapter.accessibilityDescription = buildAccessibilityDescription(itemViewAdapter);

            itemViewAdapters.add(itemViewAdapter);
        }
    }

    /**
     * Gathers the rubrics linked to the offer, then walks every related issue id and keeps the
     * issue with the latest publicationTimestamp.
     */
    private Issue selectDisplayedIssueForSubscription(StoreSubscription.StoreSubscriptionOffer subscriptionOffer) {
        List<IssueRubric> issueRubrics = new ArrayList<>();
        List<IssueRubric> allIssueRubrics = genericMagDataHolder.getIssueRubrics();
        for (IssueRubric rubric : allIssueRubrics) {
            if (subscriptionOffer.associatedRubricIds.contains(rubric.getRubricId())) {
                issueRubrics.add(rubric);
            }
        }

        // Starts from a blank Issue. Because the comparison is strictly greater, the first of
        // several equal timestamps wins, and the blank Issue is returned when no related issue is
        // later than it.
        Issue displayedIssue = new Issue();
        for (IssueRubric issueRubric : issueRubrics) {
            List<String> rubricRelatedIssuesIds = issueRubric.getRelatedContentIdsList();
            for (String issueId : rubricRelatedIssuesIds) {
                Issue issue = genericMagDataHolder.getIssueByContentId(issueId);
                if (issue.publicationTimestamp > displayedIssue.publicationTimestamp) {
                    displayedIssue = issue;
                }
            }
        }

        return displayedIssue;
    }

    private StoreSubscription.StoreSubscriptionOffer selectDisplayedOffer(List<StoreSubscription.StoreSubscriptionOffer> offerList) {
        // A single offer is returned as is, without checking its visible flag.
        if (offerList.size() == 1) return offerList.get(0);

        StoreSubscription.StoreSubscriptionOffer displayedSubscriptionOffer = new StoreSubscription.StoreSubscriptionOffer();

        // Sentinel start value. With prices "4,99 €" and "49,99 €" the digits give 499 and 4999,
        // so the first is kept. The strict comparison keeps the earlier offer on ties, and a new
        // blank offer is returned when no offer is visible.
        int currentMinimumPrice = 999999;

        for (StoreSubscription.StoreSubscriptionOffer offer : offerList) {
            if (!offer.visible) continue;

            String price = secureDataHandler.getPriceForProductId(offer.productId);
            int intPrice = getNumberFromString(price);
            if (intPrice < currentMinimumPrice) {
                currentMinimumPrice = intPrice;
                displayedSubscriptionOffer = offer;
            }
        }

        return displayedSubscriptionOffer;
    }

    /**
     * Joins every digit in order and drops all other characters, so "€12.50" gives 1250. Prices
     * compare correctly only when they carry the same number of decimals. Empty input gives 0,
     * which ranks as the cheapest.
     */
    private int getNumberFromString(String input) {
        if (Utils.isEmptyString(input)) return 0;

        StringBuilder numberBuilder = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            char character = input.charAt(i);
            if (Character.isDigit(character)) {
                numberBuilder.append(input.charAt(i));
            }
        }

        return Integer.parseInt(numberBuilder.toString());
    }

    /**
     * Joins the headline title, period and price, the trial text and the last-issue note, then
     * each other offer's title, price and trial, all separated by single spaces. An empty trial
     * leaves a double space.
     */
    private String buildAccessibilityDescription(StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter itemViewAdapter) {
        StringBuilder description = new StringBuilder();

        description.append(getString(R.string.access_available_subscription_description, itemViewAdapter.title, itemViewAdapter.selectedOfferTitle, itemViewAdapter.price));
        description.append(" ");
        description.append(itemViewAdapter.trialPeriod);
        description.append(" ");
        description.append(getString(R.string.last_issue_included));
        description.append(" ");

        for (StoreOfferItemView.StoreOfferItemViewAdapter itemViewAdapter1 : itemViewAdapter.storeOfferItemViewAdapters) {
            description.append(getString(R.string.access_subscription_offer_description, itemViewAdapter1.title, itemViewAdapter1.price));
            description.append(" ");
            description.append(itemViewAdapter1.trialPeriod);
            description.append(" ");
        }

        return description.toString();

    }
}
