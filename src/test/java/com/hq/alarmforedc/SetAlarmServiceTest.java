package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.hq.alarmforedc.service.MusicService;
import com.hq.alarmforedc.service.SetAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmServiceTest {

	static final long DAY = 24 * 3600 * 1000L;
	static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd");
	static final String YESTERDAY = DATE.format(new Date(System.currentTimeMillis() - DAY));
	static final String TODAY = DATE.format(new Date());
	static final String TOMORROW = DATE.format(new Date(System.currentTimeMillis() + DAY));
	/** Start times before and after now (but in the first or last second of a day). */
	static final String EARLIEST = "00:00:00", LATEST = "23:59:59";

	/** One polling start of SetAlarmService: does it start the music? */
	private boolean rings(String alarmDate, String time, String initDate) throws Exception {
		TestSupport.prefs("alarm").edit().putString("date", alarmDate).putString("time", time).commit();
		TestSupport.prefs("user").edit().putString("init_date", initDate).commit();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStartedService() != null) {
		}
		Robolectric.buildService(SetAlarmService.class).create().startCommand(0, 1);
		TestSupport.joinThreads(SetAlarmService.class.getName() + "$SetAlarmThread");
		Intent started = app.getNextStartedService();
		return started != null && started.getComponent().getClassName().equals(MusicService.class.getName());
	}

	@Test
	public void noAlarmDateFallsBackToTheUsersInitDate() throws Exception {
		assertEquals(true, rings("", LATEST, YESTERDAY));
		assertEquals(false, rings("", LATEST, TODAY));
	}
}
