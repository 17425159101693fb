/*
 * A lazily created singleton that wraps AnalyticsProvider. It forwards activity start and stop to
 * the provider, and it sends a screen view carrying a custom dimension through one ScreenTracker
 * per TrackerType. The public enabled flag gates all three calls. The session calls are also
 * skipped while the provider's reportingDisabled is set. Trackers are created on first use from
 * the app or global tracker XML configuration and are cached in the map for later calls.
 */
package unnamed;

import android.app.Activity;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.util.HashMap;

public final class AnalyticsTracker {
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER
    }

    private static AnalyticsTracker instance = null;
    /**
     * There is at most one tracker per type, filled by getTracker and never removed.
     */
    private HashMap<TrackerType, ScreenTracker> trackers = new HashMap<TrackerType, ScreenTracker>();
    public boolean enabled = true;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Synchronized so that two threads cannot each create and store a tracker for the same type.
     * Any type other than APP_TRACKER gets the global configuration.
     */
    private synchronized ScreenTracker getTracker(TrackerType type) {
        if (!this.trackers.containsKey(type)) {
            AnalyticsProvider gAnalytics = AnalyticsProvider.getInstance(GlobalVariables.getAppContext());
            ScreenTracker tracker;
            if (type == TrackerType.APP_TRACKER) {
                tracker = gAnalytics.newTracker(R.xml.app_tracker);
            } else {
                tracker = gAnalytics.newTracker(R.xml.global_tracker);
            }
            this.trackers.put(type, tracker);
        }
        return this.trackers.get(type);
    }

    public final void startSession(Activity activity) {
        if (this.enabled) {
            AnalyticsProvider gAnalytics = AnalyticsProvider.getInstance(GlobalVariables.getAppContext());
            if (!gAnalytics.reportingDisabled) {
                gAnalytics.activityStarted(activity);
            }
        }
    }

    public final void setCustomDimension(TrackerType type, String data) {
        if (this.enabled) {
            ScreenTracker tracker = getTracker(type);
            // The "&cd" value is set on the tracker before the screen view built on the next line
            // is sent.
            tracker.set("&cd", data);
            tracker.send(new ScreenViewBuilder().build());
        }
    }

    public final void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public final void stopSession(Activity activity) {
        if (this.enabled) {
            AnalyticsProvider gAnalytics = AnalyticsProvider.getInstance(GlobalVariables.getAppContext());
            if (!gAnalytics.reportingDisabled) {
                gAnalytics.activityStopped(activity);
            }
        }
    }
}
