// Stand-in for the Facebook Android SDK 3.x class com.facebook.UiLifecycleHelper (the SDK can't be had here).
// Keeps the active Session and the activity's status callback in step with the activity's life, and hands
// activity results on to the active Session (login) and to a tracked FacebookDialog call (share).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingFacebookDialogCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * savedInstanceState is ignored; the SDK's helper first tries to restore a saved Session from
     * that bundle before making a new one.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(activity));
        }
    }

    /**
     * Only the status callback is attached here; the SDK's helper also opens a Session whose
     * cached token was loaded when it was created.
     */
    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.addCallback(callback);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) {
            session.removeCallback(callback);
        }
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
        FacebookDialog.PendingCall call = pendingFacebookDialogCall;
        if (call != null && call.getRequestCode() == requestCode) {
            pendingFacebookDialogCall = null;
            if (facebookDialogCallback != null) {
                Bundle results = data == null ? new Bundle() : data.getExtras();
                if (resultCode == Activity.RESULT_OK) {
                    facebookDialogCallback.onComplete(call, results);
                } else {
                    facebookDialogCallback.onError(call, new Exception("Share dialog was not completed"), results);
                }
            }
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        pendingFacebookDialogCall = pendingCall;
    }
}
