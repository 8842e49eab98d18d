/*
 * Robolectric tests of SearchTask against TestServer. run executes one search, waits for it, idles
 * the main looper so the listener has been called, and returns that Listener. The tests check the
 * request paths built for typed, paged, fixed and empty queries, how reply items become Tracks,
 * and the error code when nothing answers.
 */
package com.bk.guit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {
	
	private final Context context = RuntimeEnvironment.getApplication();
	
	private static class Listener implements SearchTask.SearchListener {
		ArrayList<Track> songs;
		String token;
		int totalResults;
		int error;

		public void onSearchStarted(String query, boolean newSearch) {
		}

		public void onSearchCompleted(ArrayList<Track> songs, String token, boolean newSearch, int totalResults) {
			this.songs = songs;
			this.token = token;
			this.totalResults = totalResults;
		}

		public void onSearchError(int code) {
			error = code;
		}
	}
	
	/**
	 * id is raw JSON, so callers pass a quoted string or an object holding videoId; snippetMore is
	 * spliced inside the snippet object.
	 */
	private static String item(String title, String id, String snippetMore) {
		return "{\"snippet\":{\"title\":\"" + title + "\",\"channelTitle\":\"Ch " + title + "\",\"thumbnails\":{\"medium\":{\"url\":\"http://thumb/" + title + "\"}}" + snippetMore + "},\"id\":" + id + "}";
	}
	
	private Listener run(String query, String pageToken) throws Exception {
		Listener listener = new Listener();
		// A null pageToken marks a new search.
		new SearchTask(query, pageToken, pageToken == null, context, listener).execute().get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return listener;
	}
	
	private String get(int resId) {
		return context.getString(resId);
	}
	
	@Test
	public void typedQueryGivesPageThenNextPage() throws Exception {
		// Records v1 as downloaded beforehand, so the result for v1 shows audio status 3.
		DownloadsDatabase.getInstance(context).addDownload("v1", "/music/a.mp3", "A", 0);
		// A request ending in pageToken=P2 gets the second page; the first page also holds a
		// malformed item with an empty snippet.
		try (TestServer server = new TestServer(context, (exchange, request) -> TestServer.send(exchange, request.endsWith("pageToken=P2")
				? "{\"items\":[" + item("B", "{\"videoId\":\"v2\"}", "") + "]}"
				: "{\"nextPageToken\":\"P2\",\"pageInfo\":{\"totalResults\":2},\"items\":[" + item("A", "{\"videoId\":\"v1\"}", "") + ",{\"snippet\":{}}]}"))) {
			Listener first = run("rock & roll", null);
			// The query is URI-encoded and appended to the search template formatted with an empty
			// string.
			assertEquals(String.format(get(R.string.BearingPanaitanMaduraEcology), "") + Uri.encode("rock & roll"), server.requests.get(0));
			assertEquals("P2", first.token);
			assertEquals(2, first.totalResults);
			// The malformed second item is skipped.
			assertEquals(1, first.songs.size());
			Track track = first.songs.get(0);
			assertEquals("A", track.title);
			assertEquals("Ch A", track.channelTitle);
			assertEquals("http://thumb/A", track.thumbURL);
			// The watch address is the resource prefix followed by the video id.
			assertEquals(get(R.string.TodayPloughingLaidPopulousCalled) + "v1", track.youtubeURL);
			assertEquals("v1", track.videoId);
			assertEquals(3, track.audioDownloadStatus);
			assertEquals(0, track.videoDownloadStatus);
			
			Listener second = run("rock & roll", first.token);
			assertTrue(server.requests.get(1).endsWith(get(R.string.BalineseRemainingHavenPope) + "P2"));
			assertEquals("v2", second.songs.get(0).videoId);
			// A reply with no nextPageToken gives a null token.
			assertNull(second.token);
		}
	}
	
	@Test
	public void fixedQueriesOpenTheirLists() throws Exception {
		int names[] = {R.string.TempleTraceAccountsCeremonial, R.string.CirebonCitarumMuchOxfordJurnalistik, R.string.ForeignMetropolitanNameLoosely, R.string.SupplySemarangComprise, R.string.RunningAdministrationRice, R.string.AssociatedEndemicClassic};
		int templates[] = {R.string.AcehLowerNdlCentresTaxation, R.string.HotterTerracesBetiriMaryono, R.string.TopographyBromoReferredYale, R.string.EffectiveJavaEraeditIncreasinglyBrantas, R.string.StebbingMonumentsFauna, R.string.MeltingCitedWent};
		// Echoes the request path back as the resourceId's videoId, so each fixed query's result
		// shows which path it asked for.
		try (TestServer server = new TestServer(context, (exchange, request) -> TestServer.send(exchange, "{\"items\":[" + item("L", "\"item1\"", ",\"resourceId\":{\"videoId\":\"" + request + "\"}") + "]}"))) {
			for (int i = 0; i < names.length; i++) {
				String path = String.format(get(templates[i]), "");
				// Each fixed name must request its own template formatted with an empty string.
				assertEquals(path, run(get(names[i]), null).songs.get(0).videoId);
			}
		}
	}
	
	@Test
	public void emptyQueryAsksForPopularListWithRegion() throws Exception {
		try (TestServer server = new TestServer(context, (exchange, request) -> TestServer.send(exchange, "{\"items\":[" + item("P", "\"p1\"", "") + "]}"))) {
			// Locale.UK gives the country GB, placed between the two region resources; the plain
			// en locale has no country and leaves only the closing part.
			Locale.setDefault(Locale.UK);
			assertEquals("p1", run("", null).songs.get(0).videoId);
			Locale.setDefault(new Locale("en"));
			run("", null);
			String popular = String.format(get(R.string.TeenagerSeasonStronglyTraditional), "");
			assertEquals(popular + get(R.string.ElephantsIndiasConnectedStatisticsRapidly) + "GB" + get(R.string.JavasSerangEdge), server.requests.get(0));
			assertEquals(popular + get(R.string.JavasSerangEdge), server.requests.get(1));
		}
	}
	
	@Test
	public void unreachableServerEndsInError() throws Exception {
		// No server is started, so the request fails and code 1 is reported with no songs.
		Listener listener = run("anything", null);
		assertEquals(1, listener.error);
		assertNull(listener.songs);
	}
}
