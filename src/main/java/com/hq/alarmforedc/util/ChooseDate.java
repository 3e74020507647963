/*
 * Opens a date picker for a TextView and writes the chosen date back into it as year-month-day
 * with zero-padded month and day. The target view is stored in a static field by chooseDate and
 * read by the shared listener, so a result goes to the view passed most recently.
 */
package com.hq.alarmforedc.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class ChooseDate { 
    private static TextView textview_date;
	public static void chooseDate(Context context, TextView textview) {
		String date=textview.getText().toString();
		textview_date = textview;
		showDatePickerDialog(context,date);
	}


	public static void showDatePickerDialog(Context context, String date) {
		MyDatePickerDialog dialog = null;
		if(date.equals("")){
		Calendar calender = Calendar.getInstance(Locale.CHINA);
		// 注意方法中的month是从0-11，因此实际使用中difMouth一般都要+1
		 dialog = new MyDatePickerDialog(context, setting,
				calender.get(Calendar.YEAR), calender.get(Calendar.MONTH),
				calender.get(Calendar.DAY_OF_MONTH));
		}else{
			 // Existing text is split on dashes, and the month is lowered by one because the
			 // picker's month is zero-based: "03" opens at index 2.
			 dialog = new MyDatePickerDialog(context, setting,
						Integer.parseInt(date.split("-")[0]), Integer.parseInt(date.split("-")[1])-1,
						Integer.parseInt(date.split("-")[2])); 
		}
		dialog.show();
	}

	static DatePickerDialog.OnDateSetListener setting = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Adds one back to the month and pads both parts, so index 2 and day 5 are written as
			// "-03-05".
			textview_date.setText(year+"-"+(((monthOfYear+1)<10) ? ("0"+(monthOfYear+1)) : (monthOfYear+1))+"-"+((dayOfMonth<10) ? ("0"+dayOfMonth) : dayOfMonth));
		}
	};
}
