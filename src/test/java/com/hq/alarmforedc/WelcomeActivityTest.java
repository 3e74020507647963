/*
 * Robolectric tests launch WelcomeActivity four ways: with the "if_check_version" extra, with the
 * server up, with it down, and with a logged-in user whose alarm times are polled. Tests that need
 * the server or a login set it up through TestSupport before building the activity. Results that
 * arrive off the main thread are awaited with waitFor or thread joins before anything is asserted.
 */
package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hq.alarmforedc.activity.SettingActivity;
import com.hq.alarmforedc.activity.WelcomeActivity;
import com.hq.alarmforedc.service.AlarmService;
import com.hq.alarmforedc.service.SetAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void firstRunShowsVersionAndHidesDiary() {
		// The extra is put as the String "false", not a boolean, and this test starts no server.
		Intent intent = new Intent().putExtra("if_check_version", "false");
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		assertEquals("电子日志(IBS) V1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.ediary).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.info).getVisibility());
	}

	@Test
	public void firstRunPassesVersionCheckAndOpensSetting() throws Exception {
		TestSupport.startServer();
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(activity);
		// The check's outcome arrives later, so the test polls for it. peekNextStartedActivity
		// leaves the intent queued, so getNextStartedActivity below still returns it.
		TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withTheServerDownTheVersionCheckSaysSo() throws Exception {
		TestSupport.serverDown(() -> {
			WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			// The toast is the only sign of failure, and no screen may have been started after it.
			TestSupport.waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(activity).getNextStartedActivity());
		});
	}

	@Test
	public void alarmTimesArePolledAndShown() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedIn("lisi");
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("当前用户:lisi", text(activity, R.id.username));
		TestSupport.waitFor(() -> TestSupport.scheduledServices().containsKey(SetAlarmService.class.getName()));
		// The stored value for AlarmService is 60 * 1000 = 60000.
		assertEquals(Long.valueOf(60 * 1000L), TestSupport.scheduledServices().get(AlarmService.class.getName()));

		// AlarmManager's start of AlarmService
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		// The times are fetched on that thread, so joining it and then idling lets posted UI
		// updates run before the views are read.
		TestSupport.joinThreads(AlarmService.class.getName() + "$GetAlarmTimeThread");
		TestSupport.idle();
		assertEquals("VisitDate:2026-12-01", text(activity, R.id.visit_date));
		assertEquals("AlarmTime:08:00,12:00-13:00,22:00-06:00:00", text(activity, R.id.alarm_time));
		// The stored pattern differs from the shown one: "08:00" is kept as "08:00:00".
		assertEquals("08:00:00,12:00:00-13:00:00,22:00:00-06:00:00", TestSupport.prefs("alarm").getString("time", null));
	}

	private static String text(WelcomeActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
