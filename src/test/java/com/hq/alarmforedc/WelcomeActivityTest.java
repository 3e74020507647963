package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.hq.alarmforedc.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
