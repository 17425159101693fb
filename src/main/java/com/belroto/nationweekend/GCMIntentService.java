/*
 * Turns push callbacks from the GCM base service into a stored registration id or a status-bar
 * notification. The registration callback writes the id under "regId" through
 * ActivityCompat21.a.l, while message and deleted-message callbacks both go through
 * showNotification, which opens AskbookandroidActivity with the text in the "notification_message"
 * extra. Error callbacks only log, and the recoverable one hands back the base class's answer. No
 * fields are kept, so each callback stands alone.
 */
package com.belroto.nationweekend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat21;
import android.util.Log;

import com.belroto.meb.R;
import com.belroto.meb.AskbookandroidActivity;
import com.belroto.meb.GlobalVariables;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Stores the id the base class hands over under the key "regId". A ClassCastException from the
     * lookup is caught, so the callback still returns normally.
     */
    @Override
    protected final void a(Context context, String registrationId) {
        Log.i("GCMIntentService", "Device registered: regId = " + registrationId);
        try {
            // The context is this service's, not an activity, so the token is kept with the push
            // registration state; the next login reads it there and sends it to the server.
            ActivityCompat21.a.l(context).edit().putString("regId", registrationId).commit();
        }
        catch (ClassCastException cce) {
        	String s = "onRegistered ---- ClassCastException: \n";
        	s += cce.getStackTrace();
        	GlobalVariables.logP();
        }
    }

    @Override
    protected final void a() { Log.i("GCMIntentService", "Device unregistered"); }

    @Override
    protected final void onMessage(Context context, Intent intent) {
        Log.i("GCMIntentService", "Received message");
        // Only the "message" extra is read, and other payload keys are ignored. A missing key
        // makes getString return null, which is passed on as the text.
        Bundle b = intent.getExtras();
        String message = b.getString("message");
        showNotification(context, message);
    }

    @Override
    protected final void onDeletedMessages(Context context, final int total) {
        Log.i("GCMIntentService", "Received deleted messages notification");
        // total fills the format argument of R.string.gcm_deleted, so a total of 3 shows that
        // string with 3 substituted.
        showNotification(context, getString(R.string.gcm_deleted, total));
    }

    private static void showNotification(Context context, String msg) {

        long when = System.currentTimeMillis();
        Context context2 = context;
        // Every post uses id 0, so a new notification replaces the one already shown instead of
        // adding another.
        int notID = 0;

        final NotificationManager nm = (NotificationManager) context2.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_meb, msg, when);

        String title = context2.getString(R.string.app_name);

        Intent intent = new Intent(context2, AskbookandroidActivity.class);
        intent.putExtra("notification_message", msg);

        // CLEAR_TOP with SINGLE_TOP reuses a running AskbookandroidActivity, delivering the intent
        // to its onNewIntent and finishing any activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent whose extras are
        // overwritten by each new message. FLAG_IMMUTABLE stops the receiver from changing it.
        PendingIntent pendingintent = PendingIntent.getActivity(context2, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context2);

        // Builds the notification and issue it.
        notification = builder.setSmallIcon(R.drawable.ic_meb).setContentTitle(title).setContentText(msg).setContentIntent(pendingintent).getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        nm.notify(notID, notification);
    }

    @Override
    protected final boolean onRecoverableError(Context context, String errorId) {
        Log.i("GCMIntentService", "Received recoverable error: " + errorId);
        // The base class's result is returned unchanged, so its retry decision stands.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    public final void a(String errorId) {
    	Log.i("GCMIntentService", "Received error: " + errorId);
    }
}
