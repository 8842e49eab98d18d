/*
 * Robolectric tests of the download service IntroductionMartinschillerSupernaturalLists, driven by
 * calling onStartCommand directly with a Track and a ResultReceiver, while TestServer serves the
 * file. Results are queued as they arrive, so tests block on the queue and poll notifications with
 * sleeps rather than idling a looper. They cover a finished download through a redirect, name
 * clashes, the ID3 tag and the database record, a cancel mid-transfer, retries ending in a final
 * failure, and failure when storage is not mounted.
 */
package com.bk.guit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroductionMartinschillerSupernaturalListsTest {
	
	private final Application context = RuntimeEnvironment.getApplication();
	private final IntroductionMartinschillerSupernaturalLists service = Robolectric.buildService(IntroductionMartinschillerSupernaturalLists.class).create().get();
	/**
	 * Server address that start prefixes to each download path.
	 */
	private final String base = context.getString(R.string.HinduFellDue);
	// Each result's bundle, with its code under "code".
	private final BlockingQueue<Bundle> results = new LinkedBlockingQueue<Bundle>();
	/**
	 * With a null handler, send calls onReceiveResult on the sending thread, so results are queued
	 * without the main looper running.
	 */
	private final ResultReceiver receiver = new ResultReceiver(null) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			resultData.putInt("code", resultCode);
			results.add(resultData);
		}
	};
	
	@Before
	public void mountStorage() {
		// Each test starts with mounted storage, since Utils.getDir gives null otherwise; the last
		// test unmounts it on purpose.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
	
	// Ten MPEG-1 layer III frames of silence, 4170 bytes.
	private static byte[] mp3() {
		byte[] mp3 = new byte[4170];
		// Writes four bytes at the start of every 417-byte block: 4170 / 417 gives the ten frames.
		for (int i = 0; i < mp3.length; i += 417) {
			mp3[i] = (byte) 0xFF;
			mp3[i + 1] = (byte) 0xFB;
			mp3[i + 2] = (byte) 0x90;
			mp3[i + 3] = (byte) 0x64;
		}
		return mp3;
	}
	
	private Bundle next(int code) throws InterruptedException {
		Bundle result;
		// Skips results with other codes, such as progress updates; after 30 seconds with nothing,
		// poll gives null and the test ends with a NullPointerException.
		do {
			result = results.poll(30, TimeUnit.SECONDS);
		} while (result.getInt("code") != code);
		return result;
	}
	
	private Intent start(String title, String path, int playlistId) {
		// A new Track each call, so every download has a fresh id and its own notification.
		Track track = new Track(context, title, "Chan", null, null, "v1", false, false);
		track.resolvedDownloadLink = base + path;
		Intent intent = new Intent(context, IntroductionMartinschillerSupernaturalLists.class);
		intent.putExtra(context.getString(R.string.DemographicParCommencedPreviouslyTook), track);
		intent.putExtra(context.getString(R.string.PutHighestelevationPagelaranBasedBasuki), 0);
		intent.putExtra(context.getString(R.string.SetMonkAltitude), playlistId);
		intent.putExtra(context.getString(R.string.FarWayKongRegentsBuilt), receiver);
		// The service is called directly with start id 1; no looper or system delivers the intent.
		service.onStartCommand(intent, 0, 1);
		return intent;
	}
	
	private Notification notification(Intent intent) {
		Track track = (Track) intent.getSerializableExtra(context.getString(R.string.DemographicParCommencedPreviouslyTook));
		// The service's notification for a track is found under the track id.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(track.id);
	}
	
	private void assertNotification(Intent intent, int text) throws InterruptedException {
		String shown = null;
		// Retries every 100 ms for up to 300 tries, 30 seconds, and stops as soon as the text
		// matches.
		for (int i = 0; i < 300 && !context.getString(text).equals(shown); i++, Thread.sleep(100))
			shown = notification(intent) == null ? null : notification(intent).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertEquals(context.getString(text), shown);
	}
	
	private File downloaded(Intent intent) throws InterruptedException {
		Bundle result;
		do {
			// Progress results without a file are intermediate; the one carrying the file is the
			// last and must report 100.
			result = next(IntroductionMartinschillerSupernaturalLists.UPDATE_PROGRESS);
		} while (result.getSerializable("file") == null);
		assertEquals(100, result.getInt("progress"));
		assertNotification(intent, R.string.NdlSalientThese);
		return (File) result.getSerializable("file");
	}
	
	@Test
	public void downloadSavesTaggedFileUnderAFreeNameAndRecordsIt() throws Exception {
		byte[] mp3 = mp3();
		try (TestServer server = new TestServer(context, (exchange, request) -> {
			if (request.startsWith("/download")) {
				// An https address that the download rewrites to http.
				exchange.getResponseHeaders().add("Location", base.replace("http://", "https://") + "/media/v1.mp3");
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(200, mp3.length);
				exchange.getResponseBody().write(mp3);
			}
		})) {
			Intent intent = start("Band - Song: Live?", "/download?id=v1", 0);
			// take waits without limit, and STARTED must be the very first result.
			assertEquals(IntroductionMartinschillerSupernaturalLists.STARTED, results.take().getInt("code"));
			assertTrue(next(IntroductionMartinschillerSupernaturalLists.UPDATE_PROGRESS).getInt("progress") < 100);
			File file = downloaded(intent);
			// The colon and question mark of the title become underscores in the file name.
			assertEquals(new File(Utils.getDir(context), "Band - Song_ Live_.mp3"), file);
			assertEquals("/media/v1.mp3", server.requests.get(1));
			ID3v2 tag = new Mp3File(file.getPath()).getId3v2Tag();
			// The tag keeps the title as typed, and the channel is used as both artist and album.
			assertEquals("Band - Song: Live?", tag.getTitle());
			assertEquals("Chan", tag.getArtist());
			assertEquals("Chan", tag.getAlbum());
			// The download is recorded for v1 under 0 and not under 1.
			assertTrue(DownloadsDatabase.getInstance(context).isDownloaded("v1", 0));
			assertFalse(DownloadsDatabase.getInstance(context).isDownloaded("v1", 1));
			// The first broadcast sent carries the saved file's Uri.
			assertEquals(Uri.fromFile(file), shadowOf(context).getBroadcastIntents().get(0).getData());
			
			// Same title again: the file gets the suffix (1) instead of replacing the first, and
			// its size is compared within 200 bytes, which leaves room for the added tag.
			File second = downloaded(start("Band - Song: Live?", "/media/v1.mp3", -1));
			assertEquals("Band - Song_ Live_ (1).mp3", second.getName());
			assertEquals(mp3.length, second.length(), 200);
		}
	}
	
	@Test
	public void cancelStopsTheDownloadAndDeletesThePartialFile() throws Exception {
		CountDownLatch cancelled = new CountDownLatch(1);
		try (TestServer server = new TestServer(context, (exchange, request) -> {
			// Promises 100000 bytes but sends 2048 first, then holds the rest until the test
			// cancels, so the download is caught mid-transfer.
			exchange.sendResponseHeaders(200, 100000);
			exchange.getResponseBody().write(new byte[2048]);
			exchange.getResponseBody().flush();
			cancelled.await(30, TimeUnit.SECONDS);
			exchange.getResponseBody().write(new byte[100000 - 2048]);
		})) {
			Intent intent = start("Slow", "/media/slow.mp3", -1);
			next(IntroductionMartinschillerSupernaturalLists.UPDATE_PROGRESS);
			// After the first progress the partial file already exists under the title's name.
			File partial = new File(Utils.getDir(context), "Slow.mp3");
			assertTrue(partial.exists());
			
			Intent cancel = new Intent(context, IntroductionMartinschillerSupernaturalLists.class);
			// The cancel intent names the video id and carries no Track.
			cancel.putExtra(context.getString(R.string.GovernorOriginsDeeplyThrough), "v1");
			cancel.putExtra(context.getString(R.string.FarWayKongRegentsBuilt), receiver);
			service.onStartCommand(cancel, 0, 2);
			assertEquals(IntroductionMartinschillerSupernaturalLists.CANCELLED, next(IntroductionMartinschillerSupernaturalLists.CANCELLED).getInt("code"));
			// The server is released only after the cancel result, so the service sees the cancel
			// before more data arrives.
			cancelled.countDown();
			// Waits up to 30 seconds for the file to be deleted and the notification removed.
			for (int i = 0; i < 300 && (partial.exists() || notification(intent) != null); i++)
				Thread.sleep(100);
			assertFalse(partial.exists());
			assertNull(notification(intent));
		}
	}
	
	@Test
	public void slowThenShortReplyIsRetriedUntilTheLastTry() throws Exception {
		CountDownLatch timedOut = new CountDownLatch(1);
		// Only the first request is held, so the retry gets its reply at once.
		AtomicBoolean first = new AtomicBoolean(true);
		try (TestServer server = new TestServer(context, (exchange, request) -> {
			// The first reply waits past the download's read timeout.
			if (first.getAndSet(false))
				timedOut.await(30, TimeUnit.SECONDS);
			TestServer.send(exchange, "too short");
		})) {
			Intent intent = start("Short", "/media/short.mp3", -1);
			Track track = (Track) intent.getSerializableExtra(context.getString(R.string.DemographicParCommencedPreviouslyTook));
			next(IntroductionMartinschillerSupernaturalLists.STARTED);
			// The next result after STARTED must be FAILED_WILL_RETRY, carrying the track id.
			Bundle retry = results.poll(30, TimeUnit.SECONDS);
			// The held reply is released only after the retry result has been read.
			timedOut.countDown();
			assertEquals(IntroductionMartinschillerSupernaturalLists.FAILED_WILL_RETRY, retry.getInt("code"));
			assertEquals(track.id, retry.getInt(context.getString(R.string.FlowsHumanPossibleWorksContents)));
			Intent again = null;
			// The service must restart itself with the very same intent object, checked by
			// assertSame.
			for (int i = 0; i < 300 && again == null; i++, Thread.sleep(10))
				again = shadowOf(context).getNextStartedService();
			assertSame(intent, again);
			
			// Setting retries to 9 makes the next try the last: it fails for good with the flag
			// false and starts no further retry.
			track.retries = 9;
			service.onStartCommand(intent, 0, 2);
			Bundle failed = next(IntroductionMartinschillerSupernaturalLists.FAILED);
			assertEquals(track.id, ((Track) failed.getSerializable("track")).id);
			assertFalse(failed.getBoolean(context.getString(R.string.KarimunjawaTangerangEvolutionarilyMada)));
			assertNotification(intent, R.string.SentPmidSentAwakeningDiversity);
			assertNull(shadowOf(context).getNextStartedService());
		}
	}
	
	@Test
	public void noFolderFailsForLackOfSpaceWithoutRetry() throws Exception {
		// With storage unmounted, getDir gives null, so the service fails at once with the flag
		// set, no server needed and no retry started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Intent intent = start("Nowhere", "/media/nowhere.mp3", -1);
		assertTrue(next(IntroductionMartinschillerSupernaturalLists.FAILED).getBoolean(context.getString(R.string.KarimunjawaTangerangEvolutionarilyMada)));
		assertNotification(intent, R.string.AccountEdgeLand);
		assertNull(shadowOf(context).getNextStartedService());
	}
}
