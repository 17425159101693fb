package unnamed;

/**
 * Unchecked error of the byte parser (bad length, value out of range, unexpected byte).
 */
public class ParserException extends RuntimeException {

    public ParserException(String message) {
        super(message);
    }
}
