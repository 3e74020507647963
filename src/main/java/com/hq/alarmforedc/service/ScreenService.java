package com.hq.alarmforedc.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * While it runs, the screen is kept on and the keyguard is lifted, so that an alarm is seen.
 * Stopping it releases both.
 */
@SuppressWarnings("deprecation")
public class ScreenService extends Service {

	private PowerManager.WakeLock wakeLock = null;
	private KeyguardManager.KeyguardLock keyguardLock = null;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("ScreenService", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("ScreenService", "onCreate");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// 点亮屏幕
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenService");
		// Acquired with no timeout, so the screen stays on until onDestroy; the service has to be
		// stopped.
		wakeLock.acquire();
		// 解除锁屏
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("ScreenService");
		keyguardLock.disableKeyguard();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("ScreenService", "onDestroy");
		// Released in the reverse order they were taken.
		keyguardLock.reenableKeyguard();
		wakeLock.release();
	}
}
