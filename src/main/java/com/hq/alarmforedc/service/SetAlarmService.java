/*
 * On each start, a background thread reads the saved alarm date and a comma-separated list of time
 * entries from the "alarm" preferences. It checks whether the current moment falls in any entry's
 * ringing window and, if so, starts the music and screen services and posts a notification.
 * comparedate places the saved date before, on or after today and decides which rule applies.
 * Entries are checked in order, and the first match rings and ends the scan.
 */
package com.hq.alarmforedc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.hq.alarmforedc.activity.MyApplication;
import com.hq.alarmforedc.util.FileHelper;
import com.hq.alarmforedc.util.MyNotification;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Suppresses the warning for overriding the deprecated onStart.
 */
@SuppressWarnings("deprecation")
public class SetAlarmService extends Service{

	/**
	 * Holds the screen service intent between starting and stopping it, so stopService receives
	 * the same intent; null means no screen service is running.
	 */
	private Intent screenService = null;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("SetAlarmService", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("SetAlarmService", "onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each start spawns a new thread, so the preference reads and date parsing run off the
		// main thread.
		new SetAlarmThread().start();
		Log.i("SetAlarmService", "onStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("SetAlarmService", "onDestroy");
	}

	class SetAlarmThread extends Thread {
		public void run() {
			setAlarm();
		}
	}

	private void setAlarm() {
		try {
			DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SharedPreferences sp = this.getSharedPreferences("alarm",
					Context.MODE_MULTI_PROCESS);
			String alarm_date = sp.getString("date", null);
			String alarm_time = sp.getString("time", null);
			
			Date now = new Date();

			if (alarm_time == null || alarm_time.equals(""))
				return;
			// each comma-separated entry is either "start" or "start-end"
			for(int i=0;i<alarm_time.split(",").length;i++){
				// An entry without a dash is a start time only, e.g. "08:00:00".
				if(alarm_time.split(",")[i].split("-").length==1){
					if (comparedate() == 0) {
						Log.i("setAlarm", "【end时间为空】"+"今天,start时间之后才响铃");
						// On the saved date itself, it rings only once now is past the start: at
						// 09:15 "08:00:00" rings, at 07:00 the loop moves to the next entry. Times
						// must be HH:mm:ss; a parse failure jumps to the catch and skips every
						// remaining entry.
						if(now.after(df.parse(dateformat.format(now)+" "+alarm_time.split(",")[i].split("-")[0]))){
							startAlarm(alarm_date, alarm_time);
							return;
						}
					} else if (comparedate() > 0) {
						// A saved date later than today never rings for this entry.
						continue;
					} else if (comparedate() < 0) {
						Log.i("setAlarm", "【end时间为空】"+"今天之前,全天响铃");
						// A saved date before today rings at any time of day.
						startAlarm(alarm_date, alarm_time);
						return;
					}
				}else if(alarm_time.split(",")[i].split("-").length==2){
					// Both bounds are set on today's date, so an end earlier than the start, e.g.
					// "22:00:00-06:00:00", marks a window that wraps past midnight.
					Date start_datetime = df.parse(dateformat.format(now) + " "
							+ alarm_time.split(",")[i].split("-")[0]);
					Date end_datetime = df.parse(dateformat.format(now) + " "
							+ alarm_time.split(",")[i].split("-")[1]);
					if (comparedate() == 0) {
						Log.i("setAlarm", "【start-end】"+"今天,start-end之间才响铃");
						// On the saved date, a wrapping window rings only after its start: at
						// 23:00 it rings, at 03:00 it does not.
						if (start_datetime.after(end_datetime)) {
							if (now.after(start_datetime)) {
								startAlarm(alarm_date, alarm_time);
								return;
							}
						} else {
							if (now.after(start_datetime)
									&& now.before(end_datetime)) {
								startAlarm(alarm_date, alarm_time);
								return;
							}
						}
					} else if (comparedate() > 0) {
						continue;
					} else if (comparedate() < 0) {
						Log.i("setAlarm", "【start-end】"+"今天之前,start之后，或者end之前才响铃");
						// After the saved date, a wrapping window rings in either part, so both
						// 23:00 and 03:00 ring for 22:00-06:00.
						if (start_datetime.after(end_datetime)) {
							if (now.after(start_datetime)
									|| now.before(end_datetime)) {
								startAlarm(alarm_date, alarm_time);
								return;
							}
						} else {
							if (now.after(start_datetime)
									&& now.before(end_datetime)) {
								startAlarm(alarm_date, alarm_time);
								return;
							}
						}

					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored date compared with today at day precision: negative before, zero today,
	 * positive later. Falls back to the user's "init_date" when "date" is empty, and any parse
	 * failure yields zero, so the entry is treated as for today.
	 */
	private int comparedate() {
		int value=0;
		try {
			DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
			SharedPreferences sp = this.getSharedPreferences("alarm",Context.MODE_MULTI_PROCESS);
			String alarm_date = sp.getString("date", null);
			Date now = new Date();
			if (alarm_date == null || alarm_date.equals(""))
				alarm_date = this.getSharedPreferences("user",Context.MODE_MULTI_PROCESS).getString("init_date", null);
			 value = dateformat.parse(alarm_date).compareTo(
					dateformat.parse(dateformat.format(now)));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			return value;
		}
	}

	/**
	 * The notification text drops ":00" seconds before commas and dashes:
	 * "08:00:00-09:30:00,10:00:00" shows as "08:00-09:30,10:00:00", because the last entry has no
	 * trailing comma.
	 */
	private void startAlarm(String alarm_date,String alarm_time) {
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		startMusicService();
		
		startScreenService();
		
		MyNotification.addNotification("提醒"+df.format(new Date()), alarm_date+" "+alarm_time.replaceAll(":00,", ",").replaceAll(":00-", "-"));
		
		stopScreenService();
	}

	
	private void startScreenService() {
		// The null check prevents a second start while one is running; stopScreenService clears
		// the field so the next alarm can start it again.
		if (screenService == null) {
			screenService = new Intent(MyApplication.getInstance()
					.getApplicationContext(), ScreenService.class);
			Bundle bundle = new Bundle();
			bundle.putString("key", "value");
			screenService.putExtras(bundle);
			startService(screenService);
		}
	}

	private void stopScreenService() {
		if (screenService != null) {
			stopService(screenService);
			screenService = null;	
		}
	}

	private void startMusicService() {
		startService(new Intent(MyApplication.getInstance()
				.getApplicationContext(), MusicService.class));
	}

	/**
	 * Appends by reading the whole file, adding the text and writing it all back; any exception is
	 * ignored.
	 */
	private void saveLog(String log) {
		try{
			FileHelper fileHelper=new FileHelper(MyApplication.getInstance()
					.getApplicationContext());
			String fileName="edc_log.txt";
			fileHelper.createSDFile("edc_log.txt");
			String oldString = fileHelper.readSDFile(fileName);		
			String newString=oldString+log;
			fileHelper.writeSDFile(newString,fileName);
			}catch(Exception e){}
	}
}
