/*
 * Builds the form's two dialogs in the app's dialog style. showImage shows the chart at once,
 * while suggestion only builds a hint dialog and leaves show() to the caller. Either dialog closes
 * on a tap outside it or on its content.
 */
package com.hq.alarmforedc.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hq.alarmforedc.R;

/**
 * The form's small dialogs: the stool-form chart and a text hint. Both close with a tap.
 */
public class DialogUtil {

	/** 显示粪便性状图 */
	public static void showImage(Context context) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(R.layout.dialog_image);
		dialog.setCanceledOnTouchOutside(true);
		// A tap on the chart image closes the dialog too, so it closes either way.
		dialog.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** 提示框，显示msg，点击关闭；由调用者show() */
	public static Dialog suggestion(Context context, String msg) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.dialog_suggestion, null);
		((TextView) layout.findViewById(R.id.tipTextView)).setText(msg);
		final Dialog dialog = new Dialog(context, R.style.dialog);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(true);
		// The listener is on the whole inflated layout, so a tap anywhere in the hint closes it.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
