/*
 * Orders books newest first by comparing their latest-date strings in reverse.
 */
package unnamed;

import java.util.Comparator;

public final class LatestDateComparator implements Comparator {
	public final int compare(Object _first, Object _second) {
		Book2 first = (Book2) _first;
		Book2 second = (Book2) _second;
		return second.getLatestDate().compareTo(first.getLatestDate());
	}
}
