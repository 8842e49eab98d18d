/*
 * Builds a file Uri from a downloaded file's path so it can go in an intent to another app, and
 * marks such an intent with the read grant flag.
 */
package com.bk.guit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Lets other apps open a downloaded file: the target SDK (23) lets a file Uri pass in intents.
 */
public class UriUtils {
	
	public static Uri getUriForIntent(Context context, File file){
		return Uri.fromFile(file);
	}
	
	public static void setPermission(Intent intent){
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
}
