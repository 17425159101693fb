package unnamed;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 codec used on old SDKs that lack android.util.Base64. Encoding gives one line with
 * padding and no line breaks; decoding accepts line breaks. The int options are kept for the
 * callers' forms (0 = no options).
 */
public final class Crypto {

    private Crypto() {
    }

    /** Base64 text of {@code data}. */
    public static String encrypt(byte[] data) throws IOException {
        return encode(data);
    }

    /** Base64 text of {@code data}. */
    public static String encode(byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("no data");
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /** Bytes of Base64 text. */
    public static byte[] decode(String text, int options) throws IOException {
        if (text == null) {
            throw new IOException("no text");
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad Base64 text", e);
        }
    }

    /** Bytes of Base64 text. */
    public static byte[] decodeBytes(String text, int options) throws IOException {
        return decode(text, options);
    }
}
