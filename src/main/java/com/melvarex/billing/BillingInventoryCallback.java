/*
 * Reports the product ids found by inventory queries, separately for managed items and for
 * subscriptions.
 */
package com.melvarex.billing;

import java.util.List;

public interface BillingInventoryCallback {

    void onQueryInventoryForManagedItemsFinished(List<String> productIds);

    void onQueryInventoryForSubscriptionsFinished(List<String> productIds);
}
