// Stand-in for the old LINE SDK's ClientManager (the LINE SDK jar is not on Maven Central; the app names its
// classes in this package). initialize must run first; getAuthManager gives the login entry point.
package unnamed;

import android.content.Context;

public final class ClientManager {
    private static ClientManager instance;
    private final LineAuthManager authManager;

    private ClientManager(Context context) {
        this.authManager = new LineAuthManager(context.getApplicationContext());
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new ClientManager(context);
        }
    }

    public static ClientManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ClientManager is not initialized");
        }
        return instance;
    }

    public LineAuthManager getAuthManager() {
        return authManager;
    }
}
