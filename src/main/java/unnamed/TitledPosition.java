/*
 * Adds a title to a default, unset reading position, then overwrites its chapter.
 */
package unnamed;

public final class TitledPosition extends ReadingPosition {
    public String title;

    public TitledPosition(final int chapter, final String title) {
        this.chapter = chapter;
        this.title = title;
    }
}
