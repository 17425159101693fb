/*
 * Lists five shelf sort orders, and each is declared with a short lowercase string.
 */
package unnamed;

public enum SortType {
    SORT_BY_RECENT_ACTIVITY("recent"),
    SORT_BY_TITLE("title"),
    SORT_BY_AUTHOR("author"),
    SORT_BY_PUBLISHER("publisher"),
    SORT_BY_CATEGORY("category");

    SortType(String s) {
    }
}
