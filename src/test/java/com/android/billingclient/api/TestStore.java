package com.android.billingclient.api;

/**
 * Test-only side of the billing stand-in: what a paying user would do. Main code never pays.
 */
public class TestStore {
    public static void own(Purchase purchase) {
        BillingClient.ownedPurchases.add(purchase);
    }

    public static void payNextCheckout(Purchase purchase) {
        BillingClient.nextCheckout = purchase;
    }

    public static boolean owns(Purchase purchase) {
        return BillingClient.ownedPurchases.contains(purchase);
    }

    public static void reset() {
        BillingClient.ownedPurchases.clear();
        BillingClient.nextCheckout = null;
    }
}
