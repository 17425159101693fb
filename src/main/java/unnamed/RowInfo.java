/*
 * Plain holder for one row's icon, title and subtitle.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public final class RowInfo {
    public Drawable icon;
    public CharSequence title;
    public CharSequence subtitle;
}
