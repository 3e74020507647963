/*
 * Shows one folder's form, fills it from a JSON reply and submits the answers. onCreate reads
 * folderoid, foldername, flag and flag7 from the intent extras and wires every view through
 * init(). It then either replays the cached row from the local field table through _handler, or
 * calls getData, which fetches the form from the web service on a worker thread. _handler maps
 * each fieldoid/value pair onto the pick-list text views, the radio groups, the edit texts and the
 * four parallel lists that back the row list. The save click validates the views, asks for
 * confirmation and calls prepareData. prepareData builds '~^'-joined folder, field, value, grid
 * and date strings for saveFormData, or queues them in the blog table when offline, and caches a
 * JSON-like copy in the field table.
 */
package com.hq.alarmforedc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.R;
import com.hq.alarmforedc.adapter.PaibianAdapter;
import com.hq.alarmforedc.util.DatabaseHelper;
import com.hq.alarmforedc.util.DialogUtil;
import com.hq.alarmforedc.util.Dictionary;
import com.hq.alarmforedc.util.MyDatePickerDialog;
import com.hq.alarmforedc.util.NetworkState;
import com.hq.alarmforedc.util.RequestWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OCRFormActivity extends Activity {
	/**
	 * Result code handed to setResult whenever the activity closes: it stays 0 unless a save
	 * succeeds online (1) or is queued offline in the blog table (2).
	 */
	private int ifModified = 0;
	
	/**
	 * Target of the date picker's listener; showDatePickerDialog assigns it before the picker is
	 * shown, so setting always writes into the view that opened it.
	 */
	TextView textview_date = null;
	TextView textview_time = null;
	
	String folderoid = null;
	String foldername = null;
	
	/**
	 * Compared with the strings "true" and "false": "true" hides layout_ztzz, and only "false"
	 * makes the ztzzhjcd pick required on save.
	 */
	String flag7 = null;
	//排便信息
	private ListView listView;
	/**
	 * Maps built by getListItems from the four parallel lists below; they are rebuilt and
	 * installed in a new PaibianAdapter whenever those lists change.
	 */
	private List<Map<String, Object>> listItems;
	private PaibianAdapter listViewAdapter;
	/**
	 * Number of rows created by init_list_paibian; the add click increments it, but row labels are
	 * numbered from listItems.size().
	 */
	private int count_paibian = 4;
	/**
	 * Parallel lists where index i describes row i: its label, its pbsj text and its two spinner
	 * values as strings, with "0" meaning nothing chosen.
	 */
	private List<String> no_list = new ArrayList<String>();
	private List<String> pbsj_list = new ArrayList<String>();
	private List<String> pbjpg_list = new ArrayList<String>();
	private List<String> fbxz_list = new ArrayList<String>();
	//控件声明
	ProgressDialog _dialog = null;
	/**
	 * _dialog is the loading dialog dismissed by _handler, and dialog is the saving dialog
	 * dismissed by handler or by the offline branch of prepareData.
	 */
	ProgressDialog dialog = null;
	TextView date = null;
	TextView spinner_ftqd = null;
	TextView spinner_fz = null;
	RadioGroup radioGroup_sfpb = null;
	LinearLayout layout_pbpl = null;
	TextView spinner_pbpl = null;
	TextView spinner_ztzzhjcd = null;
	RadioGroup radioGroup_sfyy = null;
	EditText edittext_jl = null;
	RadioGroup radioGroup_ywblsj = null;
	EditText edittext_blsj = null;
	
	String username = null;
	
	//字典定义
	String[] data_ftqd = new String[] { "0(无任何腹痛)", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10(非常严重的腹痛)" };
	/**
	 * Labels offered by selectData; the stored code is the label's position. data_ftqd uses index
	 * i directly (0 to 10), while the other three use i+1, both when loading (value-1) and when
	 * saving. For example, a stored fz value of "3" shows data_fz[2].
	 */
	String[] data_fz = new String[] { "1=一点也不", "2=几乎不", "3=有点儿", "4=中等", "5=比较重", "6=非常重", "7=无法忍受" };
	String[] data_pbpl = new String[] { "1=1 次/日（正常频率）", "2=2 次/日", "3=3 次/日", "4=大于3 次/日" };
	String[] data_ztzzhjcd = new String[] { "1=完全缓解", "2=明显缓解", "3=有些缓解", "4=未变化", "5=有些加重", "6=明显加重", "7=我能想象的最差情况" };
	
	//单选项上次确认的选择
	String _sfpb = "";
	/**
	 * Last confirmed choice of each radio group ("是", "否", or "" before any choice). When a switch
	 * to "否" is refused, "" clears the group and any other value re-checks R.id.radio1.
	 */
	String _sfyy = "";
	String _ywblsj = "";
	
	/**
	 * Collects the rows that checkPaiBian finds filled beyond the chosen frequency; a non-empty
	 * _msg blocks the save just as missing items in msg do.
	 */
	String _msg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_form);
		
		// The extras must carry flag and flag7, because both are compared with equals without a
		// null check.
		Bundle bundle = getIntent().getExtras();
		folderoid = bundle.getString("folderoid");
		foldername = bundle.getString("foldername");
		flag7 = bundle.getString("flag7");
		String flag = bundle.getString("flag");
		
        // flag "1" hides the save bar, so the form can be viewed and edited but not submitted.
        if(flag.equals("1"))
        {
        	findViewById(R.id.layout_save).setVisibility(View.GONE);
        }
        
        ((TextView)findViewById(R.id.textview_foldername)).setText(foldername);
        
        // The username keys both the local cache rows and the web-service parameters.
        SharedPreferences sp = getSharedPreferences("user", Context.MODE_MULTI_PROCESS);
		username = sp.getString("username", null);
		
		// init must run before the cache replay below because it creates _handler, which the
		// cached rows are posted to.
		init();
		
		ImageView refresh = (ImageView) findViewById(R.id.refresh);
        refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getData(folderoid,username);
			}
        	
        });
		
        // The field table holds one fields string per username and folderoid, written by
        // saveFieldsToDB. When a row exists it is replayed instead of fetched, so the refresh
        // button is the way to force a server fetch.
        DatabaseHelper database = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext());
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.rawQuery("select * from [field] where [username] = ? and [folderoid] = ?",new String[]{username,folderoid});
        if(c.getCount()==0)
        {
        	getData(folderoid,username);
        }
        else
        {
        	// Shown because _handler dismisses _dialog on every message; no timeout timer runs on
        	// this path.
        	_dialog = ProgressDialog.show(OCRFormActivity.this, "", "加载中……", false, false);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) 
			{
				// Each cached row is posted as a what=1 message under key "s", the same shape
				// getData sends, so both paths share the parsing in _handler. The message is
				// handled after onCreate returns.
				Message m = new Message();
				m.what = 1;
				Bundle b = new Bundle();
				b.putString("s", c.getString(c.getColumnIndex("fields")));
				m.setData(b);
				_handler.sendMessage(m);
			}
        }
        c.close();
	}
	
	//显示排便
	private List<Map<String, Object>> getListItems() {
		// Builds one map per no_list entry, reading the same index from the other three lists;
		// each of them needs at least no_list.size() entries or get throws.
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < no_list.size(); i++) 
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("no", no_list.get(i).toString());
			map.put("pbsj", pbsj_list.get(i).toString());
			map.put("pbjpg", pbjpg_list.get(i).toString());
			map.put("fbxz", fbxz_list.get(i).toString());
			listItems.add(map);
		}
		return listItems;
	}
	
	/**
	 * 动态设置ListView的高度
	 * 
	 * @param listView
	 */
	public void setListViewHeight(ListView listView) 
	{
		// Measures every row with an unspecified spec and sums heights plus dividers, so the list
		// shows all rows at full length without scrolling itself. For example, 4 rows of 60 px
		// with a 1 px divider give 240 + 3 = 243.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) 
		{
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) 
		{ // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}
	
	private void init_list_paibian()
	{
		// Caches the view references that _handler, the listeners and prepareData use later.
		date = (TextView) findViewById(R.id.textview_date);
		spinner_ftqd = (TextView) findViewById(R.id.spinner_ftqd);
		spinner_fz = (TextView) findViewById(R.id.spinner_fz);
		radioGroup_sfpb = (RadioGroup) findViewById(R.id.radioGroup_sfpb);
		spinner_pbpl = (TextView) findViewById(R.id.spinner_pbpl);
		spinner_ztzzhjcd = (TextView) findViewById(R.id.spinner_ztzzhjcd);
		radioGroup_sfyy = (RadioGroup) findViewById(R.id.radioGroup_sfyy);
		edittext_jl = (EditText) findViewById(R.id.edittext_jl);
		radioGroup_ywblsj = (RadioGroup) findViewById(R.id.radioGroup_ywblsj);
		edittext_blsj = (EditText) findViewById(R.id.edittext_blsj);
		
		// Seeds count_paibian (4) rows labelled "第1次" to "第4次", each with an empty time and "0"
		// for both spinners.
		for (int i = 0; i < count_paibian; i++)
		{
			no_list.add("第" + (i + 1) + "次");
			pbsj_list.add("");
			pbjpg_list.add("0");
			fbxz_list.add("0");
		}
		
		listView = (ListView) findViewById(R.id.list_paibian);
		listItems = getListItems();
		listViewAdapter = new PaibianAdapter(OCRFormActivity.this, listItems);
		listView.setAdapter(listViewAdapter);
		setListViewHeight(listView);
		
		// The listener's body is empty; rows are edited through the views PaibianAdapter creates.
		listView.setOnItemClickListener(new OnItemListSelectedListener());
	}
	
	/**
	 * Click handler registered on the row list; it takes no action.
	 */
	class OnItemListSelectedListener implements OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
		}
	}
	
	private void resetPaibian()
	{
		// Rebuilds the maps from the four lists and installs a fresh adapter. Anything held only
		// in the current row views, such as typed times or spinner picks, is lost unless it was
		// first copied into the lists, as the add click does.
		listItems.clear();
		listItems = getListItems();
		listViewAdapter = new PaibianAdapter(OCRFormActivity.this, listItems);
		listView.setAdapter(listViewAdapter);
		listViewAdapter.notifyDataSetChanged();
		setListViewHeight(listView);
	}
	
	private void init()
	{
		init_list_paibian();
		
		LinearLayout new_paibian = (LinearLayout)findViewById(R.id.new_paibian);
		new_paibian.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Before a row is added, each row's time and spinner positions are copied back
				// into the lists, because resetPaibian replaces the adapter and the rows would
				// otherwise revert. getChildAt(i) needs every row to be a laid-out child, which
				// the full height from setListViewHeight provides.
				count_paibian++;
				
				for (int i = 0; i < listItems.size(); i++)
				{
					View view = listView.getChildAt(i);
					pbsj_list.set(i, ((TextView)view.findViewById(R.id.pbsj)).getText().toString());
					pbjpg_list.set(i, String.valueOf(((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItemPosition()));
					fbxz_list.set(i, String.valueOf(((Spinner)view.findViewById(R.id.fbxz)).getSelectedItemPosition()));
				}
				
				// The new label is numbered from the current row count: with 4 rows the fifth is
				// "第5次".
				no_list.add("第" + (listItems.size() + 1) + "次");
				pbsj_list.add("");
				pbjpg_list.add("0");
				fbxz_list.add("0");
				resetPaibian();
			}
			
		});
		
		TextView fbxz = (TextView)findViewById(R.id.fbxz);
		fbxz.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Tapping the fbxz text opens DialogUtil's image dialog.
				DialogUtil.showImage(OCRFormActivity.this);
			}
			
		});
		
		LinearLayout save = (LinearLayout)findViewById(R.id.layout_save);
        save.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Each *_no flag marks a missing required answer. A group with nothing checked
				// returns -1 from getCheckedRadioButtonId, and findViewById(-1) returns null.
				boolean date_no = false;
				if(((TextView)findViewById(R.id.textview_date)).getText().toString().equals("")) date_no = true;
				boolean ftqd_no = false;
				if(((TextView)findViewById(R.id.spinner_ftqd)).getText().toString().equals("")) ftqd_no = true;
				boolean fz_no = false;
				if(((TextView)findViewById(R.id.spinner_fz)).getText().toString().equals("")) fz_no = true;
				boolean sfpb_no = false;
				if(findViewById(radioGroup_sfpb.getCheckedRadioButtonId()) == null) sfpb_no = true;
				boolean ztzzhjcd_no = false;
				if(((TextView)findViewById(R.id.spinner_ztzzhjcd)).getText().toString().equals("")) ztzzhjcd_no = true;
				boolean sfyy_no = false;
				if(findViewById(radioGroup_sfyy.getCheckedRadioButtonId()) == null) sfyy_no = true;
				boolean ywblsj_no = false;
				if(findViewById(radioGroup_ywblsj.getCheckedRadioButtonId()) == null) ywblsj_no = true;
				
				// msg gathers the bracketed labels of missing items; _msg is cleared so that only
				// this click's checkPaiBian result counts.
				StringBuffer msg = new StringBuffer("");
				_msg = "";
				
				if(date_no) msg.append("【日期】");
				if(ftqd_no) msg.append("【腹痛强度】");
				if(fz_no) msg.append("【腹胀】");
				if(sfpb_no) 
				{
					msg.append("【今日是否有排便】");
				}
				else
				{
					if("是".equals(((RadioButton)findViewById(radioGroup_sfpb.getCheckedRadioButtonId())).getText()))
					{
						if(((TextView)findViewById(R.id.spinner_pbpl)).getText().toString().equals(""))
						{
							msg.append("【排便频率】");
						}
						else
						{
							// Maps the chosen frequency label to 1 to 4 by its position. Choice 4
							// (more than three a day) becomes the row count, so every listed row
							// must be complete. For example, "2=2 次/日" gives 2: rows 1 and 2 must
							// be complete and later rows blank.
							int pbpl = 0;
							for(int i=0;i<data_pbpl.length;i++)
							{
								if(data_pbpl[i].equals(spinner_pbpl.getText().toString()))
								{
									pbpl = i+1;
									break;
								}
							}
							if(pbpl==4) pbpl=listItems.size();
							
							msg.append(checkPaiBian(pbpl));
						}
					}
				}
				
				// Required only when flag7 is "false"; with "true" the section is hidden.
				if(ztzzhjcd_no&&flag7.equals("false")) msg.append("【总体症状缓解程度】");
				
				if(sfyy_no) 
				{
					msg.append("【您今天是否服用了蒙脱石散】");
				}
				else
				{
					// The dose text is required only while sfyy's "是" button is checked; the
					// ywblsj description below follows the same rule.
					if("是".equals(((RadioButton)findViewById(radioGroup_sfyy.getCheckedRadioButtonId())).getText()))
					{
						if(((EditText)findViewById(R.id.edittext_jl)).getText().toString().equals(""))
						{
							msg.append("【共服用了  袋】");
						}
					}
				}
				
				if(ywblsj_no) {
					msg.append("【今日是否有其它不适】");
				}
				else
				{
					if("是".equals(((RadioButton)findViewById(radioGroup_ywblsj.getCheckedRadioButtonId())).getText()))
					{
						if(((EditText)findViewById(R.id.edittext_blsj)).getText().toString().equals(""))
						{
							msg.append("【如是，请描述】");
						}
					}
				}
				
				// Only when both msg and _msg are empty does the confirmation dialog appear, and
				// "是" there runs prepareData. Otherwise a suggestion dialog lists the missing
				// items and the items that must not be filled.
				if(msg.toString().equals("")&&_msg.equals(""))
				{
					new AlertDialog.Builder(OCRFormActivity.this).setTitle("确认")
					.setMessage("您的数据即将提交，提交后数据将无法更改，继续请按是，取消请按否。")
					.setPositiveButton("是",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							prepareData();
						}
					}).setNegativeButton("否", null).show();
				}
				else
				{
					DialogUtil.suggestion(OCRFormActivity.this, (msg.toString().equals("")?"":"以下内容未填写：\n"+msg.toString()+"\n")+(_msg.equals("")?"":"以下内容不应填写：\n"+_msg+"\n")).show();
				}
			}
			
		});
        
        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns ifModified as the result code so the caller can tell whether anything
				// was saved.
				setResult(ifModified);
				finish();
			}
        	
        });
        
        LinearLayout layout_date = (LinearLayout)findViewById(R.id.layout_date);
        layout_date.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// chooseDate looks up textview_date inside v, so that text view must be a
				// descendant of layout_date.
				chooseDate(v,R.id.textview_date);
			}
        });
        
        if(flag7.equals("true"))
        {
        	findViewById(R.id.layout_ztzz).setVisibility(View.GONE);
        }
        
        LinearLayout layout_ftqd = (LinearLayout)findViewById(R.id.layout_ftqd);
        // A long press clears the pick and a short press opens the list; fz, pbpl and ztzzhjcd use
        // the same pair of listeners.
        layout_ftqd.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) 
			{
				((TextView)findViewById(R.id.spinner_ftqd)).setText(null);
				return true;
			}
        	
        });
        layout_ftqd.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				selectData("腹痛强度",((TextView)findViewById(R.id.spinner_ftqd)),data_ftqd);	
			}
        });
        
        LinearLayout layout_fz = (LinearLayout)findViewById(R.id.layout_fz);
        layout_fz.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) 
			{
				((TextView)findViewById(R.id.spinner_fz)).setText(null);
				return true;
			}
        	
        });
        layout_fz.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				selectData("腹胀",((TextView)findViewById(R.id.spinner_fz)),data_fz);	
			}
        });
        
        radioGroup_sfpb = (RadioGroup)findViewById(R.id.radioGroup_sfpb);
        // Also fires for the check and clearCheck calls made by _handler while loading, and for
        // the restoring calls made inside this listener itself.
        radioGroup_sfpb.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				if(findViewById(checkedId) != null)
				{
					if("否".equals(((RadioButton)findViewById(checkedId)).getText().toString()))
					{
						Boolean ifPianBian = false;
						// "否" is accepted only if no row has a time or a spinner id other than
						// "0".
						for(int i=0;i<listView.getChildCount();i++)
						{
							View view = listView.getChildAt(i);
							if(!((TextView)view.findViewById(R.id.pbsj)).getText().toString().equals("")||
	                					!"0".equals(((Dictionary)((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())||
	                						!"0".equals(((Dictionary)((Spinner)view.findViewById(R.id.fbxz)).getSelectedItem()).GetID()))
							{
								ifPianBian = true;
								break;
							}
						}
						
						// Accepting "否" also needs an empty frequency. It then hides the frequency
						// and row sections and rebuilds the rows from the lists, dropping edits
						// that were never copied back.
						if(spinner_pbpl.getText().equals("")&&!ifPianBian)
						{
							_sfpb="否";
							spinner_pbpl.setText(null);
							layout_pbpl.setVisibility(View.GONE);//排便频率
							findViewById(R.id.horizontalScrollView_pbjl).setVisibility(View.GONE); 
							findViewById(R.id.paibian_info).setVisibility(View.GONE); 
							findViewById(R.id.new_paibian).setVisibility(View.GONE);
							
							resetPaibian();
						}
						else
						{
							// Refusal restores the previous state: with no earlier confirmed
							// answer the group is cleared, otherwise radio1 is re-checked, and the
							// user is asked to check the filled data.
							if(_sfpb.equals(""))
							{
								radioGroup_sfpb.clearCheck();
							}
							else
							{
								radioGroup_sfpb.check(R.id.radio1);
							}
							DialogUtil.suggestion(OCRFormActivity.this, "【排便频率】或【具体排便症状】已填写数据,请确认").show();
						}
					}
					else if("是".equals(((RadioButton)findViewById(checkedId)).getText().toString()))
					{
						// "是" records the choice and shows the frequency and row sections again.
						_sfpb = "是";
						
						layout_pbpl.setVisibility(View.VISIBLE);//排便频率
						findViewById(R.id.horizontalScrollView_pbjl).setVisibility(View.VISIBLE); 
						findViewById(R.id.paibian_info).setVisibility(View.VISIBLE); 
						findViewById(R.id.new_paibian).setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// A cleared group passes an id with no view, and the sections are shown so
					// they can still be filled.
					layout_pbpl.setVisibility(View.VISIBLE);//排便频率
					findViewById(R.id.horizontalScrollView_pbjl).setVisibility(View.VISIBLE); 
					findViewById(R.id.paibian_info).setVisibility(View.VISIBLE); 
					findViewById(R.id.new_paibian).setVisibility(View.VISIBLE);
				}
			}
        	
        });
        
        // Assigned after the sfpb listener is registered; that listener reads the field when an
        // event fires, by which time it is set.
        layout_pbpl = (LinearLayout)findViewById(R.id.layout_pbpl);
        layout_pbpl.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) 
			{
				((TextView)findViewById(R.id.spinner_pbpl)).setText(null);
				return true;
			}
        	
        });
        layout_pbpl.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				selectData("排便频率",((TextView)findViewById(R.id.spinner_pbpl)),data_pbpl);	
			}
        });
        
        LinearLayout layout_ztzzhjcd = (LinearLayout)findViewById(R.id.layout_ztzzhjcd);
        layout_ztzzhjcd.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) 
			{
				((TextView)findViewById(R.id.spinner_ztzzhjcd)).setText(null);
				return true;
			}
        	
        });
        layout_ztzzhjcd.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				selectData("总体症状缓解程度",((TextView)findViewById(R.id.spinner_ztzzhjcd)),data_ztzzhjcd);	
			}
        });
        
        radioGroup_sfyy = (RadioGroup)findViewById(R.id.radioGroup_sfyy);
        // Same pattern as sfpb: "否" is refused while the dose field has text, and otherwise clears
        // and hides it.
        radioGroup_sfyy.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				LinearLayout layout_jl = (LinearLayout)findViewById(R.id.layout_jl);//蒙脱石散
				if(findViewById(checkedId) != null)
				{
					if("否".equals(((RadioButton)findViewById(checkedId)).getText().toString()))
					{
						if(!edittext_jl.getText().toString().equals(""))
						{
							if(_sfyy.equals(""))
							{
								radioGroup_sfyy.clearCheck();
							}
							else
							{
								radioGroup_sfyy.check(R.id.radio1);
							}
							DialogUtil.suggestion(OCRFormActivity.this, "【共服用了】已填写数据,请确认").show();
						}
						else
						{
							_sfyy = "否";
							edittext_jl.setText(null);
							layout_jl.setVisibility(View.GONE);
						}
					}
					else if("是".equals(((RadioButton)findViewById(checkedId)).getText().toString()))
					{
						_sfyy = "是";
						layout_jl.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					layout_jl.setVisibility(View.VISIBLE);
				}
			}
        	
        });
        
        radioGroup_ywblsj = (RadioGroup)findViewById(R.id.radioGroup_ywblsj);
        // Same pattern for the description field: "否" is refused while it has text, and otherwise
        // clears and hides it.
        radioGroup_ywblsj.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				LinearLayout layout_blsj = (LinearLayout)findViewById(R.id.layout_blsj);//有无不适
				if(findViewById(checkedId) != null)
				{
					if("否".equals(((RadioButton)findViewById(checkedId)).getText().toString()))
					{
						if(!edittext_blsj.getText().toString().equals(""))
						{
							if(_ywblsj.equals(""))
							{
								radioGroup_ywblsj.clearCheck();
							}
							else
							{
								radioGroup_ywblsj.check(R.id.radio1);
							}
							DialogUtil.suggestion(OCRFormActivity.this, "【如果是，请描述】已填写数据,请确认").show();
						}
						else
						{
							_ywblsj = "否";
							edittext_blsj.setText(null);
							layout_blsj.setVisibility(View.GONE);
						}
					}
					else if("是".equals(((RadioButton)findViewById(checkedId)).getText().toString()))
					{
						_ywblsj = "是";
						layout_blsj.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					layout_blsj.setVisibility(View.VISIBLE);
				}
			}
        	
        });
        
        // Created once and shared by the cache replay and getData. what 0 is the 20-second timeout
        // and what 1 carries the reply string under "s".
        if(_handler==null)
		{
			_handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					_dialog.dismiss();
					switch (msg.what)
					{
						case 0:
							Toast.makeText(OCRFormActivity.this, "加载超时", Toast.LENGTH_SHORT).show();
							
							// On timeout the worker thread is interrupted and a toast reports it;
							// the form keeps whatever it already showed.
							_thread.interrupt();
							break;
						case 1:
							 // Stops the pending timeout once a reply arrives; the null checks
							 // cover the cache path, where no timer was started.
							 if (_timer != null) { _timer.cancel(); } 
                   			 if (_task != null) { _task.cancel(); } 
                   			 
				    		 String s = msg.getData().getString("s");
				    			
				    		 System.out.println(s);
				    			
				    		 // null: no reply from the server
				    		 if(s == null)
				    		 {
				    			 Toast.makeText(OCRFormActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
				    			 break;
				    		 }
				    			
				    		 // The reply is a JSON object whose "success" string is "true" with a
				    		 // "list" array of fieldoid/value objects, or otherwise carries an
				    		 // "error" message that is toasted.
				    		 JSONObject jsonObject = JSONObject.parseObject(s);
				    			
				    		 String success = jsonObject.getString("success");
				    			
				    		 if(!success.equals("true"))
				    		 {
				    			String errormsg = jsonObject.getString("error");
				    			Toast.makeText(OCRFormActivity.this, errormsg, Toast.LENGTH_SHORT).show();
				    		 }
				    		 else//初始化页面
				    		 {
				    			 // Fresh lists are filled in reply order: each CENUM, CETIM,
				    			 // CEORRES1 and CEORRES2 entry appends, so the i-th of each
				    			 // belongs to row i. The reply must hold the same count of each,
				    			 // or getListItems fails.
				    			 no_list = new ArrayList<String>();
				    			 pbsj_list = new ArrayList<String>();
				    			 pbjpg_list = new ArrayList<String>();
				    			 fbxz_list = new ArrayList<String>();
				    			 
				    			 JSONArray jsonArray = JSONArray.parseArray(jsonObject.getString("list"));
				    			 for(int i=0;i<jsonArray.size();i++)
				    			 {
				    				 String fieldoid = JSONObject.parseObject(jsonArray.get(i).toString()).getString("fieldoid");
				    				 String value = JSONObject.parseObject(jsonArray.get(i).toString()).getString("value");
				    				 if(fieldoid.equals("EXSTDTC"))
				    				 {
				    					 date.setText(value);
				    				 }
				    				 else if(fieldoid.equals("CEORRES3"))
				    				 {
				    					 if(!value.equals(""))
				    					 {
				    						 // CEORRES3 is used directly as an index (0 to 10),
				    						 // unlike the later picks, which subtract 1. For
				    						 // example, "10" shows data_ftqd[10]. A non-numeric
				    						 // value throws NumberFormatException.
				    						 spinner_ftqd.setText(data_ftqd[Integer.parseInt(value)]);
				    					 }
				    					 else
				    					 {
				    						 spinner_ftqd.setText(value);
				    					 }
				    				 }
				    				 else if(fieldoid.equals("CREORRES5"))
				    				 {
				    					 if(!value.equals(""))
				    					 {
				    						 spinner_fz.setText(data_fz[Integer.parseInt(value)-1]);
				    					 }
				    					 else
				    					 {
				    						 spinner_fz.setText(value);
				    					 }
				    				 }
				    				 else if(fieldoid.equals("CEOCCUR"))
				    				 {
				    					 if(!value.equals(""))
				    					 {
				    						 // "1" checks radio1 and any other non-empty value
				    						 // checks radio0. These calls fire the group listeners
				    						 // above, which show or hide sections and update
				    						 // _sfpb.
				    						 radioGroup_sfpb.check(value.equals("1")?R.id.radio1:R.id.radio0);
				    					 }
				    					 else
				    					 {
				    						 radioGroup_sfpb.clearCheck();
				    					 }
				    				 }
				    				 else if(fieldoid.equals("CEORRES7"))
				    				 {
				    					 if(!value.equals(""))
				    					 {
				    						 spinner_pbpl.setText(data_pbpl[Integer.parseInt(value)-1]);
				    					 }
				    					 else
				    					 {
				    						 spinner_pbpl.setText(value);
				    					 }
				    				 }
				    				 else if(fieldoid.equals("CEORRES6"))
				    				 {
				    					 if(!value.equals(""))
				    					 {
				    						 spinner_ztzzhjcd.setText(data_ztzzhjcd[Integer.parseInt(value)-1]);
				    					 }
				    					 else
				    					 {
				    						 spinner_ztzzhjcd.setText(value);
				    					 }
				    				 }
				    				 else if(fieldoid.equals("EXEMOCCUR"))
				    				 {
				    					 if(!value.equals(""))
				    					 {
				    						 radioGroup_sfyy.check(value.equals("1")?R.id.radio1:R.id.radio0);
				    					 }
				    					 else
				    					 {
				    						 radioGroup_sfyy.clearCheck(); 
				    					 }
				    				 }
				    				 else if(fieldoid.equals("EXEMDOSE"))
				    				 {
				    					 edittext_jl.setText(value);
				    				 }
				    				 else if(fieldoid.equals("AEOCCUR"))
				    				 {
				    					 if(!value.equals(""))
				    					 {
				    						 radioGroup_ywblsj.check(value.equals("1")?R.id.radio1:R.id.radio0);
				    					 }
				    					 else
				    					 {
				    						 radioGroup_ywblsj.clearCheck();
				    					 }
				    				 }
				    				 else if(fieldoid.equals("AESP"))
				    				 {
				    					 edittext_blsj.setText(value);
				    				 }
				    				 else if(fieldoid.equals("CENUM"))
				    				 {
				    					 no_list.add(value);
				    				 }
				    				 else if(fieldoid.equals("CETIM"))
				    				 {
				    					 pbsj_list.add(value);
				    				 }
				    				 else if(fieldoid.equals("CEORRES1"))
				    				 {
				    					 // An empty spinner value is stored as "0", the same as
				    					 // the nothing-chosen default used when the rows were
				    					 // seeded.
				    					 pbjpg_list.add(value.equals("")?"0":value);
				    				 }
				    				 else if(fieldoid.equals("CEORRES2"))
				    				 {
				    					 fbxz_list.add(value.equals("")?"0":value);
				    				 }
				    			 }
				    			 
				    			 // Same rebuild as resetPaibian, applied to the lists just loaded.
				    			 listItems.clear();
				            	 listItems = getListItems();
				         		 listViewAdapter = new PaibianAdapter(OCRFormActivity.this, listItems);
				         		 listView.setAdapter(listViewAdapter);
				         		 listViewAdapter.notifyDataSetChanged();
				         		 setListViewHeight(listView);
				    		 }
							break;
					}
				}
			};
		}
	}
	
	/**
	 * Rows before index_paibian must be complete, meaning they have a time and neither spinner id
	 * is "0", and rows from that index on must be blank. Index 4 or above requires every row to be
	 * complete. For example, index 2 with 4 rows needs rows 1 and 2 complete and rows 3 and 4
	 * empty. Returns the incomplete row labels; rows that should be blank go into _msg.
	 */
	private String checkPaiBian(int index_paibian)
	{
		String s = "";
		// _msg is cleared here on every call, and by the save click before any check, so an older
		// _msg can't block the save.
		_msg="";
		if(index_paibian<4)
		{
			for(int i=0;i<listView.getChildCount();i++)
			{
				View view = listView.getChildAt(i);
				if(i<index_paibian)
				{
					if(((TextView)view.findViewById(R.id.pbsj)).getText().toString().equals("")||
						"0".equals(((Dictionary)((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())||
							"0".equals(((Dictionary)((Spinner)view.findViewById(R.id.fbxz)).getSelectedItem()).GetID()))
					{
						s += "【第"+(i+1)+"次排便】";
					}
				}
				else
				{
					if(!((TextView)view.findViewById(R.id.pbsj)).getText().toString().equals("")||
						!"0".equals(((Dictionary)((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())||
							!"0".equals(((Dictionary)((Spinner)view.findViewById(R.id.fbxz)).getSelectedItem()).GetID()))
					{
						_msg += "【第"+(i+1)+"次排便】";
					}
				}
			}
		}
		else
		{
			for(int i=0;i<listView.getChildCount();i++)
			{
				View view = listView.getChildAt(i);
				if(((TextView)view.findViewById(R.id.pbsj)).getText().toString().equals("")||
					"0".equals(((Dictionary)((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())||
						"0".equals(((Dictionary)((Spinner)view.findViewById(R.id.fbxz)).getSelectedItem()).GetID()))
				{
					s += "【第"+(i+1)+"次排便】";
				}
			}
		}
		
		return s;
	}
	
	public void chooseDate(View view,int textview_id)
    {
    	// Starts the picker from the text currently shown, so an existing date is preselected.
    	String date = ((TextView)view.findViewById(textview_id)).getText().toString();
		showDatePickerDialog(date,textview_id);
    }
	
	public void showDatePickerDialog(String date,int textview_id)
	{
		MyDatePickerDialog picker;
		// Empty text opens on today's date. Otherwise the text must be "yyyy-MM-dd": it is split
		// on "-" and the month is reduced by one because the picker counts months from 0, so "03"
		// becomes 2.
		if(date.equals(""))
		{
			Calendar ca = Calendar.getInstance(Locale.CHINA);
			picker=new MyDatePickerDialog(this, setting, ca.get(Calendar.YEAR),ca.get(Calendar.MONTH),ca.get(Calendar.DAY_OF_MONTH));
		}
		else
		{
			picker = new MyDatePickerDialog(this, setting,Integer.parseInt(date.split("-")[0]), Integer.parseInt(date.split("-")[1])-1, Integer.parseInt(date.split("-")[2]));
		}

		// Set before show so that setting writes back into the view that opened the picker.
		textview_date = (TextView)findViewById(textview_id);
			
		picker.show();
	}
			
	DatePickerDialog.OnDateSetListener setting = new DatePickerDialog.OnDateSetListener() 
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
		{
			// Writes the date as zero-padded yyyy-MM-dd: monthOfYear 2 with day 5 gives "-03-05",
			// matching the format showDatePickerDialog parses.
			textview_date.setText(new StringBuilder().append(year).append("-").append((monthOfYear + 1) < 10? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)).append("-").append((dayOfMonth < 10)? ("0" + dayOfMonth) : dayOfMonth));
		}
	};
    
    private void prepareData()
    {
    	// Dismissed by handler once save replies, or directly in the offline branch below.
    	dialog = ProgressDialog.show(OCRFormActivity.this, "", "保存中,请稍后……", false, false);
    	
    	String str_data = "";
    	String folders = folderoid+"|";
    	
    	String idValue_ftqd = "";
        // Each pick label is turned back into its code by position (index for ftqd, index+1 for
        // the others); a blank pick stays "".
        if(!spinner_ftqd.getText().toString().equals(""))
        {
        	for(int i=0;i<data_ftqd.length;i++)
        	{
        		if(data_ftqd[i].equals(spinner_ftqd.getText().toString()))
        		{
        			idValue_ftqd = String.valueOf(i);
        			break;
        		}
        	}
        }
        String idValue_fz = "";
        if(!spinner_fz.getText().toString().equals(""))
        {
        	for(int i=0;i<data_fz.length;i++)
        	{
        		if(data_fz[i].equals(spinner_fz.getText().toString()))
        		{
        			idValue_fz = String.valueOf(i+1);
        			break;
        		}
        	}
        }
        
        String idValue_pbpl = "";
        if(!spinner_pbpl.getText().toString().equals(""))
        {
        	for(int i=0;i<data_pbpl.length;i++)
        	{
        		if(data_pbpl[i].equals(spinner_pbpl.getText().toString()))
        		{
        			idValue_pbpl = String.valueOf(i+1);
        			break;
        		}
        	}
        }
        
        
        String idValue_ztzzhjcd = "";
        if(!spinner_ztzzhjcd.getText().toString().equals(""))
        {
        	for(int i=0;i<data_ztzzhjcd.length;i++)
        	{
        		if(data_ztzzhjcd[i].equals(spinner_ztzzhjcd.getText().toString()))
        		{
        			idValue_ztzzhjcd = String.valueOf(i+1);
        			break;
        		}
        	}
        }
        
        // Each radio group is sent as "1" when the checked button's text is "是", "0" for any other
        // checked button, and "" when none is checked.
        String radio_sfpb = "";
        if(findViewById(radioGroup_sfpb.getCheckedRadioButtonId()) != null)
        {
        	if(((RadioButton)findViewById(radioGroup_sfpb.getCheckedRadioButtonId())).getText().toString().equals("是"))
        	{
        		radio_sfpb = "1";
        	}
        	else
        	{
        		radio_sfpb = "0";
        	}
        }
        
        String radio_sfyy = "";
        if(findViewById(((RadioGroup)findViewById(R.id.radioGroup_sfyy)).getCheckedRadioButtonId()) != null)
        {
        	if(((RadioButton)findViewById(radioGroup_sfyy.getCheckedRadioButtonId())).getText().toString().equals("是"))
        	{
        		radio_sfyy = "1";
        	}
        	else
        	{
        		radio_sfyy = "0";
        	}
        }
        
        String radio_ywblsj = "";
        if(findViewById(((RadioGroup)findViewById(R.id.radioGroup_ywblsj)).getCheckedRadioButtonId()) != null)
        {
        	if(((RadioButton)findViewById(radioGroup_ywblsj.getCheckedRadioButtonId())).getText().toString().equals("是"))
        	{
        		radio_ywblsj = "1";
        	}
        	else
        	{
        		radio_ywblsj = "0";
        	}
        }
        
        // fields, values and grid are parallel '~^'-terminated token lists in which the k-th
        // tokens belong together. There are five header fields with grid 0, four per row with grid
        // i+1, and five trailing fields with grid 0, and each list ends with "|". Four rows give
        // 5+16+5 = 26 tokens.
        StringBuffer fields = new StringBuffer("");
        fields.append("EXSTDTC~^");
        fields.append("CEORRES3~^");
        fields.append("CREORRES5~^");
        fields.append("CEOCCUR~^");
        fields.append("CEORRES7~^");
        
        StringBuffer values = new StringBuffer("");
        // date here is still the field TextView; the local StringBuffer declared below shadows it
        // afterwards, which is why this.date is used later.
        values.append(date.getText()+"~^");
        values.append(idValue_ftqd+"~^");
        values.append(idValue_fz+"~^");
        values.append(radio_sfpb+"~^");
        values.append(idValue_pbpl+"~^");
        
        StringBuffer grid = new StringBuffer("");
        grid.append("0~^");
        grid.append("0~^");
        grid.append("0~^");
        grid.append("0~^");
        grid.append("0~^");
        
        // The submission timestamp, formatted "yyyy-MM-dd HH:mm:ss" and ending with "|".
        StringBuffer date = new StringBuffer("");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		date.append(sdf.format(d)+"|");
		
        for(int i=0;i<listItems.size();i++)
        {
        	fields.append("CENUM~^");
        	fields.append("CETIM~^");
        	fields.append("CEORRES1~^");
        	fields.append("CEORRES2~^");
        	
        	View view = listView.getChildAt(i);
        	
        	// With "否" checked, each row is sent with its generated label and blank values,
        	// whatever the row views hold. Validation guarantees sfpb is checked, which this cast
        	// relies on.
        	if("否".equals(((RadioButton)findViewById(radioGroup_sfpb.getCheckedRadioButtonId())).getText().toString()))
        	{
        		values.append("第"+(i+1)+"次"+"~^");
            	values.append(""+"~^");
            	values.append(""+"~^");
            	values.append(""+"~^");
        	}
        	else
        	{
        		values.append(((TextView)view.findViewById(R.id.no)).getText().toString()+"~^");
            	values.append(((TextView)view.findViewById(R.id.pbsj)).getText().toString()+"~^");
            	// A spinner id of "0" is sent as an empty value.
            	values.append(((Dictionary)((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItem()).GetID().equals("0")?""+"~^":((Dictionary)((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItem()).GetID()+"~^");
            	values.append(((Dictionary)((Spinner)view.findViewById(R.id.fbxz)).getSelectedItem()).GetID().equals("0")?""+"~^":((Dictionary)((Spinner)view.findViewById(R.id.fbxz)).getSelectedItem()).GetID()+"~^");
        	}
        	
        	// Grid row numbers are 1-based here but 0-based in the gridrow values of str_data
        	// below.
        	grid.append((i+1)+"~^");
        	grid.append((i+1)+"~^");
        	grid.append((i+1)+"~^");
        	grid.append((i+1)+"~^");
        }
        
        fields.append("CEORRES6~^");
    	fields.append("EXEMOCCUR~^");
    	fields.append("EXEMDOSE~^");
    	fields.append("AEOCCUR~^");
    	fields.append("AESP~^");
    	fields.append("|");
    	
    	values.append(idValue_ztzzhjcd+"~^");
    	values.append(radio_sfyy+"~^");
    	values.append(((EditText)findViewById(R.id.edittext_jl)).getText()+"~^");
    	values.append(radio_ywblsj+"~^");
    	values.append(((EditText)findViewById(R.id.edittext_blsj)).getText()+"~^");
    	values.append("|");
    	
    	grid.append("0~^");
    	grid.append("0~^");
    	grid.append("0~^");
    	grid.append("0~^");
    	grid.append("0~^");
    	grid.append("|");
        
        // A JSON-like copy with single quotes and unquoted keys, in the shape _handler reads back
        // when replaying the cache. Free text escapes backslashes before quotes, since the reverse
        // order would double the backslash just added in front of each quote.
        str_data = "{fieldoid:'EXSTDTC',value:'"+this.date.getText()+"',gridrow:'0'},"+
        "{fieldoid:'CEORRES3',value:'"+idValue_ftqd+"',gridrow:'0'},"+
        "{fieldoid:'CREORRES5',value:'"+idValue_fz+"',gridrow:'0'},"+
        "{fieldoid:'CEOCCUR',value:'"+radio_sfpb+"',gridrow:'0'},"+
        "{fieldoid:'CEORRES7',value:'"+idValue_pbpl+"',gridrow:'0'},"+
        "{fieldoid:'CEORRES6',value:'"+idValue_ztzzhjcd+"',gridrow:'0'},"+
        "{fieldoid:'EXEMOCCUR',value:'"+radio_sfyy+"',gridrow:'0'},"+
        "{fieldoid:'EXEMDOSE',value:'"+((EditText)findViewById(R.id.edittext_jl)).getText().toString().replace("\\","\\\\").replace("'","\\'")+"',gridrow:'0'},"+
        "{fieldoid:'AEOCCUR',value:'"+radio_ywblsj+"',gridrow:'0'},"+
        "{fieldoid:'AESP',value:'"+((EditText)findViewById(R.id.edittext_blsj)).getText().toString().replace("\\","\\\\").replace("'","\\'")+"',gridrow:'0'}";
        
        Log.i("data",str_data);
        
        for(int i=0;i<listItems.size();i++)
        {
        	View view = listView.getChildAt(i);
        	
        	if("否".equals(((RadioButton)findViewById(radioGroup_sfpb.getCheckedRadioButtonId())).getText().toString()))
        	{
        		str_data += 
        			",{fieldoid:'CENUM',value:'第"+(i+1)+"次',gridrow:'"+i+"'},"+
        			",{fieldoid:'CETIM',value:'',gridrow:'"+i+"'},"+
        			",{fieldoid:'CEORRES1',value:'',gridrow:'"+i+"'},"+
        			",{fieldoid:'CEORRES2',value:'',gridrow:'"+i+"'}";
        	}
        	else
        	{
        		str_data += 
        			",{fieldoid:'CENUM',value:'"+((TextView)view.findViewById(R.id.no)).getText().toString()+"',gridrow:'"+i+"'},"+
        			",{fieldoid:'CETIM',value:'"+((TextView)view.findViewById(R.id.pbsj)).getText().toString()+"',gridrow:'"+i+"'},"+
        			",{fieldoid:'CEORRES1',value:'"+(((Dictionary)((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItem()).GetID().equals("0")?"":((Dictionary)((Spinner)view.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())+"',gridrow:'"+i+"'},"+
        			",{fieldoid:'CEORRES2',value:'"+(((Dictionary)((Spinner)view.findViewById(R.id.fbxz)).getSelectedItem()).GetID().equals("0")?"":((Dictionary)((Spinner)view.findViewById(R.id.fbxz)).getSelectedItem()).GetID())+"',gridrow:'"+i+"'}";
        	}
            
            if(i<listItems.size()-1)
            {
            	str_data += ",";
            }
        }
        
        // Wrapped with success:true so that a replay from the cache takes _handler's success
        // branch.
        str_data = "{success:true,list:["+str_data+"]}";
        
        // The cache is written before any network attempt, so reopening the folder shows these
        // answers even if the upload fails or is only queued.
        saveFieldsToDB(str_data);
        
        Boolean ifConnect = NetworkState.isConnected(NetworkState.init(MyApplication.getInstance().getApplicationContext()));
        // Online, save uploads the data. Offline, the same five strings and the username are
        // queued in blog with ifSaved '0', and the activity finishes with result 2.
        if(ifConnect)
        {
        	save(folders.toString(),fields.toString(),values.toString(),grid.toString(),date.toString());
        }
        else
        {
        	dialog.dismiss();
        	
        	SQLiteDatabase db = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext()).getReadableDatabase();
        	
            db.execSQL("insert into [blog] ([Folders],[Fields],[Values],[Grid],[Date],[Username],ifSaved) values (?,?,?,?,?,?,'0')",
            		new Object[]{folders.toString(),fields.toString(),values.toString(),grid.toString(),date.toString(),username});
            
            Toast.makeText(this, "当前网络未连接，数据已保存至本地", Toast.LENGTH_SHORT).show();
            
            ifModified = 2;
            setResult(ifModified);
            
            finish();
        }
    }
    
    //加载数据
    private void getData(final String folderoid,final String username) 
    {
    	// The loading dialog is dismissed by _handler on either the reply or the timeout message.
    	_dialog = ProgressDialog.show(OCRFormActivity.this, "", "加载中……", false, false);
    	
    	_runable = new Runnable() { 
         	
              @Override 
              public void run() { 
            	  
            	  String[] param = {folderoid,username}; 
            	  // Runs the blocking request off the main thread and posts the result to
            	  // _handler, which handles it on the main thread where init created it. A null
            	  // result is reported as no server connection.
            	  String s = RequestWebService.request("listDataForFolder", param);
            	   
            	  Message m = new Message(); 
            	  m.what = 1; 
            	  Bundle b = new Bundle(); 
            	  b.putString("s", s); 
            	  m.setData(b); 
            	  _handler.sendMessage(m); 
              } 
          };
        
        _thread = new Thread(_runable);
        _thread.start();
        
        _timer = new Timer();
        _task = new TimerTask(){
			@Override
			public void run() {
                 Message m = new Message(); 
                 m.what = 0; 
                 _handler.sendMessage(m);
			}
        };
        // If no reply has cancelled it, the timer posts what=0 after 20 seconds.
        _timer.schedule(_task, 20000);
    }
    
    private void save(final String str_folders,final String str_fields,final String str_values,final String str_grid,final String str_date)
    {
    	// The handler is created on the first save and reused afterwards. A success toast sets
    	// result 1 and finishes; a server error only toasts, so the user stays on the form.
    	if(handler==null)
    	{
    		handler = new Handler()
	        {
                @Override
                public void handleMessage(Message msg) 
                {
                	dialog.dismiss();
                    switch (msg.what)
					{
						case 0:
							Toast.makeText(OCRFormActivity.this, "操作超时", Toast.LENGTH_SHORT).show();
							
							thread.interrupt();
							break;
						case 1:
							timer.cancel();
			                task.cancel();
			                
				            String s = msg.getData().getString("s");
				            if(s == null)
				            {
				            	Toast.makeText(OCRFormActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
				            	break;
				            }
				            JSONObject jsonObject = JSONObject.parseObject(s);
				            String success = jsonObject.getString("success");
			    			
			    			if(!success.equals("true"))
			    		    {
			    		    	String errormsg = jsonObject.getString("error");
			    		    	Toast.makeText(OCRFormActivity.this, errormsg, Toast.LENGTH_SHORT).show();
			    		    }
			    		    else
			    		    {
			    		    	Toast.makeText(OCRFormActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
			    		    	
			    		    	ifModified = 1;
			    		    	setResult(ifModified);
			    		    	
			    		    	finish();
			    		    }
					}
                }
            };
    	}
    	
    	runable = new Runnable() { 
	         	
              @Override 
              public void run() { 
            	  // saveFormData takes the folder, fields, values, grid and date strings plus the
            	  // username, in that order.
            	  String[] param = {str_folders,str_fields,str_values,str_grid,str_date,username}; 
            	  String s = RequestWebService.request("saveFormData", param);
            	   
            	  Message m = new Message(); 
            	  m.what = 1; 
            	  Bundle b = new Bundle(); 
            	  b.putString("s", s); 
            	  m.setData(b); 
            	  handler.sendMessage(m); 
              } 
        };
      
        thread = new Thread(runable);
        thread.start();
      
        timer = new Timer();
        task = new TimerTask(){
	    	@Override
	    	public void run() {
	             Message m = new Message(); 
	             m.what = 0; 
	             handler.sendMessage(m);
	    	}
        };
        // Same 20-second timeout as getData; a reply cancels the timer and task.
        timer.schedule(task, 20000);
    }
    
    private void saveFieldsToDB(String str_data)
    {
    	DatabaseHelper database = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext());
        SQLiteDatabase db = database.getReadableDatabase();
        // Upsert: with no row for this username and folderoid a new row is inserted, otherwise the
        // row's fields column is overwritten.
        Cursor c = db.rawQuery("select * from [field] where [username] = ? and [folderoid] = ?",new String[]{username,folderoid});
        if(c.getCount()==0)
        {
        	ContentValues cv = new ContentValues();
        	cv.put("fields",str_data);
    		cv.put("folderoid", folderoid);
    		cv.put("username", username);
    		db.insert("field", null, cv);
        }
        else
        {
        	ContentValues cv = new ContentValues();
    		cv.put("fields",str_data);
    		
    		String[] whereArgs={username,folderoid};
        	db.update("field", cv, "[username] = ? and folderoid = ?", whereArgs);
        }
        c.close();
    }
    
    /**
     * These five serve save; the underscored five serve getData. Each call replaces the thread,
     * timer and task references.
     */
    Handler handler;
	Thread thread;
	Runnable runable;
	Timer timer;
	TimerTask task; 
	
	Handler _handler;
	Thread _thread;
	Runnable _runable;
	Timer _timer;
	TimerTask _task; 
	
	/**
	 * Shows the labels as a list dialog and writes the tapped label itself into the text view; the
	 * save check and prepareData map it back to its code by position.
	 */
	private void selectData(String title,final TextView textview, final String[] data)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
    	builder.setTitle(title);

    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {  
    		public void onClick(DialogInterface dialog, int which) {  
    			textview.setText(data[which]);
    		}  
    	}; 
    	
    	builder.setItems(data, listener);
    	builder.setNegativeButton("取消", null);  
    	builder.show(); 
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        
        // The back key returns ifModified in the same way as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	setResult(ifModified);
        	finish();
        	result = true;
		}
		else
		{
	            result = super.onKeyDown(keyCode, event);
		}
        
        return result;
    }
}
