/*
 * Keeps store items in a map keyed by the item id as text, stamping lastUpdated with the current
 * time on creation, add and remove but not clear.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ItemCache {
    public long lastUpdated = 0;

    public HashMap<String, StoreItem> items;

    public ItemCache() {
        items = new HashMap();
        lastUpdated = new Date().getTime();
    }

    public final void clearItems() {
        items.clear();
    }

    public final void addItem(StoreItem item) {
        // An item whose id is already present replaces the earlier one.
        items.put("" + item.itemId, item);
        lastUpdated = new Date().getTime();
    }

    public final ArrayList<StoreItem> getItems() {
        ArrayList<StoreItem> list = new ArrayList();
        list.addAll(items.values());
        return list;
    }

    public final void removeItem(StoreItem item) {
        items.remove("" + item.itemId);
        lastUpdated = new Date().getTime();
    }
}
