// Stand-in for the Facebook Android SDK 3.x class com.facebook.Session (the SDK can't be had here).
// There is no Facebook app or login page: opening a session starts the SDK's login activity for a result
// (request code 64206), as the SDK does. The session opens only when that result comes back RESULT_OK with
// an "access_token" extra (given by whoever plays the Facebook login page, e.g. a test); a cancelled or
// empty result closes it as CLOSED_LOGIN_FAILED, as does an open on a device with no login activity to start.
// Sign-in never succeeds on its own. No token is cached.
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session implements Serializable {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;
    /** Extra of the login activity's result that carries the granted access token. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String LOGIN_ACTIVITY = "com.facebook.LoginActivity";

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken = "";
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private AuthorizationRequest pendingRequest;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public final void openForRead(OpenRequest openRequest) {
        if (openRequest == null) {
            return;
        }
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
        }
        addCallback(openRequest.callback);
        state = SessionState.OPENING;
        authorize(openRequest);
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
        }
        if (pendingRequest != null) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that has a pending request.");
        }
        addCallback(newPermissionsRequest.callback);
        authorize(newPermissionsRequest);
    }

    private void authorize(AuthorizationRequest request) {
        pendingRequest = request;
        Intent intent = new Intent().setClassName(request.activity, LOGIN_ACTIVITY);
        try {
            // with no login activity on the device the attempt fails at once, so the next open starts afresh
            if (request.activity.getPackageManager().resolveActivity(intent, 0) == null) throw new ActivityNotFoundException();
            request.activity.startActivityForResult(intent, request.requestCode);
        } catch (ActivityNotFoundException e) {
            pendingRequest = null;
            finishAuthorization(null, new Exception("Log in attempt failed: LoginActivity could not be started"));
        }
    }

    /** The login activity's result, handed on by UiLifecycleHelper.onActivityResult. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        AuthorizationRequest request = pendingRequest;
        if (request == null || requestCode != request.requestCode) {
            return false;
        }
        pendingRequest = null;
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null && token.length() > 0) {
            accessToken = token;
            for (String p : request.permissions) {
                if (!permissions.contains(p)) {
                    permissions.add(p);
                }
            }
            finishAuthorization(state == SessionState.OPENING ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        } else {
            finishAuthorization(null, new Exception(resultCode == Activity.RESULT_CANCELED ? "User canceled log in." : "Log in failed."));
        }
        return true;
    }

    private void finishAuthorization(SessionState newState, Exception exception) {
        if (newState == null) {
            newState = state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : state;
        }
        state = newState;
        notifyCallbacks(exception);
    }

    private void notifyCallbacks(Exception exception) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, exception);
        }
    }

    public final void close() {
        if (state.isClosed()) {
            return;
        }
        pendingRequest = null;
        state = state.isOpened() ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED;
        notifyCallbacks(null);
    }

    public final void closeAndClearTokenInformation() {
        accessToken = "";
        permissions.clear();
        close();
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", token:" + (accessToken.length() > 0 ? "ACCESS_TOKEN_REMOVED" : "null")
                + ", permissions:" + permissions + "}";
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class AuthorizationRequest implements Serializable {
        final Activity activity;
        StatusCallback callback;
        List<String> permissions = Collections.emptyList();
        int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }
    }

    public static final class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public final OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? Collections.<String>emptyList() : permissions;
            return this;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions == null ? Collections.<String>emptyList() : permissions;
        }
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }
}
