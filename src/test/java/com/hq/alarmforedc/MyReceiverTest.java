/*
 * Tests how the app reacts to connectivity and boot broadcasts. An outage schedules a one-hour
 * alarm that later starts the music and posts a notification. A reconnect cancels that alarm and
 * uploads the forms queued offline in the local database, with one upload at a time and a failed
 * one retried. Boot schedules the polling services again. Forms are queued with FormActivityTest's
 * helpers, and each test starts from loggedIn, which clears the shared DatabaseHelper so the queue
 * counts start from this test's own database.
 */
package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.hq.alarmforedc.activity.FolderActivity;
import com.hq.alarmforedc.activity.FormActivity;
import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.service.AlarmService;
import com.hq.alarmforedc.service.DataService;
import com.hq.alarmforedc.service.MusicService;
import com.hq.alarmforedc.service.NetOffAlarmService;
import com.hq.alarmforedc.service.SetAlarmService;
import com.hq.alarmforedc.util.DatabaseHelper;
import com.hq.alarmforedc.util.RequestWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

	@Before
	public void setUp() throws Exception {
		// startServer returns at once if something already answers on the server's port, so only
		// the first test pays for the start.
		TestSupport.startServer();
		TestSupport.loggedIn("wangwu");
	}

	/**
	 * The toast each upload test waits for once a queued upload has been saved on the server.
	 */
	static final String UPLOADED = "本地数据已成功保存至服务器";

	/** Fills a form and sends it offline: it waits in the queue. */
	private static void queue(String folder) throws Exception {
		// The form is opened and filled while online, and the network is dropped just before
		// submit, so the submission itself is what lands in the queue.
		TestSupport.setOnline(true);
		Activity form = FormActivityTest.open(FormActivity.class, folder);
		FormActivityTest.fillWithoutStool(form);
		TestSupport.setOnline(false);
		FormActivityTest.submit(form);
	}

	/**
	 * Counts the rows of blog whose ifSaved is the string '0', that is, the forms not yet
	 * uploaded. A count query always yields one row, so moveToFirst needs no check.
	 */
	private static int queued() {
		Cursor c = DatabaseHelper.getInstance(MyApplication.getInstance()).getReadableDatabase()
				.rawQuery("select count(*) from blog where ifSaved = '0'", null);
		c.moveToFirst();
		return c.getInt(0);
	}

	/** The system's connectivity broadcast, after the network went up or down. */
	private static void networkChanges(boolean online) {
		TestSupport.setOnline(online);
		// The intent carries no extras, so the network state the app sees comes only from
		// setOnline. idle then runs the main looper so the broadcast has been handled before this
		// returns.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.idle();
	}

	@Test
	public void aLongOutageRingsTheAlarm() throws Exception {
		networkChanges(false);
		// Only the stored format, yyyy-MM-dd HH:mm:ss, is checked, since the clock value differs
		// on each run.
		assertTrue(TestSupport.prefs("net").getString("last_disconnected_time", "")
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm outage = alarms.peekNextScheduledAlarm();
		assertEquals(NetOffAlarmService.class.getName(), shadowOf(outage.operation).getSavedIntent().getComponent().getClassName());
		// The trigger should be one hour (3 600 000 ms) of elapsed realtime ahead, with 1000 ms
		// allowed either way for the time spent between scheduling and this check.
		assertEquals(3600 * 1000L, outage.triggerAtTime - SystemClock.elapsedRealtime(), 1000);

		// The alarm goes off
		Robolectric.buildService(NetOffAlarmService.class).create().startCommand(0, 1);
		TestSupport.joinThreads(NetOffAlarmService.class.getName() + "$NetOffAlarmThread");
		assertEquals(MusicService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("断网超时", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void aReconnectCancelsTheOutageAlarmAndUploadsTheQueuedForms() throws Exception {
		FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
		// Each pass queues one form: online to open and fill it, offline to submit it.
		for (int position : new int[] {10, 11}) {
			TestSupport.setOnline(true);
			FormActivity form = FormActivityTest.openForm(folders, position);
			FormActivityTest.fillWithoutStool(form);
			TestSupport.setOnline(false);
			FormActivityTest.submit(form);
		}
		// The service is created but not started, so only its onCreate runs before the broadcasts.
		Robolectric.buildService(DataService.class).create();
		// Down and then up: the down broadcast schedules the outage alarm, which the up broadcast
		// must cancel, as checked below.
		networkChanges(false);
		networkChanges(true);
		TestSupport.waitFor(() -> "本地数据已成功保存至服务器".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(TestSupport.scheduledServices().containsKey(NetOffAlarmService.class.getName()));
		Cursor c = DatabaseHelper.getInstance(MyApplication.getInstance()).getReadableDatabase()
				.rawQuery("select count(*), sum(ifSaved) from blog", null);
		c.moveToFirst();
		// Two rows, and sum(ifSaved) = 2 means each of them is marked saved, so none is left in
		// the queue.
		assertEquals(2, c.getInt(0));
		assertEquals(2, c.getInt(1));
		// Asks the server itself, through the app's request helper, whether both forms arrived;
		// each of their folders now carries flag 1.
		String list = RequestWebService.request("listFolders", new String[] {"wangwu"});
		assertTrue(list.contains("\"oid\":\"F11\",\"name\":\"第11天\",\"flag\":\"1\""));
		assertTrue(list.contains("\"oid\":\"F12\",\"name\":\"第12天\",\"flag\":\"1\""));
	}

	@Test
	public void aFormQueuedDuringAnUploadWaitsForTheNext() throws Exception {
		queue("F09");
		final Activity second = FormActivityTest.open(FormActivity.class, "F10");
		FormActivityTest.fillWithoutStool(second);
		// As the network returns the second form is sent; when it is saved, the upload of the
		// first has started and the network is gone again
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			// Listens for the app's own com.hq.alarmforedc.service.MyReceiver broadcast, so these
			// steps run at the moment the app sends it during the reconnect.
			@Override
			public void onReceive(Context context, Intent intent) {
				// Posted rather than run now, so the network drops only after the save click and
				// its dialog below have run synchronously in this callback.
				new Handler(Looper.getMainLooper()).post(() -> TestSupport.setOnline(false));
				second.findViewById(R.id.layout_save).performClick();
				// Presses the positive button of the dialog that the save click just opened.
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}, new IntentFilter("com.hq.alarmforedc.service.MyReceiver"));
		Robolectric.buildService(DataService.class).create();
		networkChanges(true);
		TestSupport.waitFor(() -> ShadowToast.showedToast(UPLOADED));
		// Exactly one row is still unsaved: the second form, queued while the first upload was
		// running, waits for the next reconnect.
		assertEquals(1, queued());
	}

	@Test
	public void oneUploadAtATimeAndAFailedOneIsRetried() throws Exception {
		queue("F13");
		Robolectric.buildService(DataService.class).create();
		TestSupport.serverDown(() -> {
			// The reconnect inside serverDown makes the upload fail against the closed port, so
			// the form stays queued, as the count of 1 below confirms.
			networkChanges(true);
			TestSupport.waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
		});
		assertEquals(1, queued());

		// Two reconnects before the upload ends: 网络已连接 twice, one upload
		ShadowToast.reset();
		TestSupport.setOnline(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Two broadcasts with no idle between them, so the second arrives while the first upload
		// may still be running.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> ShadowToast.showedToast(UPLOADED));
		// Sleeps and idles once more, so a second upload would have had time to show its toast
		// before the count.
		Thread.sleep(500);
		TestSupport.idle();
		// 2 reconnect toasts + 1 upload toast = 3; a second upload would add a fourth.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(0, queued());
	}

	@Test
	public void afterBootThePollingStartsAgain() {
		// Boot should schedule AlarmService every 60 000 ms and SetAlarmService every 300 000 ms,
		// the same periods LogoutActivityTest passes in seconds.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle();
		Map<String, Long> polled = TestSupport.scheduledServices();
		assertEquals(Long.valueOf(60 * 1000L), polled.get(AlarmService.class.getName()));
		assertEquals(Long.valueOf(5 * 60 * 1000L), polled.get(SetAlarmService.class.getName()));
	}
}
