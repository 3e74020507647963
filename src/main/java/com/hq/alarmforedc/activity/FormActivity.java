/*
 * Shows, fills and submits a daily form for one folder, identified by the folderoid extra, for the
 * user stored in the "user" preferences. On create, init builds the widgets and four blank rows
 * kept in the parallel lists no_list, pbsj_list, pbjpg_list and fbxz_list. The saved field JSON is
 * then taken from the local SQLite table field if present, or else fetched from the web service on
 * a worker thread; either way it reaches _handler, which fills the widgets. Saving validates the
 * answers, asks for confirmation, then prepareData caches the answers as JSON and sends a
 * "~^"-separated payload through save, or stores it in table blog when offline. The result code
 * ifModified tells the caller what happened.
 */
package com.hq.alarmforedc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

// 表单填写界面
public class FormActivity extends Activity{
    /**
     * Result code handed to setResult on every exit path: 0 when nothing was submitted, 2 after
     * prepareData stored the payload offline, 1 after the upload handler got a success reply.
     */
    private int ifModified=0;
    /**
     * Target of the date picker callback setting; showDatePickerDialog assigns it just before
     * showing the dialog, so the chosen date goes to the TextView that opened the picker.
     */
    TextView textview_date=null;// 日期选择对象
    TextView textview_time=null;
    /**
     * Folder id and display name from the launching intent; folderoid keys the field cache, the
     * request parameters and the offline blog row.
     */
    String folderoid=null;
    String foldername=null;
    /**
     * Compared with the strings "true" and "false": "true" hides the ztzz section in init, and the
     * save check requires ztzz only when the flag is "false".
     */
    String flag7=null;
    private ListView listView;

    /**
     * One map per row with keys no, pbsj, pbjpg and fbxz, built by getListItems from the four
     * lists; it is rebuilt, never edited in place, whenever the lists change.
     */
    private List<Map<String,Object>> listItems;

    private PaibianAdapter listViewAdapter;

    /**
     * Number of blank rows seeded by init_list_paibian; the add-row handler increments it, but
     * after start-up the row count comes from the list sizes, not from this field.
     */
    private int count_paibian=4;
    /**
     * Parallel lists where index i of each describes row i: label, time text, and the pbjpg and
     * fbxz spinner values as strings, with "0" meaning nothing chosen. getListItems indexes the
     * other three by the positions of no_list, so they must be at least as long as no_list.
     */
    private List<String> no_list=new ArrayList<String>();
    private List<String> pbsj_list=new ArrayList<String>();
    private List<String> pbjpg_list=new ArrayList<String>();
    private List<String> fbxz_list=new ArrayList<String>();

    /**
     * Prefixed members serve loading (getData and the cache path in onCreate) and unprefixed ones
     * serve uploading (save). In each set a worker thread posts what=1 with the response, and a
     * timer posts what=0 after 20 seconds.
     */
    ProgressDialog _dialog = null;
    ProgressDialog dialog = null;
    Handler _handler;
    Handler handler;
    Runnable _runable;
    Runnable runable;
    Thread _thread;
    Thread thread;
    Timer _timer;
    Timer timer;
    TimerTask _task;
    TimerTask task;

    /**
     * Widget references filled by init_list_paibian; _handler writes into them, and prepareData
     * reads them.
     */
    TextView date = null;
    TextView spinner_ftqd = null;
    TextView spinner_fz = null;
    RadioGroup radioGroup_sfpb = null;
    LinearLayout layout_pbpl=null;
    TextView spinner_pbpl = null;
    TextView spinner_ztzzhjcd = null;
    RadioGroup radioGroup_sfyy = null;
    EditText edittext_jl = null;
    RadioGroup radioGroup_ywblsj = null;
    EditText edittext_blsj = null;
    /**
     * Read from the "user" preferences in onCreate and used as a key for both local tables and as
     * a web service parameter; getString yields null if nothing was stored.
     */
    String username = null;

    @Override	// 用户已访问过表单时，直接从本地数据库中读取上次保存的数据显示给用户，也提供刷新按钮从服务器重新获取。
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_form);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // getExtras and the "flag" lookup are dereferenced directly, so the caller must supply the
        // extras, and "flag" must be present; "1" hides the save button and leaves the form
        // read-only.
        folderoid = extras.getString("folderoid");
        foldername = extras.getString("foldername");
        flag7=extras.getString("flag7");
        if(extras.getString("flag").equals("1")){
            findViewById(R.id.layout_save).setVisibility(View.GONE);
        }
        ((TextView)(findViewById(R.id.textview_foldername))).setText(foldername);
        SharedPreferences preferences = getSharedPreferences("user",
                Context.MODE_MULTI_PROCESS);
        username = preferences.getString("username", null);
        // init must run before the cache read below: it creates _handler, which the loop posts to,
        // and the widget references that the handler fills.
        init();

        ImageView refresh=(ImageView)findViewById(R.id.refresh);
        refresh.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                getData(folderoid,username);
            }
        });

        DatabaseHelper database = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext());
        SQLiteDatabase db = database.getReadableDatabase();
        // 判断该用户是否第一次访问该表单
        Cursor c = db.rawQuery("select * from [field] where [username] = ? and [folderoid] = ?", new String[]{username,folderoid});
        if (c.getCount() == 0) {//从服务器获取
            getData(folderoid,username);
        }else{
            // Shown here because _handler dismisses _dialog at the start of every message,
            // including the cached ones posted below.
            _dialog = ProgressDialog.show(FormActivity.this, "",
                    "加载中……", false, false);
            c.moveToFirst();
            // Each cached row is posted as a what=1 message, the shape a server reply takes in
            // getData. The handler runs them on the main thread after onCreate returns; _timer and
            // _task are still null on this path, which the handler's case 1 allows for.
            while (!c.isAfterLast()) {
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("s", c.getString(c.getColumnIndex("fields")));
                message.setData(bundle);
                _handler.sendMessage(message);
                c.moveToNext();
            }
        }
        c.close();
    }

    /**
     * Builds one map per entry of no_list, taking the same index from the other three lists; for
     * example, five labels with five times and spinner values give five rows, ready for a new
     * PaibianAdapter. A list shorter than no_list makes get throw IndexOutOfBoundsException.
     */
    private List<Map<String, Object>> getListItems() {
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < no_list.size(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("no",no_list.get(i).toString());
            map.put("pbsj",pbsj_list.get(i).toString());
            map.put("pbjpg",pbjpg_list.get(i).toString());
            map.put("fbxz",fbxz_list.get(i).toString());
            listItems.add(map);
        }
        return listItems;
    }

    /**
     * Makes the ListView as tall as all its rows, so it shows every row inside the scrolling form
     * instead of scrolling by itself. Each row view is created and measured with unspecified
     * constraints, and divider heights are added between rows: four rows of 60 px with a 1 px
     * divider give 240 + 3 = 243 px. With every row laid out, getChildAt(i) is row i, which the
     * other methods use to read user input.
     */
    public void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int len = listAdapter.getCount();
        for (int i = 0; i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    private void init_list_paibian(){
        date = (TextView) findViewById(R.id.textview_date);
        spinner_ftqd = (TextView) findViewById(R.id.spinner_ftqd);
        spinner_fz = (TextView) findViewById(R.id.spinner_fz);
        radioGroup_sfpb = (RadioGroup) findViewById(R.id.radioGroup_sfpb);
        spinner_pbpl = (TextView) findViewById(R.id.spinner_pbpl);
        spinner_ztzzhjcd = (TextView) findViewById(R.id.spinner_ztzzhjcd);
        radioGroup_sfyy = (RadioGroup) findViewById(R.id.radioGroup_sfyy);
        edittext_jl = (EditText)findViewById(R.id.edittext_jl);
        radioGroup_ywblsj = (RadioGroup) findViewById(R.id.radioGroup_ywblsj);
        edittext_blsj = (EditText)findViewById(R.id.edittext_blsj);
        // Seeds count_paibian rows labelled 第1次 to 第4次, with empty time and "0" for both spinners,
        // so a new form starts with four blank rows.
        for(int i=0;i<count_paibian;i++){
            no_list.add("第"+(i+1)+"次");
            pbsj_list.add("");
            pbjpg_list.add("0");
            fbxz_list.add("0");
        }
        listView=(ListView)findViewById(R.id.list_paibian);
        listItems=getListItems();
        listViewAdapter=new PaibianAdapter(this,listItems);
        listView.setAdapter(listViewAdapter);
        setListViewHeight(listView);
        // The listener class has an empty body, so tapping a row itself does nothing; input goes
        // through the views inside each row.
        listView.setOnItemClickListener(new OnItemListSelectedListener());
    }

    /**
     * Rebuilds the rows from the four lists with a fresh adapter and recomputes the height. Any
     * input shown in the old row views is lost unless it was first copied into the lists, as the
     * add-row handler does.
     */
    private void resetPaibian(){
        listItems.clear();
        listItems = getListItems();
        listViewAdapter = new PaibianAdapter(this, listItems);
        listView.setAdapter(listViewAdapter);
        listViewAdapter.notifyDataSetChanged();
        setListViewHeight(listView);
    }

    private void init(){
        init_list_paibian();

        LinearLayout new_paibian=(LinearLayout) findViewById(R.id.new_paibian);
        new_paibian.setOnClickListener(new OnClickListener() {//添加一次排便
            @Override
            public void onClick(View v) {
                // Only counted; the new row's label below is based on listItems.size().
                count_paibian++;
                // Copies each row's current time and spinner positions from its view back into the
                // lists, because resetPaibian creates a fresh adapter from the lists and would
                // otherwise drop what the user entered.
                for(int i=0;i<listItems.size();i++){
                    View view=listView.getChildAt(i);
                    pbsj_list.set(i,((TextView)view.findViewById(R.id.pbsj)).getText().toString());
                    pbjpg_list.set(i,String.valueOf(((Spinner) view.findViewById(R.id.pbjpg)).getSelectedItemPosition()));
                    fbxz_list.set(i,String.valueOf(((Spinner) view.findViewById(R.id.fbxz)).getSelectedItemPosition()));
                }

                // With four rows the new label is 第5次, and the new entries are empty time and "0"
                // spinners, matching a seeded row.
                no_list.add("第"+(listItems.size()+1)+"次");
                pbsj_list.add("");
                pbjpg_list.add("0");
                fbxz_list.add("0");
                resetPaibian();
            }
        });
        TextView fbxz=(TextView) findViewById(R.id.fbxz);
        fbxz.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the fbxz heading only shows the image dialog from DialogUtil; it sets no
                // value.
                DialogUtil.showImage(FormActivity.this);
            }
        });
        LinearLayout save = (LinearLayout) findViewById(R.id.layout_save);
        save.setOnClickListener(new OnClickListener() {	//保存操作，弹出对话框，确认是否保存，防止误操作。
            public void onClick(View v) {
                // msg collects the labels of required answers that are missing, and _msg collects
                // rows that are filled but should be empty (set by checkPaiBian). Both must be
                // empty before the form can be submitted.
                int index_pbpl=0;
                StringBuffer msg=new StringBuffer("");
                _msg="";
                boolean date_empty = ((TextView)FormActivity.this.findViewById(R.id.textview_date)).getText().toString().equals("");
                boolean ftqd_empty = ((TextView)FormActivity.this.findViewById(R.id.spinner_ftqd)).getText().toString().equals("");
                boolean fz_empty = ((TextView)FormActivity.this.findViewById(R.id.spinner_fz)).getText().toString().equals("");
                // With no button checked, getCheckedRadioButtonId returns -1, findViewById finds
                // no view, and the group counts as unanswered.
                boolean sfpb_empty = FormActivity.this.findViewById(radioGroup_sfpb.getCheckedRadioButtonId()) == null;
                boolean ztzz_empty = ((TextView)FormActivity.this.findViewById(R.id.spinner_ztzzhjcd)).getText().toString().equals("");
                boolean sfyy_empty = FormActivity.this.findViewById(radioGroup_sfyy.getCheckedRadioButtonId()) == null;
                boolean sfyblsj_empty = FormActivity.this.findViewById(radioGroup_ywblsj.getCheckedRadioButtonId()) == null;
                if (date_empty)
                    msg.append("【日期】");
                if (ftqd_empty)
                    msg.append("【腹痛强度】");
                if (fz_empty)
                    msg.append("【腹胀】");
                if (sfpb_empty)
                    msg.append("【今日是否有排便】");
                else if ("是".equals(((RadioButton) FormActivity.this.findViewById(radioGroup_sfpb.getCheckedRadioButtonId())).getText())) {
                    // 若选择“是”，需检查时间、干稀程度必填，不可为空
                    if (!((TextView) FormActivity.this.findViewById(R.id.spinner_pbpl)).getText().toString().equals("")) {
                        // Turns the chosen pbpl label into its 1-based position in data_pbpl: "2=2
                        // 次/日" gives 2, so checkPaiBian expects rows 1 and 2 complete and rows 3
                        // and 4 blank.
                        for (int i = 0; i < data_pbpl.length; i++) {
                            if (data_pbpl[i].equals(spinner_pbpl.getText().toString())) {
                                index_pbpl = i + 1;
                                break;
                            }
                        }
                        // The fourth option is the open-ended one, so the index becomes the row
                        // count (six rows give 6), and checkPaiBian's second branch then requires
                        // every row to be complete.
                        if (index_pbpl == 4) {//若为大于3次/天，手动设个值，可取到所有排便情况
                            index_pbpl = listItems.size();
                        }
                        msg.append(checkPaiBian(index_pbpl));
                    } else {
                        msg.append("【排便频率】");
                    }
                }
                // flag7 "true" hides the ztzz section in init, so only the "false" case treats an
                // empty ztzz as missing.
                if (ztzz_empty&&flag7.equals("false"))
                    msg.append("【总体症状缓解程度】");
                // For sfyy and ywblsj, the follow-up text field is required only when the checked
                // button reads "是".
                if (sfyy_empty)
                    msg.append("【您今天是否服用了蒙脱石散】");
                else if ("是".equals(((RadioButton) FormActivity.this.findViewById(radioGroup_sfyy.getCheckedRadioButtonId())).getText())
                        && ((EditText)FormActivity.this.findViewById(R.id.edittext_jl)).getText().toString().equals("")) {
                    msg.append("【共服用了  袋】");
                }
                if (sfyblsj_empty)
                    msg.append("【今日是否有其它不适】");
                else if ("是".equals(((RadioButton) FormActivity.this.findViewById(radioGroup_ywblsj.getCheckedRadioButtonId())).getText())
                        && ((EditText)FormActivity.this.findViewById(R.id.edittext_blsj)).getText().toString().equals("")) {
                    msg.append("【如是，请描述】");
                }
                // The form can be submitted only when nothing required is missing (msg) and no
                // surplus row is filled (_msg, cleared above and set by checkPaiBian when the stool
                // check runs).
                if(msg.toString().equals("")&&_msg.equals("")){
                    // prepareData runs only from the positive button of this dialog, so it never
                    // sees input that failed the checks above, including an unchecked sfpb group.
                    new AlertDialog.Builder(FormActivity.this)
                            .setTitle("确认")
                            .setMessage("您的数据即将提交，提交后数据将无法更改，继续请按是，取消请按否。")
                            .setPositiveButton("是",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            prepareData();
                                        }
                                    }).setNegativeButton("否", null).show();
                }else{
                    // Each part is shown only when it has content, so the dialog lists missing
                    // answers, surplus rows or both.
                    String text1=msg.toString().equals("")?"":("以下内容未填写：\n"+msg.toString()+"\n");
                    String text2=_msg.equals("")?"":("以下内容不应填写：\n"+_msg+"\n");
                    DialogUtil.suggestion(FormActivity.this,text1+text2).show();
                }
            }
        });

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new OnClickListener() {//按钮实现返回上级窗口
            public void onClick(View v) {
                // The back arrow, like the hardware back key in onKeyDown, reports ifModified, so
                // the caller learns whether the form was uploaded or stored offline.
                FormActivity.this.setResult(ifModified);
                FormActivity.this.finish();
            }
        });

        LinearLayout layout_date = (LinearLayout) findViewById(R.id.layout_date);
        layout_date.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Passes the clicked layout and the date TextView id, so the picker opens on the
                // date already shown, if any.
                chooseDate(v,R.id.textview_date);
            }
        });

        if(flag7.equals("true")){
            findViewById(R.id.layout_ztzz).setVisibility(View.GONE);
        }
        LinearLayout layout_ftqd=(LinearLayout) findViewById(R.id.layout_ftqd);
        // For each pick-list field, a long press clears the choice and a tap opens selectData. The
        // TextView holds exactly one label from its array or nothing, which prepareData and the
        // save check map back to a code by exact string match.
        layout_ftqd.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((TextView) FormActivity.this.findViewById(R.id.spinner_ftqd)).setText(null);
                return true;
            }
        });
        layout_ftqd.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectData("腹痛强度",(TextView)FormActivity.this.findViewById(R.id.spinner_ftqd),data_ftqd);
            }
        });
        LinearLayout layout_fz = (LinearLayout) findViewById(R.id.layout_fz);
        layout_fz.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((TextView) FormActivity.this.findViewById(R.id.spinner_fz)).setText(null);
                return true;
            }
        });
        layout_fz.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectData("腹胀",(TextView)FormActivity.this.findViewById(R.id.spinner_fz),data_fz);
            }
        });
        radioGroup_sfpb=(RadioGroup)findViewById(R.id.radioGroup_sfpb);
        // A "否" answer is accepted only when pbpl is empty and no row holds data. It then hides
        // the pbpl, row and add-row views and rebuilds the rows. Otherwise the previous choice
        // recorded in _sfpb is restored and a warning is shown. "是" shows those views, and a
        // cleared group (checkedId -1) shows them too.
        radioGroup_sfpb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (FormActivity.this.findViewById(checkedId)!=null) {
                    if ("否".equals(((RadioButton) FormActivity.this.findViewById(checkedId))
                            .getText().toString())) {
                        Boolean ifPianBian=false;
                        // A row counts as filled when its time text is non-empty or either
                        // spinner's Dictionary id differs from "0", the same test checkPaiBian
                        // uses for surplus rows.
                        for(int i=0;i<listView.getChildCount();i++){
                            View v=listView.getChildAt(i);
                            if (!((TextView) v.findViewById(R.id.pbsj)).getText().toString().equals("")||
                                    !"0".equals(((Dictionary)((Spinner)v.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())
                                    ||!"0".equals(((Dictionary)((Spinner)v.findViewById(R.id.fbxz)).getSelectedItem()).GetID())){
                                ifPianBian=true;
                                break;
                            }
                        }
                        if (spinner_pbpl.getText().equals("") && (!ifPianBian)) {
                            _sfpb="否";
                            spinner_pbpl.setText(null);
                            layout_pbpl.setVisibility(View.GONE);
                            findViewById(R.id.horizontalScrollView_pbjl).setVisibility(View.GONE);
                            findViewById(R.id.paibian_info).setVisibility(View.GONE);
                            findViewById(R.id.new_paibian).setVisibility(View.GONE);
                            resetPaibian();
                        } else {
                            // Calling clearCheck or check re-enters this listener; clearCheck
                            // arrives as checkedId -1 and takes the final branch, which leaves the
                            // sections visible.
                            if(_sfpb.equals("")){
                                radioGroup_sfpb.clearCheck();
                            }else{
                                radioGroup_sfpb.check(R.id.radio1);
                            }
                            DialogUtil
                                    .suggestion(FormActivity.this,
                                            "【排便频率】或【具体排便症状】已填写数据,请确认")
                                    .show();
                        }
                    } else if ("是".equals(((RadioButton) FormActivity.this.findViewById(checkedId))
                            .getText().toString())) {
                        _sfpb="是";
                        layout_pbpl.setVisibility(View.VISIBLE);
                        findViewById(R.id.horizontalScrollView_pbjl).setVisibility(View.VISIBLE);
                        findViewById(R.id.paibian_info).setVisibility(View.VISIBLE);
                        findViewById(R.id.new_paibian).setVisibility(View.VISIBLE);
                    }
                }else{
                    layout_pbpl.setVisibility(View.VISIBLE);
                    findViewById(R.id.horizontalScrollView_pbjl).setVisibility(View.VISIBLE);
                    findViewById(R.id.paibian_info).setVisibility(View.VISIBLE);
                    findViewById(R.id.new_paibian).setVisibility(View.VISIBLE);
                }
            }

        });
        // Assigned after the sfpb listener is registered; the listener only reads it on a later
        // check change.
        layout_pbpl=(LinearLayout) findViewById(R.id.layout_pbpl);
        layout_pbpl.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((TextView) FormActivity.this.findViewById(R.id.spinner_pbpl)).setText(null);
                return true;
            }
        });
        layout_pbpl.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectData("排便频率",(TextView)FormActivity.this.findViewById(R.id.spinner_pbpl),data_pbpl);
            }
        });
        LinearLayout layout_ztzzhjcd = (LinearLayout) findViewById(R.id.layout_ztzzhjcd);
        layout_ztzzhjcd.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((TextView) FormActivity.this.findViewById(R.id.spinner_ztzzhjcd)).setText(null);
                return true;
            }
        });
        layout_ztzzhjcd.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                selectData("总体症状缓解程度",(TextView)FormActivity.this.findViewById(R.id.spinner_ztzzhjcd),data_ztzzhjcd);
            }
        });
        radioGroup_sfyy=(RadioGroup)findViewById(R.id.radioGroup_sfyy);
        // Same guard as for sfpb: "否" is accepted and the dose layout hidden only if edittext_jl
        // is empty; otherwise the previous answer from _sfyy is restored and a warning is shown.
        radioGroup_sfyy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LinearLayout layout_jl=(LinearLayout) findViewById(R.id.layout_jl);

                if (FormActivity.this.findViewById(checkedId)!=null) {
                    if ("否".equals(((RadioButton) FormActivity.this.findViewById(checkedId))
                            .getText().toString())) {
                        if (edittext_jl.getText().toString().equals("")) {
                            _sfyy="否";
                            edittext_jl.setText(null);
                            layout_jl.setVisibility(View.GONE);
                        } else {
                            if(_sfyy.equals("")){
                                radioGroup_sfyy.clearCheck();
                            }else{
                                radioGroup_sfyy.check(R.id.radio1);
                            }
                            DialogUtil.suggestion(FormActivity.this,"【共服用了】已填写数据,请确认").show();
                        }
                    } else if ("是".equals(((RadioButton) FormActivity.this.findViewById(checkedId))
                            .getText().toString())) {
                        _sfyy="是";
                        layout_jl.setVisibility(View.VISIBLE);
                    }
                }else{
                    layout_jl.setVisibility(View.VISIBLE);
                }
            }
        });
        radioGroup_ywblsj=(RadioGroup)findViewById(R.id.radioGroup_ywblsj);
        // Same guard for the ywblsj group, keyed on edittext_blsj and remembered in _ywblsj.
        radioGroup_ywblsj.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LinearLayout layout_blsj=(LinearLayout) findViewById(R.id.layout_blsj);

                if (FormActivity.this.findViewById(checkedId)!=null) {
                    if ("否".equals(((RadioButton) FormActivity.this.findViewById(checkedId))
                            .getText().toString())) {
                        if (edittext_blsj.getText().toString().equals("")) {
                            _ywblsj="否";
                            edittext_blsj.setText(null);
                            layout_blsj.setVisibility(View.GONE);
                        } else {
                            if(_ywblsj.equals("")){
                                radioGroup_ywblsj.clearCheck();
                            }else{
                                radioGroup_ywblsj.check(R.id.radio1);
                            }
                            DialogUtil.suggestion(FormActivity.this,"【如果是，请描述】已填写数据,请确认").show();
                        }
                    } else if ("是".equals(((RadioButton) FormActivity.this.findViewById(checkedId))
                            .getText().toString())) {
                        _ywblsj="是";
                        layout_blsj.setVisibility(View.VISIBLE);
                    }
                }else{
                    layout_blsj.setVisibility(View.VISIBLE);
                }
            }
        });
        // 从服务器获取数据的异步操作
        if (_handler == null) {
            // Created only once and on the main thread, so loader messages from getData's worker
            // thread and timer, and the cached rows from onCreate, are all handled on the UI
            // thread in the order they are posted.
            _handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Dismissed first for every message, so both the timeout and the reply end the
                    // loading dialog.
                    _dialog.dismiss();
                    String responseText=null;
                    switch (msg.what) {
                        case 0:
                            Toast.makeText(FormActivity.this, "加载超时", Toast.LENGTH_SHORT).show();
                            // On timeout the loader thread is interrupted, and the form keeps
                            // whatever it showed before.
                            _thread.interrupt();
                            break;
                        case 1:
                            if(_timer!=null){
                                _timer.cancel();
                            }
                            if(_task!=null){
                                _task.cancel();
                            }
                            responseText=msg.getData().getString("s");
                            System.out.println(responseText);
                            // A null response means no reply from the server, and is reported.
                            // Otherwise the response must be JSON with a success field; a missing
                            // success field throws here.
                            if(responseText==null){
                                Toast.makeText(FormActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            JSONObject myObj = JSONObject.parseObject(responseText);
                            // On success, all four row lists are replaced. Rows then come only
                            // from the reply's CENUM, CETIM, CEORRES4 and CEORRES5 entries,
                            // appended in reply order, so the i-th entry of each kind forms row i.
                            // Unknown fieldoid values are skipped.
                            if(myObj.getString("success").equals("true")){
                                no_list=new ArrayList<String>();
                                pbsj_list=new ArrayList<String>();
                                pbjpg_list=new ArrayList<String>();
                                fbxz_list=new ArrayList<String>();
                                JSONArray array = JSONObject.parseArray(myObj.getString("list"));
                                for(int i=0;i<array.size();i++){
                                    String fieldoid=JSONObject.parseObject(array.get(i).toString()).getString("fieldoid");
                                    String value=JSONObject.parseObject(array.get(i).toString()).getString("value");
                                    // 根据不同fieldoid赋值
                                    if (fieldoid.equals("EXSTDTC")) {
                                        date.setText(value);
                                        continue;
                                    }else if (fieldoid.equals("CEORRES1")) {
                                        // CEORRES1 is a 0-based index into data_ftqd (0 to 10),
                                        // while CEORRES2, CEORRES3 and CEORRES6 are 1-based, so
                                        // "3" shows data_fz[2]; this mirrors how prepareData
                                        // encodes them.
                                        if (!value.equals(""))
                                            spinner_ftqd.setText(data_ftqd[Integer.parseInt(value)]);
                                        else
                                            spinner_ftqd.setText(value);
                                        continue;
                                    }else if (fieldoid.equals("CEORRES2")) {
                                        if (!value.equals(""))
                                            spinner_fz.setText(data_fz[Integer.parseInt(value)-1]);
                                        else
                                            spinner_fz.setText(value);
                                        continue;
                                    }  else if (fieldoid.equals("CEOCCUR")) {
                                        // "1" checks radio1 and any other non-empty value checks
                                        // radio0. prepareData writes "1" for a "是" answer, so the
                                        // round trip works only if radio1 is the "是" button.
                                        // Checking fires the group's listener, which shows or
                                        // hides the dependent views.
                                        if (!value.equals(""))
                                            radioGroup_sfpb.check(value.equals("1") ? R.id.radio1 : R.id.radio0);
                                        else
                                            radioGroup_sfpb.clearCheck();
                                        continue;
                                    } else if (fieldoid.equals("CEORRES3")) {
                                        if (!value.equals(""))
                                            spinner_pbpl.setText(data_pbpl[Integer.parseInt(value)-1]);
                                        else
                                            spinner_pbpl.setText(value);
                                        continue;
                                    } else if (fieldoid.equals("CEORRES6")) {
                                        if (!value.equals(""))
                                            spinner_ztzzhjcd.setText(data_ztzzhjcd[Integer.parseInt(value)-1]);
                                        else
                                            spinner_ztzzhjcd.setText(value);
                                        continue;
                                    } else if (fieldoid.equals("EXEMOCCUR")) {
                                        if (!value.equals(""))
                                            radioGroup_sfyy.check(value.equals("1") ? R.id.radio1 : R.id.radio0);
                                        else
                                            radioGroup_sfyy.clearCheck();
                                        continue;
                                    } else if (fieldoid.equals("EXEMDOSE")) {
                                        edittext_jl.setText(value);
                                        continue;
                                    } else if (fieldoid.equals("AEOCCUR")) {
                                        if (!value.equals(""))
                                            radioGroup_ywblsj.check(value.equals("1") ? R.id.radio1 : R.id.radio0);
                                        else
                                            radioGroup_ywblsj.clearCheck();
                                        continue;
                                    } else if (fieldoid.equals("AESP")) {
                                        edittext_blsj.setText(value);
                                        continue;
                                    } else if (fieldoid.equals("CENUM")) {
                                        no_list.add(value);
                                        continue;
                                    } else if (fieldoid.equals("CETIM")){
                                        pbsj_list.add(value);
                                        continue;
                                    }else if (fieldoid.equals("CEORRES4")){
                                        // An empty spinner value is stored as "0", the no-choice
                                        // marker that the rows, checkPaiBian and prepareData use.
                                        pbjpg_list.add(value.equals("")?"0":value);
                                        continue;
                                    }else if (fieldoid.equals("CEORRES5")){
                                        fbxz_list.add(value.equals("")?"0":value);
                                        continue;
                                    }

                                }
                                // Same rebuild as resetPaibian, now from the lists just filled
                                // from the reply.
                                listItems.clear();
                                listItems = getListItems();
                                listViewAdapter = new PaibianAdapter(FormActivity.this, listItems);
                                listView.setAdapter(listViewAdapter);
                                listViewAdapter.notifyDataSetChanged();
                                setListViewHeight(listView);
                            }else{
                                // On a reply whose success field is not "true", the form keeps its
                                // current contents and shows the reply's error text.
                                Toast.makeText(FormActivity.this, myObj.getString("error"), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * Surplus rows found by the last checkPaiBian call; the save handler clears it first, so it is
     * empty when sfpb is not "是" and the row check is skipped.
     */
    private String _msg="";
    /**
     * With index below 4, rows before the index must be complete (time set and both spinner ids
     * non-"0"), and rows from the index on must be blank; a filled row 3 with index 2 adds 【第3次排便】
     * to _msg. Otherwise every row must be complete. The returned string lists the incomplete
     * rows.
     */
    private String checkPaiBian(int index_paibian){
        String msg="";
        _msg="";
        if(index_paibian<4){
            for(int i=0;i<listView.getChildCount();i++){//元素
                View v=listView.getChildAt(i);
                if(i<index_paibian){
                    if (((TextView) v.findViewById(R.id.pbsj)).getText().toString().equals("") ||
                            "0".equals(((Dictionary) ((Spinner)v.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())
                            ||"0".equals(((Dictionary) ((Spinner)v.findViewById(R.id.fbxz)).getSelectedItem()).GetID())) {
                        msg=msg+"【第"+(i+1)+"次排便】";
                    }
                }else{
                    if (!((TextView) v.findViewById(R.id.pbsj)).getText().toString().equals("")||
                            !"0".equals(((Dictionary) ((Spinner)v.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())
                            ||!"0".equals(((Dictionary) ((Spinner)v.findViewById(R.id.fbxz)).getSelectedItem()).GetID())) {
                        _msg=_msg+"【第"+(i+1)+"次排便】";
                    }
                }
            }
        }else{
            for(int i=0;i<listView.getChildCount();i++){//元素
                View v=listView.getChildAt(i);
                if (((TextView) v.findViewById(R.id.pbsj)).getText().toString().equals("") ||
                        "0".equals(((Dictionary) ((Spinner)v.findViewById(R.id.pbjpg)).getSelectedItem()).GetID())
                        ||"0".equals(((Dictionary) ((Spinner)v.findViewById(R.id.fbxz)).getSelectedItem()).GetID())) {
                    msg=msg+"【第"+(i+1)+"次排便】";
                }
            }
        }
        return msg;
    }
    /**
     * The order of each array defines the stored codes: ftqd is saved as its 0-based position,
     * while fz, pbpl and ztzzhjcd are saved as position plus one, and _handler maps the codes back
     * the same way.
     */
    String[] data_ftqd= {"0(无任何腹痛)","1","2","3","4","5","6","7","8","9","10(非常严重的腹痛)"};
    String[] data_fz= {"1=一点也不","2=几乎不","3=有点儿","4=中等","5=比较重","6=非常重","7=无法忍受"};
    String[] data_pbpl= {"1=1 次/日（正常频率）","2=2 次/日","3=3 次/日","4=大于3 次/日"};
    String[] data_ztzzhjcd= {"1=完全缓解","2=明显缓解","3=有些缓解","4=未变化","5=有些加重","6=明显加重","7=我能想象的最差情况"};
    /**
     * Last accepted answer, "是", "否" or "" for none, per radio group; the listeners use it to
     * restore the group when they refuse a "否".
     */
    String _sfpb="",_sfyy="",_ywblsj="";
    // 选择日期对象
    public void chooseDate(View source,int textview_id) {
        // source is the clicked layout, so the TextView is looked up inside it, and its current
        // text seeds the picker.
        String date= ((TextView)source.findViewById(textview_id)).getText().toString();
        showDatePickerDialog(date,textview_id);
    }
    DatePickerDialog.OnDateSetListener setting = new DatePickerDialog.OnDateSetListener() {
        // 点击完成后，设置
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // The picker gives a 0-based month, so month index 2 and day 5 are written as -03-05;
            // single digits are zero-padded to keep the yyyy-MM-dd form that showDatePickerDialog
            // parses back.
            textview_date
                    .setText(new StringBuilder()
                            .append(year)
                            .append("-")
                            .append((monthOfYear + 1) < 10 ? "0"
                                    + (monthOfYear + 1) : (monthOfYear + 1))
                            .append("-")
                            .append((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth));
        }
    };
    // 弹出日期选择器
    public void showDatePickerDialog(String date,int textview_id) {
        MyDatePickerDialog datePickerDialog;
        // 设置初始日期
        if(date.equals("")){
            // With no date shown, the picker starts at today's date from a Calendar in the China
            // locale.
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            datePickerDialog = new MyDatePickerDialog(this,
                    setting, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }else{
            // Parses the shown yyyy-MM-dd text, subtracting 1 from the month for the picker's
            // 0-based months; text that is not three dash-separated numbers throws.
            datePickerDialog = new MyDatePickerDialog(this,
                    setting, Integer.parseInt(date.split("-")[0]),
                    Integer.parseInt(date.split("-")[1])-1, Integer.parseInt(date.split("-")[2]));
        }
        // Set before the dialog shows so that setting writes the chosen date back into this
        // TextView.
        textview_date = (TextView) findViewById(textview_id);
        datePickerDialog.show();
    }

    // 获取结构化的数据并封装
    private void prepareData(){
        // The progress dialog stays up until the upload handler answers, or is dismissed at once
        // on the offline path.
        dialog = ProgressDialog.show(FormActivity.this, "", "保存中,请稍后……",
                false, false);
        String id_ftqd="";
        // Maps each shown label back to its code by exact match; an empty or unmatched label
        // leaves the code "", which the handler later shows as an empty field.
        if(!spinner_ftqd.getText().toString().equals("")){
            for(int i=0;i<data_ftqd.length;i++ ){
                if(data_ftqd[i].equals(spinner_ftqd.getText().toString())){
                    id_ftqd=String.valueOf(i);
                    break;
                }
            }
        }
        String id_fz="";
        if(!spinner_fz.getText().toString().equals("")){
            for(int i=0;i<data_fz.length;i++ ){
                if(data_fz[i].equals(spinner_fz.getText().toString())){
                    id_fz=String.valueOf(i+1);
                    break;
                }
            }
        }
        String id_pbpl="";
        if(!spinner_pbpl.getText().toString().equals("")){
            for(int i=0;i<data_pbpl.length;i++ ){
                if(data_pbpl[i].equals(spinner_pbpl.getText().toString())){
                    id_pbpl=String.valueOf(i+1);
                    break;
                }
            }
        }
        String id_ztzzhjcd="";
        if(!spinner_ztzzhjcd.getText().toString().equals("")){
            for(int i=0;i<data_ztzzhjcd.length;i++ ){
                if(data_ztzzhjcd[i].equals(spinner_ztzzhjcd.getText().toString())){
                    id_ztzzhjcd=String.valueOf(i+1);
                    break;
                }
            }
        }
        String value_sfpb="";
        // Radio answers become "1" for "是", "0" for the other button and "" when none is checked,
        // the encoding that _handler reads back.
        if(FormActivity.this.findViewById(radioGroup_sfpb.getCheckedRadioButtonId())!=null){
            if(((RadioButton)FormActivity.this.findViewById(radioGroup_sfpb.getCheckedRadioButtonId())).getText().toString().equals("是")){
                value_sfpb="1";
            }else{
                value_sfpb="0";
            }
        }
        String value_sfyy="";
        if(FormActivity.this.findViewById(((RadioGroup)findViewById(R.id.radioGroup_sfyy)).getCheckedRadioButtonId())!=null) {
            if (((RadioButton) FormActivity.this.findViewById(radioGroup_sfyy.getCheckedRadioButtonId())).getText().toString().equals("是")) {
                value_sfyy = "1";
            } else {
                value_sfyy = "0";

            }
        }
        String value_ywblsj="";
        if(FormActivity.this.findViewById(((RadioGroup)findViewById(R.id.radioGroup_ywblsj)).getCheckedRadioButtonId())!=null) {
            if (((RadioButton) FormActivity.this.findViewById(radioGroup_ywblsj.getCheckedRadioButtonId())).getText().toString().equals("是")) {
                value_ywblsj = "1";
            } else {
                value_ywblsj = "0";
            }
        }

        // This string copies the server's list format, so the handler can read it back through the
        // cache path in onCreate. A backslash or quote typed in a text field is escaped, so the
        // string still parses.
        String fields = "{fieldoid:'EXSTDTC',value:'"+date.getText()+"',gridrow:'0'},"+
                "{fieldoid:'CEORRES1',value:'"+id_ftqd+"',gridrow:'0'},"+
                "{fieldoid:'CEORRES2',value:'"+id_fz+"',gridrow:'0'},"+
                "{fieldoid:'CEOCCUR',value:'"+value_sfpb+"',gridrow:'0'},"+
                "{fieldoid:'CEORRES3',value:'"+id_pbpl+"',gridrow:'0'},"+
                "{fieldoid:'CEORRES6',value:'"+id_ztzzhjcd+"',gridrow:'0'},"+
                "{fieldoid:'EXEMOCCUR',value:'"+value_sfyy+"',gridrow:'0'},"+
                "{fieldoid:'EXEMDOSE',value:'"+((EditText)findViewById(R.id.edittext_jl)).getText().toString().replace("\\","\\\\").replace("'","\\'")+"',gridrow:'0'},"+
                "{fieldoid:'AEOCCUR',value:'"+value_ywblsj+"',gridrow:'0'},"+
                "{fieldoid:'AESP',value:'"+((EditText)findViewById(R.id.edittext_blsj)).getText().toString().replace("\\","\\\\").replace("'","\\'")+"',gridrow:'0'}";

        // From the loop below on, one group of CENUM, CETIM, CEORRES4 and CEORRES5 entries is
        // added per row, with gridrow set to the row's 0-based index.
        Log.i("data", fields);
        for(int k=0;k<listItems.size();k++){
            View v=listView.getChildAt(k);
            // When sfpb is "否", rows are written with only their default label and no values,
            // rather than read from the row views.
            if ("否".equals(((RadioButton)FormActivity.this.findViewById(radioGroup_sfpb.getCheckedRadioButtonId())).getText().toString())){
                fields =fields+",{fieldoid:'CENUM',value:'第"+(k+1)+"次',gridrow:'"+k+"'},"
                        +",{fieldoid:'CETIM',value:'',gridrow:'"+k+"'},"
                        +",{fieldoid:'CEORRES4',value:'',gridrow:'"+k+"'},"
                        +",{fieldoid:'CEORRES5',value:'',gridrow:'"+k+"'}";
            }else{
                fields =fields+",{fieldoid:'CENUM',value:'"+((TextView)(v.findViewById(R.id.no))).getText().toString()+"',gridrow:'"+k+"'},"
                        +",{fieldoid:'CETIM',value:'"+((TextView)(v.findViewById(R.id.pbsj))).getText().toString()+"',gridrow:'"+k+"'},"
                        +",{fieldoid:'CEORRES4',value:'"+(((Dictionary)((Spinner)(v.findViewById(R.id.pbjpg))).getSelectedItem()).GetID().equals("0")?"":((Dictionary)((Spinner)(v.findViewById(R.id.pbjpg))).getSelectedItem()).GetID())+"',gridrow:'"+k+"'},"
                        +",{fieldoid:'CEORRES5',value:'"+(((Dictionary)((Spinner)(v.findViewById(R.id.fbxz))).getSelectedItem()).GetID().equals("0")?"":((Dictionary)((Spinner)(v.findViewById(R.id.fbxz))).getSelectedItem()).GetID())+"',gridrow:'"+k+"'}";
            }
            // Rows are joined with commas, with none after the last row.
            if(k<(listItems.size()-1)){
                fields=fields+",";
            }
        }
        // Wrapped as {success:true,list:[...]} so that the cache path in onCreate passes the
        // handler's success test and list parsing, as a server reply would.
        fields = "{success:true,list:["
                + fields + "]}";
        // 将用户填写的数据保存到本地数据库
        saveFieldsToDB(fields);

        // 获取需要提交的数据，封装成固定字符串格式
        String folders = folderoid+"|";
        // _fields, values and grid are parallel "~^"-terminated sequences whose n-th entries
        // describe one field, each closed by "|". grid holds 0 for form-level fields and the
        // 1-based row number for row fields, so four rows give 5 + 16 + 5 = 26 entries in each.
        StringBuffer _fields = new StringBuffer("EXSTDTC~^CEORRES1~^CEORRES2~^CEOCCUR~^CEORRES3~^");
        StringBuffer values = new StringBuffer("");
        values.append(date.getText()+ "~^").append(id_ftqd+ "~^").append(id_fz+ "~^").append(value_sfpb+ "~^").append(id_pbpl + "~^");
        StringBuffer grid = new StringBuffer("0~^0~^0~^0~^0~^");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // From here on date is this submit timestamp, which shadows the date TextView field; the
        // TextView's text was already read into values above.
        StringBuffer date=new StringBuffer(sdf.format(new Date())+"|");

        for(int i=0;i<listItems.size();i++){
            _fields.append("CENUM~^CETIM~^CEORRES4~^CEORRES5~^");
            View v=listView.getChildAt(i);
            if ("否".equals(((RadioButton)FormActivity.this.findViewById(radioGroup_sfpb.getCheckedRadioButtonId())).getText().toString())){
                values.append("第"+(i+1)+"次~^").append("~^").append("~^").append("~^");
            }else{
                values.append(((TextView)(v.findViewById(R.id.no))).getText().toString()+ "~^")
                        .append(((TextView)(v.findViewById(R.id.pbsj))).getText().toString()+ "~^")
                        .append((((Dictionary)((Spinner)(v.findViewById(R.id.pbjpg))).getSelectedItem()).GetID().equals("0")?"":((Dictionary)((Spinner)(v.findViewById(R.id.pbjpg))).getSelectedItem()).GetID())+ "~^")
                        .append((((Dictionary)((Spinner)(v.findViewById(R.id.fbxz))).getSelectedItem()).GetID().equals("0")?"":((Dictionary)((Spinner)(v.findViewById(R.id.fbxz))).getSelectedItem()).GetID())+ "~^");
            }
            // Each row's four entries share one grid value, its 1-based row number, unlike gridrow
            // in the cached JSON, which is 0-based.
            grid.append((i+1) + "~^").append((i+1) + "~^").append((i+1) + "~^").append((i+1) + "~^");
        }
        _fields.append("CEORRES6~^EXEMOCCUR~^EXEMDOSE~^AEOCCUR~^AESP~^|");
        values.append(id_ztzzhjcd+ "~^").append(value_sfyy+ "~^").append(((EditText)findViewById(R.id.edittext_jl)).getText()+ "~^").append(value_ywblsj+ "~^").append(((EditText)findViewById(R.id.edittext_blsj)).getText()+ "~^|");
        grid.append("0~^0~^0~^0~^0~^|");
        // When connected, the payload goes to save and the screen closes only on a success reply;
        // offline, it is stored in blog with ifSaved '0', and the screen closes at once with
        // result 2.
        Boolean ifConnected = NetworkState.isConnected(NetworkState.init(MyApplication.getInstance().getApplicationContext()));
        if (ifConnected) {
            save(folders.toString(),_fields.toString(), values.toString(), grid.toString(), date.toString());
        }else{
            dialog.dismiss();
            SQLiteDatabase db = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext()).getReadableDatabase();
            String sql="insert into [blog] ([Folders],[Fields],[Values],[Grid],[Date],[Username],ifSaved) " +
                    "values (?,?,?,?,?,?,'0')";
            db.execSQL(sql, new Object[]{folders.toString(), _fields.toString(), values.toString(), grid.toString(), date.toString(), username});
            Toast.makeText(FormActivity.this, "当前网络未连接，数据已保存至本地", Toast.LENGTH_SHORT).show();
            ifModified = 2;//表示保存到本地
            FormActivity.this.setResult(ifModified);
            finish();
        }
    }

    // 从服务器获取表单数据，交给_handler填充到控件内
    private void getData(final String folderoid, final String username){
        // Network work runs on a new thread, and its result is posted to _handler. A 20000 ms
        // timer posts what=0 in parallel, and the handler's case 1 cancels that timer when the
        // reply comes first.
        _dialog = ProgressDialog.show(FormActivity.this, "", "加载中……",
                false, false);
        _runable = new Runnable() {
            public void run() {
                String methodName = "listDataForFolder";
                String[] parameter = new String[] { folderoid, username };
                // The response may be null, which the handler reports as no connection to the
                // server.
                String responseText = RequestWebService.request(methodName,
                        parameter);
                // 发送到UI线程来更新UI
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("s", responseText);
                message.setData(bundle);
                _handler.sendMessage(message);
            }
        };
        _thread = new Thread(_runable);
        _thread.start();
        _timer=new Timer();
        _task=new TimerTask() {
            @Override
            public void run() {
                Message timeOutMsg = new Message();
                timeOutMsg.what = 0;
                _handler.sendMessage(timeOutMsg);
            }
        };
        _timer.schedule(_task, 20000);
    }

    // 上传数据
    private  void save(final String folders,final String fields,final String values,final String grid,final String date){
        // Created once and on the main thread; save can run again after a failed attempt, and then
        // only a new worker thread, timer and task are made.
        if (handler == null) {
            //创建一个Handler的子类对象并覆盖要处理的方法
            handler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    dialog.dismiss();
                    String responseText=null;
                    switch (msg.what) {
                        case 0:
                            Toast.makeText(FormActivity.this, "操作超时", Toast.LENGTH_SHORT).show();
                            thread.interrupt();
                            break;
                        case 1:
                            // timer and task are always set before any message can arrive, since
                            // both are created in this method after the thread starts, unlike the
                            // load path's null checks.
                            timer.cancel();
                            task.cancel();
                            responseText=msg.getData().getString("s");
                            // On success the screen closes with result 1. On failure, or with no
                            // reply from the server, it stays open and says why.
                            if(responseText==null){
                                Toast.makeText(FormActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            JSONObject myObj = JSONObject.parseObject(responseText);
                            // Success closes the form with result 1; an error reply leaves the
                            // form open with the error text, so the user can retry.
                            if(myObj.getString("success").equals("true")){
                                Toast.makeText(FormActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                                ifModified=1;//保存成功
                                FormActivity.this.setResult(ifModified);
                                FormActivity.this.finish();
                            }else{
                                Toast.makeText(FormActivity.this, myObj.getString("error"), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        default:
                            break;
                    }
                }
            };
        }
        runable=new Runnable() {
            public void run() {
                String methodName = "saveFormData";// 数据保存方法
                // Order of the saveFormData parameters: folder, field names, values, grid, submit
                // time, then username.
                String[] parameter = new String[] { folders, fields, values,grid,date, username };
                String responseText = RequestWebService.request(methodName,
                        parameter);
                // 发送到UI线程来更新UI
                Message message = new Message();
                message.what = 1;
                Bundle bundle = new Bundle();
                bundle.putString("s", responseText);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        };
        thread=new Thread(runable);
        thread.start();
        timer=new Timer();
        task=new TimerTask() {
            @Override
            public void run() {
                Message timeOutMsg = new Message();
                timeOutMsg.what = 0;
                handler.sendMessage(timeOutMsg);
            }
        };
        timer.schedule(task, 20000);
    }

    // 将用户填写的数据保存到本地数据库，参数只有数据
    private void saveFieldsToDB(String fields){

        // Insert or update keyed on username and folderoid, so each user keeps at most one cached
        // field JSON per folder through this method.
        DatabaseHelper database = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext());
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = db.rawQuery("select * from [field] where [username] = ? and [folderoid] = ?", new String[]{username,folderoid});
        if (c.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("fields", fields);
            cv.put("folderoid", folderoid);
            cv.put("username", username);
            db.insert("field", null, cv);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("fields", fields);
            String[] filter = new String[] { username, folderoid };
            db.update("field", cv, "[username] = ? and folderoid = ?", filter);
        }
        c.close();
    }

    /**
     * 功能说明:弹出单项选择框
     * @param title 标题
     * @param textview 被选中的TextView对象
     * @param data 数据列表
     */
    private void selectData(String title, final TextView textview, final String[] data){
        AlertDialog.Builder builder = new AlertDialog.Builder(FormActivity.this);
        builder.setTitle(title);
        // 添加选择列表，并添加点选监听事件
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Writes the chosen label itself, not its index; prepareData recovers the code by
                // searching the same array.
                textview.setText(data[which]);
            }
        };
        builder.setItems(data, listener);
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key ends the screen the same way as the back arrow and consumes the event, so
        // the default back handling never runs.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            FormActivity.this.setResult(ifModified);
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Registered on the row list, but its body is empty, so row clicks have no effect.
     */
    class OnItemListSelectedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

        }
    }

}
