/*
 * Runs an update check in three steps. onPreExecute reads the last stored check time on the main
 * thread to set the daily and first flags. doInBackground posts the package name, version code,
 * SDK level, the TempleFieldsUmurReportedCarts.isOffstore() value and those flags as a form.
 * onPostExecute parses the reply back on the main thread. The reply can replace Engines.ENGINES,
 * store two strings in the default SharedPreferences, and then call either OnUpdated or, when an
 * advert object has all four keys, OnAdvertise. The flags are set only in onPreExecute, so the
 * task must be started with execute(), and like any AsyncTask an instance runs once.
 */
package com.bk.guit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts app details to a fixed endpoint and applies the JSON reply: the engine list, stored
 * preference values, and either the update or the advert callback.
 */
public class CheckTask extends AsyncTask<Object, Void, String> {

	private Context context;
	private CheckListener listener;
	/**
	 * Set in onPreExecute: true when no check time is stored, or when the stored one is more than
	 * a day old.
	 */
	private boolean daily;
	/**
	 * True only when no check time was stored. It stays false when reading prefs throws.
	 */
	private boolean first;
	/**
	 * Default SharedPreferences, holding the last check time and the values copied from replies.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Every listener callback comes from onPostExecute, so it runs on the main thread.
	 */
	public CheckTask(Context context, CheckListener listener){
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		try {			
			long lastCheckMillis = prefs.getLong(TempleFieldsUmurReportedCarts.get(context, R.string.DifficultHumidLikelyArts), 0);
			// A stored time of 0 means no check has completed yet, so the request is marked both
			// daily and first.
			if(lastCheckMillis == 0){
				daily = true;
				first = true;
			}
			else {
				// Example: a time stored 25 hours ago is below now minus 24 hours, so daily is
				// true; one stored 23 hours ago gives false.
				daily = lastCheckMillis < (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
			}
		} catch (Exception e) {
			// If reading prefs fails, neither flag is sent.
			daily = false;
			e.printStackTrace();
		}
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(Object... params) {
		String response;
		try {
			// A HashMap, so the form's parameters go out in hash order, not in the order they are
			// put here.
			Map<String, String> nameValuePairs = new HashMap<String, String>();
			
			// A failure while filling parameters still posts whatever was collected.
			try {
			// If getPackageInfo below throws, filling stops there, and the SDK and flag entries
			// are left out of the post.
			nameValuePairs.put(TempleFieldsUmurReportedCarts.get(context, R.string.PlantationIndependenceeditRest), context.getPackageName());
			nameValuePairs.put(TempleFieldsUmurReportedCarts.get(context, R.string.PapuaBuddhismUsiaAgo), TempleFieldsUmurReportedCarts.isOffstore());
			nameValuePairs.put(TempleFieldsUmurReportedCarts.get(context, R.string.KapurPuppetFromApril), String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
			// The SDK entry has its own catch, so a failure here is passed to Utils.report and the
			// flag entries are still added.
			try {
				nameValuePairs.put(TempleFieldsUmurReportedCarts.get(context, R.string.BothProgramPresent), String.valueOf(Build.VERSION.SDK_INT));
			} catch (Exception e) {
				e.printStackTrace();
				Utils.report(e);
			}
			
			// Both flags send the same second resource string as their value. A false flag leaves
			// its key out altogether.
			if(daily)
				nameValuePairs.put(TempleFieldsUmurReportedCarts.get(context, R.string.EtcPreachingTimorBangladeshDvipa), TempleFieldsUmurReportedCarts.get(context, R.string.ProducerIntermediariesSociety));
			if(first)
				nameValuePairs.put(TempleFieldsUmurReportedCarts.get(context, R.string.HighlandGeographiaValleysExist), TempleFieldsUmurReportedCarts.get(context, R.string.ProducerIntermediariesSociety));
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any exception yields null; onPostExecute then only reports completion.
			response = HttpUtils.Post(TempleFieldsUmurReportedCarts.get(context, R.string.JavadvipaManyAnthropological), nameValuePairs);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}



		return response;
	}
	
	@Override
	protected void onPostExecute(String response) {
		
		if(response != null){
			try {
				// A reply that is not a JSON object throws here, which skips every step below and
				// saves no check time.
				JSONObject json = new JSONObject(response);
				try {
				// Example: a reply array [0] leaves only the engine 0 entry in MainActivity's
				// download dialog.
				if(json.has(TempleFieldsUmurReportedCarts.get(context, R.string.CourtsLandscapesEnclavesColonies))){
					JSONArray engineJRA = json.getJSONArray(TempleFieldsUmurReportedCarts.get(context, R.string.CourtsLandscapesEnclavesColonies));
					// An empty array leaves ENGINES unchanged. A bad entry throws before the
					// assignment, which also leaves it unchanged.
					int newEngines[] = new int[engineJRA.length()];
					for(int i = 0; i < engineJRA.length(); i++){
						newEngines[i] = engineJRA.getInt(i);
					}				
					if(newEngines.length > 0)
						Engines.ENGINES = newEngines;
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
				if(json.has(TempleFieldsUmurReportedCarts.get(context, R.string.SpeaksSantriItselfCoins))){
					// Copied into prefs under the same key it had in the reply.
					prefs.edit().putString(TempleFieldsUmurReportedCarts.get(context, R.string.SpeaksSantriItselfCoins), json.getString(TempleFieldsUmurReportedCarts.get(context, R.string.SpeaksSantriItselfCoins))).apply();
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Unlike the blocks above, an exception here is not caught locally. It abandons
				// the rest of the handling, including the timestamp write.
				if(json.has(TempleFieldsUmurReportedCarts.get(context, R.string.FlowsHumanPossibleWorksContents))){
					// This key is also read as the advert id below, and MainActivity uses it for
					// track ids.
					prefs.edit().putString(TempleFieldsUmurReportedCarts.get(context, R.string.FlowsHumanPossibleWorksContents), json.getString(TempleFieldsUmurReportedCarts.get(context, R.string.FlowsHumanPossibleWorksContents))).apply();
				}
				
				// The update branch wins: when this key is present, an advert object in the same
				// reply is ignored.
				if(json.has(TempleFieldsUmurReportedCarts.get(context, R.string.PlantationIndependenceeditRest))){
					// Lowercasing with Locale.ENGLISH keeps the result independent of the device
					// locale.
					String playTo = json.getString(TempleFieldsUmurReportedCarts.get(context, R.string.PlantationIndependenceeditRest)).trim().toLowerCase(Locale.ENGLISH);
					// validateURL returns the empty value for a blank or unparseable URL.
					String updateUrl = validateURL(json.optString(TempleFieldsUmurReportedCarts.get(context, R.string.BeganIndustrialJuneHelped)).trim());
					try {
						// Saved under a different key from the one it was read from, after
						// trimming and lowercasing.
						prefs.edit().putString(TempleFieldsUmurReportedCarts.get(context, R.string.CashPlantationStructuredRoyalHeavily), playTo).apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// prompt is true only when its key is present and true.
					listener.OnUpdated(playTo
							, json.has(TempleFieldsUmurReportedCarts.get(context, R.string.HighlandGeographiaValleysExist)) && json.getBoolean(TempleFieldsUmurReportedCarts.get(context, R.string.HighlandGeographiaValleysExist))
							, !json.has(TempleFieldsUmurReportedCarts.get(context, R.string.PapuaBuddhismUsiaAgo)) || !json.getBoolean(TempleFieldsUmurReportedCarts.get(context, R.string.PapuaBuddhismUsiaAgo)) ? false: true
							, updateUrl);
					// Returning here skips both the timestamp write and OnCheckCompleted.
					return;
				} else if (json.has(TempleFieldsUmurReportedCarts.get(context, R.string.TigersProfileTjahaja))){
					// getJSONObject throws if the advert value is not an object. A present key of
					// the wrong type in getInt/getString also throws. Either way the rest is
					// abandoned, including the timestamp.
					JSONObject jAD = json.getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.TigersProfileTjahaja));
					if(jAD.has(TempleFieldsUmurReportedCarts.get(context, R.string.FlowsHumanPossibleWorksContents))
							&& jAD.has(TempleFieldsUmurReportedCarts.get(context, R.string.SettlementNorthernMediaTerracesSultanates))
							&& jAD.has(TempleFieldsUmurReportedCarts.get(context, R.string.NameFactMostly))
							&& jAD.has(TempleFieldsUmurReportedCarts.get(context, R.string.IncomesPlantRose)))
						listener.OnAdvertise(jAD.getInt(TempleFieldsUmurReportedCarts.get(context, R.string.FlowsHumanPossibleWorksContents))
								, jAD.getString(TempleFieldsUmurReportedCarts.get(context, R.string.SettlementNorthernMediaTerracesSultanates))
								, jAD.getString(TempleFieldsUmurReportedCarts.get(context, R.string.NameFactMostly))
								, jAD.getString(TempleFieldsUmurReportedCarts.get(context, R.string.IncomesPlantRose)));			
				}
							
				// The time is saved only after a reply is handled, so a failed check runs again
				// next time rather than waiting a day.
				prefs.edit().putLong(TempleFieldsUmurReportedCarts.get(context, R.string.DifficultHumidLikelyArts), System.currentTimeMillis()).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		// Also reached when the reply is null or fails to parse.
		listener.OnCheckCompleted();
		super.onPostExecute(response);
	}
	
	/**
	 * Returns the input unchanged when it parses as both a URL and a URI. Example: a string with
	 * no scheme, such as "abc", makes new URL throw MalformedURLException, so the empty value is
	 * returned.
	 */
	private String validateURL(String urlStr){
		try {
			if(urlStr == null || urlStr.isEmpty())
				return TempleFieldsUmurReportedCarts.getEmpty();
			
			URL url = new URL(urlStr);
			// toURI also rejects strings that URL accepts but that are not valid URIs.
			url.toURI();
		} catch (URISyntaxException | MalformedURLException e) {
			return TempleFieldsUmurReportedCarts.getEmpty();
		}
		return urlStr;
	}
	
	/**
	 * Implemented by MainActivity. For each reply, at most one of OnUpdated and OnAdvertise is
	 * called. OnCheckCompleted follows every outcome except an OnUpdated call that returns
	 * normally.
	 */
	public interface CheckListener {
		void OnCheckCompleted();
		/**
		 * available and prompt come from two boolean keys in the reply. updateUrl is validateURL's
		 * result, empty when unusable.
		 */
		void OnUpdated(String playTo, boolean available, boolean prompt, String updateUrl);
		void OnAdvertise(int id, String name, String text, String url);
	}
	

}
