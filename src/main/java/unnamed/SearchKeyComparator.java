/*
 * Orders books by search key ascending, ignoring case. Equal keys fall back to ranking ascending,
 * so the book with the lower ranking sorts first.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

public final class SearchKeyComparator implements Comparator {
	public final int compare(Object _first, Object _second) {
		int result = 1;
		Book2 first = (Book2) _first;
		Book2 second = (Book2) _second;
		
		String[] keys = new String[] {
				first.getSearchKey().toLowerCase(), 
				second.getSearchKey().toLowerCase()
		};

		if (keys[0] != null && keys[1] != null && !keys[0].equals(keys[1])) {
			Arrays.sort(keys);
			if (keys[0].equals(first.getSearchKey().toLowerCase())) {
				result = -1;
			}
		} else {
			result = first.ranking - second.ranking;
		}

		return result;
	}
}
