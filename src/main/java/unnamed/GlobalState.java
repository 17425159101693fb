/*
 * Installs the app-lock state and passes activity lifecycle events on to it. init() puts a new
 * AppLockState into the Controller singleton when its state is null, gives that state the
 * application as its context, and registers this object for lifecycle callbacks. Each callback
 * reads Controller's current state again and forwards the event only when that state is an
 * ActivityLifecycleListener. So a state swapped in later gets the events with no new registration.
 * The save-instance-state event is not forwarded.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application-wide state set up by MyApplication: it hands the application to the pass-code
 * lock (Controller.state) and feeds it every activity's lifecycle.
 */
public class GlobalState implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    /**
     * Guards against registering twice when init() runs more than once; otherwise every event
     * would arrive twice.
     */
    private boolean registered = false;

    public GlobalState(Application application) {
        this.application = application;
    }

    public void init() {
        Controller controller = Controller.getInstance();
        // A state that was already set is kept; only a null state is replaced.
        if (controller.state == null) {
            controller.state = new AppLockState();
        }
        // A state of another type placed in Controller before init() gets no context here.
        if (controller.state instanceof AppLockState) {
            ((AppLockState) controller.state).setContext(application);
        }
        if (!registered) {
            registered = true;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Looked up per event rather than cached; gives null when the state is null or does not listen
     * to lifecycles.
     */
    private ActivityLifecycleListener listener() {
        Object state = Controller.getInstance().state;
        return state instanceof ActivityLifecycleListener ? (ActivityLifecycleListener) state : null;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (listener() != null) listener().onCreate(activity);
    }

    public void onActivityStarted(Activity activity) {
        if (listener() != null) listener().onStart(activity);
    }

    public void onActivityResumed(Activity activity) {
        if (listener() != null) listener().onResume(activity);
    }

    public void onActivityPaused(Activity activity) {
        if (listener() != null) listener().onPause(activity);
    }

    public void onActivityStopped(Activity activity) {
        if (listener() != null) listener().onStop(activity);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
        if (listener() != null) listener().onDestroy(activity);
    }
}
