/*
 * Robolectric tests of CheckTask against the local TestServer. Each test runs the task, waits for
 * its background work, then drains the main looper so the listener callbacks recorded in calls
 * have run. They check which flags the posted form carries given the saved last-check time, how
 * reply fields change Engines.ENGINES and the preferences, and when a new check time is saved.
 */
package com.bk.guit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckTaskTest {
	
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Preference key under which the last check time is kept as a long in milliseconds.
	 */
	private final String lastCheck = context.getString(R.string.DifficultHumidLikelyArts);
	
	@After
	public void restoreEngines() {
		// Engines.ENGINES is static and the first test's reply replaces it, so it is put back
		// after every test.
		Engines.ENGINES = new int[]{0, 1};
	}
	
	private void check() throws Exception {
		new CheckTask(context, new CheckTask.CheckListener() {
			public void OnCheckCompleted() {
				calls.add("completed");
			}

			public void OnUpdated(String playTo, boolean available, boolean prompt, String updateUrl) {
				calls.add("updated " + playTo + " " + available + " " + prompt + " [" + updateUrl + "]");
			}

			public void OnAdvertise(int id, String name, String text, String url) {
				calls.add("advert " + id + " " + name + " " + text + " " + url);
			}
		}).execute().get(30, TimeUnit.SECONDS);
		// The get above only waits for the background part; idle then runs the callbacks posted to
		// the main looper, which would otherwise not yet be in calls.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static List<String> fields(String request) {
		// Drops the URI up to the first space and sorts the form fields so order doesn't matter,
		// e.g. "/check b=2&a=1" gives [a=1, b=2]; a request with no space is kept whole, since
		// indexOf gives -1.
		List<String> fields = new ArrayList<String>(Arrays.asList(request.substring(request.indexOf(' ') + 1).split("&")));
		fields.sort(null);
		return fields;
	}
	
	@Test
	public void firstCheckPostsAllFlagsAndAppliesEnginesAndAdvert() throws Exception {
		try (TestServer server = new TestServer(context, (exchange, request) -> TestServer.send(exchange,
				"{\"engines\":[1],\"notice\":\"hello\",\"id\":\"abc\",\"advert\":{\"id\":7,\"name\":\"Name\",\"text\":\"Text\",\"url\":\"http://ad\"}}"))) {
			check();
			// With no saved time, the first request posts every flag.
			assertEquals(Arrays.asList("daily=true", "first=true", "offstore=false", "package=com.bk.guit", "sdk=" + Build.VERSION.SDK_INT, "versionCode=1"), fields(server.requests.get(0)));
		}
		assertArrayEquals(new int[]{1}, Engines.ENGINES);
		assertEquals("hello", prefs.getString("notice", null));
		assertEquals("abc", prefs.getString("id", null));
		assertEquals(Arrays.asList("advert 7 Name Text http://ad", "completed"), calls);
		assertTrue(prefs.getLong(lastCheck, 0) > 0);
	}
	
	@Test
	public void updateReplyCallsOnUpdatedAndLeavesTimeUnsaved() throws Exception {
		// Two days in milliseconds is 2*24*60*60*1000 = 172800000, old enough for daily but not
		// for first.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
		prefs.edit().putLong(lastCheck, twoDaysAgo).commit();
		try (TestServer server = new TestServer(context, (exchange, request) -> TestServer.send(exchange,
				"{\"package\":\" Com.New.App \",\"first\":true,\"offstore\":true,\"updateUrl\":\"not a url\"}"))) {
			check();
			assertTrue(fields(server.requests.get(0)).contains("daily=true"));
			assertFalse(fields(server.requests.get(0)).contains("first=true"));
		}
		// The package comes back trimmed and lower-cased, and the updateUrl that isn't a URL
		// reaches the listener as an empty string.
		assertEquals(Arrays.asList("updated com.new.app true true []"), calls);
		assertEquals("com.new.app", prefs.getString(context.getString(R.string.CashPlantationStructuredRoyalHeavily), null));
		// A reply that reports an update leaves the saved time unchanged.
		assertEquals(twoDaysAgo, prefs.getLong(lastCheck, 0));
	}
	
	@Test
	public void recentCheckPostsNoFlagsAndAFailedOneSavesNoTime() throws Exception {
		long anHourAgo = System.currentTimeMillis() - 60 * 60 * 1000L;
		prefs.edit().putLong(lastCheck, anHourAgo).commit();
		// No server is running yet, so this check fails: only completed is reported and the time
		// stays at an hour ago.
		check();
		assertEquals(Arrays.asList("completed"), calls);
		assertEquals(anHourAgo, prefs.getLong(lastCheck, 0));
		// This check reaches the server; with the time an hour old neither flag is sent, and the
		// empty reply keeps the engines and saves a newer time.
		try (TestServer server = new TestServer(context, (exchange, request) -> TestServer.send(exchange, "{}"))) {
			check();
			assertFalse(server.requests.get(0).contains("daily"));
			assertFalse(server.requests.get(0).contains("first"));
		}
		assertArrayEquals(new int[]{0, 1}, Engines.ENGINES);
		assertTrue(prefs.getLong(lastCheck, 0) > anHourAgo);
	}
}
