/*
 * Describes one billing operation: the item and product ids, the former product and its purchase
 * token, the purchase type and the resulting Purchase. Instances come from create() and are filled
 * through chained setters. They serialize to and from JSON without the Purchase, and count as nil
 * while the product id is empty. reset() clears every field so one instance can be reused, and
 * equality compares product ids only.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingItem implements JSONParcelable, NullObject {

    private String itemId;
    private String productId;
    private String formerProductId;
    private String formerPurchaseToken;
    private PurchaseItemType purchaseItemType;
    private Purchase purchase;

    public static BillingItem create() {
        return new BillingItem();
    }

    /**
     * Private so that create() is the only way to get an instance.
     */
    private BillingItem() {
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) {
        // optString turns a missing key into an empty string, so absent fields come back as ""
        // rather than null.
        this.itemId = jsonObject.optString("itemId");
        this.productId = jsonObject.optString("productId");
        this.formerProductId = jsonObject.optString("formerProductId");
        this.formerPurchaseToken = jsonObject.optString("formerPurchaseToken");
        // The stored text must be an enum constant name; a missing key yields "", and valueOf then
        // throws IllegalArgumentException.
        this.purchaseItemType = PurchaseItemType.valueOf(jsonObject.optString("productType"));
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("itemId", this.itemId);
            jsonObject.put("productId", this.productId);
            // The former product data is written only when present, and a read-back gives "" for
            // the left-out keys.
            if (!Utils.isEmptyString(formerProductId)) {
                jsonObject.put("formerProductId", this.formerProductId);
            }
            if (!Utils.isEmptyString(formerPurchaseToken)) {
                jsonObject.put("formerPurchaseToken", this.formerPurchaseToken);
            }
            // purchaseItemType must be set before serializing, or this line throws
            // NullPointerException, which the JSONException catch does not handle.
            jsonObject.put("productType", this.purchaseItemType.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getItemId() {
        return itemId;
    }

    public BillingItem setItemId(final String itemId) {
        this.itemId = itemId;
        return this;
    }

    public String getProductId() {
        return productId;
    }

    public BillingItem setProductId(final String productId) {
        this.productId = productId;
        return this;
    }

    public String getFormerProductId() {
        return formerProductId;
    }

    public String getFormerPurchaseToken() {
        return formerPurchaseToken;
    }

    public BillingItem setFormerProductData(final String formerProductId,
                                            final String formerPurchaseToken) {
        this.formerProductId = formerProductId;
        this.formerPurchaseToken = formerPurchaseToken;
        return this;
    }

    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public BillingItem setPurchaseItemType(final PurchaseItemType purchaseItemType) {
        this.purchaseItemType = purchaseItemType;
        return this;
    }

    public BillingItem setPurchase(final Purchase purchase) {
        this.purchase = purchase;
        return this;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    /**
     * The strings are reset to "" rather than null, which makes isNil true right after a reset.
     */
    public BillingItem reset() {
        this.purchaseItemType = null;
        this.itemId = "";
        this.productId = "";
        this.formerProductId = "";
        this.formerPurchaseToken = "";
        this.purchase = null;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // getClass rather than instanceof keeps subclasses unequal; all other fields, including
        // the purchase, are ignored.
        return obj != null && getClass() == obj.getClass() &&
                TextUtils.equals(((BillingItem) obj).productId, this.productId);
    }

    @Override
    public boolean isNil() {
        // True while productId counts as empty by Utils.isEmptyString, as it does after create()
        // or reset().
        return Utils.isEmptyString(productId);
    }
}
