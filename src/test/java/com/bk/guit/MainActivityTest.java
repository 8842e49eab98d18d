/*
 * Starts MainActivity against TestServer, which answers requests to /check with an advert and any
 * other request with a one-item list, then checks the list row and the advert dialog. The loop
 * sleeps and idles the main looper for up to 30 seconds, since the network work runs off the main
 * thread and posts its results back.
 */
package com.bk.guit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	
	private final Context context = RuntimeEnvironment.getApplication();
	
	@Test
	public void startShowsThePopularListAndTheAdvert() throws Exception {
		try (TestServer server = new TestServer(context, (exchange, request) -> TestServer.send(exchange, request.startsWith("/check")
				? "{\"advert\":{\"id\":3,\"name\":\"Ad\",\"text\":\"Buy\",\"url\":\"http://ad\"}}"
				: "{\"items\":[{\"snippet\":{\"title\":\"Song\",\"channelTitle\":\"Band\",\"thumbnails\":{\"medium\":{\"url\":\"http://t\"}}},\"id\":\"p1\"}]}"))) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView list = (ListView) activity.findViewById(R.id.Results);
			// Loops until both the list has rows and a dialog exists, whichever comes last.
			for (int i = 0; i < 300 && (list.getCount() == 0 || ShadowAlertDialog.getLatestAlertDialog() == null); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(1, list.getCount());
			// Rows show the title in text1 and the channel in text2.
			assertEquals("Song", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
			assertEquals("Band", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText().toString());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Ad", shadowOf(dialog).getTitle().toString());
			assertEquals("Buy", shadowOf(dialog).getMessage().toString());
			// Tapping the positive button must start an activity whose data is the advert's url.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Uri.parse("http://ad"), shadowOf(activity).getNextStartedActivity().getData());
		}
	}
}
