/*
 * Asks the web service "getAlarmTime" for a date and time for the saved user each time the service
 * is started, and passes them on. The work runs on a GetAlarmTimeThread so the network call stays
 * off the main thread. It does nothing when offline or when the "user" preferences hold no
 * non-empty "username". On a "success" of "true" it stores both values in the "alarm" preferences
 * and then broadcasts them.
 */
package com.hq.alarmforedc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.util.FileHelper;
import com.hq.alarmforedc.util.NetworkState;
import com.hq.alarmforedc.util.RequestWebService;


public class AlarmService extends Service{

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("AlarmService","onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("AlarmService","onCreate");
    }

    public void onStart(Intent intent, int startId) {

        GetAlarmTimeThread thread = new GetAlarmTimeThread();
        thread.start();

        Log.i("AlarmService","onStart");
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	Log.i("AlarmService","onDestroy");
    }
    
    private void saveLog(String log){
    	try{
    		FileHelper fileHelper = new FileHelper(MyApplication.getInstance().getApplicationContext());
    		String fileName = "edc_log.txt";
    		fileHelper.createSDFile(fileName);
    		String oldString = fileHelper.readSDFile(fileName);
    		String newString = oldString + log;
    		fileHelper.writeSDFile(newString, fileName);
    	}catch(Exception e){
    		
    	}
    }

/**
 * Inner class, so getSharedPreferences and sendBroadcast here are this service's.
 */
class GetAlarmTimeThread extends Thread{
	public void run(){
		ConnectivityManager manager = NetworkState.init(MyApplication.getInstance().getApplicationContext()); 
		Boolean isConnected = NetworkState.isConnected(manager);  
		if(isConnected){
			String [] param = {};
			SharedPreferences sp = getSharedPreferences("user",Context.MODE_MULTI_PROCESS);
			String username = sp.getString("username",null);
			String response_str = "";
			if(username != null && !username.equals("")){
				param = new String[]{username};
				response_str = RequestWebService.request("getAlarmTime",param);
				
				JSONObject response = JSONObject.parseObject(response_str);
				// Only the string "true" counts as success; anything else leaves the stored alarm
				// unchanged and sends nothing.
				if(response.getString("success").equals("true")){
					//保存起始提醒时间
			        SharedPreferences sp_alarm=getSharedPreferences("alarm", Context.MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor_alarm = sp_alarm.edit();
					editor_alarm.putString("date",response.getString("date"));
					editor_alarm.putString("time",response.getString("time"));
					// commit writes before the broadcast below, so a receiver reading the "alarm"
					// preferences already sees the new values.
					editor_alarm.commit();
					
					Intent _intent = new Intent();
					_intent.putExtra("date",response.getString("date"));
					_intent.putExtra("time",response.getString("time"));
					// Receivers filter on this action and can read the same date and time from the
					// extras.
					_intent.setAction("com.hq.alarmforedc.service.AlarmService");
					sendBroadcast(_intent);
				}
			}
		}
	}
	
}

}
