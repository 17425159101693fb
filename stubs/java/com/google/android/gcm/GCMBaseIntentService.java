// Stand-in for Google Cloud Messaging's com.google.android.gcm.GCMBaseIntentService (gcm.jar, not on Maven Central).
// No push service exists here: nothing registers the device. When the host delivers a GCM intent to the service
// (action com.google.android.c2dm.intent.RECEIVE with the message extras, or .REGISTRATION with registration_id /
// error / unregistered), it is handed to the callbacks. The app's services override the callbacks under the
// SDK's names (onMessage ...) or under the obfuscated short names (a, b), so both name sets are declared here:
// each SDK-named callback hands on to its short-named twin.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
        this.senderIds = senderIds;
    }

    protected String[] getSenderIds(Context context) {
        return senderIds;
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if (registrationId != null) {
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else if (error != null) {
                if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                    onRecoverableError(context, error);
                } else {
                    onError(context, error);
                }
            }
        } else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
            String messageType = intent.getStringExtra("message_type");
            if (messageType == null) {
                onMessage(context, intent);
            } else if ("deleted_messages".equals(messageType)) {
                String total = intent.getStringExtra("total_deleted");
                int count = 0;
                try {
                    count = total == null ? 0 : Integer.parseInt(total);
                } catch (NumberFormatException e) {
                    count = 0;
                }
                onDeletedMessages(context, count);
            }
        }
    }

    // SDK names; each hands on to its short-named twin below.
    protected void onMessage(Context context, Intent intent) {
        a(context, intent);
    }

    protected void onDeletedMessages(Context context, int total) {
        a(context, total);
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return b(context, errorId);
    }

    protected void onError(Context context, String errorId) {
        a(errorId);
    }

    protected void onRegistered(Context context, String registrationId) {
        a(context, registrationId);
    }

    protected void onUnregistered(Context context, String registrationId) {
        a();
    }

    // Short names used by the app's services.
    protected void a(Context context, Intent intent) {
    }

    protected void a(Context context, int total) {
    }

    protected boolean b(Context context, String errorId) {
        return true;
    }

    protected void a(String errorId) {
    }

    protected void a(Context context, String registrationId) {
    }

    protected void a() {
    }
}
