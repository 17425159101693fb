// Stand-in for the old LINE SDK's login failure (the LINE SDK jar is not on Maven Central).
package unnamed;

public final class LineAuthException extends Exception {
    public final LineAuthError error;

    LineAuthException(LineAuthError error, String message) {
        super(message);
        this.error = error;
    }
}
