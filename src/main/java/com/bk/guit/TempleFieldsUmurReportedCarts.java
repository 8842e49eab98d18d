/*
 * Static helpers that return an app string from resources unchanged, whether the build is outside
 * the store flavour as text, and an empty string.
 */
package com.bk.guit;

import android.content.Context;

/**
 * Reads the app's own strings. BuildConfig.ENCRYPTED is false: the resources hold plain values and
 * are returned as they are.
 */
public class TempleFieldsUmurReportedCarts {

	public static String get(Context context, int resId){
		return context.getString(resId);
	}
	
	/**
	 * "true" for a build that is not the store flavour.
	 */
	public static String isOffstore(){
		return String.valueOf(!BuildConfig.STORE);
	}
	
	public static String getEmpty(){
		return "";
	}
}
