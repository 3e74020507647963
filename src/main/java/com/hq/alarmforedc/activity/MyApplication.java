package com.hq.alarmforedc.activity;

import android.app.Application;

/**
 * The application object, registered in the manifest. It keeps the running instance so that
 * services, receivers and helpers can take their context from it.
 */
public class MyApplication extends Application {

	/**
	 * Null until the application object is constructed; code that runs earlier gets null from
	 * getInstance.
	 */
	private static MyApplication instance;

	// Set on construction: a manifest receiver may be made before onCreate runs.
	public MyApplication() {
		instance = this;
	}

	/** 返回正在运行的应用 */
	public static MyApplication getInstance() {
		return instance;
	}
}
