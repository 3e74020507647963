package com.hq.alarmforedc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** The stand-in server (stubs/EdcServer.java), started once as a process, and waiting on the app. */
public class TestSupport {

	public static synchronized void startServer() throws Exception {
		URI url = URI.create(setting("url"));
		if (listening(url)) {
			return;
		}
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EdcServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/edc-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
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
		return prop.getProperty(key).trim();
	}

	private static boolean listening(URI url) {
		try (Socket socket = new Socket(url.getHost(), url.getPort())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Runs the main looper (moving its clock on) until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
