/*
 * Orders Book2 objects by descending sortRank, subtracting the first item's rank from the
 * second's.
 */
package unnamed;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return ((Book2)o2).sortRank - ((Book2)o1).sortRank;
    }
   
}
