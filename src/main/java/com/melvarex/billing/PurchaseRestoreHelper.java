/*
 * Restores past Google Play purchases by reading in-app and subscription purchase history from a
 * BillingClient, sending it in batches of up to five to a restore webservice, and collecting what
 * the server confirms. getPurchaseHistoryQuery resets shared state and returns a Runnable that
 * queries in-app history, then subscription history, and splits each into chunks. Verification
 * runs one request at a time: each webservice response triggers the next in-app chunk, then the
 * subscription chunks from index 0. The last response reports the accumulated product ids and
 * subscription offers to the weakly held RestorePurchaseCallback. The chunk lists, counters and
 * result lists are instance fields read and written across these asynchronous callbacks.
 */
package com.melvarex.billing;

import android.content.Context;
import android.content.ContextWrapper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.melvarex.model.AppParameters;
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

public class PurchaseRestoreHelper extends ContextWrapper {
   /**
    * Held weakly so the helper does not keep the listener alive; once it has been collected,
    * finished and failed results are dropped without notice, and until one is set nothing is
    * reported.
    */
   private WeakReference<RestorePurchaseCallback> restorePurchaseCallbackWeakReference = new WeakReference<>(null);
   /**
    * Per-type batches of up to five purchase JSON objects, replaced wholesale by
    * fillSmallJsonArraysFromOrigin rather than appended to.
    */
   private List<List<JSONObject>> inAppChunkJsonLists = new ArrayList<>();
   private List<List<JSONObject>> subscriptionsChunkJsonLists = new ArrayList<>();
   /**
    * Server-confirmed in-app product ids and subscription offers, accumulated across chunk
    * responses; these same list instances are handed to the callback.
    */
   private final List<String> productIds = new ArrayList<>();
   private final List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers = new ArrayList<>();
   /**
    * Index of the next chunk to request for each type, incremented in the response callbacks and
    * reset only by getPurchaseHistoryQuery.
    */
   private int subscriptionChunkCounter, inAppChunkCounter;

   public PurchaseRestoreHelper(Context ctx) {
      super(ctx);
   }

   public void setRestorePurchaseCallback(RestorePurchaseCallback restorePurchaseCallback) {
      this.restorePurchaseCallbackWeakReference = new WeakReference<>(restorePurchaseCallback);
   }

   /**
    * State is reset when the Runnable is created, not when it runs; the Runnable itself only
    * starts the billing queries.
    */
   public Runnable getPurchaseHistoryQuery(BillingClient billingClient) {
      subscriptionChunkCounter = inAppChunkCounter = 0;

      if (!inAppChunkJsonLists.isEmpty()) {
         inAppChunkJsonLists.clear();
      }

      if (!subscriptionsChunkJsonLists.isEmpty()) {
         subscriptionsChunkJsonLists.clear();
      }

      if (!productIds.isEmpty()) {
         productIds.clear();
      }

      if (!purchasedSubscriptionOffers.isEmpty()) {
         purchasedSubscriptionOffers.clear();
      }

      // In-app history is queried first and the subscription query is issued from inside its
      // listener, so both lists exist before chunking.
      return () -> billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingRsp, purchasesList) -> {
         final int rspCode = billingRsp.getResponseCode();

         // Only these two codes abort the restore; any other non-OK code falls through and is
         // treated as an empty in-app history.
         if (rspCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || rspCode == BillingClient.BillingResponseCode.ERROR) {
            reportRestorePurchaseFailed();
            return;
         }

         List<JSONObject> inAppsJSONDataList = new ArrayList<>();

         if (rspCode == BillingClient.BillingResponseCode.OK && purchasesList != null) {
            for (PurchaseHistoryRecord purchase : purchasesList) {
               try {
                  JSONObject inAppJsonData = getPurchaseDataJsonObject(purchase);
                  inAppsJSONDataList.add(inAppJsonData);
               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }
         }

         // Unlike the in-app query, any non-OK response here just yields an empty subscription
         // list, never a failure report.
         billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingRsp2, purchasesList2) -> {
            List<JSONObject> subsJSONDataList = new ArrayList<>();

            if (billingRsp2.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesList2 != null) {
               for (PurchaseHistoryRecord purchase : purchasesList2) {
                  try {
                     JSONObject subsJsonData = getPurchaseDataJsonObject(purchase);
                     subsJSONDataList.add(subsJsonData);
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
            }

            boolean hasPurchases = false;

            // split up in purchases chunks of 5 max
            if (!inAppsJSONDataList.isEmpty()) {
               // Assigning only for a non-empty type leaves the other type's list as cleared
               // earlier, which later steps test with isEmpty.
               inAppChunkJsonLists = fillSmallJsonArraysFromOrigin(inAppsJSONDataList);
               hasPurchases = true;
            }

            if (!subsJSONDataList.isEmpty()) {
               subscriptionsChunkJsonLists = fillSmallJsonArraysFromOrigin(subsJSONDataList);
               hasPurchases = true;
            }

            if (hasPurchases) {
               // on each returned response, the request of next chunk is made
               requestPurchaseHistoryVerification();
            } else if (restorePurchaseCallbackWeakReference.get() != null) {
               restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(new ArrayList<>(), new ArrayList<>());
            }
         });
      });
   }

   /**
    * Only the first SKU of a record is sent, together with its purchase token, under the key names
    * the restore service reads.
    */
   private JSONObject getPurchaseDataJsonObject(PurchaseHistoryRecord purchase) throws JSONException {
      JSONObject purchaseData = new JSONObject();
      purchaseData.put("productId", purchase.getSkus().get(0));
      purchaseData.put("purchaseToken", purchase.getPurchaseToken());
      return purchaseData;
   }

   /**
    * The chunk count is size / 5 rounded up. Example: 12 items give n = 3 chunks covering [0,5),
    * [5,10) and [10,12), the last to being min(12 - 10, 5) + 10 = 12. Zero items give no chunks.
    * Each chunk is a subList view of originalArray, so that list must not be structurally changed
    * afterwards.
    */
   private List<List<JSONObject>> fillSmallJsonArraysFromOrigin(List<JSONObject> originalArray) {
      int size = originalArray.size();
      List<List<JSONObject>> chunks = new ArrayList<>();

      // Compute the number of chunks 
      int n = size % 5 > 0 ? size / 5 + 1 : size / 5;

      for (int i = 0; i < n; i++) {
         int from = i * 5;
         int to = Math.min(size - from, 5) + from;
         chunks.add(originalArray.subList(from, to));
      }

      return chunks;
   }

   private void reportRestorePurchaseFailed() {
      // Code is 1 when the network is reachable and 11 otherwise, the same two values the
      // webservice callbacks pass for service and network errors.
      int errorCode = Utils.isNetworkReachable(getBaseContext()) ? 1
        : 11;

      if (this.restorePurchaseCallbackWeakReference.get() != null) {
         this.restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(errorCode);
      }
   }

   /**
    * Starts with in-app chunk 0 when there are in-app purchases; subscription chunk 0 is requested
    * from here only when there are none, otherwise inAppRequestCallback starts it after the last
    * in-app chunk. Chunk counters are not reset here.
    */
   private void requestPurchaseHistoryVerification() {
      // IMPORTANT : Lists should be cleaned before any new requests.
      if (!productIds.isEmpty()) {
         productIds.clear();
      }

      if (!purchasedSubscriptionOffers.isEmpty()) {
         purchasedSubscriptionOffers.clear();
      }
      if (!inAppChunkJsonLists.isEmpty()) {
         requestInAppVerificationAtChunkIndex(0);
      } else if (!subscriptionsChunkJsonLists.isEmpty()) {
         requestSubscriptionVerificationAtChunkIndex(0);
      }
   }

   /**
    * idx must be a valid chunk index; the answer arrives in inAppRequestCallback, which advances
    * inAppChunkCounter.
    */
   private void requestInAppVerificationAtChunkIndex(int idx) {
      Map<String, String> inAppParams = new HashMap<>();
      inAppParams.put("inAppsHistory", getJSONArrayFromList(inAppChunkJsonLists.get(idx)).toString());
      callWebserviceWithParams(inAppParams, inAppRequestCallback);
   }

   private void requestSubscriptionVerificationAtChunkIndex(int idx) {
      Map<String, String> subscriptionParams = new HashMap<>();
      subscriptionParams.put("subsHistory", getJSONArrayFromList(subscriptionsChunkJsonLists.get(idx)).toString());
      callWebserviceWithParams(subscriptionParams, subscriptionRequestCallback);
   }

   private JSONArray getJSONArrayFromList(List<JSONObject> list) {
      JSONArray jsonArray = new JSONArray();
      for (JSONObject object : list) {
         jsonArray.put(object);
      }
      return jsonArray;
   }

   /**
    * Both chunk types go to the same restore URL; the parameter name, inAppsHistory or
    * subsHistory, and the callback passed in tell them apart.
    */
   private void callWebserviceWithParams(Map<String, String> params, WebserviceProxy.WebserviceProxyCallback callback) {
      String url = AppParameters.GOOGLE_PURCHASE_RESTORE_URL;
      new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), url)
        .withParameters(params)
        .responseCallback(callback)
        .build()
        .callWebservice();
   }

   /**
    * Handles one subscription chunk response: turns each returned entry into an offer, then
    * requests the next chunk or, after the last, reports both result lists.
    */
   private final WebserviceProxy.WebserviceProxyCallback subscriptionRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {
      @Override
      public void onJSONObjectReturned(int callId, boolean fromCache, JSONObject jsonObject) {
         if (!jsonObject.has("subscriptions")) return;

         JSONArray subscriptions = jsonObject.optJSONArray("subscriptions");
         for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject sub = subscriptions.optJSONObject(i);
            PurchasedSubscriptionOffer offer = new PurchasedSubscriptionOffer
              .Builder(sub.optString("productId"))
              .withPurchaseToken(sub.optString("purchaseToken"))
              .withStartDate(sub.optString("startDate"))
              .withEndDate(sub.optString("endDate"))
              .isAutoRenewing(sub.optBoolean("autoRenewing"))
              .build();

            // Entries without a productId build nil offers and are not kept.
            if (!offer.isNil()) {
               purchasedSubscriptionOffers.add(offer);
            }
         }

         ++subscriptionChunkCounter;

         // Example: with 3 subscription chunks, the first two responses raise the counter to 1 and
         // 2 and request those chunks; the third raises it to 3 and finishes.
         if (subscriptionChunkCounter < subscriptionsChunkJsonLists.size()) {
            requestSubscriptionVerificationAtChunkIndex(subscriptionChunkCounter);
         } else if (restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(purchasedSubscriptionOffers, productIds);
         }
      }

      @Override
      public void onServiceError(int callId, JSONObject obj) {
         // A failure on any chunk ends the restore with code 1; results collected from earlier
         // chunks are not reported.
         if (restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(1);
         }
      }

      @Override
      public void onNetworkError(int callId, int errorCode) {
         if (restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(11);
         }
      }
   };

   /**
    * Collects product id strings from one in-app chunk response; after the last in-app chunk it
    * moves on to subscription chunk 0, or finishes when there are no subscription chunks.
    */
   private final WebserviceProxy.WebserviceProxyCallback inAppRequestCallback = new WebserviceProxy.WebserviceProxyCallback() {
      @Override
      public void onJSONObjectReturned(int callId, boolean fromCache, JSONObject jsonObject) {
         if (!jsonObject.has("products")) return;
         try {
            JSONArray products = jsonObject.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
               productIds.add(products.getString(i));
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }

         ++inAppChunkCounter;

         if (inAppChunkCounter < inAppChunkJsonLists.size()) {
            requestInAppVerificationAtChunkIndex(inAppChunkCounter);
         } else if (!subscriptionsChunkJsonLists.isEmpty()) {
            requestSubscriptionVerificationAtChunkIndex(0);
         } else if (restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFinished(purchasedSubscriptionOffers, productIds);
         }
      }

      @Override
      public void onServiceError(int callId, JSONObject obj) {
         if (restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(1);
         }
      }

      @Override
      public void onNetworkError(int callId, int errorCode) {
         if (restorePurchaseCallbackWeakReference.get() != null) {
            restorePurchaseCallbackWeakReference.get().onRestorePurchasesFailed(11);
         }
      }
   };
}
