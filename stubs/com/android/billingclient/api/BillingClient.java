/*
 * Stand-in for Google Play Billing's BillingClient (a billing service: not served, not rebuilt).
 * It answers unpaid. It connects; it knows the products of the JSON array in the file that the
 * system property billing.products names (none when unset), each with productId, title,
 * description, price, price_amount_micros and price_currency_code; launchBillingFlow completes no
 * purchase (USER_CANCELED); it holds no purchase unless code among the tests gives it one
 * (ownedPurchases, nextCheckout). Like the service, it answers on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** Purchases owned and not consumed. */
    static final List<Purchase> ownedPurchases = Collections.synchronizedList(new ArrayList<Purchase>());
    /** The purchase that the next billing flow for its product completes with; null: the user cancels. */
    static Purchase nextCheckout;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the context, and build checks neither for a listener nor for enablePendingPurchases,
     * both of which Play Billing's builder requires.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always succeeds on the next main-looper turn and never calls onBillingServiceDisconnected,
     * while Play Billing binds to the store service and can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Ignores which feature is asked about; Play Billing can answer FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    /**
     * Does not check ready, unlike Play Billing, which answers SERVICE_DISCONNECTED when not
     * connected.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> found = new ArrayList<>();
                try {
                    for (SkuDetails details : knownProducts()) {
                        if (params.skus.contains(details.getSku())) found.add(details);
                    }
                } catch (Exception e) {
                    responseListener.onSkuDetailsResponse(new BillingResult(5, "billing.products: " + e), null);
                    return;
                }
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    private static List<SkuDetails> knownProducts() throws Exception {
        List<SkuDetails> products = new ArrayList<>();
        String file = System.getProperty("billing.products");
        if (file == null) return products;
        JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            products.add(new SkuDetails(array.getJSONObject(i).toString()));
        }
        return products;
    }

    /**
     * Shows no purchase screen and ignores the activity; the call itself always answers OK.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = nextCheckout;
                if (purchase != null && purchase.productId.equals(params.skuDetails.getSku())) {
                    nextCheckout = null;
                    ownedPurchases.add(purchase);
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Ignores the product type and returns every owned purchase.
     */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(ownedPurchases));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ownedPurchases) {
                    for (Purchase purchase : ownedPurchases) {
                        if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                            ownedPurchases.remove(purchase);
                            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
                            return;
                        }
                    }
                }
                responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken);
            }
        });
    }
}
