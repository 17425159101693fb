package unnamed;

/**
 * Shelf sort order kept in users.sort_book_by; its ordinal is the shelf's view/sort mode.
 */
public enum BookSortType {
    SORT_BY_RECENT_ACTIVITY, SORT_BY_TITLE, SORT_BY_AUTHOR, SORT_BY_PUBLISHER, SORT_BY_CATEGORY
}
