/*
 * Uploads the current user's locally saved form rows that are not yet on the server, triggered by
 * the "com.hq.alarmforedc.service.MyReceiver" broadcast. NetReceiver checks the network and that
 * no upload is under way. prepareData reads rows with ifSaved "0" from the "blog" table and joins
 * them, and saveData sends them on a worker thread guarded by a five-minute timer. Results return
 * through one Handler, which shows a toast and marks the sent ids as saved. The thread field is
 * the busy flag shared by these steps: it is set when an upload starts and cleared only when its
 * result message arrives.
 */
package com.hq.alarmforedc.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.util.DatabaseHelper;
import com.hq.alarmforedc.util.NetworkState;
import com.hq.alarmforedc.util.RequestWebService;

import java.util.Timer;
import java.util.TimerTask;

public class DataService extends Service{

	NetReceiver netReceiver = null;
	DatabaseHelper database = null;
	SQLiteDatabase db = null;
	Handler handler;
	Timer timer;
	TimerTask task;

	Runnable runable;
	Thread thread;
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("DataService","onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("DataService","onCreate");

		// Registered here and unregistered in onDestroy, so uploads are triggered only while this
		// service exists.
		netReceiver = new NetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.hq.alarmforedc.service.MyReceiver");
		registerReceiver(netReceiver, intentFilter)  ;
    }
    
    public void onStart(Intent intent, int startId) {
        super.onStart(intent,startId);
        Log.i("DataService","onStart");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.i("DataService","onStartCommand");
    	super.onStart(intent,startId);
    	// START_STICKY asks the system to recreate the service after it is killed, which registers
    	// the receiver again in onCreate.
    	return START_STICKY;
    }
  
    @Override
    public void onDestroy(){
    	Log.i("DataService","onDestroy");
    	unregisterReceiver(netReceiver);
    	super.onDestroy();

    }

    private void prepareData(){
		SharedPreferences sp = getSharedPreferences("user",Context.MODE_MULTI_PROCESS);
		String username = sp.getString("username",null);
    	
    	database = DatabaseHelper.getInstance(MyApplication.getInstance().getApplicationContext());
	    db = database.getReadableDatabase();

	    
	    //获取未保存至服务器的本地数据
	    Cursor c = db.rawQuery("select [id],[Folders],[Fields],[Values],[Grid],[Date],[Username] from blog where ifSaved = ? and [Username] = ?", new String[]{"0",username});
	    
    	Log.i("local data",String.valueOf(c.getCount()));
	    if(c.getCount() > 0){
	    	// Each column from all rows is concatenated in cursor order with no separator, and the
	    	// five strings are sent in one request. pkId lists the rows sent, each id followed by ",".
	    	StringBuffer Folders = new StringBuffer("");
	    	StringBuffer Fields = new StringBuffer("");
	    	StringBuffer Values = new StringBuffer("");
	    	StringBuffer Grid = new StringBuffer("");
	    	StringBuffer Date = new StringBuffer("");
	    	StringBuffer pkId = new StringBuffer("");  
		    c.moveToFirst();
		    while(!c.isAfterLast()){
	    		Folders.append( c.getString(c.getColumnIndex("Folders")));
	    		Fields.append( c.getString(c.getColumnIndex("Fields")));
	    		Values.append( c.getString(c.getColumnIndex("Values")));
	    		Grid.append( c.getString(c.getColumnIndex("Grid")));
	    		Date.append( c.getString(c.getColumnIndex("Date")));
	    		pkId.append( c.getString(c.getColumnIndex("id"))).append(",");
	    		c.moveToNext();
		    }
		    // For rows with ids 3 and 7 the ids string is "3,7,"; it travels with the request so
		    // the handler marks exactly these rows.
		    saveData(Folders.toString(),Fields.toString(),Values.toString(),Grid.toString(),Date.toString(),username,pkId.toString());
	    }
	    c.close();
    	
    }

    private void saveData(final String folders,final String fields,final String values,final String grid,final String date,final String username,final String ids){
    	
    	// Built once, on the thread running the first upload, which is the receiver's main thread,
    	// so the toasts and database updates in handleMessage run there.
    	if(handler == null){
    		handler = new Handler(){
    			@Override  
                public void handleMessage(Message msg) {
    				switch(msg.what){
    					case 1:
    						// Stops the pending timeout so no timeout message follows a finished
    						// upload.
    						timer.cancel();
    						task.cancel();
    						// The upload has ended, so the next reconnect may start another.
    						thread = null;
    						String s = msg.getData().getString("s");
    						// A null result leaves every row unsaved, so the next connection sends
    						// them again.
    						if(s == null){
    							Toast.makeText(MyApplication.getInstance().getApplicationContext(), "无法连接服务器", Toast.LENGTH_SHORT).show();
    							break;
    						}
    						JSONObject myObj = JSONObject.parseObject(s);
    						if(myObj.getString("success").equals("true")){
    							Toast.makeText(MyApplication.getInstance().getApplicationContext(), "本地数据已成功保存至服务器", Toast.LENGTH_SHORT).show();

    							ContentValues cv = new ContentValues();  
    		                    cv.put("ifSaved", "1");
    		                    // Marks only the rows this upload sent; any added after the query
    		                    // above stay queued for the next upload.
    		                    for(String id : msg.getData().getString("ids").split(",")){
    		                    	// split drops the trailing empty piece, so "3,7," updates ids
    		                    	// 3 and 7 only.
    		                    	db.update("blog", cv, "[id] = ?", new String[]{id});
    		                    }
    		                    
    						}else{
    							// The rows stay at ifSaved "0" and are sent again on a later
    							// connection.
    							Toast.makeText(MyApplication.getInstance().getApplicationContext(), myObj.getString("error"), Toast.LENGTH_SHORT).show();
    						}
    						break;
    						
						// The timeout toasts and interrupts the upload thread; the request itself
						// may still deliver a message later, which ends the upload.
						case 0:
							Toast.makeText(MyApplication.getInstance().getApplicationContext(), "数据保存超时", Toast.LENGTH_SHORT).show();
							// thread stays set here, so no new upload starts until the request's
							// own message of kind 1 clears it.
							thread.interrupt();
							timer.cancel();
    						break;

    				}
    			}
    		};

    	}
    	
		// Runs on the worker thread and passes the result and the ids back as a message of kind 1,
		// so the database is not touched here.
		runable = new Runnable(){
			@Override
			public void run() {
				
				String [] param = {folders,fields,values,grid,date,username};
				String s = RequestWebService.request("saveFormData",param);
				Message message = new Message();
				message.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("s", s);
				bundle.putString("ids", ids);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		};
		
		// Setting this field marks an upload as under way for NetReceiver.
		thread = new Thread(runable);
		thread.start();
		
		//超时处理
		timer = new Timer();
		// Runs on the Timer's own thread, so it only posts a message of kind 0 to the handler.
		task = new TimerTask() {
			@Override
			public void run() {
				Message m = new Message();
				m.what = 0;
				handler.sendMessage(m);
			}
		};
			
		// 5*60*1000 is 300000 ms, so the timeout fires five minutes after the request starts
		// unless a result cancels it first.
		timer.schedule(task,5*60*1000);
    }
    
    public class NetReceiver extends BroadcastReceiver{
    	@Override  
        public void onReceive(Context context, Intent intent) {  
    		String isConnectedStr = intent.getStringExtra("isConnected");
    		// Acts only on the "1" extra sent when connected, and rechecks the live state before
    		// uploading. While an upload is under way (thread set), the rows it sends are not sent
    		// again.
    		if("1".equals(isConnectedStr)){
    			ConnectivityManager manager = NetworkState.init(MyApplication.getInstance().getApplicationContext());
    			Boolean isConnected = NetworkState.isConnected(manager);
    			if(isConnected != null && isConnected && thread == null){
    				prepareData();
    			}
    		}
        }
    }
    
}
