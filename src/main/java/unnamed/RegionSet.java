/*
 * Named, indexed group of rectangles, with one static instance slot shared across the program.
 */
package unnamed;

import android.graphics.RectF;

public final class RegionSet {
    public static RegionSet instance;
    public final String name;
    public final int index;
    public final RectF[] regions;

    public RegionSet(String name, int index, RectF[] regions) {
        this.name = name;
        this.index = index;
        this.regions = regions;
    }
}
