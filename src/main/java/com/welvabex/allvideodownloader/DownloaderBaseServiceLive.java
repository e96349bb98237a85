/*
 * Foreground service base that can post an ongoing notification and promote itself to the
 * foreground with it. onCreate reads the stored "switch1" preference and calls showNotification
 * only when it equals 1. showNotification first registers a notification channel through
 * createNotificationChannel, then builds a notification with a custom RemoteViews layout and a tap
 * action that opens SplashScreenActivity. Subclasses inherit stopForeground and hideNotification
 * to leave the foreground state.
 */
package com.welvabex.allvideodownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import utils.prefloader;

public class DownloaderBaseServiceLive extends Service {
	/**
	 * Holds the last notification passed to startForeground; stopForeground() clears it.
	 */
	Notification notification;

	public static final String PRIMARY_NOTIF_CHANNEL = "default";
	/**
	 * This field is static and mutable, so every instance shares it and each showNotification call
	 * overwrites it. createNotificationChannel and the API 26+ builder both read it, so it must be
	 * set before either one runs.
	 */
	public static String NOTIFICATION_CHANNEL_ID = "4565";
	/**
	 * Self-reference that is set in onCreate and cleared in onDestroy.
	 */
	public DownloaderBaseServiceLive service;
	
	
	public void onCreate() {
		super.onCreate();
		
		
		service = this;
		// Any stored value other than 1 leaves the service without a foreground notification.
		if(prefloader.LoadPref("switch1") == 1)
		{
			showNotification();
		}
		

	}
	public void onDestroy() {
		service = null;
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Removes the foreground state together with its notification (true) and drops the stored
	 * Notification.
	 */
	public void stopForeground() {
		stopForeground(true);
		notification = null;
	}

	public void showNotification() {
		// The id is rebuilt before the channel is created so that the channel and the builder
		// below use the same value.
		NOTIFICATION_CHANNEL_ID = "" + (int) Math.random()*1000000;
		createNotificationChannel();

		Log.e("tag1", "service show notification");
		String title = getString(R.string.app_name);

		Intent resultIntent = new Intent(this.getApplicationContext(), com.welvabex.allvideodownloader.SplashScreenActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		resultIntent.putExtra("pos", 1);


		// With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
		// replace its extras instead of adding new ones.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Before API 26 there are no channels, so this builder takes no channel id; from API 26
		// the builder is bound to the channel created above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Using RemoteViews to bind custom layouts into Notification
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.tooltip_notification_layout);

		
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setContentTitle(getResources().getString(R.string.app_name)).setTicker(title).setContentText("Background recording working").setCustomContentView(remoteViews)
					.setSmallIcon(R.drawable.ic_download).setContentIntent(resultPendingIntent).setOngoing(true);
			notification = notificationBuilder.build();
			// Both branches use id 2, so a later call replaces the same foreground notification
			// instead of adding a second one.
			startForeground(2, notification);
		} else {

			// Using RemoteViews to bind custom layouts into Notification
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.tooltip_notification_layout);
			
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setContentTitle(title).setContentText(title).setContentIntent(resultPendingIntent)
					.setCustomContentView(remoteViews).setSmallIcon(R.drawable.ic_download);
			notification = notificationBuilder.build();
			startForeground(2, notification);

		}
	}

	/**
	 * Unlike stopForeground(), this leaves the notification field set.
	 */
	public void hideNotification() {
		stopForeground(true);
	}

	/**
	 * Makes a click on view id send a broadcast whose action is type. PendingIntent matching
	 * compares actions, so each type gets its own PendingIntent even though every call uses
	 * request code 0.
	 */
	void setClickListener(String type, int id, RemoteViews remoteViews) {
		Intent click = new Intent(type);
		PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(this, 0, click, 0);
		remoteViews.setOnClickPendingIntent(id, pendingPrevIntent);
	}
	void createNotificationChannel() {
		// Channels exist only from API 26; older versions skip this method entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance shows the notification without sound.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, PRIMARY_NOTIF_CHANNEL, importance);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(android.graphics.Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel with an id that already exists does not change its importance,
			// lights or vibration; only its name and description are updated.
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}
}
