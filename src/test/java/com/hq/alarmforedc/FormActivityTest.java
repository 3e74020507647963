/*
 * Tests the two diary screens, FormActivity and OCRFormActivity, against the server started in
 * setUp. The tests cover loading, the save check's lists of missing and should-be-blank answers,
 * refusing No while dependent data is filled, offline and online saving, the messages shown while
 * the server is down, and rebinding rows. Helpers drive the UI as a user would: open and openForm
 * start a screen and wait for its dialog to close, pick and check answer questions, fillRow fills
 * a stool row, and submit taps save and confirms. Several tests loop over SCREENS together with
 * the matching USERS entry, so both screens must behave alike.
 */
package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.activity.FolderActivity;
import com.hq.alarmforedc.activity.FormActivity;
import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.activity.OCRFormActivity;
import com.hq.alarmforedc.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/** The two diary screens, and a user on each one's diary version. */
	static final List<Class<? extends Activity>> SCREENS = Arrays.asList(FormActivity.class, OCRFormActivity.class);
	/**
	 * USERS[i] is the user logged in for SCREENS.get(i), so the two must stay in the same order.
	 */
	static final String[] USERS = {"wangwu", "zhaoliu"};

	/** Starts the screen on a folder (F01 … F14, not a weekly one) with FolderActivity's extras, and waits for the form to load. */
	static Activity open(Class<? extends Activity> screen, String folder) throws Exception {
		// The folder name is derived from the code: "F09" gives the substring "09", which parses
		// to 9 and yields "第9天". flag "0" marks the folder as not yet submitted.
		Intent extras = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("folderoid", folder)
				.putExtra("foldername", "第" + Integer.parseInt(folder.substring(1)) + "天").putExtra("flag7", "true")
				.putExtra("flag", "0");
		Activity form = Robolectric.buildActivity(screen, extras).setup().get();
		// The form counts as loaded once the latest dialog, the one shown while loading, has
		// closed.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		TestSupport.idle();
		return form;
	}

	/** Opens the folder at that position from FolderActivity, and waits for the form to load. */
	static FormActivity openForm(FolderActivity folders, int position) throws Exception {
		final ListView list = (ListView) folders.findViewById(R.id.list_folder);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(position);
		// peek leaves the started intent in place, so a later getNextStartedActivityForResult in a
		// test still finds it.
		ShadowActivity.IntentForResult opened = shadowOf(folders).peekNextStartedActivityForResult();
		// The form is built from the exact intent that FolderActivity started, so it receives that
		// folder's real extras.
		FormActivity form = Robolectric.buildActivity(FormActivity.class, opened.intent).setup().get();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return form;
	}

	/** Taps a choice row and picks the item at that index from its list. */
	static void pick(Activity form, int layoutId, int index) {
		form.findViewById(layoutId).performClick();
		// The choice row opens an AlertDialog list, and clickOnItem picks by an index counted from
		// 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** Answers every question of a day without stool: no rows to fill. */
	static void fillWithoutStool(Activity form) {
		((TextView) form.findViewById(R.id.textview_date)).setText("2026-12-10");
		// Strength index 3 reads back as "3", and bloating index 1 as "2=…", one more than the
		// index. radio0 is the No answer in each group, and it hides that group's follow-up
		// fields.
		pick(form, R.id.layout_ftqd, 3);
		pick(form, R.id.layout_fz, 1);
		check(form, R.id.radioGroup_sfpb, R.id.radio0);
		check(form, R.id.radioGroup_sfyy, R.id.radio0);
		check(form, R.id.radioGroup_ywblsj, R.id.radio0);
	}

	static View row(Activity form, int i) {
		// getChildAt indexes the rows currently laid out in the list, not adapter positions.
		return ((ListView) form.findViewById(R.id.list_paibian)).getChildAt(i);
	}

	/** Fills stool row i as the time picker and the two spinners would. */
	static void fillRow(Activity form, int i, String time) {
		((TextView) row(form, i).findViewById(R.id.pbsj)).setText(time);
		((Spinner) row(form, i).findViewById(R.id.pbjpg)).setSelection(2);
		((Spinner) row(form, i).findViewById(R.id.fbxz)).setSelection(4);
	}

	static void check(Activity form, int groupId, int radioId) {
		((RadioGroup) form.findViewById(groupId)).check(radioId);
		// Idling runs any main-thread work the change listener queued before the test looks at the
		// result.
		TestSupport.idle();
	}

	/** The text of the hint dialog shown last. */
	static String suggestion() {
		// Reads the text of the hint built by DialogUtil.suggestion, through its tipTextView.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tipTextView)).getText().toString();
	}

	/** Taps 提交 and confirms. */
	static void submit(Activity form) throws Exception {
		form.findViewById(R.id.layout_save).performClick();
		// The confirmation dialog's positive button is tapped, then the main looper is drained so
		// the save's main-thread steps run.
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
		// Offline, save ends the form at once with result 2.
		assertEquals(2, shadowOf(form).getResultCode());
		// Handing result 2 back to FolderActivity must mark folder 0 with flag "1" in the cached
		// folder JSON.
		shadowOf(folders).receiveResult(shadowOf(folders).getNextStartedActivityForResult().intent, 2, null);
		Cursor c = DatabaseHelper.getInstance(MyApplication.getInstance()).getReadableDatabase()
				.rawQuery("select folders from folder where username = ?", new String[] {"wangwu"});
		c.moveToFirst();
		JSONArray list = JSONObject.parseArray(JSONObject.parseObject(c.getString(0)).getString("list"));
		assertEquals("1", list.getJSONObject(0).getString("flag"));
	}

	@Test
	public void onlineSaveSendsTheFormAndItLoadsBackFromTheServer() throws Exception {
		TestSupport.loggedIn("wangwu");
		FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
		FormActivity form = openForm(folders, 1);
		((TextView) form.findViewById(R.id.textview_date)).setText("2026-12-11");
		pick(form, R.id.layout_ftqd, 5);
		pick(form, R.id.layout_fz, 2);
		check(form, R.id.radioGroup_sfpb, R.id.radio1);
		pick(form, R.id.layout_pbpl, 1);
		fillRow(form, 0, "08:30");
		fillRow(form, 1, "19:05");
		check(form, R.id.radioGroup_sfyy, R.id.radio1);
		((EditText) form.findViewById(R.id.edittext_jl)).setText("2");
		check(form, R.id.radioGroup_ywblsj, R.id.radio0);
		submit(form);
		// Online, the save goes to the server, so the test waits for the form to finish and then
		// expects result 1 and the saved toast.
		TestSupport.waitFor(form::isFinishing);
		assertEquals(1, shadowOf(form).getResultCode());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		// Reopened, blanked and refreshed: the server's copy
		Intent opened = shadowOf(folders).getNextStartedActivityForResult().intent;
		FormActivity again = Robolectric.buildActivity(FormActivity.class, opened).setup().get();
		TestSupport.idle();
		((TextView) again.findViewById(R.id.textview_date)).setText("");
		// The date is blanked before the refresh, so the date that appears can only come from the
		// server's copy.
		again.findViewById(R.id.refresh).performClick();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		TestSupport.idle();
		assertEquals("2026-12-11", ((TextView) again.findViewById(R.id.textview_date)).getText().toString());
		assertEquals("5", ((TextView) again.findViewById(R.id.spinner_ftqd)).getText().toString());
		assertEquals("3=有点儿", ((TextView) again.findViewById(R.id.spinner_fz)).getText().toString());
		assertEquals(R.id.radio1, ((RadioGroup) again.findViewById(R.id.radioGroup_sfpb)).getCheckedRadioButtonId());
		// Frequency index 1 comes back as "2=2 次/日", again one more than the index, like bloating
		// index 2 shown as "3=…".
		assertEquals("2=2 次/日", ((TextView) again.findViewById(R.id.spinner_pbpl)).getText().toString());
		assertEquals("19:05", ((TextView) row(again, 1).findViewById(R.id.pbsj)).getText().toString());
		// The stool form selection 4 set by fillRow must survive the round trip unchanged.
		assertEquals(4, ((Spinner) row(again, 1).findViewById(R.id.fbxz)).getSelectedItemPosition());
		assertEquals("", ((TextView) row(again, 2).findViewById(R.id.pbsj)).getText().toString());
		assertEquals("2", ((EditText) again.findViewById(R.id.edittext_jl)).getText().toString());
		assertEquals(R.id.radio0, ((RadioGroup) again.findViewById(R.id.radioGroup_ywblsj)).getCheckedRadioButtonId());
	}

	@Test
	public void ocrFormSendsItsOwnFieldCodes() throws Exception {
		// zhaoliu's study uses OCRFormActivity's diary; nothing of 第9天 is cached
		TestSupport.loggedIn("zhaoliu");
		Activity form = open(OCRFormActivity.class, "F09");
		// This screen shows four stool rows numbered from 第1次; the fourth exists and starts empty.
		assertEquals(4, ((ListView) form.findViewById(R.id.list_paibian)).getAdapter().getCount());
		assertEquals("第4次", ((TextView) row(form, 3).findViewById(R.id.no)).getText().toString());
		assertEquals("", ((TextView) row(form, 3).findViewById(R.id.pbsj)).getText().toString());
		fillWithoutStool(form);
		submit(form);
		TestSupport.waitFor(form::isFinishing);
		assertEquals(1, shadowOf(form).getResultCode());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		Activity again = open(OCRFormActivity.class, "F09");
		((TextView) again.findViewById(R.id.spinner_fz)).setText("");
		// After the refresh the fields must match what fillWithoutStool chose: bloating index 1 as
		// "2=…", strength "3", and No on stool.
		again.findViewById(R.id.refresh).performClick();
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("2=几乎不", ((TextView) again.findViewById(R.id.spinner_fz)).getText().toString());
		assertEquals("3", ((TextView) again.findViewById(R.id.spinner_ftqd)).getText().toString());
		assertEquals(R.id.radio0, ((RadioGroup) again.findViewById(R.id.radioGroup_sfpb)).getCheckedRadioButtonId());
	}

	@Test
	public void saveCheckListsWhatIsMissingAndWhatShouldStayBlank() throws Exception {
		TestSupport.loggedIn("wangwu");
		FormActivity form = openForm(Robolectric.buildActivity(FolderActivity.class).setup().get(), 6);
		form.findViewById(R.id.fbxz).performClick();
		// Tapping the stool form spinner opens the chart dialog from DialogUtil.showImage.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.image));
		form.findViewById(R.id.layout_save).performClick();
		// An untouched form lists every required question in screen order, each in brackets,
		// followed by a newline.
		assertEquals("以下内容未填写：\n【日期】【腹痛强度】【腹胀】【今日是否有排便】【总体症状缓解程度】"
				+ "【您今天是否服用了蒙脱石散】【今日是否有其它不适】\n", suggestion());

		((TextView) form.findViewById(R.id.textview_date)).setText("2026-12-11");
		pick(form, R.id.layout_ftqd, 2);
		pick(form, R.id.layout_fz, 2);
		pick(form, R.id.layout_ztzzhjcd, 3);
		check(form, R.id.radioGroup_sfyy, R.id.radio0);
		check(form, R.id.radioGroup_ywblsj, R.id.radio0);
		check(form, R.id.radioGroup_sfpb, R.id.radio1);
		fillRow(form, 0, "08:30");
		fillRow(form, 1, "19:05");
		pick(form, R.id.layout_pbpl, 0);
		form.findViewById(R.id.layout_save).performClick();
		// Frequency index 0 allows one stool, so the filled second row is reported as one that
		// should stay blank.
		assertEquals("以下内容不应填写：\n【第2次排便】\n", suggestion());

		pick(form, R.id.layout_pbpl, 3);
		form.findViewById(R.id.layout_save).performClick();
		// Index 3 means four stools, so with two rows filled, rows 3 and 4 are listed as missing.
		assertEquals("以下内容未填写：\n【第3次排便】【第4次排便】\n", suggestion());
	}

	@Test
	public void noIsRefusedWhileRowsOrTheDoseAreFilled() throws Exception {
		TestSupport.loggedIn("wangwu");
		FormActivity form = openForm(Robolectric.buildActivity(FolderActivity.class).setup().get(), 2);
		fillRow(form, 0, "08:30");
		check(form, R.id.radioGroup_sfpb, R.id.radio0);
		// Choosing No while a row is filled is undone. The group ends with nothing checked (-1), a
		// hint names the filled fields, and the rows stay visible.
		assertEquals(-1, ((RadioGroup) form.findViewById(R.id.radioGroup_sfpb)).getCheckedRadioButtonId());
		assertEquals("【排便频率】或【具体排便症状】已填写数据,请确认", suggestion());
		assertEquals(View.VISIBLE, form.findViewById(R.id.horizontalScrollView_pbjl).getVisibility());

		check(form, R.id.radioGroup_sfyy, R.id.radio1);
		((EditText) form.findViewById(R.id.edittext_jl)).setText("2");
		check(form, R.id.radioGroup_sfyy, R.id.radio0);
		// The medicine question follows the same rule: with a dose typed in, No is refused and the
		// earlier Yes stays checked.
		assertEquals(R.id.radio1, ((RadioGroup) form.findViewById(R.id.radioGroup_sfyy)).getCheckedRadioButtonId());
		assertEquals("【共服用了】已填写数据,请确认", suggestion());
		assertEquals(View.VISIBLE, form.findViewById(R.id.layout_jl).getVisibility());

		check(form, R.id.radioGroup_ywblsj, R.id.radio0);
		// With nothing filled below it, No on other discomfort is accepted and hides the
		// description field.
		assertEquals(View.GONE, form.findViewById(R.id.layout_blsj).getVisibility());
	}

	@Test
	public void aClearedSurplusRowNoLongerBlocksANo() throws Exception {
		for (int i = 0; i < SCREENS.size(); i++) {
			TestSupport.loggedIn(USERS[i]);
			Activity form = open(SCREENS.get(i), "F04");
			fillWithoutStool(form);
			check(form, R.id.radioGroup_sfpb, R.id.radio1);
			pick(form, R.id.layout_pbpl, 0);
			fillRow(form, 0, "08:30");
			fillRow(form, 1, "19:05");
			form.findViewById(R.id.layout_save).performClick();
			assertEquals("以下内容不应填写：\n【第2次排便】\n", suggestion());

			// Both rows and the frequency cleared, and no stool after all
			for (int row = 0; row < 2; row++) {
				((TextView) row(form, row).findViewById(R.id.pbsj)).setText("");
				((Spinner) row(form, row).findViewById(R.id.pbjpg)).setSelection(0);
				((Spinner) row(form, row).findViewById(R.id.fbxz)).setSelection(0);
			}
			// A long click clears the frequency, so the rows and the frequency are now all empty.
			// No on stool must then be accepted, and saving must reach the confirm dialog instead
			// of a hint.
			form.findViewById(R.id.layout_pbpl).performLongClick();
			check(form, R.id.radioGroup_sfpb, R.id.radio0);
			form.findViewById(R.id.layout_save).performClick();
			assertEquals("确认", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
	}

	@Test
	public void aQuoteInTheDescriptionIsKeptWhenSavedOffline() throws Exception {
		for (int i = 0; i < SCREENS.size(); i++) {
			TestSupport.loggedIn(USERS[i]);
			Activity form = open(SCREENS.get(i), "F05");
			fillWithoutStool(form);
			// Yes on other discomfort shows the description field, which gets text containing a
			// single quote.
			check(form, R.id.radioGroup_ywblsj, R.id.radio1);
			((EditText) form.findViewById(R.id.edittext_blsj)).setText("头晕，医生说'多休息'");
			TestSupport.setOnline(false);
			submit(form);
			// Offline, saving returns 2 without contacting the server, and the reopened form must
			// read the quoted text back unchanged from the cache.
			assertEquals(2, shadowOf(form).getResultCode());

			// Reopened: the form comes from the cache
			Activity again = open(SCREENS.get(i), "F05");
			assertEquals("头晕，医生说'多休息'", ((EditText) again.findViewById(R.id.edittext_blsj)).getText().toString());
			// Each pass ends back online, so the next screen's pass does not start offline.
			TestSupport.setOnline(true);
		}
	}

	@Test
	public void withTheServerDownLoadingAndSavingSaySo() throws Exception {
		for (int i = 0; i < SCREENS.size(); i++) {
			TestSupport.loggedIn(USERS[i]);
			final Class<? extends Activity> screen = SCREENS.get(i);
			TestSupport.serverDown(() -> {
				Activity form = open(screen, "F06");
				// While the server is down, loading shows the cannot-connect toast. The toast
				// record is then reset, so the later wait sees only the toast from the save.
				assertEquals("无法连接服务器", ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
				fillWithoutStool(form);
				submit(form);
				TestSupport.waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
				// A save that fails online must leave the form open.
				assertFalse(form.isFinishing());
			});
		}
	}

	@Test
	public void aRowBoundAgainKeepsItsTime() throws Exception {
		TestSupport.loggedIn("wangwu");
		Activity form = open(FormActivity.class, "F07");
		ListView list = (ListView) form.findViewById(R.id.list_paibian);
		for (int i = 0; i < 2; i++) {
			row(form, i).findViewById(R.id.pbsj).performClick();
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			// Both rows get 07:05 from the picker, and then a long click on row 1's time clears
			// it.
			picker.updateTime(7, 5);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		row(form, 1).findViewById(R.id.pbsj).performLongClick();

		// The list binds each row anew, as when it scrolls back into view
		for (int i = 0; i < 2; i++) {
			// getView gets each row back as its convertView, so the time shown must come from the
			// adapter's data, not from what the view held.
			list.getAdapter().getView(i, row(form, i), list);
		}
		assertEquals("07:05", ((TextView) row(form, 0).findViewById(R.id.pbsj)).getText().toString());
		// Row 0 keeps 07:05 and row 1 stays empty, which shows the clear reached the data as well
		// as the view.
		assertEquals("", ((TextView) row(form, 1).findViewById(R.id.pbsj)).getText().toString());
	}
}
