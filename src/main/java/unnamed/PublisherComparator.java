/*
 * Orders books by publisher ascending, ignoring case. When the lowercased publishers match, it
 * falls back to displayOrder ascending, so the book with the lower displayOrder sorts first.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

public final class PublisherComparator implements Comparator {
	public final int compare(Object _first, Object _second) {
		int result = 1;
		Book2 first = (Book2) _first;
		Book2 second = (Book2) _second;
		
		String[] pubs = new String[] {
				first.getPublisher().toLowerCase(), 
				second.getPublisher().toLowerCase()
				};
		
		if (pubs[0] != null && pubs[1] != null && !pubs[0].equals(pubs[1])) {
			Arrays.sort(pubs);
			if (pubs[0].equals(first.getPublisher().toLowerCase())) {
				result = -1;
			}
		} else {
			result = first.displayOrder - second.displayOrder;
		}

		return result;
	}
}
