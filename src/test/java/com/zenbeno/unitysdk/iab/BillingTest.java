/*
 * Tests the in-app billing bridge against TestStore, whose products come from a JSON file named by
 * the "billing.products" system property. Purchases are signed with an RSA key pair made once per
 * class, and the Base64 public key is passed to the SDK so it can check each signature. Replies
 * reach Unity as "Shop.<method>(payload)", and answer() checks that exactly one arrived and
 * returns its payload. Initialisation with purcharseInit must come before metadata requests are
 * answered, and it also hands back owned purchases that are not yet consumed.
 */
package com.zenbeno.unitysdk.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.UnityHostTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

public class BillingTest extends UnityHostTest {
    /**
     * Static, so every test signs and verifies with the same pair.
     */
    private static final KeyPair KEYS = newKeyPair();
    /**
     * The X.509 encoding of the public key in Base64, the form verifyPurchase accepts.
     */
    private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    private SDKProxyHelper sdk;

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A checked exception is wrapped so this method can run in a static initialiser.
            throw new AssertionError(e);
        }
    }

    /**
     * SHA1withRSA over the UTF-8 bytes, returned as Base64, the pairing verifyPurchase is shown to
     * accept.
     */
    private static String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static Purchase purchase(String productId, String token, boolean validSignature) throws Exception {
        String json = new JSONObject().put("productId", productId).put("purchaseToken", token).put("purchaseState", 0).toString();
        // The bad signature is a real signature over the JSON plus a space, so it decodes fine but
        // does not match the data.
        return new Purchase(json, validSignature ? sign(json) : sign(json + " "));
    }

    /** The one message sent to Unity since the last clear, without its "Shop.method(" and ")". */
    private static String answer(String method) {
        // Idles first so replies posted to the main thread are logged. Then it strips the prefix
        // and the closing parenthesis, so "Shop.IAPFailed(E1101)" gives "E1101". Clearing
        // ShadowLog clears the message list, so the next call sees only new replies.
        idleMainLooper();
        List<String> messages = unityMessages();
        assertEquals(messages.toString(), 1, messages.size());
        String prefix = "Shop." + method + "(";
        assertTrue(messages.get(0), messages.get(0).startsWith(prefix));
        ShadowLog.clear();
        return messages.get(0).substring(prefix.length(), messages.get(0).length() - 1);
    }

    @Before
    public void storeWithTwoProducts() throws Exception {
        sdk = SDKProxyHelper.instance();
        // TestStore keeps static state, so each test starts from a reset.
        TestStore.reset();
        File products = File.createTempFile("products", ".json");
        products.deleteOnExit();
        Files.write(products.toPath(), ("[{\"productId\":\"gem_100\",\"title\":\"100 gems\",\"description\":\"A bag\","
                + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"},"
                + "{\"productId\":\"gem_500\",\"title\":\"500 gems\",\"description\":\"A chest\","
                + "\"price\":\"$12.00\",\"price_amount_micros\":12000000,\"price_currency_code\":\"USD\"}]")
                .getBytes(StandardCharsets.UTF_8));
        // Points TestStore at the two products written above.
        System.setProperty("billing.products", products.getPath());
    }

    @Test
    public void billingCheck() {
        sdk.checkGooglePlayBilling("Shop");
        assertEquals("", answer("CheckPLAYSuccess"));
    }

    @Test
    public void productMetadata() throws Exception {
        // Before purcharseInit has registered "Shop", a metadata request gets no reply.
        sdk.getProductMetadata("[\"gem_100\",\"gem_500\"]", PUBLIC_KEY);
        idleMainLooper();
        assertTrue(unityMessages().isEmpty());

        sdk.purcharseInit(PUBLIC_KEY, "Shop");
        idleMainLooper();
        sdk.getProductMetadata("[\"gem_100\",\"gem_500\"]", PUBLIC_KEY);
        JSONObject metadata = new JSONObject(answer("GetProductMetadataResponse"));
        assertEquals(2, metadata.length());
        JSONObject gem500 = metadata.getJSONObject("gem_500");
        assertEquals("500 gems", gem500.getString("localizedTitle"));
        assertEquals("A chest", gem500.getString("localizedDescription"));
        assertEquals("USD", gem500.getString("isoCurrencyCode"));
        // localizedPrice is the whole units of price_amount_micros with the fraction dropped:
        // 12000000 gives "12" and 1990000 gives "1".
        assertEquals("12", gem500.getString("localizedPrice"));
        assertEquals("$12.00", gem500.getString("localizedPriceAndSymbol"));
        assertEquals("1", metadata.getJSONObject("gem_100").getString("localizedPrice"));

        // A list that is not a JSON array is answered with an error text instead of metadata.
        sdk.getProductMetadata("gem_100, gem_500", PUBLIC_KEY);
        assertEquals("error:productIds to json failed", answer("GetProductMetadataResponse"));
    }

    @Test
    public void buyProduct() throws Exception {
        sdk.purcharseInit(PUBLIC_KEY, "Shop");
        idleMainLooper();

        // No checkout is queued, so the purchase fails with E1101. The processing flag is set
        // while the purchase is under way and is cleared once the reply is out.
        sdk.purcharse("gem_100", "user-1", PUBLIC_KEY);
        assertTrue(sdk.purchaseIsProcessing());
        assertEquals("E1101", answer("IAPFailed"));
        assertFalse(sdk.purchaseIsProcessing());

        Purchase paid = purchase("gem_100", "token-1", true);
        // Queues the purchase the next checkout returns.
        TestStore.payNextCheckout(paid);
        sdk.purcharse("gem_100", "user-1", PUBLIC_KEY);
        assertTrue(sdk.purchaseIsProcessing());
        JSONObject result = new JSONObject(answer("IAPSuccess"));
        assertFalse(sdk.purchaseIsProcessing());
        assertEquals("gem_100", result.getString("productID"));
        assertEquals(paid.getOriginalJson(), result.getString("googlePlaySignatureData"));
        assertEquals(paid.getSignature(), result.getString("googlePlaySignature"));
        assertEquals("token-1", result.getString("googlePlayToken"));
        // A verified purchase is consumed after the success reply, so the store no longer lists it
        // as owned.
        assertFalse("consumed", TestStore.owns(paid));

        // A signature that doesn't match fails with E1113.
        TestStore.payNextCheckout(purchase("gem_500", "token-2", false));
        sdk.purcharse("gem_500", "user-1", PUBLIC_KEY);
        assertEquals("E1113", answer("IAPFailed"));

        // a product the store doesn't know: the code sends no answer and stays processing
        sdk.purcharse("gem_unknown", "user-1", PUBLIC_KEY);
        idleMainLooper();
        assertTrue(unityMessages().isEmpty());
        assertTrue(sdk.purchaseIsProcessing());
    }

    @Test
    public void restoreUnconsumedPurchases() throws Exception {
        Purchase valid = purchase("gem_100", "token-3", true);
        Purchase forged = purchase("gem_500", "token-4", false);
        // The forged purchase is added first, but answer() still expects a single reply: only the
        // verified purchase is sent as ReStoring and consumed, and the forged one stays owned.
        TestStore.own(forged);
        TestStore.own(valid);

        sdk.purcharseInit(PUBLIC_KEY, "Shop");
        JSONObject restored = new JSONObject(answer("ReStoring"));
        assertEquals(valid.getOriginalJson(), restored.getString("googlePlaySignatureData"));
        assertEquals(valid.getSignature(), restored.getString("googlePlaySignature"));
        assertEquals("token-3", restored.getString("googlePlayToken"));
        assertFalse(TestStore.owns(valid));
        assertTrue(TestStore.owns(forged));
    }

    @Test
    public void securityChecksTheSignature() throws Exception {
        String json = "{\"productId\":\"gem_100\",\"purchaseToken\":\"t\"}";
        String signature = sign(json);
        // Changed data, a signature over other data, an empty signature, an empty key, a key other
        // than PUBLIC_KEY and a signature that is not Base64 must each return false.
        assertTrue(Security.verifyPurchase(PUBLIC_KEY, json, signature));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, json.replace("100", "500"), signature));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, json, sign(json + "x")));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, json, ""));
        assertFalse(Security.verifyPurchase("", json, signature));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", json, signature));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, json, "%%%"));
    }
}
