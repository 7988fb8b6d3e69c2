/*
 * Receives restore results, confirmed subscription offers and in-app product ids, or an error
 * code.
 */
package com.melvarex.billing;

import java.util.List;

public interface RestorePurchaseCallback {
   void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers, List<String> purchasedInAppProductIds);
   void onRestorePurchasesFailed(int errorCode);
}
