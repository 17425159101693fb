/*
 * Holds one contents entry's title, nesting level and page number.
 */
package unnamed;

public final class TocEntry {
    public int level;
    public int pageNumber;
    public String title;

    public TocEntry(final int seqId, final String title, final int level, final int pageNumber) {
        this.title = title;
        this.level = level;
        this.pageNumber = pageNumber;
    }
}
