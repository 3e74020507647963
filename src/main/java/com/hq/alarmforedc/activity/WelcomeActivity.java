/*
 * Shows the main screen and starts the background services once setup is done. On creation it
 * shows a stop button if MusicService is running, reads the app version name and a download URL
 * from `setting.properties`, and checks the first-run flag written by SettingActivity. After setup
 * it fills the screen from the "user", "alarm" and "net" preferences and registers three receivers
 * that keep those views current; onDestroy unregisters them. Unless the launch extras say "false",
 * and if the network is up, it asks the server for its version with a 10 s timeout. A different
 * version opens the download URL. A matching version sends first-run users to SettingActivity, or
 * otherwise starts DataService and two polling services. The extra `if_start_alarmService` "true"
 * starts that polling directly.
 */
package com.hq.alarmforedc.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.R;
import com.hq.alarmforedc.service.AlarmService;
import com.hq.alarmforedc.service.DataService;
import com.hq.alarmforedc.service.MusicService;
import com.hq.alarmforedc.service.SetAlarmService;
import com.hq.alarmforedc.util.NetworkState;
import com.hq.alarmforedc.util.PollingUtils;
import com.hq.alarmforedc.util.RequestWebService;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity {

	Handler handler_version;
	Timer timer_version;
	TimerTask task_version;
	Thread thread_version;
	/**
	 * Filled from the package info in init(); checkVersion() does nothing while it is null.
	 */
	private String current_version = null;
	private String version = null;
	private boolean isFirstIn = false;
	/**
	 * Replaced by the "if_check_version" launch extra whenever the intent carries any extras.
	 */
	private String if_check_version = "true";// 是否检查版本,默认检查
	private String if_start_alarmService = "false";// 是否启动AlarmService，用于重新提取数据,默认不启动
	/**
	 * The receivers are created only after setup is done, so the null checks in onDestroy
	 * unregister only those that were registered.
	 */
	private AlarmReceiver alarmReceiver = null;
	private MusicReceiver musicReceiver = null;
	private NetReceiver netReceiver = null;

	/**
	 * The URL read from `setting.properties` and opened in a browser when the server version
	 * differs.
	 */
	String download = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		checkMusic();
		init();
	}

	@Override
	protected void onDestroy() {
		Log.i("WelcomeActivity", "onDestory");
		super.onDestroy();
		if (alarmReceiver != null) {
			this.unregisterReceiver(alarmReceiver);
		}
		if (musicReceiver != null) {
			this.unregisterReceiver(musicReceiver);
		}
		if (netReceiver != null) {
			this.unregisterReceiver(netReceiver);
		}
	}

	private void init() {
		try {
			LinearLayout ediary = (LinearLayout) findViewById(R.id.ediary);
			ediary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(WelcomeActivity.this,
							FolderActivity.class));
				}
			});
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);

			current_version = packInfo.versionName;
				((TextView) findViewById(R.id.version)).setText("电子日志(IBS) V"
						+ current_version);
			Properties prop = new Properties();
			// The path starts with "/", so the file is looked up at the root of the classpath.
			InputStream in = WelcomeActivity.class
					.getResourceAsStream("/setting.properties");
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			download = prop.getProperty("download").trim();
			SharedPreferences preferences = getSharedPreferences("first_pref",
					MODE_MULTI_PROCESS);
			// With no stored flag the default true counts as a first run, so the version check
			// leads to SettingActivity.
			isFirstIn = preferences.getBoolean("isFirstIn", true);// 判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面
			if (!isFirstIn) {
				ediary.setVisibility(View.VISIBLE);
				SharedPreferences sp = getSharedPreferences("user",
						MODE_MULTI_PROCESS);
				((TextView) findViewById(R.id.username)).setText("当前用户:"
						+ sp.getString("username", ""));
				((TextView) findViewById(R.id.init_date)).setText("初始闹铃日期:"
						+ sp.getString("init_date", ""));
				((TextView) findViewById(R.id.interval)).setText("闹铃间隔时间:"
						+ sp.getString("interval", "") + "分钟");
				((TextView) findViewById(R.id.disconnected)).setText("最长断网时间:"
						+ sp.getString("disconnected", "") + "小时");

				// The replaceAll calls drop ":00" seconds that come before a comma or dash; for
				// example, "8:30:00-9:00:00," becomes "8:30-9:00,".
				SharedPreferences _sp = getSharedPreferences("alarm",
						MODE_MULTI_PROCESS);
				((TextView) findViewById(R.id.visit_date)).setText("VisitDate:"
						+ _sp.getString("date", ""));
				((TextView) findViewById(R.id.alarm_time)).setText("AlarmTime:"
						+ _sp.getString("time", "")
								.replaceAll(":00,", ",")
								.replaceAll(":00-", "-"));
				findViewById(R.id.info).setVisibility(View.VISIBLE);

				TextView stopAlarm = (TextView) findViewById(R.id.stopAlarm);
				stopAlarm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stopService(new Intent(WelcomeActivity.this,
								MusicService.class));
					}
				});
				TextView logout = (TextView) findViewById(R.id.logout);
				logout.setVisibility(View.VISIBLE);
				logout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(WelcomeActivity.this,
								LogoutActivity.class));
						WelcomeActivity.this.finish();
					}
				});
				SharedPreferences sharedPreferences = getSharedPreferences(
						"net", MODE_MULTI_PROCESS);
				((TextView) findViewById(R.id.last_disconnect_time))
						.setText(sharedPreferences
								.getString("last_disconnected_time", "")
								.equals("") ? "" : "上次断网时刻："
								+ sharedPreferences.getString(
										"last_disconnected_time", ""));
				// Each receiver listens for its action name and rewrites the matching views while
				// this screen is alive.
				alarmReceiver = new AlarmReceiver();
				IntentFilter alarmFilter = new IntentFilter();
				alarmFilter.addAction("com.hq.alarmforedc.service.AlarmService");
				registerReceiver(alarmReceiver, alarmFilter);
				musicReceiver = new MusicReceiver();
				IntentFilter musicFilter = new IntentFilter();
				musicFilter.addAction("com.hq.alarmforedc.service.MusicService");
				registerReceiver(musicReceiver, musicFilter);
				netReceiver = new NetReceiver();
				IntentFilter netFilter = new IntentFilter();
				netFilter.addAction("com.hq.alarmforedc.service.MyReceiver");
				registerReceiver(netReceiver, netFilter);
			}

			// what 0 comes from the 10 s timer and what 1 comes from the worker thread in
			// checkVersion().
			handler_version = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						Toast.makeText(WelcomeActivity.this, "检查版本超时",
								Toast.LENGTH_SHORT).show();
						thread_version.interrupt();
						timer_version.cancel();
						break;
					case 1:
						timer_version.cancel();
						task_version.cancel();
						String responseText = msg.getData().getString("s");
						// A null reply from the web request is reported as a failed connection
						// before any parsing.
						if (responseText == null) {
							Toast.makeText(WelcomeActivity.this, "无法连接服务器",
									Toast.LENGTH_SHORT).show();
							break;
						}
						JSONObject myObj = JSONObject.parseObject(responseText);
						String success = myObj.getString("success");
						if (success.equals("true")) {
							version = myObj.getString("version");
							if (current_version == null || version == null) {
								Toast.makeText(WelcomeActivity.this, "获取版本信息失败",
										Toast.LENGTH_SHORT).show();
								return;
							}
							// This is a plain string comparison, so any difference, older or
							// newer, opens the download page.
							if (!current_version.equals(version)) {
								Toast.makeText(WelcomeActivity.this, "发现新版本",
										Toast.LENGTH_LONG).show();

								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(download);
								intent.setData(content_url);
								startActivity(intent);// 跳到浏览器下载
							} else {
								// First-run users see this screen for 1500 ms before
								// SettingActivity replaces it.
								if (isFirstIn) {
									Handler handler = new Handler();
									Runnable runnable = new Runnable() {

										@Override
										public void run() {
											Intent intent = new Intent(
													WelcomeActivity.this,
													SettingActivity.class);
											startActivity(intent);
											finish();
										}
									};
									handler.postDelayed(runnable, 1500);
								} else {

									startDataService();// 开启数据提取服务
									PollingUtils
											.startPollingService(
													WelcomeActivity.this,
													60,
													AlarmService.class,
													"com.hq.alarmforedc.service.AlarmService");// 每60s检查数据提取情况

									SharedPreferences sp = getSharedPreferences(
											"user", MODE_MULTI_PROCESS);
									// The stored interval is used as minutes, so "15" gives a
									// period of 60 * 15 = 900; with no stored value the period is
									// 60.
									int alarm_interval = 1;
									if (sp.getString("interval", null) != null) {
										alarm_interval = Integer.parseInt(sp
												.getString("interval", null));
									}
									PollingUtils
											.startPollingService(
													WelcomeActivity.this,
													60 * alarm_interval,
													SetAlarmService.class,
													"com.hq.alarmforedc.service.SetAlarmService");// 启动警报
								}
							}
						} else {
							Toast.makeText(WelcomeActivity.this,
									myObj.getString("error"), Toast.LENGTH_SHORT)
									.show();
						}
						break;
					}
				}
			};

			// SettingActivity.toWelcome() sends "false" and "true" here, so coming back from setup
			// skips the version check and starts the polling below.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				if_check_version = bundle.getString("if_check_version");
				if_start_alarmService = bundle
						.getString("if_start_alarmService") == null ? "" : bundle
						.getString("if_start_alarmService");
			}

			if (!if_check_version.equals("false")) {
				Boolean isConnected = NetworkState.isConnected(NetworkState
						.init(MyApplication.getInstance()
								.getApplicationContext()));
				if (isConnected) {
					Toast.makeText(WelcomeActivity.this, "检查版本...",
							Toast.LENGTH_SHORT).show();
					checkVersion();// 检查版本
				} else {
					Toast.makeText(WelcomeActivity.this, "网络未连接，请检查网络",
							Toast.LENGTH_SHORT).show();
				}
			}
			// This branch starts the same two polling services as the matching-version path,
			// without starting DataService.
			if (if_start_alarmService.equals("true")) {
				PollingUtils
						.startPollingService(WelcomeActivity.this, 60,
								AlarmService.class,
								"com.hq.alarmforedc.service.AlarmService");// 每60s检查数据提取情况
				SharedPreferences sp = getSharedPreferences("user",
						MODE_MULTI_PROCESS);
				int alarm_interval = 1;
				if (sp.getString("interval", null) != null) {
					alarm_interval = Integer.parseInt(sp.getString("interval",
							null));
				}
				PollingUtils.startPollingService(WelcomeActivity.this,
						60 * alarm_interval, SetAlarmService.class,
						"com.hq.alarmforedc.service.SetAlarmService");// 启动警报
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 检查服务器是否有新的版本 */
	private void checkVersion() {
		// Without a version name there is nothing to compare, so no request and no timer are
		// started.
		if (current_version != null) {
			thread_version = new Thread(new Runnable() {
				@Override
				public void run() {
					String methodName = "getVersion";
					String[] args = { current_version };
					String s = RequestWebService.request(methodName, args);

					Message message = new Message();
					// The worker always posts what 1, even for a null reply; the handler handles
					// the null case.
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("s", s);
					message.setData(bundle);
					handler_version.sendMessage(message);
				}
			});
			thread_version.start();
			timer_version = new Timer();
			task_version = new TimerTask() {
				@Override
				public void run() {
					Message timeOutMsg = new Message();
					timeOutMsg.what = 0;
					handler_version.sendMessage(timeOutMsg);
				}
			};
			// Fires once after 10000 ms unless the handler cancels it when a reply arrives.
			timer_version.schedule(task_version, 10000);
		}
	}

	/** 当前是否有警报正在响，有则显示关闭按钮 */
	private void checkMusic() {
		// Looks for MusicService by class name among up to 1000 running services and only ever
		// shows the button; MusicReceiver hides it again.
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(1000);
		if (!(serviceList.size() > 0)) {
			isRunning = false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(
					"com.hq.alarmforedc.service.MusicService")) {
				isRunning = true;
				break;
			}
		}
		if (isRunning) {
			findViewById(R.id.stopAlarm).setVisibility(View.VISIBLE);
		}
	}

	/** 判断数据服务是否已开启 */
	private void startDataService() {
		// Scans running services the same way as checkMusic(); DataService is started on a new
		// thread only when it is not found, and the toast says which case applied.
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) MyApplication
				.getInstance().getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(1000);
		if (!(serviceList.size() > 0)) {
			isRunning = false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(
					"com.hq.alarmforedc.service.DataService")) {
				isRunning = true;
				break;
			}
		}
		Toast.makeText(this, isRunning ? "数据服务正在运行..." : "数据服务已启动...",
				Toast.LENGTH_SHORT).show();
		if (!isRunning) {
			new Thread(new Runnable() {
				public void run() {
					Intent intent = new Intent(WelcomeActivity.this,
							DataService.class);
					Bundle bundle = new Bundle();
					bundle.putString("key", "value");
					intent.putExtras(bundle);
					startService(intent);
				}
			}).start();
		}
	}

	/** 两次退出程序 */
	private long exitTime = 0;

	/**
	 * The first back press stores its time. A second press within 2000 ms finishes the activity
	 * and ends the process. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms
	 * and 2500 ms only show the toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) { // 按下的如果是BACK，同时没有重复
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Expects "date" and "time" extras and formats the time the same way init() does.
	 */
	public class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			((TextView) findViewById(R.id.visit_date)).setText("VisitDate:"
					+ bundle.getString("date"));
			((TextView) findViewById(R.id.alarm_time)).setText("AlarmTime:"
					+ bundle.getString("time").replaceAll(":00,", ",")
							.replaceAll(":00-", "-"));
		}
	}

	/**
	 * A "show" extra of "true" shows the stop button and "false" hides it; any other value or no
	 * value leaves it unchanged.
	 */
	public class MusicReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle.getString("show") != null) {
				if (bundle.getString("show").equals("true")) {
					findViewById(R.id.stopAlarm).setVisibility(View.VISIBLE);
				} else if (bundle.getString("show").equals("false")) {
					findViewById(R.id.stopAlarm).setVisibility(View.GONE);
				}
			}
		}
	}

	/** 显示上次断网时刻 */
	public class NetReceiver extends BroadcastReceiver {
		/**
		 * An empty time clears the label; any other value is shown after the prefix.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String last_disconnect_time = bundle
					.getString("last_disconnected_time");
			((TextView) findViewById(R.id.last_disconnect_time))
					.setText(last_disconnect_time.equals("") ? "" : "上次断网时刻："
							+ last_disconnect_time);
		}
	}
}
