package unnamed;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The per-user AES keys of the time blobs: the two steps of UserDatabaseHelper
 * (buildSeedBytes, then generateAesKey).
 */
public final class KeyUtil {

    private KeyUtil() {
    }

    /** Seed bytes for a user's column. */
    public static byte[] combine(String userName, String columnName) {
        return UserDatabaseHelper.buildSeedBytes(userName, columnName);
    }

    /** AES key from seed bytes. */
    public static byte[] toKey(byte[] seed) throws NoSuchAlgorithmException, NoSuchProviderException {
        return UserDatabaseHelper.generateAesKey(seed);
    }
}
