package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hq.alarmforedc.activity.SettingActivity;
import com.hq.alarmforedc.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void firstRunShowsVersionAndHidesDiary() {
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
		TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
