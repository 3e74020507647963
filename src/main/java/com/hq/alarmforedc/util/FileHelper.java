/*
 * Creates, reads and overwrites files by name in the app's external files folder, which is looked
 * up once at construction. Text is UTF-8 in both directions.
 */
package com.hq.alarmforedc.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A text file in the app's external files folder (the services' log).
 */
public class FileHelper {
	private File dir;

	public FileHelper(Context context) {
		dir = context.getExternalFilesDir(null);
	}

	/** 创建文件（已存在则不变） */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(dir, fileName);
		file.createNewFile();
		return file;
	}

	/** 读取文件全文 */
	public String readSDFile(String fileName) throws IOException {
		FileInputStream in = new FileInputStream(new File(dir, fileName));
		// The buffer is sized from available(), and the loop keeps reading until the buffer is
		// full, because one read may return fewer bytes.
		byte[] buffer = new byte[in.available()];
		int read = 0;
		while (read < buffer.length) {
			read += in.read(buffer, read, buffer.length - read);
		}
		in.close();
		return new String(buffer, "UTF-8");
	}

	/** 以content覆盖文件 */
	public void writeSDFile(String content, String fileName) throws IOException {
		// Without append mode the stream truncates, so the old text is replaced, and the file is
		// created if it is absent.
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		out.write(content.getBytes("UTF-8"));
		out.close();
	}
}
