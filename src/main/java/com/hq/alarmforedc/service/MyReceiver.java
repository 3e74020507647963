/*
 * Checks the live network state on each received intent and broadcasts it under the action
 * "com.hq.alarmforedc.service.MyReceiver", which DataService listens for. When connected, it
 * clears the stored disconnect time and stops NetOffAlarmService through PollingUtils. When not,
 * it stores the current time as the disconnect time and schedules NetOffAlarmService once, after
 * the configured number of hours.
 */
package com.hq.alarmforedc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.util.NetworkState;
import com.hq.alarmforedc.util.PollingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyReceiver extends BroadcastReceiver{ 

    /**
     * Read when the receiver is constructed; only its "disconnected" entry is used, in the offline
     * branch.
     */
    private SharedPreferences sp = MyApplication.getInstance().getApplicationContext().getSharedPreferences("user",Context.MODE_PRIVATE);
     
    @Override
    public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = NetworkState.init(MyApplication.getInstance().getApplicationContext());  
		Boolean isConnected = NetworkState.isConnected(manager);  
        if (isConnected) { 
        	Intent _intent = new Intent();

            Toast.makeText(MyApplication.getInstance().getApplicationContext(), "网络已连接", Toast.LENGTH_SHORT).show();
			_intent.putExtra("isConnected","1");
			// Sent empty when connected, so listeners get the key in both branches.
			_intent.putExtra("last_disconnected_time","");
			_intent.setAction("com.hq.alarmforedc.service.MyReceiver");
			MyApplication.getInstance().getApplicationContext().sendBroadcast(_intent); 	
			
	    	//清空断网时间
	    	SharedPreferences _sp = MyApplication.getInstance().getApplicationContext().getSharedPreferences("net",Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = _sp.edit();
	    	// Stored as "" rather than removed, so readers get an empty string, not their default.
	    	editor.putString("last_disconnected_time","");
	    	editor.commit();
	    	
			// Reconnecting stops the service that the offline branch schedules with
			// startOnceService.
			PollingUtils.stopPollingService(MyApplication.getInstance().getApplicationContext(), NetOffAlarmService.class, "com.hq.alarmforedc.service.NetOffAlarmService",new Intent(MyApplication.getInstance().getApplicationContext(),NetOffAlarmService.class));
			
        } else {  

        	Intent _intent = new Intent();
        	
        	//保存断网时间
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置时间显示格式
        	// Formatted in the device's default time zone as year-month-day and 24-hour time; this
        	// same text is broadcast and stored.
        	String last_disconnected_time = sdf.format(new Date());
            Toast.makeText(MyApplication.getInstance().getApplicationContext(), "网络已断开", Toast.LENGTH_SHORT).show();
			_intent.putExtra("isConnected", "0");
			_intent.putExtra("last_disconnected_time", last_disconnected_time);
			_intent.setAction("com.hq.alarmforedc.service.MyReceiver");
			MyApplication.getInstance().getApplicationContext().sendBroadcast(_intent); 
			
	    	
	    	SharedPreferences _sp = MyApplication.getInstance().getApplicationContext().getSharedPreferences("net",Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = _sp.edit();
	    	editor.putString("last_disconnected_time",last_disconnected_time);
	    	editor.commit();
	    	
			//延时
			// Hours are converted to seconds and truncated, e.g. "1.5" gives 5400 and the default
			// "1" gives 3600; a non-numeric value throws.
			PollingUtils.startOnceService(MyApplication.getInstance().getApplicationContext(), NetOffAlarmService.class, (int)(Float.parseFloat(sp.getString("disconnected","1")) * 3600), "com.hq.alarmforedc.service.NetOffAlarmService");
			
        } 
    }
}
