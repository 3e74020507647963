package com.hq.alarmforedc.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.hq.alarmforedc.R;

/**
 * Plays the alarm sound (res/raw/music) in a loop while it runs. It tells the welcome screen to
 * show the stop button when started and to hide it when stopped.
 */
public class MusicService extends Service {

	private MediaPlayer player = null;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("MusicService", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("MusicService", "onCreate");
		// One player per service instance; later starts of a running service reuse it.
		player = MediaPlayer.create(this, R.raw.music);
		player.setLooping(true);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("MusicService", "onStart");
		// A start while the sound is playing does not restart it, but the button broadcast is
		// still sent.
		if (!player.isPlaying()) {
			player.start();
		}
		showStopButton("true");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("MusicService", "onDestroy");
		player.stop();
		// A released player cannot be used again; the next service instance creates its own in
		// onCreate.
		player.release();
		showStopButton("false");
	}

	/** 通知欢迎界面显示或隐藏关闭闹铃按钮 */
	private void showStopButton(String show) {
		Intent intent = new Intent();
		intent.putExtra("show", show);
		// The welcome screen's receiver must filter on this same action. "show" is the text "true"
		// or "false", not a boolean.
		intent.setAction("com.hq.alarmforedc.service.MusicService");
		sendBroadcast(intent);
	}
}
