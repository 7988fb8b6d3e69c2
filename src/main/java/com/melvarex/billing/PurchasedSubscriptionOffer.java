/*
 * Holds one restored subscription: product id, former product id, purchase token, start and end
 * dates as strings, and an auto-renew flag, built through the Builder or from JSON. The JSON form
 * stores autoRenewing as 1 or 0, so fillObjectFromJSON and parseToJSON read back what each other
 * writes. Date checks compare strings lexicographically, which orders correctly only when every
 * date has the fixed yyyy-MM-dd layout that isSubscriptionStillValid formats today with. Equality
 * and ordering rest on productId alone, while hasSameDataAs compares the other purchase fields.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedSubscriptionOffer implements JSONParcelable, Comparable<PurchasedSubscriptionOffer>, NullObject {
   private String productId, formerProductId, purchaseToken, startDate, endDate;
   private boolean autoRenewing;

   /**
    * Leaves every field null or false, for filling later through fillObjectFromJSON.
    */
   public PurchasedSubscriptionOffer() { super(); }

   public PurchasedSubscriptionOffer(Builder builder) {
      this.productId = builder.productId;
      this.formerProductId = builder.formerProductId;
      this.purchaseToken = builder.purchaseToken;
      this.startDate = builder.startDate;
      this.endDate = builder.endDate;
      this.autoRenewing = builder.autoRenewing;
   }
   @Override
   public void fillObjectFromJSON(JSONObject json) {
      // Missing keys become empty strings via optString, and autoRenewing is true only for the
      // integer 1.
      this.productId = json.optString("productId");
      this.formerProductId = json.optString("formerProductId");
      this.purchaseToken = json.optString("purchaseToken");
      this.startDate = json.optString("startDate");
      this.endDate = json.optString("endDate");
      this.autoRenewing = json.optInt("autoRenewing") == 1;
   }

   @Override
   public JSONObject parseToJSON() {
      JSONObject result = new JSONObject();

      try {
         result.put("productId", productId);
         result.put("formerProductId", formerProductId);
         result.put("purchaseToken", purchaseToken);
         result.put("startDate", startDate);
         result.put("endDate", endDate);
         result.put("autoRenewing", autoRenewing ? 1 : 0);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return result;
   }

   public String getProductId() {
      return productId;
   }

   public String getFormerProductId() {
      return formerProductId;
   }

   public String getPurchaseToken() {
      return purchaseToken;
   }

   public String getStartDate() {
      return startDate;
   }

   public String getEndDate() {
      return endDate;
   }

   public boolean isAutoRenewing() {
      return autoRenewing;
   }

   /**
    * Null or empty dates are replaced in the fields themselves by the empty string. Any non-empty
    * date is >= an empty start, but only an empty date is <= an empty end, so an offer without an
    * end date matches no non-empty publication date. Both bounds are inclusive.
    */
   public boolean isPublicationDateDuringSubscription(String publicationDate) {
      startDate = TextUtils.isEmpty(startDate) ? "" : startDate;
      endDate = TextUtils.isEmpty(endDate) ? "" : endDate;

      return publicationDate.compareTo(startDate) >= 0 && publicationDate.compareTo(endDate) <= 0;
   }

   public boolean isSubscriptionStillValid() {
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
      Date date = new Date();
      // True through the end date itself, since on that day today's formatted date equals endDate.
      return dateFormat.format(date).compareTo(endDate) <= 0;
   }

   @Override
   public boolean equals(Object obj) {
      // Two offers are equal when their product ids match, whatever their tokens or dates.
      return obj != null && getClass() == obj.getClass() && TextUtils.equals(((PurchasedSubscriptionOffer) obj).productId, productId);
   }

   @Override
   public int compareTo(PurchasedSubscriptionOffer offer) {
      // descending order of product id
      return offer.productId.compareTo(productId);
   }

   /**
    * Compares everything except productId and formerProductId, telling whether an offer already
    * matched by equals carries different purchase data.
    */
   public boolean hasSameDataAs(PurchasedSubscriptionOffer otherOffer) {
      return TextUtils.equals(otherOffer.purchaseToken, this.purchaseToken)
        && TextUtils.equals(otherOffer.startDate, this.startDate)
        && TextUtils.equals(otherOffer.endDate, this.endDate)
        && otherOffer.autoRenewing == this.autoRenewing;
   }

   /**
    * productId is fixed at construction; optional fields left unset stay null and autoRenewing
    * stays false.
    */
   public static class Builder {
      private final String productId;
      private String formerProductId, purchaseToken, startDate, endDate;
      private boolean autoRenewing;

      public Builder(String productId) {
         this.productId = productId;
      }

      public Builder withFormerProductId(String formerProductId) {
         this.formerProductId = formerProductId;
         return this;
      }

      public Builder withPurchaseToken(String purchaseToken) {
         this.purchaseToken = purchaseToken;
         return this;
      }

      public Builder withStartDate(String startDate) {
         this.startDate = startDate;
         return this;
      }

      public Builder withEndDate(String endDate) {
         this.endDate = endDate;
         return this;
      }

      public Builder isAutoRenewing(boolean autoRenewing) {
         this.autoRenewing = autoRenewing;
         return this;
      }

      public PurchasedSubscriptionOffer build() {
         return new PurchasedSubscriptionOffer(this);
      }
   }

   @Override
   public boolean isNil() {
      // An offer is nil when Utils.isEmptyString holds for its productId; PurchaseRestoreHelper
      // drops such offers.
      return Utils.isEmptyString(productId);
   }
}
