/*
 * Checks a purchase's signed data against a Base64-encoded RSA public key, entirely on the device.
 * verifyPurchase rejects empty inputs and uses decodePublicKey to turn the key text into an X.509
 * RSA PublicKey. verifySignature then checks the Base64 signature over the data with SHA1withRSA.
 * A bad key spec, bad signature Base64 or failed crypto call is reported as false rather than
 * thrown.
 */
package com.cyronia.mslibraries.msbilling.gpbilling.PurchaseVerification;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class PurchaseSignatureVerifier {

    /**
     * The decoded bytes must form an X.509 SubjectPublicKeyInfo. A bad spec is rethrown as
     * InvalidKeySpecException, which verifyPurchase maps to false.
     */
    private static PublicKey decodePublicKey(String base64PublicKey) throws InvalidKeySpecException {
        // base64 decode the base64 encoded string
        byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);

        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException invalidKeySpec)
        {
            throw new InvalidKeySpecException(invalidKeySpec);
        }
    }

    /**
     * A signature that is not valid Base64 yields false before any crypto work; signedData is
     * turned into bytes with the platform default charset.
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData, String signedString) {
        byte[] signature;
        try {
            signature = Base64.decode(signedString, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(signature)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
        }
        // Reached only when getting, initialising or running the verifier threw; those cases count
        // as unverified.
        return false;
    }

    /**
     * A null or empty key, data or signature returns false at once, because TextUtils.isEmpty
     * covers both null and empty.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }

        try
        {
            return verifySignature(decodePublicKey(base64PublicKey), signedData, signature);
        }catch (InvalidKeySpecException e) {
            return false;
        }
    }
}
