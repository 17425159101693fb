package unnamed;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Returns -1 whenever first's rank is less than or equal to second's, so equal ranks give -1 in
 * both directions and never 0.
 */
public final class SortRankComparator implements Comparator {
	public final int compare(Object _first, Object _second) {
		int result = 1;
		Book2 first = (Book2) _first;
		Book2 second = (Book2) _second;
		
		int[] rank = new int[] {first.getSortRank(), second.getSortRank()};
		Arrays.sort(rank);

		if (rank[0] == first.getSortRank()) {
			result = -1;
		}
		
		return result;
	}
}
