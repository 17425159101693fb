/*
 * Holds one store feature section: its type, sort order, title, subtitle and books. The panel and
 * context fields start empty and are filled by StoreFeatureAdapter on the first bind, which keeps
 * the built panel here for reuse.
 */
package unnamed;

import android.content.Context;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreFeatureBookPanel;

import java.util.ArrayList;

public final class StoreFeature {
    public StoreFeatureBookPanel panel;
    Context context;
    int featureType = 0;
    public int sortOrder = 0;
    String title;
    String subtitle;

    ArrayList<Book2> books;

    public StoreFeature(int type, int sortOrder, String title,
                        String subtitle, ArrayList<Book2> theBooks) {

        this.featureType = type;
        this.sortOrder = sortOrder;
        this.title = title;
        this.subtitle = subtitle;
        this.books = theBooks;
        // theBooks must not be null, because its size is read here.
        new StringBuilder("StoreFeature ").append(title).append(" size ").append(theBooks.size());
        GlobalVariables.logStoreFeature();
    }

}
