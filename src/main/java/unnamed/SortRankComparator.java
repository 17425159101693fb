package unnamed;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Returns -1 when first's rank is less than second's, 0 when the ranks are equal, and 1
 * otherwise.
 */
public final class SortRankComparator implements Comparator {
	public final int compare(Object _first, Object _second) {
		int result = 1;
		Book2 first = (Book2) _first;
		Book2 second = (Book2) _second;
		
		int[] rank = new int[] {first.getSortRank(), second.getSortRank()};
		Arrays.sort(rank);

		if (first.getSortRank() == second.getSortRank()) {
			result = 0;
		} else if (rank[0] == first.getSortRank()) {
			result = -1;
		}
		
		return result;
	}
}
