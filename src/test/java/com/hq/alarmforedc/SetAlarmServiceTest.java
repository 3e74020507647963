/*
 * Checks when one polling run of SetAlarmService decides to ring. Each check writes the alarm
 * date, the time spec and the user's init date into preferences, then reports whether the music
 * service was started. The date constants are formatted from the wall clock when the class loads.
 * The extreme times 00:00:00 and 23:59:59 make "already passed" and "not yet passed" hold at
 * almost any moment of the run. A last test follows one ring through the screen service, the
 * notification and the stop button on the welcome screen.
 */
package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hq.alarmforedc.activity.WelcomeActivity;
import com.hq.alarmforedc.service.MusicService;
import com.hq.alarmforedc.service.ScreenService;
import com.hq.alarmforedc.service.SetAlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmServiceTest {

	/**
	 * Milliseconds in a day: 24 × 3600 × 1000 = 86 400 000.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Shifted one day either way from now and formatted in the machine's default time zone.
	 */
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
		// Clears earlier starts, so getNextStartedService sees only what this run starts.
		app.clearStartedServices();
		Robolectric.buildService(SetAlarmService.class).create().startCommand(0, 1);
		// The decision is made on the service's worker thread. Joining it, for up to 20 s, makes
		// the list of started services final before it is read.
		TestSupport.joinThreads(SetAlarmService.class.getName() + "$SetAlarmThread");
		Intent started = app.getNextStartedService();
		// Only the first service started counts, and null means nothing was started.
		return started != null && started.getComponent().getClassName().equals(MusicService.class.getName());
	}

	@Test
	public void noAlarmDateFallsBackToTheUsersInitDate() throws Exception {
		// With an empty alarm date the init date decides: 23:59:59 yesterday has passed, but
		// 23:59:59 today has not.
		assertTrue(rings("", LATEST, YESTERDAY));
		assertFalse(rings("", LATEST, TODAY));
	}

	@Test
	public void timesRingInsideTheirWindowFromTheAlarmDateOn() throws Exception {
		// A start-only time: on the date once it has passed, after the date all day
		assertTrue(rings(TODAY, EARLIEST, TODAY));
		assertFalse(rings(TODAY, LATEST, TODAY));
		assertTrue(rings(YESTERDAY, LATEST, TODAY));
		assertFalse(rings(TOMORROW, EARLIEST, TODAY));
		// A start-end window: only inside it, from the date on; the first entry that matches rings
		String all = EARLIEST + "-" + LATEST;
		// Picks a window in the other half of the day. At 09:00 it is 12:00:00-23:00:00, and at
		// 15:00 it is 00:00:00-11:00:00, so it never contains the current time.
		String outside = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? "12:00:00-23:00:00" : "00:00:00-11:00:00";
		assertTrue(rings(TODAY, all, TODAY));
		assertFalse(rings(TODAY, outside, TODAY));
		assertFalse(rings(YESTERDAY, outside, TODAY));
		// Entries are comma-separated. The first misses and the second covers the whole day, so
		// the run rings.
		assertTrue(rings(YESTERDAY, outside + "," + all, TODAY));
		assertFalse(rings(TOMORROW, all, TODAY));
		// A window past midnight: on the date only its evening side, after the date its morning side too
		String pastMidnight = LATEST + "-23:59:58";
		assertFalse(rings(TODAY, pastMidnight, TODAY));
		assertTrue(rings(YESTERDAY, pastMidnight, TODAY));
	}

	@Test
	public void ringingShowsTheStopButtonUntilTheMusicStops() throws Exception {
		TestSupport.loggedIn("lisi");
		Intent noCheck = new Intent().putExtra("if_check_version", "false");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, noCheck).setup().get();
		// Rings from 00:00:00 yesterday, so the notification text below is that date and time.
		assertTrue(rings(YESTERDAY, EARLIEST, TODAY));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// After the music start, the screen service is started once and stopped once.
		assertEquals(ScreenService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(ScreenService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(YESTERDAY + " 00:00:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The music service that it started (Robolectric has no decoder: it is told the sound's length)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<MusicService> music = Robolectric.buildService(MusicService.class).create().startCommand(0, 1);
		TestSupport.idle();
		TextView stop = (TextView) welcome.findViewById(R.id.stopAlarm);
		// The welcome screen shows the stop button while the music service is running.
		assertEquals(View.VISIBLE, stop.getVisibility());
		stop.performClick();
		// The tap only asks the service to stop, and Robolectric does not destroy it, so the test
		// destroys it itself before checking that the button is hidden.
		assertEquals(MusicService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		music.destroy();
		TestSupport.idle();
		assertEquals(View.GONE, stop.getVisibility());
	}
}
