/*
 * Keeps one row per video id in a single SQLite table, whose audio and video columns become 1 once
 * that kind of download finishes. All callers share the instance from getInstance, and both
 * methods synchronize on it, so one addDownload's update-then-insert is never interleaved with
 * another call.
 */
package com.bk.guit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: one row a video, with a flag for each of its finished downloads.
 */
public class DownloadsDatabase extends SQLiteOpenHelper {
	
	private static DownloadsDatabase instance;
	
	/**
	 * Built on the application context, so the shared instance never holds on to an Activity.
	 */
	public static synchronized DownloadsDatabase getInstance(Context context){
		if(instance == null)
			instance = new DownloadsDatabase(context.getApplicationContext());
		return instance;
	}
	
	private DownloadsDatabase(Context context){
		// Schema version 1. onUpgrade does nothing, so raising the version would keep the old
		// table unchanged.
		super(context, "downloads.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE downloads (videoId TEXT PRIMARY KEY, path TEXT, title TEXT, audio INTEGER NOT NULL DEFAULT 0, video INTEGER NOT NULL DEFAULT 0)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Engine 0 sets the audio flag, any other engine the video flag.
	 */
	public synchronized void addDownload(String videoId, String path, String title, int engine){
		ContentValues values = new ContentValues();
		values.put("videoId", videoId);
		values.put("path", path);
		values.put("title", title);
		values.put(engine == 0 ? "audio" : "video", 1);
		SQLiteDatabase db = getWritableDatabase();
		// Updates first and inserts only when no row matched. The values set just one flag column,
		// so finishing the other kind later keeps the first flag.
		if(db.update("downloads", values, "videoId = ?", new String[]{videoId}) == 0)
			db.insert("downloads", null, values);
	}
	
	public synchronized boolean isDownloaded(String videoId, int engine){
		// Matches only when that engine's column is 1. moveToFirst is true when any row matched.
		Cursor cursor = getReadableDatabase().query("downloads", null, "videoId = ? AND " + (engine == 0 ? "audio" : "video") + " = 1", new String[]{videoId}, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
