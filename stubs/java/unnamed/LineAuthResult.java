// Stand-in for the old LINE SDK's login result (the LINE SDK jar is not on Maven Central).
package unnamed;

public final class LineAuthResult {
    public enum ResponseCode {
        SUCCESS, CANCELED, FAILED
    }

    private final ResponseCode responseCode;
    private final LineAccessToken accessToken;
    private final Throwable error;

    LineAuthResult(ResponseCode responseCode, LineAccessToken accessToken, Throwable error) {
        this.responseCode = responseCode;
        this.accessToken = accessToken;
        this.error = error;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }

    public Throwable getError() {
        return error;
    }
}
