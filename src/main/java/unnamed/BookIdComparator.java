/*
 * Orders books by descending id; for example, ids 3 and 7 give 4, which places 7 first.
 */
package unnamed;

import java.util.Comparator;

public final class BookIdComparator implements Comparator<Book2> {
   @Override
   public final int compare(Book2 book0, Book2 book1) {
      int result;
      result = book1.bookId - book0.bookId;
      return result;
   }
}
