/*
 * Loads the folder list for the user named in the "user" preferences and shows it in a list,
 * taking it either from the server or from a per-user row of the SQLite [folder] table. Both
 * sources post a message to one Handler, which parses the JSON reply, saves server replies back to
 * the table and builds the adapter. The server call runs on its own thread while a 20-second Timer
 * races it with a timeout message. Tapping a folder opens FormActivity for a result with the list
 * position as request code. A non-zero result sets that folder's "flag" to "1" in the cached JSON,
 * and a result of 1 also reloads from the server when online.
 */
package com.hq.alarmforedc.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.R;
import com.hq.alarmforedc.adapter.FolderAdapter;
import com.hq.alarmforedc.util.DatabaseHelper;
import com.hq.alarmforedc.util.NetworkState;
import com.hq.alarmforedc.util.RequestWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FolderActivity extends Activity {
	Handler handler;
	ListView listView;
	FolderAdapter listViewAdapter;
	/**
	 * Parallel lists: entry i of each of these three lists describes the same folder, and both
	 * getListItems and the click listener index them by the same list position.
	 */
	List<String> name_list = null;
	List<String> folderoid_list = null;
	List<String> flag_list = null;
	List<Map<String, Object>> listItems;
	ProgressDialog dialog = null;
	
	/**
	 * Recreated by every listFolders call; the handler and onDestroy cancel them.
	 */
	Thread thread;
	Timer timer;
	TimerTask task;
	Runnable runable;
	
	String username = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_folder);
		
		SharedPreferences sp = getSharedPreferences("user", Activity.MODE_MULTI_PROCESS);
		// This username is the only request parameter sent to the server and the key of the cached
		// row, so both sources are scoped to one user.
		username = sp.getString("username", null);
		
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView refresh = (ImageView) findViewById(R.id.refresh);
		refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConnectivityManager connectivityManager = NetworkState.init(MyApplication.getInstance().getApplicationContext());
				Boolean isConnected = NetworkState.isConnected(connectivityManager);
				if (isConnected) {
					listFolders();
				} else {
					Toast.makeText(FolderActivity.this, "网络未连接", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Message codes: what 0 is the timeout posted by the TimerTask; what 1 carries "s" (reply
		// text, possibly null) and "data" ("server" or "local", telling whether the text should be
		// cached).
		if (handler == null) {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					// Every path that posts to this handler first shows the progress dialog, so
					// any message closes it.
					dialog.dismiss();
					switch (msg.what) {						
					case 0:
						Toast.makeText(FolderActivity.this, "加载超时", Toast.LENGTH_SHORT).show();
						thread.interrupt();
						timer.cancel();
						break;
					case 1:
						// Messages from the local cache can arrive when no server call, and so no
						// timer, was ever started.
						if (timer != null) {
							timer.cancel();
						}
						if (task != null) {
							task.cancel();
						}
						String responseText = msg.getData().getString("s");
						// No reply from the server: reported, and the cache is left as it is.
						if (responseText == null) {
							Toast.makeText(FolderActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
							break;
						}
						Log.i("folders", responseText);
						// The reply is expected as an object with a "success" string, a "list"
						// array of objects with "oid", "name" and "flag", and an "error" text when
						// success is not "true".
						JSONObject myObj = JSONObject.parseObject(responseText);
						String success = myObj.getString("success");
						if (success.equals("true")) {
							// Only successful server responses are written back to the cache. Local
							// data came from the cache and is not saved again.
							if (msg.getData().getString("data").equals("server")) {
								saveFoldersToDB(responseText);
							}
							name_list = new ArrayList<String>();
							folderoid_list = new ArrayList<String>();
							flag_list = new ArrayList<String>();
							JSONArray array = JSONObject.parseArray(myObj.getString("list"));
							for (int i = 0; i < array.size(); i++) {
								folderoid_list.add(JSONObject.parseObject(array.get(i).toString()).getString("oid"));
								name_list.add(JSONObject.parseObject(array.get(i).toString()).getString("name"));
								flag_list.add(JSONObject.parseObject(array.get(i).toString()).getString("flag"));
							}
							// Lists and adapter are rebuilt from scratch on each reply, so a
							// refresh replaces the whole list rather than appending.
							listView = (ListView) findViewById(R.id.list_folder);
							listItems = getListItems();
							listViewAdapter = new FolderAdapter(FolderActivity.this, listItems);
							listView.setAdapter(listViewAdapter);
							listView.setOnItemClickListener(new OnItemListSelectedListener());
						} else {
							Toast.makeText(FolderActivity.this, myObj.getString("error"), Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			};
		}

		// Online start always asks the server; offline start reads the cache, and if this user has
		// no cached row it still falls back to the server call.
		ConnectivityManager connectivityManager = NetworkState.init(MyApplication.getInstance().getApplicationContext());
		Boolean isConnected = NetworkState.isConnected(connectivityManager);
		if (isConnected) {
			listFolders();
		} else {
			DatabaseHelper database = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext());
			SQLiteDatabase db = database.getReadableDatabase();
			Cursor c = db.rawQuery("select * from [folder] where [username] = ?", new String[] {username});
			if (c.getCount() == 0) {
				listFolders();
			} else {
				dialog = ProgressDialog.show(FolderActivity.this, "", "加载中……", false, false);
				c.moveToFirst();						    		
				// Posts one "local" message per matching row; saveFoldersToDB inserts only when no
				// row exists for the user, so a single message is expected.
				while (!c.isAfterLast()) {
					Message message = new Message();
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("data", "local");
					bundle.putString("s", c.getString(c.getColumnIndex("folders")));
					message.setData(bundle);
					handler.sendMessage(message);
					c.moveToNext();
				}
			}
			c.close();
		}
	}
	
	/**
	 * Shows the dialog, runs the "listFolders" request on a new thread and posts its result as a
	 * "server" message, while the timer posts a timeout after 20000 ms if it is still pending.
	 */
	private void listFolders() {
		dialog = ProgressDialog.show(FolderActivity.this, "", "加载中……", false, false);				
		runable = new Runnable() {
			String[] params;
			@Override
			public void run() {
				params = new String[] {username};
				String s = RequestWebService.request("listFolders", params);
				Message message = new Message();
				message.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("data", "server");
				bundle.putString("s", s);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		};
		thread = new Thread(runable);
		thread.start();
		// Report a timeout if the server has not answered within 20 seconds
		timer = new Timer();
		task = new TimerTask() {				
			@Override
			public void run() {
				Message timeOutMsg = new Message();
				timeOutMsg.what = 0;
				handler.sendMessage(timeOutMsg);					
			}
		};
		timer.schedule(task, 20000);
	}
	
	/**
	 * Turns the three parallel lists into maps keyed "oid", "name" and "flag" for FolderAdapter;
	 * the length of name_list sets the item count.
	 */
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < name_list.size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("oid", folderoid_list.get(i).toString());
			map.put("name", name_list.get(i).toString());
			map.put("flag", flag_list.get(i).toString());
			listItems.add(map);
		}
		return listItems;
	}
	
	/**
	 * requestCode is the list position passed by the click listener, so it indexes the cached
	 * "list" array directly. Example: tapping position 2 and returning 1 sets element 2's flag to
	 * "1" in the cache, then reloads if online. The array is stored back as a string because the
	 * handler reads "list" with getString before parsing it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != 0) {
			String s = getFoldersFromDB();
			JSONObject myObj = JSONObject.parseObject(s);
			JSONArray array = JSONObject.parseArray(myObj.getString("list"));
			JSONObject obj = JSONObject.parseObject(array.get(requestCode).toString());
			obj.put("flag", "1");
			array.set(requestCode, obj);
			myObj.put("list", array.toJSONString());
			saveFoldersToDB(myObj.toJSONString());
			if (resultCode == 1) {
				ConnectivityManager connectivityManager = NetworkState.init(MyApplication.getInstance().getApplicationContext());
				Boolean isConnected = NetworkState.isConnected(connectivityManager);
				if (isConnected) {
					listFolders();
				}
			}
		}
	}

	/**
	 * Returns the "folders" text of the first cached row for the user, or null when there is none;
	 * the loop stops after one row.
	 */
	private String getFoldersFromDB() {
		String str = null;
		DatabaseHelper database = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext());
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor c = db.rawQuery("select * from [folder] where [username] = ?", new String[] {username});
		if (c.getCount() != 0) {
			c.moveToFirst();						    		
			while (!c.isAfterLast()) {					
				str = c.getString(c.getColumnIndex("folders"));
				break;
			}
		}
		c.close();
		return str;
	}

	/**
	 * Insert-or-update: a new row is inserted only when the user has none, otherwise every row for
	 * that user gets the new text.
	 */
	private void saveFoldersToDB(String s) {
		DatabaseHelper database = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext());
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor c = db.rawQuery("select * from [folder] where [username] = ?", new String[] {username});
		if (c.getCount() == 0) {
			ContentValues cv = new ContentValues();
			cv.put("folders", s);
			cv.put("username", username);
			db.insert("folder", null, cv);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("folders", s);
			String[] whereArgs = { username };
			db.update("folder", cv, "[username] = ?", whereArgs);
		}
		c.close();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending timeout would otherwise keep the timer's thread alive after the screen is left.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	class OnItemListSelectedListener implements OnItemClickListener {
 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(FolderActivity.this, FormActivity.class);
			// REORDER_TO_FRONT brings an existing FormActivity forward instead of stacking a new
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("folderoid", folderoid_list.get(position));
			intent.putExtra("foldername", name_list.get(position));
			// flag7 is "true" unless the number between "第" and "天" in the folder name is a
			// multiple of 7. Example: a name containing 第14天 gives 14 % 7 == 0, so "false"; 第3天
			// gives "true". A name without those characters fails to parse and keeps "false".
			String flag7 = "false";
			try {
				String day = name_list.get(position);				
				int d = Integer.parseInt(day.substring(day.indexOf("第") + 1, day.indexOf("天")));
				if (d % 7 ==  0) {
					flag7 = "false";
				} else {
					flag7  = "true";
				}				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				intent.putExtra("flag7", flag7);
			}			
			intent.putExtra("flag", flag_list.get(position));
			startActivityForResult(intent, position);
		}
	}
}
