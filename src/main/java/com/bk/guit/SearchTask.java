/*
 * Fetches one page of search results. onPreExecute reports the query and may swap it for a
 * prepared URL. doInBackground sends a GET with retries, parses the JSON and builds a Track for
 * each item, looking up its audio and video flags in DownloadsDatabase. onPostExecute hands back
 * the list or an error. doInBackground reads fields that onPreExecute set, so the task depends on
 * AsyncTask running those two in order.
 */
package com.bk.guit;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one search page off the main thread and reports through SearchListener. pageToken and
 * totalResults are overwritten from the response and handed back in onSearchCompleted, so the
 * caller can ask for the next page.
 */
public class SearchTask extends AsyncTask<Object, Void, ArrayList<Track>>{   
	String query;
	Context context;
	private String pageToken;
	/**
	 * Stays 0 when the reply has no page info or the total can't be read.
	 */
	private int totalResults;
	private int count;
	SearchListener listener;
	private boolean newSearch;
	/**
	 * Set only by onPreExecute on a match. It chooses the request builder and the path the item id
	 * is read from.
	 */
	private boolean isQueryURL = false;
	
	public interface SearchListener {
		void onSearchStarted(String query, boolean newSearch);
		void onSearchCompleted (ArrayList<Track> songs, String token, boolean newSearch, int totalResults);
		void onSearchError(int code);
	}
	
	
	public SearchTask(String query, String pageToken, boolean newSearch, Context context, SearchListener listener){
		this.query = query;
		this.context = context;
		this.pageToken = pageToken;
		this.listener = listener;
		this.newSearch = newSearch;
	}
	
	@Override
	protected void onPreExecute() {	
		// Called before any substitution, so the listener receives the query as given.
		listener.onSearchStarted(query, newSearch);
		String baseUrl = TempleFieldsUmurReportedCarts.get(context, R.string.HinduFellDue);
		// Each check compares the query with a fixed resource string. A match replaces the query
		// with a URL built from baseUrl and switches to URL mode, which changes both how the request
		// is built and where the item id is read. The checks are not exclusive: after a
		// replacement, later checks compare against the new query.
		if(query.equals(TempleFieldsUmurReportedCarts.get(context, R.string.TempleTraceAccountsCeremonial))){
			// Example: a query equal to the first fixed string becomes its template filled with
			// baseUrl. Later checks then match only if one of their strings equals that new URL.
			query = String.format(TempleFieldsUmurReportedCarts.get(context, R.string.AcehLowerNdlCentresTaxation), baseUrl);
			isQueryURL = true;
		}
		
		if(query.equals(TempleFieldsUmurReportedCarts.get(context, R.string.CirebonCitarumMuchOxfordJurnalistik))){
			query = String.format(TempleFieldsUmurReportedCarts.get(context, R.string.HotterTerracesBetiriMaryono), baseUrl);
			isQueryURL = true;
		}
		
		
		if(query.equals(TempleFieldsUmurReportedCarts.get(context, R.string.ForeignMetropolitanNameLoosely))){
			query = String.format(TempleFieldsUmurReportedCarts.get(context, R.string.TopographyBromoReferredYale), baseUrl);
			isQueryURL = true;
		}
		
		if(query.equals(TempleFieldsUmurReportedCarts.get(context, R.string.SupplySemarangComprise))){
			query = String.format(TempleFieldsUmurReportedCarts.get(context, R.string.EffectiveJavaEraeditIncreasinglyBrantas), baseUrl);
			isQueryURL = true;
		}	
		
		if(query.equals(TempleFieldsUmurReportedCarts.get(context, R.string.RunningAdministrationRice))){
			query = String.format(TempleFieldsUmurReportedCarts.get(context, R.string.StebbingMonumentsFauna), baseUrl);
			isQueryURL = true;
		}	

		if(query.equals(TempleFieldsUmurReportedCarts.get(context, R.string.AssociatedEndemicClassic))){
			query = String.format(TempleFieldsUmurReportedCarts.get(context, R.string.MeltingCitedWent), baseUrl);
			isQueryURL = true;
		}	
		
		super.onPreExecute();
	}

	@Override
	protected ArrayList<Track> doInBackground(Object... params) {	
		// Stays empty, not null, when the reply has no results array, so the caller gets an empty
		// page rather than an error.
		ArrayList<Track> list = new ArrayList<Track>();
		try {
			// In URL mode the query is used as the request prefix unchanged; otherwise it is
			// encoded into a search request.
			String response  = HttpUtils.GetResponse(isQueryURL? buildSearchStringFromURL(query): buildSearchString(query));
			// Each item below costs two queries, one per flag.
			DownloadsDatabase db = DownloadsDatabase.getInstance(context);

			try {
				// A reply that is not a JSON object turns the whole page into an error through
				// list = null.
				JSONObject json = new JSONObject(response);
				// An absent token becomes null, so the next request adds no page parameter and the
				// caller receives a null token.
				if(json.has(TempleFieldsUmurReportedCarts.get(context, R.string.ConstitutionContactTaxationFactPlagues))){
					pageToken = json.getString(TempleFieldsUmurReportedCarts.get(context, R.string.ConstitutionContactTaxationFactPlagues));
				} else {
					pageToken = null;
				}

				try {
					// A page-info object missing the total throws, which resets totalResults to 0
					// without failing the page.
					if(json.has(TempleFieldsUmurReportedCarts.get(context, R.string.EkspedisiGrownWuruks))){
						JSONObject pageInfo = json.getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.EkspedisiGrownWuruks));
						totalResults = pageInfo.getInt(TempleFieldsUmurReportedCarts.get(context, R.string.VariousRhinoInfluenceDynastyFamine));
					}

				} catch (Exception e){
					totalResults = 0;
					e.printStackTrace();
				}

				// isNull is true both for an absent key and for a JSON null, so either one means
				// no items.
				if(!json.isNull(TempleFieldsUmurReportedCarts.get(context, R.string.GatesHomePopularly))){
					JSONArray results = json.getJSONArray(TempleFieldsUmurReportedCarts.get(context, R.string.GatesHomePopularly));

					for(int i = 0; i < results.length(); i++){
						// A malformed item is skipped and the rest of the page still loads.
						try {
							// A non-object entry throws ClassCastException here, which is skipped
							// like any other bad item.
							JSONObject jsonTemp =  (JSONObject) results.get(i);
							String title = jsonTemp.getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.RhinoImportedAuthorities)).getString(TempleFieldsUmurReportedCarts.get(context, R.string.FaminesRefersCoordinatedSoloCategory));
							String channelTitle = jsonTemp.getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.RhinoImportedAuthorities)).getString(TempleFieldsUmurReportedCarts.get(context, R.string.ShivaConquestsWarsCentre));
							// Title, channel and thumbnail all come from the same nested object;
							// the thumbnail URL sits two objects deeper.
							String thumbURL = jsonTemp.getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.RhinoImportedAuthorities)).getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.DiversityEnvironmentTelegraphGeographyedit)).getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.HistoricCloselySurrender)).getString(TempleFieldsUmurReportedCarts.get(context, R.string.ThroughoutPeaksTiesLucasThomas));
							String videoId;
							// Outside URL mode, the id key may hold either a plain string or an
							// object wrapping the id. URL mode reads the id from a different
							// nested path.
							Object tmp = jsonTemp.get(TempleFieldsUmurReportedCarts.get(context, R.string.FlowsHumanPossibleWorksContents));
							if(!isQueryURL && tmp instanceof String){
								videoId = jsonTemp.getString(TempleFieldsUmurReportedCarts.get(context, R.string.FlowsHumanPossibleWorksContents));
							} else if (!isQueryURL) {
								videoId = jsonTemp.getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.FlowsHumanPossibleWorksContents)).getString(TempleFieldsUmurReportedCarts.get(context, R.string.LiteratiBlitarIntense));
							} else {
								videoId = jsonTemp.getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.AmongWatchingTerracesPandemicsConfirming)).getJSONObject(TempleFieldsUmurReportedCarts.get(context, R.string.AttributedShaivismDifferentExceptions)).getString(TempleFieldsUmurReportedCarts.get(context, R.string.SectsSmallholdersConquestsFigures));
							}
							// The item link is a fixed prefix followed by the id.
							String youtubeURL = TempleFieldsUmurReportedCarts.get(context, R.string.TodayPloughingLaidPopulousCalled).concat(videoId);
							// The second argument, 0 or 1, selects the check stored in the audio
							// or video flag.
							boolean isAudioDownloadedBefore = db.isDownloaded(videoId, 0);
							boolean isVideoDownloadedBefore = db.isDownloaded(videoId, 1);
							list.add(new Track(context, title, channelTitle, thumbURL, youtubeURL, videoId, isAudioDownloadedBefore, isVideoDownloadedBefore));

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}


			} catch (JSONException e) {
				e.printStackTrace();
				// null makes onPostExecute report an error instead of a page.
				list = null;
			} 



		} catch (IOException e1) {
			e1.printStackTrace();
			// Catches UnsupportedEncodingException from building the request, which is an
			// IOException.
			list = null;
		} catch (HttpUtils.MaxRetriesException e) {
			e.printStackTrace();
			// Every retry failed; this is reported as code 1, like the other failures.
			list = null;
		}
		return list;

	}

	@Override
	protected void onPostExecute(ArrayList<Track> tracks) {
		// The token and total handed on are those read from this reply, so the next page request
		// starts from here.
		if(tracks != null)
			listener.onSearchCompleted(tracks, pageToken, newSearch, totalResults);
		else
			listener.onSearchError(1);
	}

	private String buildSearchString(String query) throws UnsupportedEncodingException {
		StringBuilder str = new StringBuilder();
		String baseUrl = TempleFieldsUmurReportedCarts.get(context, R.string.HinduFellDue);
		// An empty query uses a different template. It adds the default locale's country only when
		// that is a two-letter code, then a fixed suffix. Encoding the empty query appends
		// nothing.
		if(query.length() == 0){
			str.append(String.format(TempleFieldsUmurReportedCarts.get(context, R.string.TeenagerSeasonStronglyTraditional), baseUrl));
			str.append(Uri.encode(query));
			// getCountry is empty when the locale has no country, and then the country part is
			// left out.
			String country = Locale.getDefault().getCountry();
			if(country != null && country.length() == 2){
				str.append(TempleFieldsUmurReportedCarts.get(context, R.string.ElephantsIndiasConnectedStatisticsRapidly)).append(country);
			} 

			
			str.append(TempleFieldsUmurReportedCarts.get(context, R.string.JavasSerangEdge));
		} else {
			// Uri.encode turns spaces into %20, so "a b" is sent as a%20b.
			str.append(String.format(TempleFieldsUmurReportedCarts.get(context, R.string.BearingPanaitanMaduraEcology), baseUrl));
			str.append(Uri.encode(query));
		}

		// This is the token passed to the constructor, because doInBackground replaces pageToken
		// only after the request is built.
		if(pageToken != null)
			str.append(TempleFieldsUmurReportedCarts.get(context, R.string.BalineseRemainingHavenPope)).append(pageToken);
		return str.toString();
	}
	
	/**
	 * In URL mode only the page part is added; the URL itself is not encoded again.
	 */
	private String buildSearchStringFromURL(String query) {
		StringBuilder str = new StringBuilder();
		str.append(query);
		
		if(pageToken != null)
			str.append(TempleFieldsUmurReportedCarts.get(context, R.string.BalineseRemainingHavenPope)).append(pageToken);
		return str.toString();
	}
}
