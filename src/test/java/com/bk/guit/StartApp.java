/*
 * Each step is followed by settle, which keeps the main looper and one lazily built service
 * running until the snapshot built by screen stops changing, then prints it. The steps are start,
 * an optional search, and an optional row tap followed by picking an engine from the dialog.
 */
package com.bk.guit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part when start.sh runs the app: creates the activity, hands the services it starts to
 * the service as Android would, runs the main looper until the work settles, and prints what a user
 * would see. The system properties query, row and engine type a search and tap a row. Left out of
 * the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built on the first started service and reused after that, so every later start reaches the
	 * same instance.
	 */
	private ServiceController<IntroductionMartinschillerSupernaturalLists> service;
	/**
	 * Rising start id passed with each command.
	 */
	private int startId;
	private MainActivity activity;
	
	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle("Started");
		// An empty query skips the search step.
		String query = System.getProperty("query", "");
		if (!query.isEmpty()) {
			EditText box = (EditText) activity.findViewById(R.id.Query);
			box.setText(query);
			// Fires the search editor action on the box, the same path the keyboard's search key
			// takes.
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			settle("Searched for " + query);
		}
		String row = System.getProperty("row", "");
		if (!row.isEmpty()) {
			ListView list = (ListView) activity.findViewById(R.id.Results);
			// A row that is not a number throws NumberFormatException.
			list.performItemClick(null, Integer.parseInt(row), 0);
			settle("Tapped row " + row);
			int engine = Integer.parseInt(System.getProperty("engine", "0"));
			int item = 0;
			// Finds the dialog position of the requested engine in Engines.ENGINES; an engine
			// missing from the array runs past its end and throws ArrayIndexOutOfBoundsException.
			while (Engines.ENGINES[item] != engine)
				item++;
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			settle("Picked engine " + engine);
		}
	}
	
	// Runs the main looper and the started services until the screen stays the same for 3 seconds.
	private void settle(String step) throws InterruptedException {
		String seen = null;
		// quiet counts unchanged snapshots in a row; 30 of them 100 ms apart make the 3 seconds,
		// and any change sets it back to 0.
		for (int quiet = 0; quiet < 30; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Hands over every service start queued since the last pass.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (service == null)
					service = Robolectric.buildService(IntroductionMartinschillerSupernaturalLists.class).create();
				service.get().onStartCommand(intent, 0, ++startId);
			}
			String screen = screen();
			quiet = screen.equals(seen) ? quiet + 1 : 0;
			seen = screen;
		}
		System.out.println("== " + step + "\n" + seen);
	}
	
	private String screen() {
		StringBuilder out = new StringBuilder();
		ListView list = (ListView) activity.findViewById(R.id.Results);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.append(i).append(". ").append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(" | ").append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A list dialog shows its items, any other dialog its message.
		if (dialog != null && dialog.isShowing())
			out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" | ").append(dialog.getListView() == null ? shadowOf(dialog).getMessage() : Arrays.toString(shadowOf(dialog).getItems())).append('\n');
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications())
			out.append("Notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		// getDir is null when storage is unmounted, and then listFiles is not reached; listFiles
		// itself may give null, hence the check in the loop.
		File[] files = Utils.getDir(app).listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			out.append("Saved: ").append(files[i]).append(", ").append(files[i].length()).append(" bytes\n");
		return out.toString();
	}
}
