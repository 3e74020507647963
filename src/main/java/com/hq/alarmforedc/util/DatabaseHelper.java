/*
 * Opens the SQLite database "edc.db" at version 1 through one shared helper and creates three
 * tables the first time it is opened. The folder and field tables hold names per user, with fields
 * linked to a folder by text. The blog table stores folder, field, value, grid, date and user
 * text, plus an optional saved flag and save time.
 */
package com.hq.alarmforedc.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	private static final String DB_NAME = "edc.db";
	private static final int version = 1;
	private static DatabaseHelper mInstance = null;

    /**
     * The first context passed is kept for the life of the process; contexts passed later are
     * ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context ctx) {
        
        if (mInstance == null) {
            mInstance = new DatabaseHelper(ctx);
        }
        return mInstance;
    }


	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTabelFolder = "create table [folder](id INTEGER PRIMARY KEY AUTOINCREMENT,[folders] Text not null,[username] Text not null);";
		db.execSQL(createTabelFolder);
		String createTabelField = "create table [field](id INTEGER PRIMARY KEY AUTOINCREMENT,[fields] Text not null,[folderoid] Text not null,[username] Text not null);";
		db.execSQL(createTabelField);
		String createTabelBlog = "create table [blog](id INTEGER PRIMARY KEY AUTOINCREMENT,[Folders] Text not null,[Fields] Text not null,[Values] Text not null,[Grid] Text not null,[Date] Text not null,[Username] Text not null,[ifSaved] bit null,[SaveTime] datetime null);";
		db.execSQL(createTabelBlog);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
