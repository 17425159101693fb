/*
 * Orders books by author in case-sensitive String order. Books with the same author are ordered
 * newest first, because their latest dates are compared in reverse.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

public final class AuthorComparator implements Comparator {
	public final int compare(Object _first, Object _second) {
		int result = 1;
		Book2 first = (Book2) _first;
		Book2 second = (Book2) _second;
		
		String[] authors = new String[] {first.getAuthor(), second.getAuthor()};

		if (authors[0].equals(authors[1])) {
			result = second.getLatestDate().compareTo(first.getLatestDate());
		} else {
			Arrays.sort(authors);
			if (authors[0].equals(first.getAuthor())) {
				result = -1;
			}
		}
		return result;
	}
}
