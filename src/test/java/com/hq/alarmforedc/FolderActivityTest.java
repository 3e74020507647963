/*
 * Tests the folder list screen against the server started in setUp. The list loads and is cached
 * per username, and offline it comes from that cache with submitted folders shown in gray. A
 * failed or absent reply leaves the cache untouched, and each folder passes the flag7 extra that
 * is expected for it. Every test first starts the server and logs a user in through TestSupport.
 */
package com.hq.alarmforedc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.hq.alarmforedc.activity.FolderActivity;
import com.hq.alarmforedc.activity.FormActivity;
import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.util.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		TestSupport.loggedIn("wangwu");
	}

	/**
	 * Returns the list after TestSupport reports the adapter as set and the main thread has idled,
	 * so rows are laid out before a test reads their children.
	 */
	private static ListView loadedList(FolderActivity folders) throws Exception {
		final ListView list = (ListView) folders.findViewById(R.id.list_folder);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		TestSupport.idle();
		return list;
	}

	private static String name(ListView list, int position) {
		// The items are the folder maps that FolderAdapter holds, so the name comes from the map's
		// "name" key.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("name");
	}

	@Test
	public void listsTheUsersFoldersAndCachesThem() throws Exception {
		ListView list = loadedList(Robolectric.buildActivity(FolderActivity.class).setup().get());
		// The server gives this user fourteen folders with Day 1 first. Afterwards the cache row
		// for the username must hold the same list, checked through its last folder's name.
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("第1天", name(list, 0));
		Cursor c = DatabaseHelper.getInstance(MyApplication.getInstance()).getReadableDatabase()
				.rawQuery("select folders from folder where username = ?", new String[] {"wangwu"});
		c.moveToFirst();
		assertTrue(c.getString(0).contains("第14天"));
	}

	@Test
	public void offlineTheListComesFromTheCache() throws Exception {
		ContentValues cached = new ContentValues();
		cached.put("username", "wangwu");
		cached.put("folders", "{\"success\":\"true\",\"list\":[{\"oid\":\"F01\",\"name\":\"第1天\",\"flag\":\"1\"},"
				+ "{\"oid\":\"F02\",\"name\":\"第2天\",\"flag\":\"0\"}]}");
		DatabaseHelper.getInstance(MyApplication.getInstance()).getWritableDatabase().insert("folder", null, cached);
		// The cache row is inserted before going offline, so a two-folder list can only have come
		// from it.
		TestSupport.setOnline(false);
		ListView list = loadedList(Robolectric.buildActivity(FolderActivity.class).setup().get());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("第2天", name(list, 1));
		int gray = list.getResources().getColor(R.color.gray);
		// Row 0 has flag "1", so FolderAdapter colors it gray; row 1 has "0" and must not be gray.
		assertEquals(gray, ((TextView) list.getChildAt(0).findViewById(R.id.name)).getCurrentTextColor());
		assertNotEquals(gray, ((TextView) list.getChildAt(1).findViewById(R.id.name)).getCurrentTextColor());
	}

	@Test
	public void aFailedOrMissingReplyKeepsTheCachedList() throws Exception {
		// An account the server no longer knows, whose folders are cached
		TestSupport.loggedIn("zhouqi");
		String folders = "{\"success\":\"true\",\"list\":[{\"oid\":\"F01\",\"name\":\"第1天\",\"flag\":\"1\"}]}";
		ContentValues cached = new ContentValues();
		cached.put("username", "zhouqi");
		cached.put("folders", folders);
		DatabaseHelper.getInstance(MyApplication.getInstance()).getWritableDatabase().insert("folder", null, cached);
		// On the first run the server sends a failure reply, shown as the user-not-found toast. On
		// the second run, inside serverDown, no reply comes at all.
		Robolectric.buildActivity(FolderActivity.class).setup();
		TestSupport.waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.serverDown(() -> {
			Robolectric.buildActivity(FolderActivity.class).setup();
			TestSupport.waitFor(() -> "无法连接服务器".equals(ShadowToast.getTextOfLatestToast()));
		});
		Cursor c = DatabaseHelper.getInstance(MyApplication.getInstance()).getReadableDatabase()
				.rawQuery("select folders from folder where username = ?", new String[] {"zhouqi"});
		c.moveToFirst();
		// Neither reply may overwrite the cache, so the stored text must still equal the inserted
		// JSON.
		assertEquals(folders, c.getString(0));
	}

	@Test
	public void weeklyFoldersAskTheOverallReliefQuestion() throws Exception {
		FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
		ListView list = loadedList(folders);
		String[] expected = {"true", "false", "false"};
		// Clicking each position must start FormActivity with flag7 "true" for position 2 and
		// "false" for positions 6 and 13.
		int[] positions = {2, 6, 13};
		for (int i = 0; i < positions.length; i++) {
			shadowOf(list).performItemClick(positions[i]);
			Intent form = shadowOf(folders).getNextStartedActivity();
			assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
			// The folder name is the assertion message, so a failure names the folder.
			assertEquals(name(list, positions[i]), expected[i], form.getStringExtra("flag7"));
		}
	}
}
