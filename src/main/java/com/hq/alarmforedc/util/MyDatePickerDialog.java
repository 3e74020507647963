/*
 * A date picker dialog whose onStop is left empty, so DatePickerDialog's own stop handling never
 * runs.
 */
package com.hq.alarmforedc.util;

import android.app.DatePickerDialog;
import android.content.Context;

public class MyDatePickerDialog extends DatePickerDialog {
	public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	@Override
	protected void onStop() {
	}
}
