/*
 * Receives GCM push callbacks for the sender ID in CommonUtilities and turns each incoming message
 * into a status-bar notification, a sound and an in-app broadcast. The GCM library's base service
 * calls onRegistered, onUnregistered, onMessage and the error hooks, and all of them except
 * onMessage only log. onMessage reads the "message" and "header" extras, passes them to
 * generateNotification, and then rebroadcasts the message through CommonUtilities.displayMessage
 * so that any open screen registered for DISPLAY_MESSAGE_ACTION can show it.
 */
package com.obtaro.iqfon.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.obtaro.iqfon.R;
import com.obtaro.iqfon.activity.SignInActivity;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * The base service needs the sender ID to match messages and registrations to this app's GCM
	 * project.
	 */
	public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }
	
	private static final String TAG = "hi";

	   /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.e(TAG, "Device registered: regId = "
                + registrationId);
    }

    /**
     * Method called on device unregistred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.e(TAG, "unregistered = " + registrationId);
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
        // Both extras come from the server payload, and a missing one yields null here rather than
        // an exception.
        String message = intent.getExtras().getString("message");
        String header = intent.getExtras().getString("header");
 		// The notification is posted before the broadcast, so it appears even when no screen is
 		// listening.
 		generateNotification(context, message, header);
        CommonUtilities.displayMessage(context, message);

        Log.e(TAG, message);
    }

    /**
     * Method called on Error
     * */
    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Delegating keeps the library's own choice of whether to retry the failed operation.
        return super.onRecoverableError(context, errorId);
    }


    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    @SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message, String header) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

	        Intent notificationIntent = new Intent(context, SignInActivity.class);
	        // CLEAR_TOP with SINGLE_TOP reuses a running SignInActivity and drops the activities
	        // above it instead of stacking a new copy.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent intent = PendingIntent.getActivity(context, 0,
	                notificationIntent, 0);
	        Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker("iQfon").setWhen(when)
	                .setContentTitle(header).setContentText(message).setContentIntent(intent).setAutoCancel(true).build();
	        // Every message uses the fixed id 0, so each new notification replaces the previous
	        // one instead of piling up.
	        notificationManager.notify(0, notification);
	        // The android.resource scheme addresses the bundled raw sound by this package name and
	        // resource id, and that sound plays alongside the notification.
	        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notflag);
	        Ringtone ring = RingtoneManager.getRingtone(context, soundUri);
	        ring.play();
    }



}
