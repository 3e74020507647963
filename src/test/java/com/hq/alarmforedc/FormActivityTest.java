package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.activity.FolderActivity;
import com.hq.alarmforedc.activity.FormActivity;
import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/** Opens the folder at that position from FolderActivity, and waits for the form to load. */
	static FormActivity openForm(FolderActivity folders, int position) throws Exception {
		final ListView list = (ListView) folders.findViewById(R.id.list_folder);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(position);
		ShadowActivity.IntentForResult opened = shadowOf(folders).peekNextStartedActivityForResult();
		FormActivity form = Robolectric.buildActivity(FormActivity.class, opened.intent).setup().get();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return form;
	}

	/** Taps a choice row and picks the item at that index from its list. */
	static void pick(FormActivity form, int layoutId, int index) {
		form.findViewById(layoutId).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** Answers every question of a day without stool: no rows to fill. */
	static void fillWithoutStool(FormActivity form) {
		((TextView) form.findViewById(R.id.textview_date)).setText("2026-12-10");
		pick(form, R.id.layout_ftqd, 3);
		pick(form, R.id.layout_fz, 1);
		((RadioGroup) form.findViewById(R.id.radioGroup_sfpb)).check(R.id.radio0);
		((RadioGroup) form.findViewById(R.id.radioGroup_sfyy)).check(R.id.radio0);
		((RadioGroup) form.findViewById(R.id.radioGroup_ywblsj)).check(R.id.radio0);
	}

	/** Taps 提交 and confirms. */
	static void submit(FormActivity form) throws Exception {
		form.findViewById(R.id.layout_save).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void offlineSaveReturnsTwoAndTheFolderIsMarkedSubmitted() throws Exception {
		TestSupport.loggedIn("wangwu");
		FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
		FormActivity form = openForm(folders, 0);
		fillWithoutStool(form);
		TestSupport.setOnline(false);
		submit(form);

		assertTrue(form.isFinishing());
		assertEquals(2, shadowOf(form).getResultCode());
		shadowOf(folders).receiveResult(shadowOf(folders).getNextStartedActivityForResult().intent, 2, null);
		Cursor c = DatabaseHelper.getInstance(MyApplication.getInstance()).getReadableDatabase()
				.rawQuery("select folders from folder where username = ?", new String[] {"wangwu"});
		c.moveToFirst();
		JSONArray list = JSONObject.parseArray(JSONObject.parseObject(c.getString(0)).getString("list"));
		assertEquals("1", list.getJSONObject(0).getString("flag"));
		assertEquals("0", list.getJSONObject(1).getString("flag"));
	}
}
