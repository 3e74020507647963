/*
 * Schedules service starts with AlarmManager on the elapsed-realtime clock, which keeps counting
 * through sleep and wakes the device when an alarm fires. The start methods and the stop method
 * all build their pending intent through getPendingIntent. For the same service class and action
 * they therefore produce a matching intent, which cancel can find.
 */
package com.hq.alarmforedc.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Starts services through AlarmManager. An alarm is keyed by the service class and the action, so
 * stopPollingService cancels the one that the start methods set for the same pair.
 */
public class PollingUtils {

	/** 每隔seconds秒启动一次服务，从现在开始 */
	public static void startPollingService(Context context, int seconds,
			Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The first start is due now, and later ones follow every seconds * 1000 ms; for example,
		// 60 gives 60000.
		long triggerAtTime = SystemClock.elapsedRealtime();
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				triggerAtTime, seconds * 1000L,
				getPendingIntent(context, cls, action));
	}

	/** seconds秒后启动一次服务 */
	public static void startOnceService(Context context, Class<?> cls,
			int seconds, String action) {
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The 1000L makes the product a long, so a large seconds value cannot overflow int before
		// it is added to the clock.
		long triggerAtTime = SystemClock.elapsedRealtime() + seconds * 1000L;
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
				getPendingIntent(context, cls, action));
	}

	/** 取消该服务的定时启动，并停止服务 */
	public static void stopPollingService(Context context, Class<?> cls,
			String action, Intent service) {
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(getPendingIntent(context, cls, action));
		context.stopService(service);
	}

	private static PendingIntent getPendingIntent(Context context,
			Class<?> cls, String action) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
