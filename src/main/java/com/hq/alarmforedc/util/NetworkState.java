/*
 * Reads the wifi and mobile connection states from a ConnectivityManager that init fetches from a
 * context. isConnected reports whether either network is connected, and isConnecting whether
 * either is still connecting. The last states read are stored in static fields that both methods
 * share. On a device without mobile info, isConnecting compares whatever mobile state an earlier
 * call stored, or null if none was stored.
 */
package com.hq.alarmforedc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;

public class NetworkState {
	private static State mobile;
	private static State wifi;
	public static ConnectivityManager init(Context context) {
		return (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * A missing mobile entry means no mobile network, so only wifi counts then.
	 */
	public static boolean isConnected(ConnectivityManager conn) {
		wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if(conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)==null){
			 if (wifi ==State.CONNECTED){
				 return true;
			 }else{
				 return false;
			 }
		}else{
			mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			 if (mobile == State.CONNECTED || wifi ==State.CONNECTED){
				 return true;
			 }else{
				 return false;
			 }
		}

	}

	/**
	 * This is an instance method, unlike the other two, so callers need a NetworkState object.
	 */
	public boolean isConnecting(ConnectivityManager conn) {
		// devices without a mobile radio report no mobile network info
		if (conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
			mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		}
		wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		 if ((mobile == State.CONNECTING || wifi ==State.CONNECTING)){
			 return true;
		 }
		 return false;
	}

}
