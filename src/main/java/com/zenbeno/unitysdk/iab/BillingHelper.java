/*
 * Wraps the Play Billing client so Unity can check billing availability, fetch product metadata,
 * buy a product and consume purchases left unconsumed from earlier sessions. Each public start
 * method builds a fresh BillingClient, stores it in the shared mBillingClient field and connects
 * it. The flow then continues inside asynchronous listeners, which report back through
 * SDKProxyHelper or UnitySendMessage. Almost every ending path, success or failure, calls
 * destroy(), which closes and nulls the client. A flow must therefore be started through its own
 * start method rather than by calling the private helpers on a destroyed instance.
 */
package com.zenbeno.unitysdk.iab;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.TaiyouSetting;
import com.zenbeno.unitysdk.utils.Trace;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one BillingClient at a time; starting another flow before the previous one has called
 * destroy replaces the field, so the earlier flow's callbacks then act on the new client.
 */
public class BillingHelper {

    /**
     * Prefix prepended to log messages so they can be told apart from other classes' logs under
     * the shared tag.
     */
    private static final String ClassLogTitle = BillingHelper.class.getSimpleName() + " - ";

    Activity mActivity;
    /**
     * Set by startQuery_Purchase and read later by the setup and consume callbacks to build the
     * result JSON; destroy resets it to an empty string.
     */
    private String currProductID = "";

    /**
     * Recreated by checkBillingService, startCheck_Consume, startQueryProduct and
     * startQuery_Purchase, and set to null by destroy, so private helpers may only run while a
     * flow's connection is live.
     */
    private BillingClient mBillingClient;
    /**
     * These listener fields keep a reference to the most recent listener of each kind; the consume
     * listeners are overwritten for every purchase handled.
     */
    private BillingClientStateListener mSetupListenerCheckConsume;
    private ConsumeResponseListener onConsume_whenInit;
    private ConsumeResponseListener onConsume_finishBilling;
    private BillingClientStateListener mSetupListenerPurchase;
    private BillingClientStateListener mSetupListenerGetProduct;

    /**
     * Public key in Base64 used for signature checks; stays null when the two-argument constructor
     * is used, and startConsumeInCompletePurchase skips verification in that case.
     */
    String mSignatureBase64 = null;
    private PurchasesUpdatedListener mPurchasesUpdatedListener;
    /**
     * Name of the Unity game object that receives the "ReStoring" message for purchases consumed
     * during the startup check.
     */
    private String unityObject_forIAP;

    /**
     * Stores the activity, the verification key and the Unity receiver; no billing client is
     * created until a start method runs.
     */
    public BillingHelper(Activity activity, String signature, String unityObject_forIAP) {

        mActivity = activity;
        mSignatureBase64 = signature;
        this.unityObject_forIAP = unityObject_forIAP;
        Log.d("TaiyouSDK", ClassLogTitle + "created");
    }

    /**
     * Variant without a key, leaving mSignatureBase64 null.
     */
    public BillingHelper(Activity activity, String unityObject_forIAP) {
        mActivity = activity;
        this.unityObject_forIAP = unityObject_forIAP;
    }


    /**
     * check the status of billing service
     */
    public void checkBillingService() {
        // The purchases listener is empty because this client only probes whether billing can
        // connect and never launches a purchase.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

                    }
                }).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                String debugMessage = billingResult.getDebugMessage();

                Log.d("TaiyouSDK", "onBillingSetupFinished: code=" + billingResult.getResponseCode() + ", msg=" + debugMessage);
                // The client is released before Unity is told the result, so this check leaves no
                // open connection whichever code comes back.
                destroy();

                // Only an OK setup reports availability with an empty message; any other code
                // forwards the library's debug message as the reason.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SDKProxyHelper.instance().notifyUnityBillingState(true, "");
                } else {
                    SDKProxyHelper.instance().notifyUnityBillingState(false, debugMessage);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("TaiyouSDK", "onBillingServiceDisconnected");
                // A disconnect is reported to Unity as billing unavailable, using the callback
                // name as the message.
                SDKProxyHelper.instance().notifyUnityBillingState(false, "onBillingServiceDisconnected");
                destroy();
            }
        });

    }

    /**
     * for getting notconsumed
     */
    public void startCheck_Consume() {

        Log.d("TaiyouSDK", ClassLogTitle + "Creating Billing client for consume purchase");
        // Dedicated client for the startup consume check; purchase updates only get logged because
        // this flow never launches a billing flow.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                        Log.i("TaiyouSDK", ClassLogTitle + "startCheck_Consume: onPurchasesUpdated, BillingResult=" + billingResult.getDebugMessage());
                    }
                }).enablePendingPurchases().build();

        mSetupListenerCheckConsume = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing setup finished(Check and Consume). Response code: "
                        + billingResult.getResponseCode() +
                        ", msg: " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // On a successful connection the owned-purchase query runs next; otherwise the
                    // client is released with nothing sent to Unity.
                    queryNotConsume();
                } else {
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing service disconnected.");
                destroy();
            }
        };
        // The listener is kept in a field and passed here; all further work happens in its
        // callbacks.
        mBillingClient.startConnection(mSetupListenerCheckConsume);
    }

    public void startQueryProduct(List<String> productIdList) {
        Log.d("TaiyouSDK", ClassLogTitle + "Creating Billing client for querying sku");

        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
                        Log.i("TaiyouSDK", ClassLogTitle + "startQueryProduct: onPurchasesUpdated, BillingResult=" + billingResult.getDebugMessage());
                    }
                }).enablePendingPurchases().build();

        // Built before connecting and captured by the setup listener, so the query uses the list
        // given to this call; all IDs are queried as one-time in-app products.
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productIdList).setType(BillingClient.SkuType.INAPP);

        mSetupListenerGetProduct = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing setup finished(Query product). Response code: "
                        + billingResult.getResponseCode() +
                        ", msg: " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i("TaiyouSDK", ClassLogTitle + "IAB Setup successful. Querying inventory.");

                    // The details query is only issued after setup reports OK, because the client
                    // cannot serve requests before then.
                    mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.i("TaiyouSDK", ClassLogTitle + "Query inventory was successful.");
                                // The result object maps each SKU string to its metadata object,
                                // for example {"sku_a":{...},"sku_b":{...}}.
                                JSONObject productObject = new JSONObject();
                                if (list != null) {
                                    for (SkuDetails skuDetails : list) {
                                        if (skuDetails != null) {

                                            try {
                                                JSONObject item = new JSONObject();
                                                item.put("localizedTitle", skuDetails.getTitle());
                                                item.put("localizedDescription", skuDetails.getDescription());
                                                item.put("isoCurrencyCode", skuDetails.getPriceCurrencyCode());
                                                // Micros are divided with integer division, so
                                                // 1,990,000 micros becomes "1"; the formatted price
                                                // with currency symbol is sent separately below.
                                                item.put("localizedPrice", String.valueOf(skuDetails.getPriceAmountMicros() / 1000000L));
                                                item.put("localizedPriceAndSymbol", skuDetails.getPrice());
                                                // Keying by SKU means a repeated SKU in the response
                                                // overwrites the earlier entry.
                                                productObject.put(skuDetails.getSku(), item);
                                            } catch (JSONException exception) {
                                                exception.printStackTrace();
                                                SDKProxyHelper.instance().notifyUnityProductMetadata(false, "skuDetails to json failed");
                                                // A single item that fails to serialize ends the
                                                // whole response with a failure message; no partial
                                                // map is sent.
                                                return;
                                            }
                                        }
                                    }
                                    // The success notification is sent only when the details list
                                    // is non-null; an empty list yields "{}".
                                    SDKProxyHelper.instance().notifyUnityProductMetadata(true, productObject.toString());
                                }
                            } else {
                                SDKProxyHelper.instance().notifyUnityProductMetadata(false, "querySkuDetailsAsync failed, msg: " + billingResult.getDebugMessage());
                            }
                            // Reached after the success or failure notification, so each completed
                            // query releases its client.
                            destroy();
                        }
                    });

                } else {
                    // Setup failure is reported with the library's debug message appended after a
                    // fixed prefix.
                    SDKProxyHelper.instance().notifyUnityProductMetadata(false, "IAB Setup failed. " + billingResult.getDebugMessage());
                    destroy();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing service disconnected.");
                // A disconnect during this flow counts as a failed metadata request.
                SDKProxyHelper.instance().notifyUnityProductMetadata(false, "Billing service disconnected.");
                destroy();
            }
        };
        mBillingClient.startConnection(mSetupListenerGetProduct);
    }

    /**
     * for start to purchase flow
     */
    public void startQuery_Purchase(final String productID, final String uid) {

        Log.d("TaiyouSDK", ClassLogTitle + "Creating Billing client for purchase");

        //set and record current product id
        currProductID = productID;

        // Every purchase update for this client goes to handle_onPurchasesUpdated, which consumes
        // verified purchases and reports to Unity.
        mPurchasesUpdatedListener = new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchaseList) {
                Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated resultCode: " + result.getResponseCode());
                handle_onPurchasesUpdated(result, purchaseList);
            }

        };

        // Unlike the other flows, this client is built with a listener that actually processes
        // results, because this is the only flow that launches a billing flow.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(mPurchasesUpdatedListener).enablePendingPurchases().build();


        mSetupListenerPurchase = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing setup finished(Purchase). Response code: "
                        + billingResult.getResponseCode() +
                        ", msg: " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i("TaiyouSDK", ClassLogTitle + "IAB Setup successful. Querying inventory.");
                    // Passes currProductID, the value stored at the start of this call, as a
                    // one-time in-app product.
                    initiatePurchaseFlow(currProductID, uid, "inapp");
                } else {
                    // Setup failure is reported as "E1107_" followed by the numeric response code;
                    // a disconnect below sends plain "E1107".
                    SDKProxyHelper.instance().notifyUnityIAPResult(false,
                            "E1107_" + billingResult.getResponseCode());
                    destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("TaiyouSDK", ClassLogTitle + "Billing service disconnected.");
                SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1107");
                destroy();
            }
        };
        mBillingClient.startConnection(mSetupListenerPurchase);


    }


    /**
     * when user start game app, check whether purchase is consumed
     */
    private void queryNotConsume() {
        Log.i("TaiyouSDK", ClassLogTitle + "queryNotConsume when initialize");

        // Asks the connected client for in-app purchases the account currently owns; anything
        // returned here was never consumed.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> list) {
                        //response is ok
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Only an OK response leads to consumption; on error the client is
                            // released and Unity hears nothing.
                            startConsumeInCompletePurchase(list);
                        } else {
                            Log.w("TaiyouSDK", ClassLogTitle + "queryPurchasesAsync get an error response code: " + billingResult.getResponseCode());
                            destroy();
                        }
                    }
                });
    }


    /**
     * for initial check and consume all the purchase transaction which is not consumed
     */
    private void startConsumeInCompletePurchase(final List<Purchase> purchases) {

        // Guards against a client already released by destroy before this callback ran.
        if (mBillingClient == null) {
            Log.w("TaiyouSDK", ClassLogTitle + "Billing client was null - quitting");
            destroy();
            return;
        }

        if (purchases == null) {
            Log.w("TaiyouSDK", ClassLogTitle + "purchases was null");
            destroy();
            return;
        }

        Log.i("TaiyouSDK", ClassLogTitle + "Consume when initial check, purchases.size()=" + purchases.size());

        // Tracks whether any consume request was issued; if none was, no consume callback will
        // ever call destroy, so the method does it at the end.
        boolean bStartConsume = false;

        for (int i = 0; i < purchases.size(); i++) {

            final Purchase purchase = purchases.get(i);
            // The index is captured so each consume callback can tell whether it belongs to the
            // final list element.
            final int purchaseIndex = i;

            // Pending and other non-PURCHASED states are skipped and stay unconsumed.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // Verification happens only when a key was supplied; with no key every purchased
                // item is consumed.
                if (mSignatureBase64 != null
                        && !verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    Log.i("TaiyouSDK", ClassLogTitle + "Got an unconsumed purchase but signature is bad. Skipping...");
                    continue;
                }

                bStartConsume = true;
                // A new listener is made per purchase so each callback captures its own purchase
                // and index; the field ends up holding the last one.
                onConsume_whenInit = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        int responseCode = billingResult.getResponseCode();
                        if (TaiyouSetting.isTestMode()) {
                            Log.d("TaiyouSDK", ClassLogTitle + "Consumption finished. result: " + responseCode);
                        }

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            JSONObject googlePlayResponseJson = new JSONObject();
                            try {
                                // The restore payload carries the original purchase JSON, its
                                // signature and the token returned by the consume call.
                                googlePlayResponseJson.put("googlePlaySignatureData", purchase.getOriginalJson());
                                googlePlayResponseJson.put("googlePlaySignature", purchase.getSignature());
                                googlePlayResponseJson.put("googlePlayToken", purchaseToken);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Sent straight to the named Unity object's "ReStoring" method rather
                            // than through SDKProxyHelper.
                            UnityPlayer.UnitySendMessage(unityObject_forIAP, "ReStoring", googlePlayResponseJson.toString()); // Unity binded this function

                            Log.d("TaiyouSDK", ClassLogTitle + "Consumption successful. Provisioning.");
                        } else {
                            // A failed consume here is only logged; the purchase will be returned
                            // again by the next startup query.
                            Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse: Consume failed and retry again, code=" + responseCode + ", msg=" + billingResult.getDebugMessage());
                        }

                        // With three purchases, only the callback for index 2 releases the client,
                        // whatever the outcomes of indexes 0 and 1.
                        if (purchaseIndex == purchases.size() - 1) { //when the index arrived last
                            destroy();
                        }

                    }
                };
                // notifyNotReady is false, so if the client must reconnect and fails, Unity is not
                // notified.
                consumePuchase(purchase, onConsume_whenInit, false);
            }
        }

        if (!bStartConsume) {
            destroy();
        }
    }

    /**
     * consume Purchase
     */
    private void consumePuchase(final Purchase purchase,
                                final ConsumeResponseListener mConsumeListener,
                                final boolean notifyNotReady) {

        Log.i("TaiyouSDK", ClassLogTitle + "consumePuchase");

        // The consume call is identified only by the purchase token.
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();

        // RUN CONSUME
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Runs immediately if the client is ready, or after a successful reconnection via
                // startServiceConnection.
                mBillingClient.consumeAsync(consumeParams, mConsumeListener);
            }
        }, notifyNotReady ? new Runnable() {
            @Override
            public void run() {
                // Used only when notifyNotReady is true: a failed reconnection is reported as
                // "E1113" and the client released.
                Log.i("TaiyouSDK", ClassLogTitle + "consumePuchase, consumption error: BillingClient Service is not ready.");
                SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113");
                destroy();
            }
        } : null);
    }

    /**
     * if billing client is ready, run the service, or execute extra fail
     */
    private void executeServiceRequest(Runnable onSuccess, Runnable onFailure) {
        // A ready client runs the request at once; otherwise a reconnect is attempted and
        // onFailure, which may be null, runs if setup fails.
        if (mBillingClient.isReady()) {
            onSuccess.run();
        } else {
            startServiceConnection(onSuccess, onFailure);
        }
    }

    //called when user during purchase flow or be restrived notification
    private void handle_onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Only an OK result with a non-null list is processed item by item; cancellation and other
        // errors take the branches below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            Log.i("TaiyouSDK", ClassLogTitle + "purchaseList size:" + list.size());

            for (final Purchase eachPurchase : list) {
                if (eachPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // This check has no null-key guard, unlike the startup path, so it always
                    // calls verifyValidSignature.
                    if (!verifyValidSignature(eachPurchase.getOriginalJson(), eachPurchase.getSignature())) {
                        Log.i("TaiyouSDK", ClassLogTitle + "Got a purchase but signature is bad. Skipping...");
                        SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113");
                        destroy();
                        // After a bad signature the loop still continues with the remaining
                        // purchases, even though the client has just been released.
                        continue;
                    }

                    Log.i("TaiyouSDK", ClassLogTitle + "Got a verified purchase");

                    // Captures eachPurchase so the result JSON describes the purchase that was
                    // consumed.
                    onConsume_finishBilling = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            int responseCode = billingResult.getResponseCode();
                            if (TaiyouSetting.isTestMode()) {
                                Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse: result: " + responseCode);
                            }

                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse: Consume successfully.");

                                // The success payload adds currProductID to the purchase data and
                                // token; destroy then clears currProductID, so it is read first.
                                SDKProxyHelper.instance().notifyUnityIAPResult(true, getIAPResultJson(eachPurchase, currProductID));

                                destroy();

                            } else {
                                // A failed consume gets exactly one retry, this time with
                                // notifyNotReady true so a failed reconnection is reported to
                                // Unity.
                                Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse: Consume failed and retry again, code=" + responseCode + ", msg=" + billingResult.getDebugMessage());

                                //try again
                                consumePuchase(eachPurchase, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                        int responseCode = billingResult.getResponseCode();
                                        Log.d("TaiyouSDK", ClassLogTitle + "onConsumeResponse try again: code=" + responseCode + ", Msg=" + billingResult.getDebugMessage());

                                        // The retry's result is final: OK sends the purchase JSON,
                                        // anything else sends "E1113", and the client is released
                                        // either way.
                                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                                            SDKProxyHelper.instance().notifyUnityIAPResult(true, getIAPResultJson(eachPurchase, currProductID));
                                        } else {
                                            SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113");
                                        }
                                        destroy();
                                    }
                                }, true);
                            }

                        }
                    };

                    //consume purchase
                    Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated: consume and notify after purchasing");
                    consumePuchase(eachPurchase, onConsume_finishBilling, false);


                } else if (eachPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    // A pending purchase sends nothing and keeps the client open, so a later
                    // update on the same listener can still complete it.
                    Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated: Purchase is pending");
                } else {
                    Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated: Purchase failed, state=" + eachPurchase.getPurchaseState());
                    // Other states are reported as "E1113_" followed by the numeric purchase
                    // state.
                    SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113_" + eachPurchase.getPurchaseState());
                    destroy();
                }
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated() user canceled, msg: " + billingResult.getDebugMessage());
            // User cancellation has its own code, separate from the general error code below.
            SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1101");
            destroy();
        } else {
            Log.i("TaiyouSDK", ClassLogTitle + "onPurchasesUpdated() get error msg: " + billingResult.getDebugMessage());
            // Any other response is reported as "E1113_" plus the numeric response code.
            SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1113_" + billingResult.getResponseCode());
            destroy();
        }
    }


    private void initiatePurchaseFlow(final String productID,
                                      final String uid,
                                      final String skuType) {


        // The query holds a single product ID, so at most the details for that one product are
        // expected.
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        params.setSkusList(skuList).setType(skuType);


        // Details must be fetched first because launching the flow needs a SkuDetails object, not
        // just the ID string.
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            if (skuDetailsList != null) {
                                // One launch is attempted per returned detail; an empty list
                                // launches nothing and sends no notification.
                                for (final SkuDetails eachSkuDetails : skuDetailsList) {

                                    //RUN PURCHASE
                                    Runnable purchaseRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Launch the billing flow
                                            BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(eachSkuDetails)
                                                    .setObfuscatedAccountId(uid)
                                                    .build();
                                            // The uid is set as the account identifier on the flow
                                            // params; the purchase outcome arrives later in
                                            // mPurchasesUpdatedListener.
                                            Log.d("TaiyouSDK", ClassLogTitle + "initiatePurchaseFlow");
                                            mBillingClient.launchBillingFlow(mActivity, billingParams);
                                        }
                                    };
                                    // Runs only if the client was not ready and reconnecting
                                    // failed; it reports "E1107" and releases the client.
                                    Runnable failedRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1107");
                                            destroy();
                                        }
                                    };
                                    executeServiceRequest(purchaseRunnable, failedRunnable);

                                }
                            } else {
                                Log.d("TaiyouSDK", ClassLogTitle + "querySkuDetailsAsync, skuDetailsList is null");
                                // A null list is reported as "E1110"; a non-OK response is
                                // reported below as "E1110_" plus the code.
                                SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1110");
                                destroy();
                            }

                        } else {
                            Log.i("TaiyouSDK", ClassLogTitle + "querySkuDetailsAsync resultCode: " + billingResult.getResponseCode() + ", msg: " + billingResult.getDebugMessage());
                            SDKProxyHelper.instance().notifyUnityIAPResult(false, "E1110_" + billingResult.getResponseCode());
                            destroy();
                        }
                    }
                }
        );

    }

    /**
     * start connect service
     */
    public void startServiceConnection(final Runnable onSuccess, final Runnable onFailed) {
        // Reconnects the existing client rather than building a new one, so the original purchases
        // listener stays attached.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();
                Log.d("TaiyouSDK", ClassLogTitle + "Setup finished. Response code: " + responseCode + ", msg: " + billingResult.getDebugMessage());

                // On OK the pending request runs; on failure the optional failure callback runs
                // before the client is released.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else {

                    if (onFailed != null) {
                        onFailed.run();
                    }
                    destroy();//release resource
                }
            }

            // A disconnect is only logged here, so any caller waiting for onSuccess or onFailed
            // gets neither.
            @Override
            public void onBillingServiceDisconnected() {
                // Note: We don't notify to unity

                Log.i("TaiyouSDK", ClassLogTitle + "Init failed, Billing Service Disconnected, The BillingClient is not ready");
            }
        });


    }

    /**
     * get result of subscriptions is supported
     */
    public boolean areSubscriptionsSupported() {
        // Requires a client created by one of the start methods; it asks the client directly and
        // logs any non-OK code.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("TaiyouSDK", ClassLogTitle + "areSubscriptionsSupported() got an error response: " + responseCode
                    + ", message: " + billingResult.getDebugMessage());
        }

        // True only for an OK response; every other code, including unsupported, yields false.
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        // Throws a RuntimeException when the key string contains the placeholder marker, which
        // stops the calling callback rather than returning false.
        if (mSignatureBase64.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }
        try {
            // Delegates to Security.verifyPurchase with the key, the signed JSON and its
            // signature; an IOException counts as an invalid signature.
            return Security.verifyPurchase(mSignatureBase64, signedData, signature);
        } catch (IOException e) {
            Log.e("TaiyouSDK", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Safe to call repeatedly: after the first call the client is null and only the product ID is
     * reset again.
     */
    public void destroy() {

        //purchase
        Log.d("TaiyouSDK", ClassLogTitle + "Destroying the manager.");
        currProductID = "";

        if (mBillingClient != null) {
            // endConnection is called only on a ready client, but the reference is dropped either
            // way so no later callback reuses it.
            if (mBillingClient.isReady()) {
                mBillingClient.endConnection();
            }
            Log.d("TaiyouSDK", ClassLogTitle + "BillingClient has been clear");
            mBillingClient = null;
        }

    }

    /**
     * Builds the payload Unity receives after a successful consume: product ID, original purchase
     * JSON, signature and purchase token.
     */
    public String getIAPResultJson(Purchase eachPurchase, String productID) {

        JSONObject iapResultJSON = new JSONObject();
        try {
            iapResultJSON.put("productID", productID);
            iapResultJSON.put("googlePlaySignatureData", eachPurchase.getOriginalJson());
            iapResultJSON.put("googlePlaySignature", eachPurchase.getSignature());
            iapResultJSON.put("googlePlayToken", eachPurchase.getPurchaseToken());
        } catch (JSONException e) {
            Trace.printStackTrace(e);
            // A JSON failure returns an empty string, which the caller still sends as a successful
            // result.
            return "";
        }

        return iapResultJSON.toString();
    }

}
