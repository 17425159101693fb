/*
 * Pairs a bitmap with its origin point and bounds rectangle, holding the bitmap only through a
 * weak reference.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.lang.ref.WeakReference;

public final class BitmapTile {
    public Point origin;
    public Rect bounds;
    public WeakReference<Bitmap> bitmapRef;

    public BitmapTile(final Bitmap bitmap, final Point origin, final Rect bounds) {
        // The bitmap can be collected once nothing else holds it, and bitmapRef.get() then returns
        // null.
        bitmapRef = new WeakReference<Bitmap>(bitmap);
        this.origin = origin;
        this.bounds = bounds;
    }
}
