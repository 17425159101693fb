package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belroto.meb.GlobalVariables;

/**
 * The app's pass-code lock state (Controller.state). The set holds the activity class names that
 * never lock; count is the lock time-out in seconds. The pass code is kept as an MD5 hex in the
 * preferences "AppLockPrefs". When one is set, coming back to the app after the time-out opens
 * pinlock.AppLockActivity (extra type 2 = unlock), unless an in-app flow or a sign-in is running.
 */
public class AppLockState extends BookSelection implements ActivityLifecycleListener {
    public static final String PREFS = "AppLockPrefs";
    private Context context;
    private boolean active = false;
    private boolean busy = false;
    private long pausedAt = 0L;

    public AppLockState() {
        count = 2;
        set.add("com.belroto.meb.pinlock.AppLockActivity");
    }

    public final void setContext(Context context) {
        this.context = context;
        enabled = isPasscodeSet();
    }

    private SharedPreferences prefs() {
        Context ctx = context != null ? context : GlobalVariables.getAppContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sets the pass code; null or empty clears it. */
    @Override
    public boolean add(String passcode) {
        SharedPreferences p = prefs();
        if (p == null) return false;
        if (passcode == null || passcode.length() == 0) {
            p.edit().remove("passcode").commit();
            enabled = false;
        } else {
            p.edit().putString("passcode", GlobalVariables.md5Hex(passcode)).commit();
            enabled = true;
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        SharedPreferences p = prefs();
        return p == null || p.getString("passcode", null) == null;
    }

    /** Checks a typed pass code. */
    @Override
    public boolean contains(String passcode) {
        SharedPreferences p = prefs();
        String stored = p == null ? null : p.getString("passcode", null);
        return stored != null && passcode != null && stored.equals(GlobalVariables.md5Hex(passcode));
    }

    @Override
    public void reset() {
        add(null);
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    @Override
    public boolean isPasscodeSet() {
        return !isEmpty();
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        boolean timedOut = pausedAt != 0L && System.currentTimeMillis() - pausedAt >= count * 1000L;
        boolean lock = enabled && timedOut && !active && !busy && !set.contains(activity.getClass().getName()) && isPasscodeSet();
        pausedAt = 0L;
        active = false;
        if (lock) {
            Intent intent = new Intent();
            intent.setClassName(activity, "com.belroto.meb.pinlock.AppLockActivity");
            intent.putExtra("type", 2);
            activity.startActivity(intent);
        }
    }

    public void onPause(Activity activity) {
        if (!set.contains(activity.getClass().getName())) {
            pausedAt = System.currentTimeMillis();
        }
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }
}
