/*
 * Callback contract with one method per Android activity lifecycle event, each receiving the
 * Activity involved.
 */
package unnamed;

import android.app.Activity;

public interface ActivityLifecycleListener {
    public void onCreate(Activity activi);

    public void onStart(Activity activi);

    public void onResume(Activity activi);

    public void onPause(Activity activi);

    public void onStop(Activity activi);

    public void onDestroy(Activity activi);

    public void onRestart(Activity activi);
}
