/*
 * Fills a subscription highlight module with up to three randomly chosen issue covers and a
 * description, tags it with the entry's identifier, and wires its tap to open the subscription
 * store. configureSubscriptionHighlightView is the entry point. It stores the view in a field, and
 * resolveDescription writes to that field afterwards. As a ContextWrapper, string and resource
 * lookups go through the context given to the constructor.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.overview.SubscriptionHighlightView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionHighlightModuleDelegate extends ContextWrapper {

    private final GenericMagDataHolder genericMagDataHolder;
    private final SecureDataHandler secureDataHandler;

    private SubscriptionHighlightView subscriptionHighlightView;

    public SubscriptionHighlightModuleDelegate(Context context) {

        super(context);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    public void configureSubscriptionHighlightView(SubscriptionHighlightEntry subscriptionHighlightEntry, SubscriptionHighlightView subscriptionHighlightView) {

        // Must be assigned before resolveDescription runs, because that method writes to this
        // field.
        this.subscriptionHighlightView = subscriptionHighlightView;

        SubscriptionHighlightView.SubscriptionHighlightViewAdapter subscriptionHighlightViewAdapter = new SubscriptionHighlightView.SubscriptionHighlightViewAdapter();

        selectCovers(subscriptionHighlightViewAdapter);

        querySubscriptionPrices();

        resolveDescription();

        subscriptionHighlightView.setTag(R.string.view_tag_key, subscriptionHighlightEntry.identifier);

        subscriptionHighlightView.fillViewWithData(subscriptionHighlightViewAdapter);

        // The callback ignores the id it receives and opens the store without rubric or other
        // parameters.
        subscriptionHighlightView.setSubscriptionHighlightViewCallback(subscriptionHighlightViewCallback);
    }

    // kept here: the view holds its callback only weakly
    private final SubscriptionHighlightView.SubscriptionHighlightViewCallback subscriptionHighlightViewCallback = id -> UIActionManager.performUIAction(getBaseContext(), new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION));

    /**
     * Shuffles the list of loaded issues in place, then copies the cover URL, spare URL and
     * timestamp of the first three into slots 1 to 3. With two issues, slot 3 keeps its defaults;
     * with none, no slot is set.
     */
    private void selectCovers(SubscriptionHighlightView.SubscriptionHighlightViewAdapter subscriptionHighlightViewAdapter) {

        List<Issue> downloadedIssues = GenericMagDataHolder.getSharedInstance().getLoadedIssuesList();

        Collections.shuffle(downloadedIssues);

        Issue issue_1 = downloadedIssues.size() > 0 ? downloadedIssues.get(0) : null;

        if (issue_1 != null) {

            subscriptionHighlightViewAdapter.coverUrl_1 = issue_1.coverURL;

            subscriptionHighlightViewAdapter.coverSpareUrl_1 = issue_1.coverSpareURL;

            subscriptionHighlightViewAdapter.coverTimestamp_1 = issue_1.coverTimestamp;
        }

        Issue issue_2 = downloadedIssues.size() > 1 ? downloadedIssues.get(1) : null;

        if (issue_2 != null) {

            subscriptionHighlightViewAdapter.coverUrl_2 = issue_2.coverURL;

            subscriptionHighlightViewAdapter.coverSpareUrl_2 = issue_2.coverSpareURL;

            subscriptionHighlightViewAdapter.coverTimestamp_2 = issue_2.coverTimestamp;
        }

        Issue issue_3 = downloadedIssues.size() > 2 ? downloadedIssues.get(2) : null;

        if (issue_3 != null) {

            subscriptionHighlightViewAdapter.coverUrl_3 = issue_3.coverURL;

            subscriptionHighlightViewAdapter.coverSpareUrl_3 = issue_3.coverSpareURL;

            subscriptionHighlightViewAdapter.coverTimestamp_3 = issue_3.coverTimestamp;
        }
    }

    private void querySubscriptionPrices() {

        List<String> productIds = new ArrayList<>();

        WorkerFragment.getWorkerFragment().queryDetailsForSubscriptions(productIds);
    }

    private void resolveDescription() {

        String description;

        // Uses the plural form chosen for a quantity of zero, with no format arguments.
        description = getResources().getQuantityString(R.plurals.subscription_highlight_text, 0);

        subscriptionHighlightView.setDescription(description);
    }

    private void resolveOfferPrice() {
    }

    /**
     * Entry point for callers reacting to a price query result; it forwards to resolveOfferPrice.
     */
    public void handleQueryPriceResultEvent() {

        resolveOfferPrice();
    }

    /**
     * Formats a price into the per-period offer string that matches the periodicity; for example,
     * MONTHLY uses offer_per_month. Unlisted periodicities give an empty string.
     */
    private String resolveOwnedSubscriptionTitle(StoreSubscription.Periodicity periodicity, String price) {

        switch (periodicity) {
            case WEEKLY:
                return getString(R.string.offer_per_week, price);
            case MONTHLY:
                return getString(R.string.offer_per_month, price);
            case QUARTERLY:
                return getString(R.string.offer_per_three_months, price);
            case SEMI_ANNUALLY:
                return getString(R.string.offer_per_six_months, price);
            case ANNUALLY:
                return getString(R.string.offer_per_year, price);
            default:
                return "";
        }
    }
}
