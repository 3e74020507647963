/*
 * Posts a notification from the given title and text. The context comes from the application
 * instance, so callers need no context of their own.
 */
package com.hq.alarmforedc.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.hq.alarmforedc.R;
import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.activity.WelcomeActivity;

/**
 * Posts the app's notification; tapping it opens the welcome screen. A new one replaces the last.
 */
@SuppressWarnings("deprecation")
public class MyNotification {

	public static void addNotification(String title, String text) {
		Context context = MyApplication.getInstance().getApplicationContext();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent on every call and
		// updates it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, WelcomeActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
				.setContentText(text).setContentIntent(pendingIntent)
				.setAutoCancel(true).build();
		// The fixed id 1 is why each call replaces the notification shown before instead of adding
		// another.
		manager.notify(1, notification);
	}
}
