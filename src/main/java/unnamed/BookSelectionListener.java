/*
 * Callbacks for choosing a book object or for asking for a book's details by its numeric id.
 */
package unnamed;

public interface BookSelectionListener {
    void getBookDetail(int bookID);

    void onBookSelected(Book2 book);
}
