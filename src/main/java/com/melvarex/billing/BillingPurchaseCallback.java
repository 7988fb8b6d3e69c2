/*
 * Receives BillingManager's purchase events: verification start, success per item kind,
 * subscription period details, and failure codes.
 */
package com.melvarex.billing;

public interface BillingPurchaseCallback {
    void onVerificationStarted();

    void onItemPurchaseSuccess(String itemId, String productId);

    void onConsumptionFinished(String itemId);

    void onSubscribedForAPeriod(PurchasedSubscriptionOffer purchasedSubscriptionOffer);

    void onPurchaseFailure(int responseCode);
}
