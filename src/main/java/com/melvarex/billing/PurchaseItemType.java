/*
 * Purchase kinds: BillingManager consumes CONSUMABLE items and acknowledges MANAGED and
 * SUBSCRIPTION ones.
 */
package com.melvarex.billing;

public enum PurchaseItemType {
    CONSUMABLE,
    MANAGED,
    SUBSCRIPTION
}
