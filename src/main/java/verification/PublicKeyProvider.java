package verification;

/** Supplies the Base64 RSA public key for on-device purchase verification. */
public interface PublicKeyProvider {
    String getPublicKey();
}
