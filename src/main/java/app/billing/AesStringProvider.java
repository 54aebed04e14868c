/*
 * Builds a public key string for the billing service by decrypting an embedded Base64 AES-CBC
 * ciphertext. getPublicKey passes the three static key parts through a chain of v6.a_2 calls and
 * turns the result into the decryption password. The private decrypt helper derives a 128-bit AES
 * key from that password and returns null if any cryptographic step fails, so callers can receive
 * null instead of an exception.
 */
package app.billing;

import android.util.Base64;

import verification.PublicKeyProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesStringProvider implements PublicKeyProvider {

    /**
     * Hashes the password with SHA-1 and keeps the first 16 of its 20 bytes as an AES-128 key. It
     * decrypts with a fixed IV of 16 zero bytes and PKCS5 padding. A wrong password usually
     * surfaces as BadPaddingException, which is swallowed, so the method returns null.
     */
    private static String decrypt(String base64EncryptedData, String secretKey) {
        byte[] data = Base64.decode(base64EncryptedData, Base64.DEFAULT);
        String decryptedData = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] key = sha.digest(secretKey.getBytes());
            byte[] finalKey = Arrays.copyOf(key, 16);
            SecretKeySpec secretKeySpec = new SecretKeySpec(finalKey, "AES");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
            byte[] decrypted = new byte[cipher.getOutputSize(data.length)];
            decrypted = cipher.doFinal(data);
            // Uses the platform default charset, for both the password bytes and the plaintext.
            decryptedData = new String(decrypted);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
        }

        return decryptedData;
    }

    /**
     * The order and text of these parts feed straight into the password, so editing or reordering
     * any of them breaks decryption.
     */
    private static final String[] keyParts = {"N4secbunSv2Sbv0i87wx", "91icmQ4ltHAhDIdtBJLu", "R6bdI5BuIMdodxC3vpin"};

    @Override
    public String getPublicKey() {
        final String[] keyParts = AesStringProvider.keyParts;
        // The decryption password is the string form of the rearranged key parts.
        String[] x = v6.a_2.a(keyParts);
        v6.a_2.d(x);
        v6.a_2.f(x, 1);
        // Arrays.toString yields brackets and comma-space separators, for example "[p, q, r]", and
        // that exact text is the password, not the parts joined together.
        String key = AesStringProvider.decrypt("WFiUtxJkRmTitKZDQzzbLShTLToOjG9gX4ODT/33/y9FzZAxKAjIczCoWN52almGKs3EKcYaABtY\nM+sH8Ty/VNOGMRi6EZLI23yAkVhApfLnjLzrGubQVCic2C5n/FwW/pIw/kge1LFyk6gZI8ajQhIL\nR3+SAa32/Wqt0H8w2P3M+VuWEuHBWsS1q29gzE3PGT2ojv4993KersjztF4KGyL6f59K7Bps1ZH/\nQu5qCpcW4i3c4/CfQbnE/4cgOpsM0Md6ikmawU73XVHWo8qARPArlA9cEP7h/bUzvuSvn4OJwfyw\nH0lBYrLyA+i8PWwiRnfnjBTQAl4MFLt0U6rNZdTLVsSZLGSaUmDpAs7L4YThxfPkeWiJja/YoTPO\nqe3idahX3GxbvqbtevyWkduqy1fhE5uCsgQQGuDRsyOw3n8JDRomCfl5p/BIcpuV7JcVaYFoCCTo\nhpmKjJHBb7EGFk+G5KG4aPcHR+KKDM63fh/+ulBmQ2dPqjt0uxy3KYL1ffgGindB6pnaFtPY0We0\nuQ==\n", Arrays.toString(x));
        return key;
    }
}
