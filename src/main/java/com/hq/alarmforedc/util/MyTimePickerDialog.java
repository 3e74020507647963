/*
 * A time picker dialog whose onStop is overridden with an empty body, so the superclass's stop
 * handling is not called.
 */
package com.hq.alarmforedc.util;

import android.app.TimePickerDialog;
import android.content.Context;

public class MyTimePickerDialog extends TimePickerDialog {
	 public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, Boolean   is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}

	@Override
	 protected void onStop() {
	 }
}
