/*
 * Holds one product offered for purchase: its id, its price text, whether it is a subscription or
 * a managed item and, optionally, a free trial length in days. The four-argument constructor turns
 * an ISO 8601 style period into days, using 7 days per week, 30 per month and 365 per year.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class AvailableForPurchaseItem {

    private final String productId;
    private final String price;
    private final PurchaseItemType purchaseItemType;
    /**
     * Stays 0 when the three-argument constructor is used.
     */
    private int trialPeriodInDays;

    public AvailableForPurchaseItem(String productId, @NonNull String price,
                                    String priceType) {
        this.productId = productId;
        this.price = price;
        // Only the exact string "subs" gives SUBSCRIPTION; any other value, null included, gives
        // MANAGED, since TextUtils.equals accepts nulls.
        this.purchaseItemType = TextUtils.equals(priceType, "subs") ?
                PurchaseItemType.SUBSCRIPTION : PurchaseItemType.MANAGED;
    }

    public AvailableForPurchaseItem(String productId, @NonNull String price,
                                    String priceType, String trialPeriod) {
        this(productId, price, priceType);
        trialPeriodInDays = convertTrialPeriodToNumberOfDays(trialPeriod);
    }

    // Converts an ISO 8601 period such as "P1W" or "P1M2D" into a number of days
    private int convertTrialPeriodToNumberOfDays(final String trialPeriod) {
        // Digits collect in the builder until a unit letter arrives, and then the collected number
        // times the unit's factor is added. Example: "P1M2D" becomes "1M2D"; '1' is collected, 'M'
        // adds 1 * 30, '2' is collected, 'D' adds 2 * 1, for 32 days.
        final String periodInfo = trialPeriod.replace("P", "");
        int numberOfDays = 0;
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < periodInfo.length(); i++) {
            final char currentChar = periodInfo.charAt(i);
            final int factor = getFactorForLetter(currentChar);
            if (factor > 0) {
                numberOfDays += Integer.parseInt(stringBuilder.toString()) * factor;
                stringBuilder.setLength(0);
            } else {
                stringBuilder.append(currentChar);
            }
        }
        return numberOfDays;
    }

    private int getFactorForLetter(final char characterValue) {
        // Digits return 0 so the caller appends them to the number being built instead of treating
        // them as a unit.
        if (Character.isDigit(characterValue))
            return 0;
        if (characterValue == 'D')
            return 1;
        if (characterValue == 'W')
            return 7;
        if (characterValue == 'M')
            return 30;
        if (characterValue == 'Y')
            return 365;
        return 0;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public int getTrialPeriodInDays() {
        return trialPeriodInDays;
    }
}
