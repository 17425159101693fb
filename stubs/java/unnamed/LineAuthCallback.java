// Stand-in for the old LINE SDK's login callback (the LINE SDK jar is not on Maven Central).
package unnamed;

public interface LineAuthCallback {
    void onResult(LineAuthResult result);
}
