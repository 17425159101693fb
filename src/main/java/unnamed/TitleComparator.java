package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders books by their titles in natural String order. It returns -1 when the first book's title
 * sorts first, 0 when the titles are equal, and 1 otherwise.
 */
public final class TitleComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj1) {
        Book2 book = (Book2) obj;
        Book2 book1 = (Book2) obj1;
        String as[] = new String[2];
        as[0] = book.getTitle();
        as[1] = book1.getTitle();
        (new StringBuilder("titleArray before = ")).append(as[0]).append(" ,").append(as[1]);
        GlobalVariables.logDebug();
        Arrays.sort(as);
        (new StringBuilder("titleArray after = ")).append(as[0]).append(" ,").append(as[1]);
        GlobalVariables.logDebug();
        int k;
        if(as[0].equals(as[1]))
            k = 0;
        else if(as[0].equals(book.getTitle()))
            k = -1;
        else
            k = 1;
        return k;
    }
}
