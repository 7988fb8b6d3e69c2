/*
 * Wraps the Play Billing client for one activity. It connects on demand, queries prices and owned
 * purchases, and launches purchase flows. After a purchase, it sends the order to a backend
 * verification endpoint and only then consumes or acknowledges it. Three pieces of state are
 * shared: activeBillingItem for the flow in progress, fallbackItemsInventory for unacknowledged
 * purchases that a repeated purchase attempt can resume, and storedBillingItemList for
 * non-subscription purchases persisted to an encrypted file. Each billing operation runs through
 * startServiceConnectionIfNeeded. Results reach callers through weakly held callbacks, so an event
 * is dropped if its listener has been garbage collected.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.ContextWrapper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContextWrapper around the Activity passed to the constructor, which is why
 * getBaseContext() can be cast to Activity when launching a billing flow. Also implements
 * PurchasesUpdatedListener, so the client delivers purchase results to onPurchasesUpdated.
 */
public class BillingManager extends ContextWrapper implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    /**
     * Private-storage file name holding the JSON array of storedBillingItemList; it is written
     * encrypted and read back after each successful connection.
     */
    private static final String PURCHASES_DUMP_FILE_NAME = "purchases_data_dump";

    /**
     * Not final: startServiceConnectionIfNeeded builds a new client if this is null.
     */
    private BillingClient billingClient;
    private final PurchaseRestoreHelper purchaseRestoreHelper;

    /**
     * Callbacks are held weakly, so the caller must keep its own strong reference; otherwise get()
     * returns null and the event is silently skipped.
     */
    private WeakReference<BillingInventoryCallback> billingInventoryCallbackWeakReference;
    private WeakReference<QueryDetailsCallback> queryPricesCallbackWeakReference;
    private WeakReference<BillingPurchaseCallback> billingCallbackWeakReference;

    /**
     * One reusable item describing the purchase currently in progress; each purchase method resets
     * and refills it, so starting a second flow before onPurchasesUpdated arrives replaces the
     * first one's product id and type.
     */
    private final BillingItem activeBillingItem;
    /**
     * Non-subscription purchases persisted across launches; items are added in addPurchaseToList,
     * removed after consume/acknowledge or a service error, and the file is rewritten on each
     * change.
     */
    private final List<BillingItem> storedBillingItemList;
    /**
     * Purchases that are bought but not yet acknowledged, collected from purchase queries and from
     * new purchases; continueBillingIfPossible searches it when the store reports
     * ITEM_ALREADY_OWNED.
     */
    private final List<BillingItem> fallbackItemsInventory;

    public BillingManager(Activity context) {
        super(context);

        this.billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        this.purchaseRestoreHelper = new PurchaseRestoreHelper(context);
        // Starting with empty references means get() returns null instead of the field being null,
        // so the null checks before each callback work before any setter is called.
        this.billingInventoryCallbackWeakReference = new WeakReference<>(null);
        this.queryPricesCallbackWeakReference = new WeakReference<>(null);
        this.billingCallbackWeakReference = new WeakReference<>(null);

        this.activeBillingItem = BillingItem.create();
        this.storedBillingItemList = new ArrayList<>();
        this.fallbackItemsInventory = new ArrayList<>();
    }

    public void setBillingInventoryCallback(BillingInventoryCallback callback) {
        billingInventoryCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setQueryPricesCallback(QueryDetailsCallback callback) {
        queryPricesCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setBillingCallback(BillingPurchaseCallback callback) {
        billingCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback callback) {
        purchaseRestoreHelper.setRestorePurchaseCallback(callback);
    }

    /**
     * Connects without follow-up work; a successful connection also reloads the persisted purchase
     * list.
     */
    public void startBillingSetup() {
        startServiceConnectionIfNeeded(null);
    }

    public boolean isBillingReady() {
        if(billingClient == null) return false;

        return billingClient.isReady();
    }

    /**
     * Runs the given work at once if the client is already connected; otherwise it connects and
     * runs the work only on an OK setup result. On a setup error or a disconnect, the work is
     * dropped and only logged, so the caller receives no callback at all. The next call will
     * attempt the connection again because isReady() is then false.
     */
    private void startServiceConnectionIfNeeded(@Nullable final Runnable executeOnSuccess) {
        if(billingClient == null) {
            this.billingClient = BillingClient.newBuilder(getBaseContext()).enablePendingPurchases().setListener(this).build();
        }

        if(billingClient.isReady()) {
            if(executeOnSuccess != null) executeOnSuccess.run();
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Reloads the persisted list on every new connection; the loader clears
                        // the list before refilling it, so repeated connections do not duplicate
                        // entries.
                        loadStoredBillingItemList();

                        if(executeOnSuccess != null) executeOnSuccess.run();
                    } else {
                        Log.d(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconnected()");
                }
            });
        }
    }

    public void queryInAppItemsDetails(@NonNull final List<String> productIdList) {
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, productIdList);
    }

    public void querySubscriptionsDetails(@NonNull final List<String> productIdList) {
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, productIdList);
    }

    /**
     * Both public query methods end here. A subscription entry also carries its free-trial period.
     * A null details list is replaced by an empty one, so the prices callback always receives a
     * list, possibly empty, whatever the response code.
     */
    private void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        startServiceConnectionIfNeeded(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                List<AvailableForPurchaseItem> itemsList = new ArrayList<>();
                skuDetailsList = skuDetailsList == null ? new ArrayList<>() : skuDetailsList;

                for(SkuDetails skuDetails : skuDetailsList) {
                    if(itemType.equals(BillingClient.SkuType.SUBS)) {
                        itemsList.add(new AvailableForPurchaseItem(skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getType(), skuDetails.getFreeTrialPeriod()));
                    } else {
                        itemsList.add(new AvailableForPurchaseItem(skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getType()));
                    }
                }

                // The callback is skipped when none is set or it has been collected.
                if (queryPricesCallbackWeakReference.get() != null) {
                    queryPricesCallbackWeakReference.get().onQueryProductIdDetailsResponse(itemsList);
                }
            });
        });
    }

    /**
     * Clears the resume inventory before re-querying. querySubPurchasesFromCache does not clear
     * it, so calling this method after the subscription query discards the subscription entries.
     * Calling it before the subscription query keeps both sets.
     */
    public void queryManagedPurchasesFromCache() {
        if(!fallbackItemsInventory.isEmpty()) fallbackItemsInventory.clear();

        startServiceConnectionIfNeeded(() -> {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> onQueryManagedPurchasesFinished(list));
        });
    }

    /**
     * Only PURCHASED entries count; pending ones are skipped, and only the first SKU of a purchase
     * is read. Acknowledged purchases are reported to the inventory callback by product id.
     * Unacknowledged ones go into the resume inventory, either as the stored item with the same
     * product id, so its item id and type are kept, or as a new item carrying only the product id.
     */
    private void onQueryManagedPurchasesFinished(final List<Purchase> purchasesList) {
        List<String> acknowledgedList = new ArrayList<>();

        for(Purchase purchase : purchasesList) {
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

            if(purchase.isAcknowledged()) {
                acknowledgedList.add(purchase.getSkus().get(0));
            } else {
                Boolean itemFound = false;

                // There is no break, so every stored item sharing the product id receives the
                // purchase and is added.
                for(BillingItem item : storedBillingItemList) {
                    if(TextUtils.equals(item.getProductId(), purchase.getSkus().get(0))) {
                        item.setPurchase(purchase);

                        fallbackItemsInventory.add(item);
                        itemFound = true;
                    }
                }

                // This bare item has no type or item id; continueBillingIfPossible copies them
                // from activeBillingItem when a later purchase attempt for the same product hits
                // ITEM_ALREADY_OWNED.
                if(!itemFound) {
                    BillingItem billingItem = BillingItem.create()
                            .setProductId(purchase.getSkus().get(0))
                            .setPurchase(purchase);

                    fallbackItemsInventory.add(billingItem);
                }
            }
        }

        if(billingInventoryCallbackWeakReference.get() != null) {
            billingInventoryCallbackWeakReference.get().onQueryInventoryForManagedItemsFinished(acknowledgedList);
        }
    }

    /**
     * Does nothing, and fires no callback, when the subscription feature check fails.
     */
    public void querySubPurchasesFromCache() {
        startServiceConnectionIfNeeded(() -> {
            if(areSubscriptionsSupported()) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, list) -> onQuerySubsPurchasesFinished(list));
            }
        });
    }

    private void onQuerySubsPurchasesFinished(List<Purchase> purchasesList) {
        List<String> acknowledgedList = new ArrayList<>();

        for(Purchase purchase : purchasesList) {
            if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;

            if(purchase.isAcknowledged()) {
                acknowledgedList.add(purchase.getSkus().get(0));
            } else {
                // Subscription entries are typed explicitly because continueBillingIfPossible
                // matches subscriptions by product id rather than item id.
                BillingItem billingItem = BillingItem.create()
                        .setProductId(purchase.getSkus().get(0))
                        .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION)
                        .setPurchase(purchase);

                fallbackItemsInventory.add(billingItem);
            }
        }

        if(billingInventoryCallbackWeakReference.get() != null) {
            billingInventoryCallbackWeakReference.get().onQueryInventoryForSubscriptionsFinished(acknowledgedList);
        }
    }

    /**
     * Always launches an in-app flow; purchaseItemType only decides later whether the verified
     * purchase is consumed (CONSUMABLE) or acknowledged (MANAGED).
     */
    public void purchaseItem(final String itemId, final String productId, final PurchaseItemType purchaseItemType) {
        activeBillingItem.reset().setItemId(itemId).setProductId(productId).setPurchaseItemType(purchaseItemType);

        initiatePurchaseFlowFor(BillingClient.SkuType.INAPP);
    }

    /**
     * Queries the client directly without first going through startServiceConnectionIfNeeded, so
     * the answer depends on the client's current connection state.
     */
    private boolean areSubscriptionsSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void purchaseSubscription(final String productId) {
        // Unsupported subscriptions end the call silently, with no failure callback.
        if(!areSubscriptionsSupported()) return;

        activeBillingItem.reset().setProductId(productId).setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);

        initiatePurchaseFlowFor(BillingClient.SkuType.SUBS);
    }

    public void updateSubscription(final String productId, final String formerProductId, final String formerPurchaseToken) {
        if(!areSubscriptionsSupported()) return;

        activeBillingItem.reset().setProductId(productId).setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);
        // Former product data is set only when both the product id and the token are non-empty;
        // otherwise the flow runs as a plain new subscription because initiatePurchaseFlowFor adds
        // update parameters only when a former token exists.
        if(!Utils.isEmptyString(formerProductId) && !Utils.isEmptyString(formerPurchaseToken)) {
            activeBillingItem.setFormerProductData(formerProductId, formerPurchaseToken);
        }

        initiatePurchaseFlowFor(BillingClient.SkuType.SUBS);
    }

    /**
     * Looks up details for the single active product id and launches the flow with the first
     * result. A null or empty result launches nothing and reports nothing. The outcome of the
     * launched flow arrives later in onPurchasesUpdated.
     */
    private void initiatePurchaseFlowFor(final String skuType) {
        startServiceConnectionIfNeeded(() -> {
            List<String> skuList = new ArrayList<>();
            skuList.add(activeBillingItem.getProductId());

            SkuDetailsParams params =
                    SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();

                    billingFlowParamsBuilder.setSkuDetails(skuDetailsList.get(0));
                    // Replacement parameters carry only the old purchase token; no proration mode
                    // is set here.
                    if(!Utils.isEmptyString(activeBillingItem.getFormerPurchaseToken())) {
                        billingFlowParamsBuilder.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldSkuPurchaseToken(activeBillingItem.getFormerPurchaseToken()).build());
                    }

                    BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
                    billingClient.launchBillingFlow((Activity) getBaseContext(), billingFlowParams);
                }
            });
        });
    }

    /**
     * On OK, it looks for the purchase whose first SKU equals the active product id and starts
     * verification if that purchase is PURCHASED. On ITEM_ALREADY_OWNED, it tries to resume a
     * pending entry from the resume inventory. Any other response code produces no callback.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if(!TextUtils.equals(activeBillingItem.getProductId(), purchase.getSkus().get(0)))
                    continue;

                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    activeBillingItem.setPurchase(purchase);
                    addPurchaseToList();

                    requestTransactionVerification(activeBillingItem);
                }

                // The loop stops at the first purchase for the active product even when that
                // purchase is pending, so a pending purchase is neither verified nor reported.
                return;
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // True whenever any entry matched and verification restarted, for subscriptions and
            // non-subscriptions alike.
            boolean subscriptionContinues = continueBillingIfPossible();

            //consumable items don't report the failure
            if(activeBillingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE) return;

            // Reached only for MANAGED, SUBSCRIPTION or untyped flows; the failure is reported
            // only when nothing could be resumed.
            if(!subscriptionContinues) {
                if(billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                }
            }
        }
    }

    /**
     * Builds a separate copy of the active item through a JSON round trip, then attaches the
     * purchase object, so the copy keeps its data after activeBillingItem is reset for the next
     * flow. Duplicate checks rely on BillingItem's equals. Subscriptions stay only in the resume
     * inventory and are never persisted.
     */
    private void addPurchaseToList() {
        BillingItem billingItem = BillingItem.create();
        billingItem.fillObjectFromJSON(activeBillingItem.parseToJSON());
        billingItem.setPurchase(activeBillingItem.getPurchase());

        if(!fallbackItemsInventory.contains(billingItem)) fallbackItemsInventory.add(billingItem);

        if(activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION)
            return;

        if(!storedBillingItemList.contains(billingItem)) {
            storedBillingItemList.add(billingItem);

            // The file is rewritten only when a new entry was actually added.
            savePurchasedItemsToLocalStorage();
        }
    }

    /**
     * Example: purchaseItem("42", "coins", CONSUMABLE) returns ITEM_ALREADY_OWNED, and the resume
     * inventory holds a bare "coins" item from queryManagedPurchasesFromCache. The item adopts
     * type CONSUMABLE and id "42", its item id then matches, and verification followed by
     * consumption runs for it. Only the first match is processed.
     */
    private boolean continueBillingIfPossible() {
        //searching for potential available next purchase if current one has been done previously
        //before application launch

        for(BillingItem billingItem : fallbackItemsInventory) {
            //billing item parsed from JSON inventory list doesn't have item type and id values
            //so we perform matching with active billing item in order to continue flow in such
            //particular case
            if(billingItem.getPurchaseItemType() == null && TextUtils.equals(billingItem.getProductId(), activeBillingItem.getProductId())) {
                billingItem.setPurchaseItemType(activeBillingItem.getPurchaseItemType()).setItemId(activeBillingItem.getItemId());
            }

            // Subscriptions match on product id because subscription flows never set an item id;
            // other kinds match on item id.
            boolean subPurchaseMatch = activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION &&
                    TextUtils.equals(activeBillingItem.getProductId(), billingItem.getProductId());
            boolean purchaseMatch = activeBillingItem.getPurchaseItemType() != PurchaseItemType.SUBSCRIPTION &&
                    TextUtils.equals(activeBillingItem.getItemId(), billingItem.getItemId());

            if(subPurchaseMatch || purchaseMatch) {
                requestTransactionVerification(billingItem);

                return true;
            }
        }

        return false;
    }

    /**
     * Notifies the start of verification before routing: subscriptions go to the date request,
     * every other type goes to purchase verification.
     */
    private void requestTransactionVerification(@NonNull final BillingItem billingItem) {

        if(billingCallbackWeakReference.get() != null) {
            billingCallbackWeakReference.get().onVerificationStarted();
        }

        if(billingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
            requestDatesForSubscription(billingItem);
        } else {
            requestPurchaseVerification(billingItem);
        }
    }

    /**
     * Precondition: the item must carry a purchase, since its fields are read without a null
     * check. Posts the order with product type "1" and the item id as contentId. On any JSON
     * reply, whose contents are not read, a CONSUMABLE item is consumed and a MANAGED item is
     * acknowledged before the matching success callback fires. An item of any other type gets no
     * further step.
     */
    private void requestPurchaseVerification(final BillingItem billingItem) {
        Map<String, String> params = new HashMap<>();
        params.put("orderId", billingItem.getPurchase().getOrderId());
        params.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        params.put("productId", billingItem.getPurchase().getSkus().get(0));
        params.put("productType", String.valueOf(1));
        params.put("contentId", billingItem.getItemId());

        WebserviceProxy.WebserviceProxyCallback responseCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(int returnCode, boolean isCachedValue, JSONObject jsonObject) {
                if(billingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE) {
                    consumeAsync(billingItem, () -> {
                        if(billingCallbackWeakReference.get() != null) {
                            billingCallbackWeakReference.get().onConsumptionFinished(billingItem.getItemId());
                        }
                    });
                } else if (billingItem.getPurchaseItemType() == PurchaseItemType.MANAGED) {
                    acknowledgePurchase(billingItem, () -> {
                        // The success callback is also skipped when the item has no product id.
                        if (billingCallbackWeakReference.get() != null && !TextUtils.isEmpty(billingItem.getProductId())) {
                            billingCallbackWeakReference.get().onItemPurchaseSuccess(billingItem.getItemId(), billingItem.getProductId());
                        }
                    });
                }
            }

            // Goes through startServiceConnectionIfNeeded so consumption can reconnect. An item
            // without a purchase does nothing and reports nothing. On OK, the item leaves both
            // lists before the completion runnable runs; on any other code, failure 1 or 11 is
            // reported depending on network reachability.
            void consumeAsync(final BillingItem billingItem, final Runnable runnable) {
                Runnable consumeRunnable = () -> {
                    if(billingItem.getPurchase() == null) return;

                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(billingItem.getPurchase().getPurchaseToken()).build();

                    billingClient.consumeAsync(consumeParams, (result, purchaseToken) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            removeBillingItemFromList(billingItem);

                            runnable.run();
                        } else {
                            reportRequestFailed();
                        }
                    });
                };

                startServiceConnectionIfNeeded(consumeRunnable);
            }

            @Override
            public void onServiceError(int errorCode, JSONObject response) {
                // A service error drops the item from both lists, so it cannot be resumed later,
                // and the purchase is left unconsumed and unacknowledged.
                removeBillingItemFromList(billingItem);

                if(billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(int statusCode, int errorCode) {
                // A network error keeps the item in the lists, so a later ITEM_ALREADY_OWNED
                // attempt can retry verification through continueBillingIfPossible.
                if(billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }
        };

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(params)
                .responseCallback(responseCallback)
                .build();

        webserviceProxy.callWebservice();
    }

    /**
     * Removes at most one equal entry from each list, and rewrites the file even when nothing was
     * removed.
     */
    private void removeBillingItemFromList(BillingItem billingItem) {
        int inventoryIndex = fallbackItemsInventory.indexOf(billingItem);
        if(inventoryIndex >= 0) fallbackItemsInventory.remove(inventoryIndex);

        int localStorageIndex = storedBillingItemList.indexOf(billingItem);
        if(localStorageIndex >= 0) storedBillingItemList.remove(localStorageIndex);

        savePurchasedItemsToLocalStorage();
    }

    /**
     * Same precondition as purchase verification, but posts product type "2" and no contentId.
     * After the reply, the purchase is acknowledged before the offer is built from the reply's
     * purchaseToken, startDate, endDate and autoRenewing fields. Missing fields become empty
     * strings or false through optString and optBoolean.
     */
    public void requestDatesForSubscription(final BillingItem billingItem) {
        Map<String, String> params = new HashMap<>();
        params.put("orderId", billingItem.getPurchase().getOrderId());
        params.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        params.put("productId", billingItem.getPurchase().getSkus().get(0));
        params.put("productType", String.valueOf(2));

        WebserviceProxy.WebserviceProxyCallback responseCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(int returnCode, boolean isCachedValue, JSONObject jsonObject) {
                acknowledgePurchase(billingItem, () -> {
                    // The offer's product id comes from the purchase's first SKU, not from the
                    // item.
                    PurchasedSubscriptionOffer.Builder offerBuilder = new PurchasedSubscriptionOffer.Builder(billingItem.getPurchase().getSkus().get(0));
                    if(!Utils.isEmptyString(billingItem.getFormerProductId())) {
                        offerBuilder.withFormerProductId(billingItem.getFormerProductId());
                    }
                    // The token in the offer is the one in the server reply, not the local
                    // purchase token.
                    offerBuilder.withPurchaseToken(jsonObject.optString("purchaseToken"));
                    offerBuilder.withStartDate(jsonObject.optString("startDate"));
                    offerBuilder.withEndDate(jsonObject.optString("endDate"));
                    offerBuilder.isAutoRenewing(jsonObject.optBoolean("autoRenewing"));
                    PurchasedSubscriptionOffer offer = offerBuilder.build();

                    if (billingCallbackWeakReference.get() != null) {
                        billingCallbackWeakReference.get().onSubscribedForAPeriod(offer);
                    }
                });
            }

            @Override
            public void onServiceError(int errorCode, JSONObject response) {
                removeBillingItemFromList(billingItem);

                if(billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(int statusCode, int errorCode) {
                if(billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }
        };

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(params)
                .responseCallback(responseCallback)
                .build();

        webserviceProxy.callWebservice();
    }

    /**
     * A null purchase ends the call with no callback. An already acknowledged purchase is removed
     * from the lists and its runnable runs immediately. Otherwise an acknowledge request is sent
     * and, on OK, the same removal and runnable follow; any other code reports failure. Unlike
     * consumption, this calls the client without reconnecting first.
     */
    private void acknowledgePurchase(@NonNull final BillingItem billingItem, final Runnable runnable) {

        Purchase purchase = billingItem.getPurchase();

        if(purchase == null)  return;

        if(purchase.isAcknowledged()) {
            removeBillingItemFromList(billingItem);

            runnable.run();
        } else {
            AcknowledgePurchaseParams.Builder purchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
            purchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());

            AcknowledgePurchaseParams acknowledgePurchaseParams = purchaseParamsBuilder.build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, (BillingResult billingResult) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    removeBillingItemFromList(billingItem);

                    runnable.run();
                } else {
                    reportRequestFailed();
                }
            });
        }
    }

    private void reportRequestFailed() {
        // Uses 1 when the network is reachable and 11 otherwise, the same codes the service-error
        // and network-error paths report.
        int errorCode = Utils.isNetworkReachable(getBaseContext()) ? 1 : 11;

        if(billingCallbackWeakReference.get() != null) {
            billingCallbackWeakReference.get().onPurchaseFailure(errorCode);
        }
    }

    public void queryPurchaseHistory() {
        // The helper builds its query from the current client, and the query runs once the
        // connection is ready.
        startServiceConnectionIfNeeded(purchaseRestoreHelper.getPurchaseHistoryQuery(billingClient));
    }

    private void savePurchasedItemsToLocalStorage() {
        JSONArray jsonArray = convertStoredBillingItemListToJSON();
        // The write is asynchronous with a null completion callback, so its outcome is not
        // observed here.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), PURCHASES_DUMP_FILE_NAME, jsonArray.toString(), null);
    }

    private JSONArray convertStoredBillingItemListToJSON() {
        JSONArray jsonArray = new JSONArray();

        for(BillingItem item : storedBillingItemList) {
            // Nil items are left out of the saved array.
            if(!item.isNil()) {
                jsonArray.put(item.parseToJSON());
            }
        }

        return jsonArray;
    }

    /**
     * The list is cleared before the content check, so an empty or missing file leaves it empty. A
     * malformed top-level array is reported to analytics, and the list stays empty.
     */
    private void loadStoredBillingItemList() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(), PURCHASES_DUMP_FILE_NAME, fileContent -> {
            if(!storedBillingItemList.isEmpty()) storedBillingItemList.clear();

            if(Utils.isEmptyString(fileContent)) return;

            try {
                JSONArray jsonArray = new JSONArray(fileContent);
                List<BillingItem> billingItemList = fillStoredBillingItemListFromJSON(jsonArray);

                this.storedBillingItemList.addAll(billingItemList);
            } catch (JSONException e) {
                 AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        });
    }

    /**
     * A bad element stops parsing; the items read before it are still returned, and the exception
     * goes to analytics.
     */
    private List<BillingItem> fillStoredBillingItemListFromJSON(JSONArray jsonArray) {
        List<BillingItem> itemsList = new ArrayList<>();

        try {
            for(int i = 0; i < jsonArray.length(); i ++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                BillingItem billingItem = BillingItem.create();
                billingItem.fillObjectFromJSON(jsonObject);

                itemsList.add(billingItem);
            }
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        return itemsList;
    }

    /**
     * Ends the connection only when the client is ready; the registered callbacks are left in
     * place.
     */
    public void destroy() {
        if(billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
}
