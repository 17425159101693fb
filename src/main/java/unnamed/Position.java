package unnamed;

/**
 * A place in the parsed input, as line and column.
 */
public final class Position {

    public final int line;
    public final int column;

    public Position(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
