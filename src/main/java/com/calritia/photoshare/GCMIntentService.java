/*
 * Receives push messages through the GCM base service, logs registration, unregistration and error
 * events, and turns each incoming message into a system notification. onMessage reads the
 * "message" extra and passes it to generateNotification. That method builds an auto-cancelling
 * notification with the default sound that opens the splash screen, and takes a fresh id from a
 * static counter for each notification.
 */
package com.calritia.photoshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.calritia.photoshare.activity.SplashScreenActivity;

public class GCMIntentService extends GCMBaseIntentService{
	
	/**
	 * The sender id given to the base service determines which sender's push messages this service
	 * receives.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(getClass().toString(), "onError" +errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The same "message" extra is both logged and used as the notification's text and ticker.
		Log.d("message", intent.getStringExtra("message"));
		generateNotification(getBaseContext(), intent.getStringExtra("message"));
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(getClass().toString(), registrationId + "onRegistered" );
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(getClass().toString(), registrationId + "onUnregistered");
	}
	
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
         
        Intent notificationIntent = new Intent(context, SplashScreenActivity.class);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // set intent so it does not start a new activity
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and no flags, the same pending intent is used for every
        // notification, so any of them opens the splash screen.
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
														    	.setContentTitle(title)
														    	.setContentText(message)
														    	.setContentIntent(intent)
														    	.setWhen(when)
														    	.setSmallIcon(icon)
														    	.setSound(soundUri)
														    	.setTicker(message);
        Notification notification = builder.build();
        // Auto-cancel makes the notification disappear once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // Post-increment gives ids 0, 1, 2 and so on, so each message adds its own notification
        // instead of replacing the previous one.
        notificationManager.notify(noticationId++, notification);
    }

	/**
	 * Being static, the counter is shared by all calls and restarts at 0 when the process
	 * restarts.
	 */
	private static int noticationId = 0;
}
