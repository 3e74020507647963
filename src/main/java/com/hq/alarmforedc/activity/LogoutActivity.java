/*
 * Logs the user out by sending the account and password typed on the form to the "login" operation
 * with a third parameter "1", on a background thread raced by a 10-second timeout. A successful
 * reply stops the two polling alarm services and any running music service, sets "isFirstIn" to
 * true in "first_pref", clears the "user" preferences and opens WelcomeActivity with version
 * checking on and alarm start off. The back arrow and the back key both return to WelcomeActivity
 * without logging out.
 */
package com.hq.alarmforedc.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.R;
import com.hq.alarmforedc.service.AlarmService;
import com.hq.alarmforedc.service.MusicService;
import com.hq.alarmforedc.service.SetAlarmService;
import com.hq.alarmforedc.util.PollingUtils;
import com.hq.alarmforedc.util.RequestWebService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LogoutActivity extends Activity {
	Thread thread;
	Timer timer;
	TimerTask task;
	
	private ProgressDialog dialog = null;
	private Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_logout);
		
		ImageView back = (ImageView) findViewById(R.id._back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LogoutActivity.this, WelcomeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("if_check_version", "false");
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
		
		Button logout = (Button) findViewById(R.id.button_logout);
		logout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});
		
		// what 0 comes from the timeout task, what 1 from the worker thread with the reply text
		// under "s".
		handler = new Handler() {
			public void handleMessage(Message msg) {
				dialog.dismiss();
				switch (msg.what) {
				case 0:
					// Interrupting the worker lets it skip posting a late reply; cancelling the
					// timer and task stops any further timeout.
					thread.interrupt();
					timer.cancel();
					task.cancel();
					Toast.makeText(LogoutActivity.this, "操作超时", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// A reply in time cancels the pending timeout so it cannot post after the
					// screen has moved on.
					timer.cancel();
					task.cancel();
					String responseText = msg.getData().getString("s");
					if (responseText == null) {
						Toast.makeText(LogoutActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
						break;
					}
					JSONObject myObj = JSONObject.parseObject(responseText);
					String success = myObj.getString("success");
					if (success.equals("true")) {
						stopAlarmService();
						stopMusicService();
						SharedPreferences preferences = getSharedPreferences("first_pref", Activity.MODE_MULTI_PROCESS);
						Editor editor = preferences.edit();
						editor.putBoolean("isFirstIn", true);
						editor.commit();
						
						SharedPreferences sp = getSharedPreferences("user", Activity.MODE_MULTI_PROCESS);
						sp.edit().clear().commit();

						Intent intent = new Intent(LogoutActivity.this, WelcomeActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("if_check_version", "true");
						bundle.putString("if_start_alarmService", "false");
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					} else if (success.equals("false")) {
						Toast.makeText(LogoutActivity.this, myObj.getString("error"), Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}
	
	private void logout() {
		dialog = ProgressDialog.show(LogoutActivity.this, "", "请稍后……", false, false);

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The fields are read from the views when the worker runs, after the button press.
				String[] params = new String[] {
						((EditText) findViewById(R.id.account)).getText().toString(),
						((EditText) findViewById(R.id.password)).getText().toString(),
						"1"
					};			
				String s = RequestWebService.request("login", params);
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("s", s);
				message.setData(bundle);
				message.what = 1;
				// A reply that comes after the timeout (which interrupts this thread) is dropped.
				if (!Thread.currentThread().isInterrupted()) {
					handler.sendMessage(message);
				}
			}
		});
		thread.start();
		// Report a timeout if the server has not answered within 10 seconds
		timer = new Timer();
		task = new TimerTask() {				
			@Override
			public void run() {
				Message timeOutMsg = new Message();
				timeOutMsg.what = 0;
				handler.sendMessage(timeOutMsg);					
			}
		};
		timer.schedule(task, 10000);
	}
	
	/**
	 * Both alarm polling services are stopped through PollingUtils, each with its own class name
	 * and intent.
	 */
	private void stopAlarmService() {
		PollingUtils.stopPollingService(LogoutActivity.this, AlarmService.class, AlarmService.class.getName(), new Intent(this, AlarmService.class));
		PollingUtils.stopPollingService(LogoutActivity.this, SetAlarmService.class, SetAlarmService.class.getName(), new Intent(this, SetAlarmService.class));
	}
	
	/**
	 * Checks at most 50 running services for the MusicService class name and calls stopService
	 * only when one matches.
	 */
	private void stopMusicService() {
		boolean isRunning = false;
		ActivityManager mActivityManager = (ActivityManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager.getRunningServices(50);
		if (!(serviceList.size() > 0)) {
			isRunning = false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals("com.hq.alarmforedc.service.MusicService") == true) {
				isRunning = true;
				break;
			}
		}
		if (isRunning) {
			Toast.makeText(LogoutActivity.this, "音乐服务已停止...", Toast.LENGTH_SHORT).show();
			stopService(new Intent(LogoutActivity.this, MusicService.class));
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		
		// Opens WelcomeActivity without extras, unlike the back arrow which passes
		// if_check_version "false", and returns true so the default back handling does not run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			startActivity(new Intent(LogoutActivity.this, WelcomeActivity.class));
    		finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
