/*
 * Groups a text string with its page number and covering rectangles; the static instance field
 * holds one shared region.
 */
package unnamed;

import android.graphics.RectF;

public final class TextRegion {
    public static TextRegion instance;
    public final String text;
    public final int page;
    public final RectF[] rects;

    public TextRegion(final String text, final int page, final RectF[] rects) {
        this.text = text;
        this.page = page;
        this.rects = rects;
    }
}
