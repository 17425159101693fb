/*
 * Orders CategoryItem objects by name, ignoring case, and falls back to id order when the
 * lowercased names are equal. Names that differ never compare as 0.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

public final class CategoryComparator implements Comparator{
    @Override
    public final int compare(Object obj, Object obj1) {
        CategoryItem categoryObj1 = (CategoryItem) obj;
        CategoryItem categoryObj2 = (CategoryItem) obj1;
        
    	String as[] = new String[2];
        as[0] = categoryObj1.getName().toLowerCase();
        as[1] = categoryObj2.getName().toLowerCase();
        int k = 1;
        // When the names differ, the two-entry array is sorted and the first item's lowercased
        // name is checked against the winner. For example, "Art" and "biology" become "art" and
        // "biology", which gives -1.
        if(as[0] != null && as[1] != null && !as[0].equals(as[1]))
        {
	        Arrays.sort(as);
	        if(as[0].equals(categoryObj1.getName().toLowerCase()))
	            k = -1;
        }
        else
        	k = categoryObj1.getId() - categoryObj2.getId();
        return k;
    }
}
