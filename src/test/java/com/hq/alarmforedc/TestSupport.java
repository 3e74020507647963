/*
 * Static helpers shared by the Robolectric tests. They set the device state a test needs (a
 * logged-in user, the mobile network up or down) and read back what the app left behind
 * (preferences, scheduled alarms). They also start the local HTTP server process once per JVM,
 * with its address taken from src/main/resources/setting.properties, and let a test wait on the
 * main looper or on worker threads. serverDown swaps the JVM-wide default ProxySelector while its
 * steps run, so it affects every HTTP connection made meanwhile by any thread.
 */
package com.hq.alarmforedc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.hq.alarmforedc.util.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The stand-in server (stubs/EdcServer.java), started once as a process; the device's state (user,
 * network); waiting on the app.
 */
public class TestSupport {

	/** A user as SettingActivity leaves one behind, with a database of this test's own. */
	public static void loggedIn(String username) {
		// Clears DatabaseHelper's static mInstance, so the next getInstance builds a helper for
		// this test's application rather than reusing one from an earlier test.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
		// init_date, interval and disconnected are written as strings, the way the settings screen
		// stores them.
		prefs("user").edit().putString("username", username).putString("init_date", "2026-12-01")
				.putString("interval", "5").putString("disconnected", "1").commit();
		prefs("first_pref").edit().putBoolean("isFirstIn", false).commit();
	}

	public static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The mobile network up or down (Robolectric's wifi is down). */
	public static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only TYPE_MOBILE is replaced, and it is marked available even when disconnected. The
		// detailed state and the state always agree: CONNECTED with CONNECTED, or DISCONNECTED
		// with DISCONNECTED.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true,
				online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The services that AlarmManager is to start, with their repeat intervals (ms; 0: once). */
	public static Map<String, Long> scheduledServices() {
		AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Keyed by the target service's class, so two alarms for the same service collapse into
		// one entry, and the last one listed wins.
		Map<String, Long> services = new HashMap<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			services.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.interval);
		}
		return services;
	}

	public static void idle() {
		// Runs the main looper's pending tasks that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's worker threads of that class to end. */
	public static void joinThreads(String className) throws InterruptedException {
		// Matches each live thread by its runtime class name, so a nested class must be given with
		// $. A thread that has already ended is not listed, and each join gives up after 20 000 ms
		// without failing.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals(className)) {
				thread.join(20000);
			}
		}
	}

	/**
	 * synchronized, so two callers in this JVM cannot both find the port closed and start two
	 * servers.
	 */
	public static synchronized void startServer() throws Exception {
		URI url = URI.create(setting("url"));
		// A server already listening, whether from an earlier test or from another run, is reused.
		if (listening(url)) {
			return;
		}
		// Runs the Java source file directly with the same JDK as the tests; its output and errors
		// go to target/edc-server.log.
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EdcServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/edc-server.log")).start();
		// The server process is destroyed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls up to 300 times, 100 ms apart, which is about 30 s, before giving up.
		for (int i = 0; i < 300 && !listening(url); i++) {
			Thread.sleep(100);
		}
		if (!listening(url)) {
			throw new IllegalStateException("the stand-in server did not start: see target/edc-server.log");
		}
	}

	static String setting(String key) throws IOException {
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/resources/setting.properties")) {
			prop.load(in);
		}
		// The file is read afresh on every call. For a missing key getProperty returns null, and
		// trim then throws NullPointerException.
		return prop.getProperty(key).trim();
	}

	private static boolean listening(URI url) {
		// A plain TCP connect is the readiness check; any refused or failed connection counts as
		// not listening.
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps with the server out of reach, as when it is down: every HTTP connection is refused. */
	public static void serverDown(Steps steps) throws Exception {
		final int closed;
		// Binds an ephemeral port and closes it at once, leaving a local port with nothing
		// listening, so proxy connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// Kept so the JVM-wide default can be put back afterwards.
		ProxySelector normal = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every URI, whatever its host, is routed through the closed port as an HTTP
				// proxy.
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			steps.run();
		} finally {
			// Restored in finally, so a failing step does not cut later tests off from the server.
			ProxySelector.setDefault(normal);
		}
	}

	/** Runs the main looper (moving its clock on) until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is on the wall clock, 20 000 ms from now, and does not depend on the looper
		// clock that idleFor advances.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			// Each round sleeps 20 ms of real time, leaving worker threads time to run, and moves
			// the looper 100 ms on. Looper time therefore runs ahead of real time, and delayed
			// posts fire sooner than they would on a device.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
