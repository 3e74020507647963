/*
 * Drives the logout screen under Robolectric against the local server process. With a user logged
 * in and both polling services scheduled, it first tries logout with the server unreachable, then
 * with a wrong password, and checks that the user and both schedules survive. It then logs out
 * with the right password and checks the jump to the welcome screen, the cancelled schedules, the
 * stopped services and the cleared preferences. Each step relies on the state the one before it
 * left.
 */
package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.hq.alarmforedc.activity.LogoutActivity;
import com.hq.alarmforedc.activity.WelcomeActivity;
import com.hq.alarmforedc.service.AlarmService;
import com.hq.alarmforedc.service.SetAlarmService;
import com.hq.alarmforedc.util.PollingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

	@Test
	public void aWrongPasswordKeepsTheUserAndTheRightOneLogsOut() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedIn("lisi");
		Application app = RuntimeEnvironment.getApplication();
		// Schedules both services as a logged-in session would, so the later counts of two and
		// then zero show what logout cancels.
		PollingUtils.startPollingService(app, 60, AlarmService.class, "com.hq.alarmforedc.service.AlarmService");
		PollingUtils.startPollingService(app, 300, SetAlarmService.class, "com.hq.alarmforedc.service.SetAlarmService");
		LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		((EditText) logout.findViewById(R.id.account)).setText("lisi");
		((EditText) logout.findViewById(R.id.password)).setText("wrong");
		// Inside serverDown every HTTP connection goes to a closed local port, so this click can
		// only end in the connection-failure toast. The normal proxy is back before the next
		// click.
		TestSupport.serverDown(() -> {
			logout.findViewById(R.id.button_logout).performClick();
			TestSupport.waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
		});
		logout.findViewById(R.id.button_logout).performClick();
		TestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("lisi", TestSupport.prefs("user").getString("username", null));
		// Two entries, keyed by class name, mean that neither failed attempt cancelled a polling
		// schedule.
		assertEquals(2, TestSupport.scheduledServices().size());

		((EditText) logout.findViewById(R.id.password)).setText("654321");
		logout.findViewById(R.id.button_logout).performClick();
		final ShadowActivity shadow = shadowOf(logout);
		TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent welcome = shadow.getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertEquals("true", welcome.getStringExtra("if_check_version"));
		assertEquals(0, TestSupport.scheduledServices().size());
		// Stopped services are dequeued in the order they were stopped, so these two lines also
		// fix that order.
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(SetAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(TestSupport.prefs("user").getString("username", null));
		assertTrue(TestSupport.prefs("first_pref").getBoolean("isFirstIn", false));
	}
}
