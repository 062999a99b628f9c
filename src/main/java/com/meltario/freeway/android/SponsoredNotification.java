package com.meltario.freeway.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;


/**
 * Lazily created singleton that shows one ongoing notification for the sponsored or non-sponsored
 * state.
 */
public class SponsoredNotification {

	private static SponsoredNotification instance = null;

	private NotificationManager notificationManager;
	/**
	 * A fixed id makes cancel and each rebuild act on the same notification.
	 */
	private int    notificationId = 123456;
	private PendingIntent pendingIntent;

	private static Context context;

	private boolean sponsored = true;

	private SponsoredNotification() {}

	public static SponsoredNotification getInstance(Context ctx){
		// The stored context is replaced on every call, so later builds use the most recent
		// caller's context.
		context = ctx;

		if(instance == null){
			instance = new SponsoredNotification();
		}

		return instance;
	}

	public void cancelNotification(){

		if(notificationManager != null)
			notificationManager.cancel(notificationId);

		// Resetting to sponsored means a following setSponsored(false) counts as a change and
		// redraws.
		sponsored = true;

	}

	public void setSponsored(boolean value){

		// Redraws on any change, and on every call with true. Repeated false calls are ignored.
		if(sponsored != value || value){

			sponsored = value;

			// The manager and PendingIntent are created once, from the context current at that
			// time. Later redraws cancel the old notification first.
			if(notificationManager == null){
				Intent notificationIntent = new Intent();    
				pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				notificationManager = (NotificationManager)
						context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			else{

				notificationManager.cancel(notificationId);
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppSettings.notificationPrefix);
			builder.setSmallIcon(sponsored? R.drawable.sponsored_orange : R.drawable.sponsored_gray)
			.setContentTitle(sponsored? context.getResources().getString(R.string.sponsored):
				context.getResources().getString(R.string.non_sponsored))
			.setContentIntent(pendingIntent)
			.setAutoCancel(false)
			.setOngoing(true);

			notificationManager.notify(notificationId, builder.build());
		}
	}
}
