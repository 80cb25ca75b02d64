package app.cache.crypto;

/**
 * Decrypts the hidden error-report password. The project does not reveal it: there is no decoder,
 * so the call fails and the report upload, which catches it, does not take place.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Neither argument is read. Every call throws, whatever it is given.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        throw new UnsupportedOperationException("The report password is not decoded");
    }
}
