/*
 * Runs the launcher activity under Robolectric and prints what it shows. launch finds the
 * MAIN/LAUNCHER activity in the manifest, builds it, sets it up and prints its visible text. It
 * then polls for up to 15 s, moving the main looper forward in 100 ms steps and printing new
 * toasts, until the activity starts another activity. toastsShown carries over between printToasts
 * calls, so each toast is printed once.
 */
package com.hq.alarmforedc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The app's start: Robolectric plays Android's part. It launches the manifest's MAIN/LAUNCHER
 * activity, lets it work against the stand-in server (start `java stubs/EdcServer.java` first), and
 * prints what the screen shows, the toasts, and the activity it moves on to.
 * Run with `mvn -q test -Dtest=AppLauncher`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	private int toastsShown = 0;

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first matching activity is used; get(0) throws if the manifest declares none.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(app, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();
		System.out.println("== " + launcher.activityInfo.name);
		printScreen(activity.getWindow().getDecorView());
		long end = System.currentTimeMillis() + 15000;
		Intent next = null;
		// Each step both sleeps and idles: the sleep gives other threads real time, and idleFor
		// runs the main-thread messages due within the next 100 ms.
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			printToasts(app);
			next = shadowOf(activity).getNextStartedActivity();
		}
		printToasts(app);
		System.out.println("== moved on to: " + (next == null ? "(none)" : next.getComponent() != null
				? next.getComponent().getClassName() : next.toString()));
	}

	private void printScreen(View view) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printScreen(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private void printToasts(Application app) {
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++) {
			// The toast's text is read by reflection from a field of its shadow.
			Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text");
			System.out.println("  [toast] " + text);
		}
	}
}
