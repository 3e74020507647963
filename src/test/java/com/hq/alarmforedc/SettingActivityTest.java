/*
 * Exercises the first-run settings screen against the local server. A full form with a valid
 * account saves the preferences and opens the welcome screen. An empty field, wrong credentials or
 * an unreachable server save nothing. An account that must pass an exam is first sent to a web
 * page and is saved only once the server has seen correct answers. fillAndSave sets the date
 * through the real date picker dialog, fills the other fields and taps save; the outcomes arrive
 * asynchronously, so they are polled with waitFor.
 */
package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.hq.alarmforedc.activity.SettingActivity;
import com.hq.alarmforedc.activity.WebActivity;
import com.hq.alarmforedc.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	SettingActivity setting;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// A fresh activity for each test; setup takes it through create, start and resume.
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Picks 2026-12-05 in the date picker, fills the other fields and taps 登录并保存. */
	private void fillAndSave(String username, String password) throws Exception {
		setting.findViewById(R.id.layout_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 11 is December.
		picker.updateDate(2026, 11, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper, so the dialog's date callback has updated the screen before the
		// text fields are filled.
		TestSupport.idle();
		((EditText) setting.findViewById(R.id.edittext_disconnect)).setText("2");
		((EditText) setting.findViewById(R.id.edittext_interval)).setText("5");
		((EditText) setting.findViewById(R.id.edittext_username)).setText(username);
		((EditText) setting.findViewById(R.id.edittext_password)).setText(password);
		setting.findViewById(R.id.saveSetting).performClick();
	}

	@Test
	public void loginSavesTheSettingsAndStartsTheAlarms() throws Exception {
		fillAndSave("lisi", "654321");
		final ShadowActivity shadow = shadowOf(setting);
		// The welcome screen opens only after the server's login response has come back.
		TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent welcome = shadow.getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// From this screen the welcome screen is told to skip the version check and start the
		// alarm service, whereas logout passes true for the version check.
		assertEquals("false", welcome.getStringExtra("if_check_version"));
		assertEquals("true", welcome.getStringExtra("if_start_alarmService"));
		assertEquals("2026-12-05", TestSupport.prefs("user").getString("init_date", null));
		assertEquals("2", TestSupport.prefs("user").getString("disconnected", null));
		assertEquals("5", TestSupport.prefs("user").getString("interval", null));
		assertEquals("lisi", TestSupport.prefs("user").getString("username", null));
		// isFirstIn is read with a default of true, so false proves that it was written.
		assertFalse(TestSupport.prefs("first_pref").getBoolean("isFirstIn", true));
	}

	@Test
	public void emptyFieldStopsTheLoginAndAWrongPasswordShowsTheServersError() throws Exception {
		((EditText) setting.findViewById(R.id.edittext_username)).setText("lisi");
		((EditText) setting.findViewById(R.id.edittext_password)).setText("654321");
		// The date and number fields are still empty, so save is refused with a toast before any
		// request, and no dialog has been opened.
		setting.findViewById(R.id.saveSetting).performClick();
		assertEquals("请填写完整所有初始数据", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		fillAndSave("lisi", "wrong");
		TestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves the screen in place and stores no username.
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertNull(TestSupport.prefs("user").getString("username", null));

		// The same valid account with the server unreachable gives only the connection toast, and
		// still no username is saved.
		TestSupport.serverDown(() -> {
			fillAndSave("lisi", "654321");
			TestSupport.waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
		});
		assertNull(TestSupport.prefs("user").getString("username", null));
	}

	@Test
	public void examMustBePassedBeforeTheSettingsAreSaved() throws Exception {
		// The server requires this account to pass the exam first, so save opens WebActivity for a
		// result with request code 1 instead of the welcome screen.
		fillAndSave("zhangsan", "123456");
		final ShadowActivity shadow = shadowOf(setting);
		TestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult exam = shadow.getNextStartedActivityForResult();
		// The for-result start also shows up in the plain queue of started activities, so its
		// target is read from there.
		assertEquals(WebActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, exam.requestCode);

		ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, exam.intent).setup();
		String page = shadowOf((WebView) web.get().findViewById(R.id.webview)).getLastLoadedUrl();
		// The page is the exam address from setting.properties with the username appended.
		assertEquals(TestSupport.setting("exam") + "zhangsan", page);

		// Back without passing: the exam is still to take
		web.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back without passing ends the page with result code 1, which is fed back to the settings
		// screen on the next line.
		assertEquals(1, shadowOf(web.get()).getResultCode());
		// Each returned result makes the screen ask the server again, which is why the same step
		// behind a closed port yields the connection toast.
		shadow.receiveResult(exam.intent, 1, null);
		TestSupport.waitFor(() -> "考试未通过，继续考试".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadow.getNextStartedActivity());
		TestSupport.serverDown(() -> {
			shadow.receiveResult(exam.intent, 1, null);
			TestSupport.waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
		});

		// The page's form, answered right, then back again
		HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write("username=zhangsan&q1=1&q2=2".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		shadow.receiveResult(exam.intent, 1, null);
		TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals("考试通过", ShadowToast.getTextOfLatestToast());
		assertEquals(WelcomeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals("zhangsan", TestSupport.prefs("user").getString("username", null));
	}
}
