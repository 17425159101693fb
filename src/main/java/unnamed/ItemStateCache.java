/*
 * Holds FollowItem objects in three string-keyed maps: shelf, store and issue. The shelf and store
 * lookups take an int id and convert it to its decimal string, so keys must be stored in that
 * form; for example, id 42 is stored as "42". lastUpdated is the construction time in
 * milliseconds, and clearAll leaves it unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class ItemStateCache {
   public HashMap<String, FollowItem> issueItems;
   public long lastUpdated = 0L;
   public HashMap<String, FollowItem> shelfItems;
   public HashMap<String, FollowItem> storeItems;

   public ItemStateCache() {
      shelfItems = new HashMap<String, FollowItem>();
      storeItems = new HashMap<String, FollowItem>();
      issueItems = new HashMap<String, FollowItem>();
      lastUpdated = new Date().getTime();
   }

   public final void clearAll() {
      shelfItems.clear();
      storeItems.clear();
      issueItems.clear();
   }

   public final boolean containsIssueItem(String key) {
      return issueItems.containsKey(key);
   }

   public final boolean containsShelfItem(int shelfItemKey) {
      return shelfItems.containsKey("" + shelfItemKey);
   }

   public final boolean containsStoreItem(int storeItemKey) {
      return storeItems.containsKey("" + storeItemKey);
   }

   /**
    * Concatenates the shelf values, then the store values, then the issue values into a new list.
    * Order within each group follows HashMap iteration and is unspecified. A null or empty map
    * adds nothing.
    */
   public final ArrayList<FollowItem> getAllItems() {
      ArrayList<FollowItem> items;
      items = new ArrayList<FollowItem>();
      items.addAll(shelfItems != null && !shelfItems.isEmpty() ? new ArrayList<FollowItem>(shelfItems.values()) : new ArrayList<FollowItem>());
      items.addAll(storeItems != null && !storeItems.isEmpty() ? new ArrayList<FollowItem>(storeItems.values()) : new ArrayList<FollowItem>());
      items.addAll(issueItems != null && !issueItems.isEmpty() ? new ArrayList<FollowItem>(issueItems.values()) : new ArrayList<FollowItem>());
      return items;
   }

   public final boolean isEmpty() {
      return shelfItems.isEmpty() && storeItems.isEmpty() && issueItems.isEmpty();
   }
}
