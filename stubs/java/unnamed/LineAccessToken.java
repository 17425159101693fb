// Stand-in for the old LINE SDK's access token (the LINE SDK jar is not on Maven Central).
package unnamed;

public final class LineAccessToken {
    public final String accessToken;

    LineAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
