package com.hq.alarmforedc.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hq.alarmforedc.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * Shows the exam page (setting "exam" followed by the username) for a user whose exam is still to
 * take. Back returns result 1, so that SettingActivity checks the exam status again.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本控件中打开
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true keeps the link from going to another app; the loadUrl above does
				// the loading.
				return true;
			}
		});
		// A missing settings file or "exam" key is caught and logged, and the page stays blank
		// while the activity stays open.
		try {
			Properties prop = new Properties();
			InputStream in = WebActivity.class
					.getResourceAsStream("/setting.properties");
			prop.load(in);
			String exam = prop.getProperty("exam").trim();
			// The username is appended as is, so the "exam" setting must end where the username
			// belongs.
			webview.loadUrl(exam + getIntent().getStringExtra("username"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 考试结束返回，由SettingActivity重新检查考试状态
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(1);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
