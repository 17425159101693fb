package unnamed;

/**
 * Small string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** Pads {@code text} on the left with {@code pad} until it is at least {@code length} long. */
    public static String padLeft(String text, int length, String pad) {
        if (text == null) {
            text = "";
        }
        if (pad == null || pad.length() == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() + text.length() < length) {
            sb.append(pad);
        }
        if (sb.length() + text.length() > length && sb.length() > 0) {
            sb.setLength(Math.max(0, length - text.length()));
        }
        return sb.append(text).toString();
    }

    /** Number of non-overlapping occurrences of {@code part} in {@code text}. */
    public static int countOccurrences(String text, String part) {
        if (text == null || part == null || part.length() == 0) {
            return 0;
        }
        int count = 0;
        int from = 0;
        while ((from = text.indexOf(part, from)) >= 0) {
            count++;
            from += part.length();
        }
        return count;
    }
}
