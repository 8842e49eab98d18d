/*
 * Shows search results in a list, loading the next page when the list is scrolled to its end, and
 * starts CheckTask once at creation when BuildConfig.CHECK_UPDATE is set. Tapping a track either
 * sends the IntroductionMartinschillerSupernaturalLists service a request for a track already at
 * status 1, or offers a dialog of engines from Engines.ENGINES and starts that service with the
 * track and the chosen engine. The service reports back through the shared ResultReceiver. It sets
 * the track's audio or video status and a text that the adapter shows under the title.
 */
package com.bk.guit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: runs the check, searches page by page, and starts, follows and cancels downloads.
 */
public class MainActivity extends Activity implements SearchTask.SearchListener, CheckTask.CheckListener {
	
	/**
	 * Backing list of the adapter: onSearchCompleted clears it on a new search and appends to it
	 * otherwise.
	 */
	private final ArrayList<Track> tracks = new ArrayList<Track>();
	// The state shown under a track, by track id.
	private final Map<Integer, String> states = new HashMap<Integer, String>();
	private ArrayAdapter<Track> adapter;
	/**
	 * Set by onSearchStarted to the query as typed, before SearchTask swaps it for a URL, so later
	 * pages repeat the same substitution.
	 */
	private String query = "";
	/**
	 * Null when the last page had no token, which stops the scroll listener from loading more.
	 */
	private String pageToken;
	/**
	 * Blocks a second page load while one is running; cleared on completion or error.
	 */
	private boolean searching;
	
	/**
	 * The Handler is built while the activity is constructed on the main thread, so
	 * onReceiveResult runs there too.
	 */
	private final ResultReceiver receiver = new ResultReceiver(new Handler()){
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Results for a track id no longer in the current list are dropped.
			Track track = find(resultData.getInt(get(R.string.FlowsHumanPossibleWorksContents)));
			if(track == null)
				return;
			int status;
			String state;
			if(resultCode == IntroductionMartinschillerSupernaturalLists.STARTED){
				status = 1;
				state = get(R.string.BecomingUnlikeAdministrativelyNevertheless);
			} else if(resultCode == IntroductionMartinschillerSupernaturalLists.UPDATE_PROGRESS){
				File file = (File) resultData.getSerializable(get(R.string.SultanatesClassicalSourcesVanAbbreviation));
				// An update carries either a percent, which keeps status 1, or a finished file,
				// which sets status 3 and shows the file name.
				status = file == null ? 1 : 3;
				state = file == null ? get(R.string.BritannicaEmpiresProduced) + " " + resultData.getInt(get(R.string.LeavingAcrossClaimedJawawut)) + "%" : get(R.string.NdlSalientThese) + ": " + file.getName();
			} else if(resultCode == IntroductionMartinschillerSupernaturalLists.FAILED_WILL_RETRY){
				status = 2;
				state = get(R.string.AccountsBearingSchism);
			} else if(resultCode == IntroductionMartinschillerSupernaturalLists.FAILED){
				status = -1;
				// A boolean in the result picks one of two failure messages.
				state = get(resultData.getBoolean(get(R.string.KarimunjawaTangerangEvolutionarilyMada)) ? R.string.AccountEdgeLand : R.string.SentPmidSentAwakeningDiversity);
			} else {
				// Any other code sets status 2, the same as a retryable failure.
				status = 2;
				state = get(R.string.Cancelled);
			}
			// Engine 0 updates the audio status and any other engine the video status, matching
			// DownloadsDatabase's columns.
			if(resultData.getInt(get(R.string.PutHighestelevationPagelaranBasedBasuki)) == 0)
				track.audioDownloadStatus = status;
			else
				track.videoDownloadStatus = status;
			// Entries are never removed, so a new search keeps them and a track with a reused id
			// shows its old state.
			states.put(track.id, state);
			adapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ListView list = findViewById(R.id.Results);
		adapter = new ArrayAdapter<Track>(this, android.R.layout.simple_list_item_2, android.R.id.text1, tracks){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Track track = getItem(position);
				String state = states.get(track.id);
				// With no state from the receiver, status 3 on either kind still shows the
				// finished label.
				if(state == null && (track.audioDownloadStatus == 3 || track.videoDownloadStatus == 3))
					state = get(R.string.NdlSalientThese);
				((TextView) view.findViewById(android.R.id.text1)).setText(track.title);
				((TextView) view.findViewById(android.R.id.text2)).setText(state == null ? track.channelTitle : track.channelTitle + " - " + state);
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onTrackClicked(tracks.get(position));
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last row is visible. totalItemCount > 0 keeps an
				// empty list from triggering it, and searching stops repeat calls while the list
				// scrolls.
				if(totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && pageToken != null && !searching)
					search(query, pageToken, false);
			}
		});
		((EditText) findViewById(R.id.Query)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false, so the system handles them.
				if(actionId != EditorInfo.IME_ACTION_SEARCH)
					return false;
				search(v.getText().toString(), null, true);
				return true;
			}
		});
		// The first search uses the empty query, which SearchTask builds from its separate
		// empty-query template.
		if(BuildConfig.CHECK_UPDATE)
			new CheckTask(this, this).execute();
		search(query, null, true);
	}
	
	private void search(String query, String pageToken, boolean newSearch){
		searching = true;
		new SearchTask(query, pageToken, newSearch, this, this).execute();
	}
	
	private void onTrackClicked(final Track track){
		// While either kind is at status 1, a tap skips the dialog and sends the service the video
		// id, the kind (0 if audio is at status 1, else 1) and the track id.
		if(track.audioDownloadStatus == 1 || track.videoDownloadStatus == 1){
			Intent intent = new Intent(this, IntroductionMartinschillerSupernaturalLists.class);
			intent.putExtra(get(R.string.GovernorOriginsDeeplyThrough), track.videoId);
			intent.putExtra(get(R.string.IncludingBangkabelitungTaxationUjungLiterature), track.audioDownloadStatus == 1 ? 0 : 1);
			intent.putExtra(get(R.string.FlowsHumanPossibleWorksContents), track.id);
			intent.putExtra(get(R.string.FarWayKongRegentsBuilt), receiver);
			startService(intent);
			return;
		}
		// Kept in a local final, so a tapped row maps to the list as it was when the dialog
		// opened, even if a check reply replaces Engines.ENGINES meanwhile.
		final int engines[] = Engines.ENGINES;
		String names[] = new String[engines.length];
		for(int i = 0; i < engines.length; i++)
			names[i] = get(engines[i] == 0 ? R.string.NonjavaneseChildFishHonoluluBritannica : R.string.FaceBanyumasanModern);
		new AlertDialog.Builder(this).setTitle(track.title).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Filled from the DownloadLink template with the base string, video id and engine,
				// and stored on the track sent to the service.
				track.resolvedDownloadLink = String.format(get(R.string.DownloadLink), get(R.string.HinduFellDue), track.videoId, engines[which]);
				Intent intent = new Intent(MainActivity.this, IntroductionMartinschillerSupernaturalLists.class);
				intent.putExtra(get(R.string.DemographicParCommencedPreviouslyTook), track);
				intent.putExtra(get(R.string.PutHighestelevationPagelaranBasedBasuki), engines[which]);
				intent.putExtra(get(R.string.FarWayKongRegentsBuilt), receiver);
				startService(intent);
			}
		}).show();
	}
	
	private Track find(int id){
		for(Track track : tracks)
			if(track.id == id)
				return track;
		return null;
	}
	
	private String get(int resId){
		return TempleFieldsUmurReportedCarts.get(this, resId);
	}
	
	private void showLink(String title, String text, final String url){
		new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(get(R.string.Open), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any text parses as a Uri; if no app can handle it, startActivity throws
				// ActivityNotFoundException.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}).show();
	}

	@Override
	public void onSearchStarted(String query, boolean newSearch) {
		this.query = query;
	}

	@Override
	public void onSearchCompleted(ArrayList<Track> songs, String token, boolean newSearch, int totalResults) {
		searching = false;
		// Taken from each completed page, so it always points past the newest page loaded.
		pageToken = token;
		if(newSearch)
			tracks.clear();
		tracks.addAll(songs);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSearchError(int code) {
		searching = false;
		// SearchTask passes code 1 for every failure.
		Toast.makeText(this, String.format(get(R.string.SearchFailed), code), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void OnCheckCompleted() {
	}

	@Override
	public void OnUpdated(String playTo, boolean available, boolean prompt, String updateUrl) {
		// Shows nothing unless both flags are true. An empty updateUrl falls back to the StorePage
		// template filled with playTo.
		if(available && prompt)
			showLink(get(R.string.UpdateAvailable), playTo, updateUrl.isEmpty() ? String.format(get(R.string.StorePage), playTo) : updateUrl);
	}

	@Override
	public void OnAdvertise(int id, String name, String text, String url) {
		// The advert id is not used here.
		showLink(name, text, url);
	}
}
