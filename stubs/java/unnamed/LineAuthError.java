// Stand-in for the old LINE SDK's login error kinds (the LINE SDK jar is not on Maven Central).
package unnamed;

public enum LineAuthError {
    FAILED_START_LOGIN_ACTIVITY, FAILED_A2A_LOGIN, FAILED_WEB_LOGIN, UNKNOWN
}
