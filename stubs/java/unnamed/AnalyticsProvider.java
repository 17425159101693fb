// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics); nothing is sent.
package unnamed;

import android.app.Activity;
import android.content.Context;

public class AnalyticsProvider {
    private static AnalyticsProvider instance;
    public boolean reportingDisabled = false;

    public static synchronized AnalyticsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsProvider();
        }
        return instance;
    }

    /**
     * Ignores configResId, from which Google Analytics loads the tracker's settings.
     */
    public ScreenTracker newTracker(int configResId) {
        return new ScreenTracker();
    }

    public void activityStarted(Activity activity) {
    }

    public void activityStopped(Activity activity) {
    }
}
