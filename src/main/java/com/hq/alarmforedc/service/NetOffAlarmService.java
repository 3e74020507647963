/*
 * Runs the disconnect alarm on a new thread each time the service is started, then stops itself.
 * The thread starts MusicService and starts ScreenService with a "key" extra. It then posts a
 * notification, stops ScreenService again and finally stops this service.
 */
package com.hq.alarmforedc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.util.FileHelper;
import com.hq.alarmforedc.util.MyNotification;


public class NetOffAlarmService extends Service{
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("NetOffAlarmService","onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("NetOffAlarmService","onCreate");
    }
    /**
     * Holds the intent ScreenService was started with, so the stop uses the same one; null means
     * this instance has not started it.
     */
    private Intent screenService = null;
    @Override
    public void onStart(Intent intent, int startId) {
    	// Runs the alarm off the main thread; each start creates a new thread.
    	NetOffAlarmThread thread = new NetOffAlarmThread();
    	thread.start();
    	Log.i("NetOffAlarmService","onStart");
    }
    
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	Log.i("NetOffAlarmService","onDestroy");
    }
    
    class NetOffAlarmThread extends Thread{
    	public void run(){
    		startAlarm();
    	}
    }
    private void startAlarm(){
		// MusicService is started here but not stopped in this class; ScreenService runs only
		// until the notification is posted.
		startMusicService();
	    startScreenService();
	    MyNotification.addNotification("提醒", "断网超时");
	    stopScreenService();
	    // Ends this service once the alarm steps have run.
	    stopService(new Intent(NetOffAlarmService.this,NetOffAlarmService.class));		
    }
    private void startScreenService(){
    	// The null check keeps a second call from starting ScreenService again before
    	// stopScreenService clears the field.
    	if(screenService==null){
    		screenService = new Intent(MyApplication.getInstance().getApplicationContext(),ScreenService.class);
            Bundle bundle = new Bundle();
            bundle.putString("key", "value");
            screenService.putExtras(bundle);
            startService(screenService);
    	}
    }
    private void stopScreenService(){
    	if(screenService!=null){
	    	stopService(screenService);
	    	screenService = null;
    	}
    }
    private void startMusicService(){
    	Intent intent = new Intent(MyApplication.getInstance().getApplicationContext(),MusicService.class);
        startService(intent);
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
}
