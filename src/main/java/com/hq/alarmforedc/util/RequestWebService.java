package com.hq.alarmforedc.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Calls a method of the study's EDC web service: a UTF-8 form POST of arg0, arg1, … to the setting
 * "url" followed by the method name. The reply body (JSON text) is returned, or null when no reply
 * came.
 */
public class RequestWebService {

	public static String request(String methodName, String[] args) {
		try {
			Properties prop = new Properties();
			InputStream in = RequestWebService.class
					.getResourceAsStream("/setting.properties");
			prop.load(in);
			String url = prop.getProperty("url").trim();

			// For example, args {"a b", null} give the body arg0=a+b&arg1=.
			StringBuffer body = new StringBuffer("");
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					body.append("&");
				}
				body.append("arg" + i + "=" + URLEncoder.encode(args[i] == null ? "" : args[i], "UTF-8"));
			}

			// The method name is appended to "url" as is, so the setting must end with the
			// separator the method name follows.
			HttpURLConnection conn = (HttpURLConnection) new URL(url + methodName)
					.openConnection();
			// Waits 10 s to connect and 20 s to read; a timeout ends in the catch and returns
			// null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// An HTTP error status throws here, so it also returns null.
			InputStream reply = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = reply.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			reply.close();
			conn.disconnect();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			Log.e("RequestWebService", methodName + ": " + e);
			return null;
		}
	}
}
