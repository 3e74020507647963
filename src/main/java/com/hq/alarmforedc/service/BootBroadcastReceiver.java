/*
 * Schedules AlarmService and SetAlarmService through PollingUtils after boot, but only once
 * "isFirstIn" in the "first_pref" preferences has been set false; until then it does nothing.
 */
package com.hq.alarmforedc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.util.PollingUtils;

public class BootBroadcastReceiver extends BroadcastReceiver{ 
	@Override
	public void onReceive(Context context, Intent intent) {    
		// Any other action is ignored.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			Context _context = MyApplication.getInstance().getApplicationContext();
	    	SharedPreferences sp = _context.getSharedPreferences("first_pref", Context.MODE_MULTI_PROCESS);
	    	if(!sp.getBoolean("isFirstIn",true)){
				PollingUtils.startPollingService(MyApplication.getInstance().getApplicationContext(), 60, AlarmService.class, "com.hq.alarmforedc.service.AlarmService");
				SharedPreferences sp_user = _context.getSharedPreferences("user",Context.MODE_MULTI_PROCESS);
				int interval = 1;
				String _interval = sp_user.getString("interval",null);
		        if(_interval!=null){
		        	// The stored interval is a string multiplied by 60, so "5" gives 300 and the
		        	// default 1 gives 60; a non-integer string throws.
		        	interval = Integer.parseInt(_interval);
		        }
				PollingUtils.startPollingService(MyApplication.getInstance().getApplicationContext(), interval*60, SetAlarmService.class, "com.hq.alarmforedc.service.SetAlarmService");
	    	}
		}
    }
}
