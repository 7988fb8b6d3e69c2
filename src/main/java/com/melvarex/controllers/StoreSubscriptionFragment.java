/*
 * Shows the store's subscription offers for an optional linked rubric and routes offer buttons to
 * the billing worker as either a purchase or a subscription change. When the view is created,
 * fillSubscriptionListsFromModel collects the product ids of matching offers and the offers the
 * user validly owns, fillAdaptersWithData asks the subclass for rows and fills the view, and a
 * price query is sent for the collected ids. Event-bus handlers, registered from onCreate until
 * onDestroy, rebuild the rows when new prices arrive or content is unlocked, and pass billing
 * events to OnBillingEventAction. Each offer button carries a "subscription_offer" position tag
 * that the shared callback decodes back into an offer.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.subscription.ActionButtonCallback;
import com.melvarex.views.subscription.StoreOfferItemView;
import com.melvarex.views.subscription.StoreSubscriptionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class StoreSubscriptionFragment extends Fragment {

    protected StoreSubscriptionView storeSubscriptionView;

    protected GenericMagDataHolder genericMagDataHolder;
    protected SecureDataHandler secureDataHandler;

    /**
     * Rubric read from the "rubricId" argument; when empty, every subscription counts as matching
     * (see subscriptionDeliversLinkedRubricIds).
     */
    @Nullable
    protected String linkedRubricId;

    /**
     * Subscription offers already bought by the user.
     */
    protected List<StoreSubscription.StoreSubscriptionOffer> ownedSubscriptionOffers;

    /**
     * Product ids of every offer in matching subscriptions, rebuilt by
     * fillSubscriptionListsFromModel and sent to the price query.
     */
    private List<String> productIdsToQuery;
    /**
     * Rows handed to the view: the subclass rows followed by the usage-info entry, cleared and
     * refilled on each rebuild.
     */
    private List<Object> adapterList;

    private OnBillingEventAction onBillingEventAction;

    /**
     * Optional hook run after content is unlocked, once owned offers are recomputed and before the
     * rows are rebuilt.
     */
    protected Runnable executeOnSubscriptionPurchased;

    /**
     * Decodes a tag such as "1_0" into positions in the full subscription list from the data
     * holder, not the rubric-filtered subset, so a tag stays valid only while that list keeps its
     * order. If retainAll, which compares with equals, finds no owned offer in the tapped offer's
     * subscription, the tapped offer is purchased; otherwise the first owned offer of that
     * subscription is changed to the tapped one.
     */
    private final ActionButtonCallback actionButtonCallback = actionTag -> {
        SubOfferIndex subOfferIndex = SubOfferIndex.fromString(actionTag);

        StoreSubscription storeSubscription = genericMagDataHolder.getStoreSubscriptions().get(subOfferIndex.subscriptionIndex);

        StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer = storeSubscription.storeSubscriptionOfferList.get(subOfferIndex.offerIndex);

        List<StoreSubscription.StoreSubscriptionOffer> displayedSubscriptionOffers = new ArrayList<>(storeSubscription.storeSubscriptionOfferList);

        //We retain the offers that the user actually owns
        displayedSubscriptionOffers.retainAll(ownedSubscriptionOffers);

        if (displayedSubscriptionOffers.isEmpty()) {

            //If the user doesn't own any of the proposed subscriptions for this mag within the current subscription item, we trigger a purchase
            WorkerFragment.getWorkerFragment().purchaseSubscription(storeSubscriptionOffer.productId);
        }
        else {

            //if the user already owns a subscription for this mag, we want to move that subscription to this one
            WorkerFragment.getWorkerFragment().updateSubscription(storeSubscriptionOffer.productId, displayedSubscriptionOffers.get(0).productId);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Undone in onDestroy, so events are received for the whole fragment lifetime, including
        // while no view exists.
        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();

        productIdsToQuery = new ArrayList<>();

        adapterList = new ArrayList<>();
        ownedSubscriptionOffers = new ArrayList<>();

        // requireArguments throws if the fragment was created without arguments;
        // StoreSubscriptionOwnedFragment.newInstance supplies them.
        linkedRubricId = requireArguments().getString("rubricId");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a StoreSubscriptionView, otherwise the cast throws.
        storeSubscriptionView = (StoreSubscriptionView) inflater.inflate(R.layout.store_subscription_layout, container, false);
        return storeSubscriptionView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs a context; the unlock and billing handlers use it only while the fragment is
        // added.
        onBillingEventAction = new OnBillingEventAction(requireContext());

        // Owned offers must be computed before rows are generated, because subclasses read
        // ownedSubscriptionOffers.
        fillSubscriptionListsFromModel();
        fillAdaptersWithData();

        //Update Prices
        if (!productIdsToQuery.isEmpty()) {
            // Prices come back later as a QueryPriceResultEvent, which rebuilds the rows; no query
            // is sent when no subscription matches the rubric.
            WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productIdsToQuery);
        }

        // Sent on every view creation, so recreating the view logs another display.
        AnalyticTag purchaseEventTag = AnalyticTag.newInstance("offres_abonnements_affich\u00e9es");
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(purchaseEventTag);
    }

    private void fillSubscriptionListsFromModel() {

        // Both lists are rebuilt from scratch so that repeated calls, such as after an unlock,
        // leave no stale entries.
        if (!ownedSubscriptionOffers.isEmpty()) {
            ownedSubscriptionOffers.clear();
        }

        if (!productIdsToQuery.isEmpty()) {
            productIdsToQuery.clear();
        }

        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions()) {

            if (!subscriptionDeliversLinkedRubricIds(storeSubscription)) {
                continue;
            }

            for (StoreSubscription.StoreSubscriptionOffer storeSubscriptionOffer : storeSubscription.storeSubscriptionOfferList) {

                productIdsToQuery.add(storeSubscriptionOffer.productId);

                // A record with isNil true means no purchase for this product; an offer counts as
                // owned only when a record exists and is still valid, so an expired purchase is
                // treated as not owned.
                PurchasedSubscriptionOffer purchasedSubscriptionOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(storeSubscriptionOffer.productId);
                if (!purchasedSubscriptionOffer.isNil()) {

                    if (purchasedSubscriptionOffer.isSubscriptionStillValid()) {

                        ownedSubscriptionOffers.add(storeSubscriptionOffer);
                    }
                }
            }
        }
    }

    protected boolean subscriptionDeliversLinkedRubricIds(final StoreSubscription storeSubscription) {

        // No linked rubric means the screen is not filtered, so every subscription qualifies.
        if (Utils.isEmptyString(linkedRubricId)) {
            return true;
        }

        return storeSubscription.associatedRubricIds.contains(linkedRubricId);
    }

    private void fillAdaptersWithData() {

        if (!adapterList.isEmpty()) {
            adapterList.clear();
        }

        // Subclass rows come first and the usage-info entry is appended last on every call; the
        // view is then refilled together with the shared button callback.
        generateAdaptersFromData(adapterList);

        adapterList.add(AppParameters.SUBSCRIPTION_USAGE_INFO);

        storeSubscriptionView.fillViewWithData(adapterList, actionButtonCallback);
    }

    /**
     * Subclasses append their rows to adapters, which is empty on entry, and may read
     * ownedSubscriptionOffers, which is filled before each call.
     */
    protected abstract void generateAdaptersFromData(List<Object> adapters);

    /**
     * Turns each visible offer into an item row appended to storeOfferItemViewAdapters; hidden
     * offers get no row. Trial text appears only for a positive trial length: 7 days puts the days
     * plural formatted with 7 into trial_period, while 0 gives an empty string. The price is the
     * value cached in SecureDataHandler, so it can be empty until the price query returns.
     */
    protected void generateOtherOffersAdapters(List<StoreSubscription.StoreSubscriptionOffer> storeSubscriptionOffers, List<StoreOfferItemView.StoreOfferItemViewAdapter> storeOfferItemViewAdapters) {

        String trialPeriod;

        for (StoreSubscription.StoreSubscriptionOffer otherOffer : storeSubscriptionOffers) {

            if (!otherOffer.visible) {
                continue;
            }

            StoreOfferItemView.StoreOfferItemViewAdapter storeOfferItemViewAdapter = new StoreOfferItemView.StoreOfferItemViewAdapter();

            storeOfferItemViewAdapter.title = resolveSubscribeToPeriodTitle(otherOffer.periodicity);

            int trialPeriodDays = secureDataHandler.getTrialPeriodForProductId(otherOffer.productId);

            if (trialPeriodDays > 0) {
                trialPeriod = getString(R.string.trial_period, getResources().getQuantityString(R.plurals.days, trialPeriodDays, trialPeriodDays));
            } else {
                trialPeriod = "";
            }
            storeOfferItemViewAdapter.trialPeriod = trialPeriod;

            storeOfferItemViewAdapter.price = secureDataHandler.getPriceForProductId(otherOffer.productId);

            // Encodes the offer's position for the shared button callback.
            storeOfferItemViewAdapter.actionButtonTag = resolveIndexForOffer(otherOffer).toString();

            storeOfferItemViewAdapters.add(storeOfferItemViewAdapter);
        }
    }

    /**
     * Scans every subscription and offer in order and returns the first position whose offer
     * equals the argument; for example, the second offer of the first subscription gives (0, 1),
     * and an offer found nowhere gives (-1, -1).
     */
    protected SubOfferIndex resolveIndexForOffer(StoreSubscription.StoreSubscriptionOffer offer) {

        for (int ssi = 0; ssi < genericMagDataHolder.getStoreSubscriptions().size(); ssi++) {

            StoreSubscription storeSubscription = genericMagDataHolder.getStoreSubscriptions().get(ssi);

            for (int soi = 0; soi < storeSubscription.storeSubscriptionOfferList.size(); soi++) {

                StoreSubscription.StoreSubscriptionOffer currentOffer = storeSubscription.storeSubscriptionOfferList.get(soi);

                if (currentOffer.equals(offer)) {
                    return new SubOfferIndex(ssi, soi);
                }
            }
        }

        return new SubOfferIndex(-1, -1);
    }

    /**
     * Position of an offer as subscription index and offer index, round-tripped through button
     * tags in the form "subscription_offer".
     */
    protected static class SubOfferIndex {

        private final int subscriptionIndex;
        private final int offerIndex;

        private SubOfferIndex(int subscriptionIndex, int offerIndex) {
            this.subscriptionIndex = subscriptionIndex;
            this.offerIndex = offerIndex;
        }

        @NonNull
        @Override
        public String toString() {
            // Locale.US keeps ASCII digits so fromString can parse the tag whatever the device
            // locale; (2, 0) becomes "2_0".
            return String.format(Locale.US, "%d_%d",
                    subscriptionIndex, offerIndex);
        }

        private static SubOfferIndex fromString(String subOfferIndexString) {

            // Expects exactly the toString format; a tag without "_" or with non-numeric parts
            // makes parsing throw.
            String[] split = subOfferIndexString.split("_");

            return new SubOfferIndex(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
        }
    }

    /**
     * Joins the names of the subscription's rubrics with " \ ": rubrics A and B give "A \ B \ ",
     * and cutting the trailing three characters leaves "A \ B". No rubrics give an empty string.
     */
    protected static String resolveOfferName(StoreSubscription storeSubscription) {

        StringBuilder offerName = new StringBuilder();

        for (String rubricId : storeSubscription.associatedRubricIds) {

            offerName.append(GenericMagDataHolder.getSharedInstance().getRubricById(rubricId).getRubricName()).append(" \\ ");
        }

        if (offerName.length() > 0) {

            //To remove last " \ "
            offerName.setLength(offerName.length() - 3);
        }

        return offerName.toString();
    }

    /**
     * Maps a periodicity to the localized subscription_for_period title; unlisted values yield an
     * empty string, and a null periodicity throws from the switch.
     */
    protected String resolveSubscribeToPeriodTitle(StoreSubscription.Periodicity periodicity) {

        switch (periodicity) {
            case WEEKLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_week));
            case MONTHLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_month));
            case QUARTERLY:
                return getString(R.string.subscription_for_period, getString(R.string.three_months));
            case SEMI_ANNUALLY:
                return getString(R.string.subscription_for_period, getString(R.string.six_months));
            case ANNUALLY:
                return getString(R.string.subscription_for_period, getString(R.string.one_year));
            default:
                return "";
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent qpre) {

        // Checks every offer of every subscription, not only those matching the rubric, and
        // reports each product still lacking a cached price as a billing error.
        for (StoreSubscription SS : genericMagDataHolder.getStoreSubscriptions()) {

            for (StoreSubscription.StoreSubscriptionOffer SSO : SS.storeSubscriptionOfferList) {

                if (Utils.isEmptyString(secureDataHandler.getPriceForProductId(SSO.productId))) {

                    MonitoringManager.sendMonitoringMessage(genericMagDataHolder, MonitoringManager.MonitoringActionType.BILLING_ERROR, SSO.productId);
                }
            }
        }

        // Rows are rebuilt only when the result carries new data; the missing-price report above
        // runs either way.
        if (!qpre.areNewDataAvailable()) {
            return;
        }

        fillAdaptersWithData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent ume) {

        // The progress message and the billing action need an attached fragment.
        if (isAdded()) {

            onBillingEventAction.dismissProgressMessageIfAny();
        }

        // Recomputing ownership first lets the hook and the rebuilt rows see the newly unlocked
        // subscription.
        fillSubscriptionListsFromModel();

        if (executeOnSubscriptionPurchased != null) {
            executeOnSubscriptionPurchased.run();
        }

        fillAdaptersWithData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent be) {

        // Billing events are dropped while the fragment is not added.
        if (isAdded()) {

            onBillingEventAction.handleBillingEvent(be, storeSubscriptionView);
        }
    }

    @Override
    public void onDestroy() {

        // Matches the registration in onCreate so the bus keeps no reference after destruction.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
