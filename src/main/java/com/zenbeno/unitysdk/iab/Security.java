/*
 * Checks a purchase's signature: the purchase JSON signed with SHA1withRSA by the key whose public
 * half the game passes in base64 (X.509). Empty or malformed input is never valid.
 */
package com.zenbeno.unitysdk.iab;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns true only when the signature checks out against the UTF-8 bytes of signedData, and
     * any empty argument returns false before anything is decoded.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w("TaiyouSDK", "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // Bad base64 makes Base64.decode throw IllegalArgumentException, which the catch below
            // turns into false.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // Key bytes that are not an X.509 RSA public key fail with a GeneralSecurityException
            // subclass, which also yields false.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The bytes checked must match the signed bytes exactly, so the charset is fixed to
            // UTF-8; getBytes with a charset name is where the declared IOException can come from.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(signatureBytes);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w("TaiyouSDK", "Purchase verification failed: " + e);
            return false;
        }
    }
}
