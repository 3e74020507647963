/*
 * Collects the first-run settings (start date, disconnect hours, alarm interval, user name and
 * password) and checks them with a remote "login" call before storing them. The call runs on a
 * worker thread while a one-shot 10 s timer races it, and both post to `handler` on the main
 * thread. If the reply says the exam is unfinished, WebActivity is opened for the user. Otherwise
 * the settings go into the "user" preferences, the first-run flag is cleared, and WelcomeActivity
 * is started so it begins alarm polling. When WebActivity returns result code 1, a
 * "checkExamStatus" request runs and `_handler` repeats the same decision.
 */
package com.hq.alarmforedc.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.R;
import com.hq.alarmforedc.util.ChooseDate;
import com.hq.alarmforedc.util.RequestWebService;

import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends Activity {

	/**
	 * These three are replaced on each login attempt, and `handler` cancels or interrupts whatever
	 * they hold at that moment, so they always refer to the latest attempt.
	 */
	Timer timer;
	TimerTask task;
	Thread thread;
	/**
	 * `dialog` covers the login request and `_dialog` covers the exam check; each handler
	 * dismisses only its own.
	 */
	ProgressDialog dialog = null, _dialog = null;
	Handler handler = null, _handler = null;
	Button save = null;
	/**
	 * This field stays null because init() looks the layout up into a local of the same name.
	 */
	LinearLayout layout_date = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		init();
		// Runs on the main thread. The worker posts what 1 with the reply and the timer posts what
		// 0 after 10 s, and whichever arrives first dismisses the dialog.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dialog.dismiss();
				switch (msg.what) {
				case 0:
					// Interrupting only flags the worker thread. The blocking request goes on, but
					// the thread then drops its late reply.
					thread.interrupt();// 中断正在执行的线程
					timer.cancel();
					task.cancel();
					Toast.makeText(SettingActivity.this, "操作超时",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					timer.cancel();
					task.cancel();
					String responseText = msg.getData().getString("s");
					// A null reply means the web request produced nothing, so no JSON is parsed.
					if (responseText == null) {
						Toast.makeText(SettingActivity.this, "无法连接服务器",
								Toast.LENGTH_SHORT).show();
						break;
					}
					JSONObject myObj = JSONObject.parseObject(responseText);
					String success = myObj.getString("success");
					// Only the literal values "true" and "false" are acted on; any other value of
					// "success" does nothing.
					if (success.equals("true")) {
						String isExamFinish = myObj.getString("isExamFinish");
						String ExamStatus = myObj.getString("ExamStatus");
						// Only the case where both fields are "0" sends the user to the exam page;
						// every other combination saves the settings and moves on.
						if (isExamFinish.equals("0") && ExamStatus.equals("0")) {
							Intent intent = new Intent(SettingActivity.this,
									WebActivity.class);
							EditText username = (EditText) findViewById(R.id.edittext_username);
							intent.putExtra("username", username.getText()
									.toString());
							// The request code is not checked in onActivityResult; only the result
							// code matters there.
							SettingActivity.this.startActivityForResult(intent,
									1);
						} else {
							saveUserInfo();
							toWelcome();
						}

					} else if (success.equals("false")) {
						Toast.makeText(SettingActivity.this,
								myObj.getString("error"), Toast.LENGTH_SHORT)
								.show();
					}
					break;
				}
			}
		};

		// Handles the checkExamStatus reply. No timeout is scheduled for it. Any what other than 1
		// (0: no reply) reports that the server cannot be reached.
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				_dialog.dismiss();
				switch (msg.what) {
				// `_handler` passes what 1 only for a non-null reply, so the parse below never
				// sees null.
				case 1:
					String responseText = msg.getData().getString("s");
					JSONObject myObj = JSONObject.parseObject(responseText);
					String success = myObj.getString("success");
					if (success.equals("true")) {
						String isExamFinish = myObj.getString("isExamFinish");
						String ExamStatus = myObj.getString("ExamStatus");
						if (isExamFinish.equals("0") && ExamStatus.equals("0")) {
							Toast.makeText(SettingActivity.this, "考试未通过，继续考试",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(SettingActivity.this, "考试通过",
									Toast.LENGTH_SHORT).show();
							saveUserInfo();
							toWelcome();
						}
					} else if (success.equals("false")) {
						Toast.makeText(SettingActivity.this,
								myObj.getString("error"), Toast.LENGTH_SHORT)
								.show();
					}
					break;
				default:
					Toast.makeText(SettingActivity.this, "无法连接服务器",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	/** 调用远程服务，登录 */
	private void login(final String username, final String password) {
		// The dialog cannot be cancelled, so the user waits for the reply or the timeout.
		dialog = ProgressDialog.show(this, "", "请稍后……", false, false);
		thread = new Thread(new Runnable() {
			public void run() {

				String methodName = "login";
				// The login call takes three arguments, and the third is sent empty.
				String[] args = { username, password, "" };
				String s = RequestWebService.request(methodName, args);

				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("s", s);
				message.setData(bundle);
				message.what = 1;
				// If the timeout already interrupted this thread, the reply is dropped so it is
				// not handled after the timeout message.
				if (!Thread.currentThread().isInterrupted()) {
					handler.sendMessage(message);
				}
			}
		});
		thread.start();
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				Message timeOutMsg = new Message();
				timeOutMsg.what = 0;
				handler.sendMessage(timeOutMsg);
			}
		};
		// Fires once after 10000 ms and is cancelled by a reply that arrives in time.
		timer.schedule(task, 10000);
	}

	/** 初始化 */
	private void init() {
		LinearLayout layout_date = (LinearLayout) findViewById(R.id.layout_date);
		layout_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is given the date text view, and the save button later reads its text
				// as the start date.
				ChooseDate.chooseDate(SettingActivity.this,
						(TextView) findViewById(R.id.textview_date));
			}
		});
		save = (Button) findViewById(R.id.saveSetting);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String init_date = ((TextView) findViewById(R.id.textview_date))
						.getText().toString();
				String disconnected = ((EditText) findViewById(R.id.edittext_disconnect))
						.getText().toString();
				String interval = ((EditText) findViewById(R.id.edittext_interval))
						.getText().toString();
				String username = ((EditText) findViewById(R.id.edittext_username))
						.getText().toString();
				String password = ((EditText) findViewById(R.id.edittext_password))
						.getText().toString();
				// Only completely empty fields are rejected; text made of spaces passes.
				if (init_date.equals("") || disconnected.equals("")
						|| interval.equals("") || username.equals("")
						|| password.equals("")) {
					Toast.makeText(SettingActivity.this, "请填写完整所有初始数据",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Nothing is saved here; saving happens only after a successful login reply in
				// `handler`.
				login(username, password);// 登录
			}
		});
	}

	/** 首次启动标记更新 */
	private void firstIn() {
		// WelcomeActivity reads "isFirstIn" with a default of true, so writing false makes later
		// launches show the info screen instead of setup.
		SharedPreferences preferences = getSharedPreferences("first_pref",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		// 存入数据
		editor.putBoolean("isFirstIn", false);
		// 提交修改
		editor.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 

		// Only result code 1 from WebActivity starts the check; other results leave the form as it
		// is.
		if (resultCode == 1) {// 考试
			// Unlike the login dialog, this one can be cancelled, and no timeout is set for this
			// request.
			_dialog = ProgressDialog.show(this, "", "检查Exam...", false, true);
			new Thread(new Runnable() {
				public void run() {
					String methodName = "checkExamStatus";
					EditText _username = (EditText) findViewById(R.id.edittext_username);
					String[] args = { _username.getText().toString() };
					String s = RequestWebService.request(methodName, args);

					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("s", s);
					message.setData(bundle);
					// A null reply becomes what 0, which `_handler` reports as a failed connection
					// instead of parsing it.
					message.what = s == null ? 0 : 1;
					_handler.sendMessage(message);
				}
			}).start();
		}
	}

	/** 存储用户信息 */
	private void saveUserInfo() {
		// The edit fields are read as TextView, which EditText extends, so the same getText()
		// works.
		TextView _init_date = (TextView) findViewById(R.id.textview_date);
		TextView _disconnected = (TextView) findViewById(R.id.edittext_disconnect);
		TextView _interval = (TextView) findViewById(R.id.edittext_interval);
		TextView _username = (TextView) findViewById(R.id.edittext_username);

		String init_date = _init_date.getText().toString();
		String disconnected = _disconnected.getText().toString();
		String interval = _interval.getText().toString();
		String username = _username.getText().toString();
		SharedPreferences preferences = getSharedPreferences("user",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("init_date", init_date);
		editor.putString("disconnected", disconnected);
		editor.putString("interval", interval);
		editor.putString("username", username);
		// commit() writes synchronously, so the values are stored before the first-run flag is
		// cleared.
		editor.commit();
		firstIn();
	}

	/** 跳转欢迎页面 */
	private void toWelcome() {
		// The extras tell WelcomeActivity to skip the version check and start the AlarmService and
		// SetAlarmService polling at once.
		finish();
		Intent intent = new Intent(SettingActivity.this, WelcomeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("if_check_version", "false");
		bundle.putString("if_start_alarmService", "true");
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
