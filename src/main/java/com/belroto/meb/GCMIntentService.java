package com.belroto.meb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat21;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
    /**
     * Method called on Error.
     */
    @Override
    public final void a(String errorId) 
    {
        Log.i(TAG, "Received error: " + errorId);
    }
    /**
     * Method called on a recoverable error.
     */
    @Override
    protected final boolean b(Context context, String errorId) 
    {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.b(context, errorId);
    }
    /**
     * Method called when the server deleted pending messages.
     */
    @Override
    protected final void a(Context context, int total) 
    {
        Log.i(TAG, "Received deleted messages notification");
        // The deleted-message count is inserted into the gcm_deleted text.
        String message = getString(R.string.gcm_deleted, total);
        showNotification(context, message);
    }
    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void showNotification(Context context, String message) {
    	long when = System.currentTimeMillis();
    	NotificationManager notificationManager = (NotificationManager) 
    			context.getSystemService(Context.NOTIFICATION_SERVICE);
        new Notification(R.drawable.ic_meb, message, when);
		
        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, AskbookandroidActivity.class);
        notificationIntent.putExtra("notification_message", message);
        // If AskbookandroidActivity is already on top, it receives this intent again instead of a
        // new instance being started.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and notification id 0 are shared by every call, so a new notification
        // replaces the previous one instead of stacking.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.ic_meb);
        Notification notificationBuilder = builder.getNotification();
         	
        // Removes the notification once the user taps it.
        notificationBuilder.flags |= Notification.FLAG_AUTO_CANCEL;
         
         // Play default notification sound and vibrate
         notificationBuilder.defaults |= Notification.DEFAULT_SOUND;
         notificationBuilder.defaults |= Notification.DEFAULT_VIBRATE;
         notificationManager.notify(0, notificationBuilder);       
    }
    
    
    /**
     * Method called on when device is unregistered from Google Cloud Messaging
     */
    @Override
    protected final void a() {        
    	Log.i(TAG, "Device unregistered");
    }

    /**
     * Method called on device registered.
     */
    @Override
    protected final void a(Context context, String regId) {
    	Log.i(TAG, "Device registered: regId = " + regId);
    	// The context is this service's, not an activity, so the token is kept with the push
    	// registration state; the next login reads it there and sends it to the server.
    	try{
        	ActivityCompat21.a.l(context).edit().putString("regId", regId).commit();
    	}catch(ClassCastException e){
    		new StringBuilder("onRegistered ---- ClassCastException: \n").append(e.getStackTrace());
    		GlobalVariables.stubHookP();
    	}
    }    
    /**
     * Method called on message receive.
     */
    @Override
    protected final void a(Context context, Intent intent) 
    {
        Log.i(TAG, "Received message");
        // The notification text comes from the "message" extra of the pushed intent.
        String message = intent.getExtras().getString("message");
        showNotification(context, message);
    }
}
