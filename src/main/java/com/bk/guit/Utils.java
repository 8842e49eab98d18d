/*
 * Finds the public music folder that downloads go to, and keeps one event list shared by all
 * threads. report logs the queued events as warnings and then logs the throwable as an error. Both
 * event methods lock the class, so an event added during a report waits until the report ends.
 */
package com.bk.guit;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download folder, and crash reporting. addEvent and report are a plain stand-in for the
 * crash-reporting service, which can't be had here: they write the events and the throwable to the log.
 */
public class Utils {
	
	private static final String TAG = "Utils";
	private static final List<String> events = new ArrayList<String>();
	
	/**
	 * The public music folder, or null when external storage is not mounted.
	 */
	public static File getDir(Context context){
		// Returns null unless storage is mounted, so every caller must check before building paths
		// from the result.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	}
	
	public static synchronized void addEvent(String event){
		events.add(event);
	}
	
	public static synchronized void report(Throwable e){
		for(String event : events)
			Log.w(TAG, event);
		// Clearing after each report means an event is logged with one throwable only.
		events.clear();
		Log.e(TAG, String.valueOf(e), e);
	}
}
