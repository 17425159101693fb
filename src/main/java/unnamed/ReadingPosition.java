/*
 * Records a place in a book as a chapter number, a progress value scaled to 0 to 10000 along with
 * the total it was measured against, and optional paragraph, word and character indexes. A
 * paragraph of -1 marks a position without those indexes, which changes both toString and matches.
 * toString produces the string form "chapter:scaled/total", with an optional
 * ":paragraph/word/character" part, and the String constructor reads it.
 */
package unnamed;

public class ReadingPosition {
    protected int chapter;
    protected int paragraph;
    protected int word;
    protected int character;
    private double scaled;
    private double total;

    public ReadingPosition() {
        this(-1, 0.0);
    }

    public ReadingPosition(final double position, final double outOf, final int chapter, final int paragraph, final int word, final int character) {
        // position is the raw position and outOf its total; scaled is computed from them.
        this(chapter, position, outOf);
        // Overwrites the -1 indexes set by the delegated constructor.
        this.paragraph = paragraph;
        this.word = word;
        this.character = character;
    }

    public ReadingPosition(final int chapter, final double position) {
        // A total of 10000 means position is already a per-10000 value: 2500 stays 2500.
        this(chapter, position, 10000.0);
    }

    public ReadingPosition(final int chapter, final double position, final double outOf) {
        this.scaled = 0.0;
        this.chapter = -1;
        this.chapter = chapter;
        double total = outOf;
        // A zero total falls back to position itself, giving scaled 10000; if position is also 0 the
        // result is NaN.
        if (outOf == 0.0) {
            total = position;
        }
        this.total = total;
        // Example: position 1308 and outOf 3791589 give about 3.45.
        this.scaled = position * 10000.0 / this.total;
        // These resets mean positions built here report isSet() false unless a caller fills the
        // indexes afterwards.
        this.paragraph = -1;
        this.word = -1;
        this.character = -1;
    }

    /**
     * Progress is fixed at 0 out of 10000, so these positions count as the start.
     */
    public ReadingPosition(final int chapter, final int paragraph, final int word, final int character) {
        this(0.0, 10000.0, chapter, paragraph, word, character);
    }

    // "0:1308/3791589:23/0/0"
    public ReadingPosition(final String chapterPos) {
        int character = -1;
        this.scaled = 0.0;
        this.chapter = -1;
        // Without a colon the total is not assigned and stays 0.0.
        if (chapterPos != null && chapterPos.contains(":")) {
            int chapter;
            double scaled;
            double total;
            int paragraph;
            int word;
            try {
                // Traced: chapter 0, scaled 1308, total 3791589, paragraph 23, word 0, character
                // 0. The second number is stored as scaled as it is, not recomputed from the
                // total. "2:50/100" leaves paragraph -1 and so is unset.
                final String[] split = chapterPos.split(":");
                chapter = Integer.parseInt(split[0]);
                final String[] split2 = split[1].split("/");
                scaled = Integer.parseInt(split2[0]);
                total = Integer.parseInt(split2[1]);
                if (split.length > 2) {
                    final String[] split3 = split[2].split("/");
                    paragraph = Integer.parseInt(split3[0]);
                    word = Integer.parseInt(split3[1]);
                    character = Integer.parseInt(split3[2]);
                } else {
                    word = -1;
                    paragraph = -1;
                }
            } catch (Exception ex) {
                // Any malformed part, such as a missing "/" segment or a decimal number, resets to
                // chapter -1, progress 0 and total -1.
                ex.printStackTrace();
                word = -1;
                total = -1.0;
                scaled = 0.0;
                paragraph = -1;
                chapter = -1;
            }
            this.chapter = chapter;
            this.scaled = scaled;
            this.total = total;
            this.paragraph = paragraph;
            this.word = word;
            this.character = character;
        } else {
            this.chapter = -1;
            this.scaled = 0.0;
            this.paragraph = -1;
            this.word = -1;
            this.character = -1;
        }
    }

    public static ReadingPosition createDefault() {
        return new ReadingPosition(-1, 0.0);
    }

    // scales the given value by the stored position (out of 10000)
    public final int scaleTo(final int value) {
        // Adding 0.05 before truncating rounds up only fractions of 0.95 or more: scaled 5000 and
        // value 7 give 3.55, so 3.
        return (int) (this.scaled * value / 10000.0 + 0.05);
    }

    /**
     * Decided by paragraph alone; word and character may still be -1.
     */
    public final boolean isSet() {
        return this.paragraph >= 0;
    }

    /**
     * A null argument counts as a match. When both positions are set, only the four indexes are
     * compared and progress is ignored. Otherwise the string forms are compared, so a set and an
     * unset position never match, because only the set one has the third part.
     */
    public final boolean matches(final ReadingPosition readingPosition) {
        boolean same = true;
        if (readingPosition == null) return same;

        if (isSet() && readingPosition.isSet()) {
            same = (this.chapter == readingPosition.chapter && this.paragraph == readingPosition.paragraph && this.word == readingPosition.word && this.character == readingPosition.character);
        } else {
            same = this.toString().equals(readingPosition.toString());
        }
        return same;
    }

    public final int getChapter() {
        return this.chapter;
    }

    public final int getCharacter() {
        return this.character;
    }

    public final int getWord() {
        return this.word;
    }

    public final int getParagraph() {
        return this.paragraph;
    }

    /**
     * Scales the total by the stored progress: scaled 5000 and total 200 give 100.
     */
    public final int getScaledTotal() {
        return this.scaleTo((int) this.total);
    }

    public final int getScaled() {
        return (int) this.scaled;
    }

    public final boolean isStart() {
        return this.scaled == 0.0;
    }

    /**
     * Exact comparison; position equal to outOf in the double constructor, for example 3791589 of
     * 3791589, gives exactly 10000.0.
     */
    public final boolean isEnd() {
        return this.scaled == 10000.0;
    }

    public final int getTotal() {
        return (int) this.total;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        String text;
        if (this.isSet()) {
            // Progress and total are truncated, and a negative word or character prints as 0, so
            // parsing this text back can turn word -1 into 0 and progress 3.45 into 3.
            sb.append(this.chapter).append(":").append((int) this.scaled).append("/").append((int) this.total).append(":").append(this.paragraph).append("/").append((this.word >= 0) ? this.word : 0).append("/").append((this.character >= 0) ? this.character : 0);
            text = sb.toString();
        } else {
            sb.append(this.chapter).append(":").append((int) this.scaled).append("/").append((int) this.total);
            text = sb.toString();
        }
        return text;
    }
}
