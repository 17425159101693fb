package unnamed;

import com.belroto.meb.R;

/**
 * Fixed set of alignments. The constructor is private, so alignments lists every instance there
 * is.
 */
public final class TextAlignment {
    // the value representing this alignment
    public final byte value;
    // resource ID of the user-friendly label for this alignment
    public final int labelResId;

    // Original alignment
    public static final TextAlignment originalAlignment = new TextAlignment(R.string.original_alignment_text, (byte) 0);

    // LEFT alignment
    private static TextAlignment leftAlignment = new TextAlignment(R.string.left_alignment_text, (byte) 1);

    // JUSTIFY alignment
    private static TextAlignment justifyAlignment = new TextAlignment(R.string.justify_alignment_text, (byte) 4);

    /**
     * Array order is the display order. value is not the array index (justify is 4 at index 2), so
     * look alignments up by value, not by position.
     */
    public static final TextAlignment[] alignments = {originalAlignment, leftAlignment, justifyAlignment};

    /**
     * Creates a new instance of a text alignment
     * @param labelResId The resource id of the user-friendly label for this alignment
     * @param value The value of the alignment
     */
    private TextAlignment(int labelResId, byte value) {
        this.labelResId = labelResId;
        this.value = value;
    }
}
