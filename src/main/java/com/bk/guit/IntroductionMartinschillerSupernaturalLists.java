/*
 * Downloads a track's file over HTTP on a background thread, one thread per start request, and
 * reports progress and outcome both to a ResultReceiver carried in the start intent and in a
 * notification whose id is the track id, plus 1000 for engine 1. onStartCommand either starts a
 * DownloadRunnable, stored in the threads map under the video id (with a suffix for engine 1), or
 * handles a cancel intent by interrupting the matching thread through stopThread. The runnable
 * streams into a file chosen by getFile, then tags, scans and records it. Any exception goes to
 * onFailed, which either re-sends the same intent as a retry or reports a final failure. A
 * finished download, a cancel seen in the read loop and a final failure call stopSelf with their
 * start id, while a retry starts the service again instead.
 */
package com.bk.guit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IntroductionMartinschillerSupernaturalLists extends Service{
	/**
	 * Result codes passed to ResultReceiver.send; the receiver tells the stage of a download only
	 * by these values.
	 */
	public static final int UPDATE_PROGRESS = 8344;
	public static final int STARTED = 8366;
	public static final int FAILED = 8333;
	public static final int FAILED_WILL_RETRY = 8322;
	public static final int CANCELLED = 8377;
	/**
	 * Content intent for notifications that should open nothing; tapping one starts this service
	 * with an intent that has no extras, which onStartCommand passes over.
	 */
	private PendingIntent fakeIntent;
	/**
	 * onFailed increments track.retries before comparing, so a retry happens only while the
	 * incremented count stays below this value.
	 */
	private static int NUM_MAX_RETRIES = 10;
	/**
	 * Running download threads, keyed by video id plus a suffix for engine 1; entries are removed
	 * only by stopThread.
	 */
	private Map<String,Thread> threads = new HashMap<String, Thread>();
	/**
	 * Regex character class; getFile replaces every match (characters such as ?, *, :, /, quotes
	 * and brackets) in the title before building the file name.
	 */
	private static final String ReservedChars = "[|\\?*<\":>+\\[\\]/'\\\\]";

	@Override
    public void onCreate() {
		fakeIntent = PendingIntent.getService(this, 0, new Intent(), 0);
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients talk to the service only through start intents and
		// the ResultReceiver they pass in.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The presence of this extra marks a cancel request, and it is checked before the download
		// extra, so an intent carrying both is treated as a cancel.
		if(intent != null && intent.hasExtra(TempleFieldsUmurReportedCarts.get(this, R.string.GovernorOriginsDeeplyThrough))){
			String vid = intent.getStringExtra(TempleFieldsUmurReportedCarts.get(this, R.string.GovernorOriginsDeeplyThrough));
			// A missing engine defaults to 0, which selects the map key without the suffix.
			int engine = intent.getIntExtra(TempleFieldsUmurReportedCarts.get(this, R.string.IncludingBangkabelitungTaxationUjungLiterature), 0);
			int playlistId = intent.getIntExtra(TempleFieldsUmurReportedCarts.get(this, R.string.FlowsHumanPossibleWorksContents), 0);
        	ResultReceiver receiver = intent.getParcelableExtra(TempleFieldsUmurReportedCarts.get(this, R.string.FarWayKongRegentsBuilt));
        	stopThread(vid, playlistId, engine, receiver);
		}else if(intent != null && intent.hasExtra(TempleFieldsUmurReportedCarts.get(this, R.string.DemographicParCommencedPreviouslyTook))){
			NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(IntroductionMartinschillerSupernaturalLists.this);
        	Track track = (Track)intent.getSerializableExtra(TempleFieldsUmurReportedCarts.get(this, R.string.DemographicParCommencedPreviouslyTook));
        	int engine = intent.getIntExtra(TempleFieldsUmurReportedCarts.get(this, R.string.PutHighestelevationPagelaranBasedBasuki), 0);
        	// The playlist id defaults to -1 here; only a value of 0 later stops HttpURLConnection
        	// from following redirects by itself.
        	int playlistId = intent.getIntExtra(TempleFieldsUmurReportedCarts.get(this, R.string.SetMonkAltitude), -1);
        	ResultReceiver receiver = intent.getParcelableExtra(TempleFieldsUmurReportedCarts.get(this, R.string.FarWayKongRegentsBuilt));

        	mBuilder.setContentTitle(track.title)
        	.setContentText(TempleFieldsUmurReportedCarts.get(this, R.string.BecomingUnlikeAdministrativelyNevertheless))
        	.setContentIntent(fakeIntent)
        	.setProgress(100, 0, true)
        	.setSmallIcon(R.mipmap.ic_launcher);
        	
        	// Notification id is track.id for engine 0 and 1000 + track.id otherwise, e.g. track 7
        	// with engine 1 gives 1007; every later notify or cancel uses the same expression, so
        	// it replaces this notification.
        	mNotifyManager.notify(((engine==0 ? 0 : 1000))+track.id, mBuilder.build());
        	
        	Bundle resultData = new Bundle();
        	resultData.putInt(TempleFieldsUmurReportedCarts.get(this, R.string.FlowsHumanPossibleWorksContents), track.id);
        	resultData.putInt(TempleFieldsUmurReportedCarts.get(this, R.string.SetMonkAltitude), playlistId);
        	resultData.putInt(TempleFieldsUmurReportedCarts.get(this, R.string.PutHighestelevationPagelaranBasedBasuki), engine);
        	// STARTED is sent before the file is chosen, so the receiver sees it even when getFile
        	// then returns null and onFailed reports the failure.
        	receiver.send(STARTED, resultData);
        	
        	// Stored on the track so that the FAILED bundle, which carries the track itself,
        	// includes the playlist id.
        	track.playlistId = playlistId;
        	final File file = getFile(track, engine);
        	if(file != null){//start download thread
        		Thread t = new Thread(new DownloadRunnable(track, file, receiver, engine, startId, intent, this, playlistId));
        		// The key must match the one stopThread builds from the cancel intent, or the
        		// cancel finds no thread.
        		threads.put(track.videoId + (engine == 1 ? TempleFieldsUmurReportedCarts.get(this, R.string.PeopleStupaWell) : TempleFieldsUmurReportedCarts.getEmpty()), t);
        		t.start();
        	}else{
        		// getFile returns null only when no music directory is available; the message uses
        		// the same resource string that onFailed searches its lowercased message for when
        		// deciding whether space ran out.
        		onFailed(null, intent, new IOException(TempleFieldsUmurReportedCarts.get(this, R.string.FrenchDiminishedEliteEmbassies)), track, engine, startId, playlistId);
        	}
        }
		// If the process is killed, the system redelivers the intent of each start id not yet
		// stopped, so an unfinished download begins again.
		return START_REDELIVER_INTENT;
	}
	
	
    @Override
    public void onDestroy() {
		super.onDestroy();
    }
	
    /**
     * Looks up and removes the thread for the video id and engine; an unknown or already finished
     * download is dropped without any reply.
     */
    private void stopThread(String vid, int playlistId, int engine, ResultReceiver receiver){
    	if(threads != null && !threads.isEmpty()){
        	// A cancel request for a download that is not running sends nothing back to the
        	// receiver.
        	Thread t = threads.remove(vid + (engine == 1 ? TempleFieldsUmurReportedCarts.get(this, R.string.PeopleStupaWell) : TempleFieldsUmurReportedCarts.getEmpty()));
        	if(t != null && t.isAlive()){
        		// The runnable notices this at its next Thread.interrupted check; an interrupted
        		// blocking read instead throws, and onFailed handles it.
        		t.interrupt();
        		Bundle resultData = new Bundle();
            	// playlistId here holds whatever the cancel intent carried under this key, so the
            	// receiver gets back the id the caller sent.
            	resultData.putInt(TempleFieldsUmurReportedCarts.get(this, R.string.FlowsHumanPossibleWorksContents), playlistId);
            	resultData.putInt(TempleFieldsUmurReportedCarts.get(this, R.string.PutHighestelevationPagelaranBasedBasuki), engine);
            	receiver.send(CANCELLED, resultData);
        	}
    	}
    }
    
    /**
     * Called from the download thread with the partial file and from onStartCommand with a null
     * file; a null track makes it do nothing at all.
     */
    private void onFailed(File file, Intent intent, Exception e, Track track, int engine, int startId, int playlistId){
    	if(track != null){
    		track.retries++;
        	deleteFile(file);
        	boolean nospace = false;
        	// nospace blocks a retry below and selects the out-of-space notification text.
        	if(e != null && e instanceof IOException && e.getMessage() != null && e.getMessage().toLowerCase(Locale.ENGLISH).contains(TempleFieldsUmurReportedCarts.get(this, R.string.FrenchDiminishedEliteEmbassies))){
        		nospace = true;
        	}
        	// SocketTimeoutException is an InterruptedIOException too, but a connect or read
        	// timeout is a network failure: it goes on below and may be retried.
        	if(e != null && e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)){
        		// Sets the engine's status field to 2, the same value the retry branch uses.
        		if(engine == 0)track.audioDownloadStatus = 2;
        		else track.videoDownloadStatus = 2;
        		ResultReceiver receiver = intent.getParcelableExtra(TempleFieldsUmurReportedCarts.get(this, R.string.FarWayKongRegentsBuilt));
            	Bundle resultData = new Bundle();
            	receiver.send(CANCELLED, resultData);
            	NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            	mNotifyManager.cancel(((engine==0 ? 0 : 1000))+track.id);
            	// A cancel sends CANCELLED with an empty bundle and removes the notification;
            	// unlike the other outcomes it is never retried.
            	stopSelf(startId);
        	}else{
	        	ResultReceiver receiver = intent.getParcelableExtra(TempleFieldsUmurReportedCarts.get(this, R.string.FarWayKongRegentsBuilt));
	        	Bundle resultData = new Bundle();
	        	resultData.putInt(TempleFieldsUmurReportedCarts.get(this, R.string.FlowsHumanPossibleWorksContents), track.id);
	        	resultData.putInt(TempleFieldsUmurReportedCarts.get(this, R.string.PutHighestelevationPagelaranBasedBasuki), engine);
	        	NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
	        	// A retry needs an active network, the incremented retry count under the cap, and
	        	// no out-of-space condition; otherwise the failure is final.
	        	if(isOnline() && track.retries < NUM_MAX_RETRIES && !nospace){//RETRY!
	        		if(engine == 0)track.audioDownloadStatus = 2;
	        		else track.videoDownloadStatus = 2;
	            	receiver.send(FAILED_WILL_RETRY, resultData);
	            	mBuilder.setContentTitle(track.title)
	            	.setContentText(TempleFieldsUmurReportedCarts.get(this, R.string.AccountsBearingSchism))
	            	.setContentIntent(fakeIntent)
	            	.setProgress(0, 0, false)
	            	.setSmallIcon(R.mipmap.ic_launcher)
	            	.setOngoing(false);
	            	mNotifyManager.notify(((engine==0 ? 0 : 1000))+track.id, mBuilder.build());
	            	// Re-sends the same intent, so onStartCommand starts a fresh thread with a
	            	// newly chosen file; stopSelf is not called here, so the service keeps
	            	// running.
	            	startService(intent);
	        	}else{
	        		// Retries are reset so the track sent back in the FAILED bundle carries a
	        		// count of zero.
	        		track.retries = 0;
	        		if(engine == 0)track.audioDownloadStatus = -1;
	        		else track.videoDownloadStatus = -1;
	        		resultData.putBoolean(TempleFieldsUmurReportedCarts.get(this, R.string.KarimunjawaTangerangEvolutionarilyMada), nospace);
		        	resultData.putSerializable("track", track);
		        	resultData.putInt(TempleFieldsUmurReportedCarts.get(this, R.string.SetMonkAltitude), playlistId);
		        	receiver.send(FAILED, resultData);
		        	mBuilder.setContentTitle(track.title)
		        	.setContentText(nospace ? TempleFieldsUmurReportedCarts.get(this, R.string.AccountEdgeLand) : TempleFieldsUmurReportedCarts.get(this, R.string.SentPmidSentAwakeningDiversity))
		        	.setProgress(0, 0, false)
		        	.setSmallIcon(R.mipmap.ic_launcher)
		        	.setOngoing(false);
		        	// The request code, like the notification id, gives each track and engine its own
		        	// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras. Tapping the
		        	// notification restarts this download.
		        	PendingIntent resultPendingIntent = PendingIntent.getService(this, (engine==0 ? 0 : 1000)+track.id, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		        	// Unlike the other notifications, this one restarts the download through the
		        	// pending intent when tapped.
		        	mBuilder.setContentIntent(resultPendingIntent);
		        	mBuilder.setAutoCancel(true);
		        	mNotifyManager.notify((engine==0 ? 0 : 1000)+track.id, mBuilder.build());
		        	stopSelf(startId);
	        	}
        	}
    	}
    }
    
    /**
     * A null or missing file is ignored.
     */
    private void deleteFile(File file){
    	if(file != null && file.exists())
    		file.delete();
    }
    
    /**
     * Holds one download's values so each thread works on its own copies, while using the
     * service's onFailed, stopSelf and notification manager.
     */
    private class DownloadRunnable implements Runnable{
    	
    	private Track track;
    	private File file;
    	private ResultReceiver receiver;
    	private int engine;
    	private int startId;
    	private Intent intent;
    	private Context context;
    	private int playlistId;
    	
    	DownloadRunnable(Track track, File file, ResultReceiver receiver, int engine, int startId, Intent intent, Context context, int playlistId){
    		this.track = track;
    		this.file = file;
    		this.receiver = receiver;
    		this.engine = engine;
    		this.startId = startId;
    		this.intent = intent;
    		this.context = context;
    		this.playlistId = playlistId;
    	}
    	
		@Override
		public void run() {
			HttpURLConnection c = null;
			InputStream input = null;
			OutputStream output = null;
			try{
				NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);		        	
				
				// A connect timeout of 10 s or a read stall of 20 s raises SocketTimeoutException,
				// which onFailed treats as a retryable network failure.
				c = (HttpURLConnection)new URL(track.resolvedDownloadLink).openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(20000);
				
				// Only with redirects turned off does the 301/302 check below see the redirect; it
				// then rewrites part of the Location header and opens a new connection to the
				// rewritten address.
				if(playlistId == 0)c.setInstanceFollowRedirects(false);
				// getResponseCode sends the request, so this line already connects the first
				// connection.
				if(c.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || c.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP){
					String location = c.getHeaderField(TempleFieldsUmurReportedCarts.get(context, R.string.WorldcatOthersChristmas));
					if(location != null){
						c.disconnect();
						location = location.replace(TempleFieldsUmurReportedCarts.get(context, R.string.GainedDemographyCultureeditChiefSultanatesedit), TempleFieldsUmurReportedCarts.get(context, R.string.TakesWentImmigrants));
						c = (HttpURLConnection)new URL(location).openConnection();
						c.setConnectTimeout(10000);
						c.setReadTimeout(20000);
					}
				}
				// connect does nothing on a connection that is already open, and opens the
				// redirected one.
				c.connect();
				// getContentLength gives -1 when the length is unknown, so an unknown length, like
				// any body under 1000 bytes, fails here and goes to onFailed as a retryable error.
				long fileLength = c.getContentLength();
				if (fileLength < 1000)
					throw new Exception(TempleFieldsUmurReportedCarts.get(context, R.string.MakesDivisioneditExpeditionAtkinsLocal));
				
				input = new BufferedInputStream(c.getInputStream());
				output = new FileOutputStream(file);
				byte data[] = new byte[1024];
				long total = 0;
				int count=0;
				int progressTmp = -1;
				// Starting both trackers at -50 lets the first computed progress, 0, pass both
				// checks; after that, the receiver gets every whole-percent change and the
				// notification every 10 points (0, 10, 20 and so on).
				int progressBroadcastTmp = -50;
				int progressNotificationTmp = -50;

				mBuilder.setContentTitle(track.title)
				.setContentText(TempleFieldsUmurReportedCarts.get(IntroductionMartinschillerSupernaturalLists.this, R.string.BritannicaEmpiresProduced))
				.setContentIntent(fakeIntent)
				.setProgress(100, 0, true)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setOngoing(true);
				while ((count = input.read(data)) != -1) {
					// Checked once per chunk, and Thread.interrupted clears the flag; this path
					// closes everything and deletes the partial file without messaging the
					// receiver, since stopThread already sent CANCELLED.
					if(Thread.interrupted()){
						output.flush();
						output.close();
						input.close();
						c.disconnect();
						mNotifyManager.cancel(((engine==0 ? 0 : 1000))+track.id);
						stopSelf(startId);
						deleteFile(file);
						return;
					}
					total += count;
					// The multiplication is done in long, so large files cannot overflow: 512000
					// of 1024000 bytes gives 50.
					int progress = (int)(total * 100 / fileLength);
					if(progressTmp != progress){
						if(progressBroadcastTmp + 1 <= progress){
							Bundle resultData = new Bundle();
							resultData.putInt(TempleFieldsUmurReportedCarts.get(context, R.string.LeavingAcrossClaimedJawawut), progress);
							resultData.putInt(TempleFieldsUmurReportedCarts.get(IntroductionMartinschillerSupernaturalLists.this, R.string.FlowsHumanPossibleWorksContents), track.id);
							resultData.putInt(TempleFieldsUmurReportedCarts.get(context, R.string.PutHighestelevationPagelaranBasedBasuki), engine);
							receiver.send(UPDATE_PROGRESS, resultData);
							progressBroadcastTmp = progress;
						}
						if(progressNotificationTmp + 10 <= progress){
							mBuilder.setProgress(100, progress, false)
							.setContentText(TempleFieldsUmurReportedCarts.get(IntroductionMartinschillerSupernaturalLists.this, R.string.BritannicaEmpiresProduced))
							.setOngoing(true);
							mNotifyManager.notify((engine==0 ? 0 : 1000)+track.id, mBuilder.build());
							progressNotificationTmp = progress;
						}
						progressTmp = progress;
					}
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				c.disconnect();
				// The final UPDATE_PROGRESS at 100 also carries the File; it is sent even if the
				// last percent update was skipped.
				Bundle resultData = new Bundle();
				
				resultData.putInt(TempleFieldsUmurReportedCarts.get(context, R.string.LeavingAcrossClaimedJawawut), 100);
				resultData.putInt(TempleFieldsUmurReportedCarts.get(IntroductionMartinschillerSupernaturalLists.this, R.string.FlowsHumanPossibleWorksContents), track.id);
				resultData.putSerializable(TempleFieldsUmurReportedCarts.get(context, R.string.SultanatesClassicalSourcesVanAbbreviation), file);
				resultData.putInt(TempleFieldsUmurReportedCarts.get(context, R.string.PutHighestelevationPagelaranBasedBasuki), engine);
				receiver.send(UPDATE_PROGRESS, resultData);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IntroductionMartinschillerSupernaturalLists.this);
				try{
					// Tagging runs only for engine 0 and files under 30 MB, and only when free
					// heap exceeds twice the file size plus 5 MB, e.g. a 10 MB file needs more
					// than 25 MB.
					if(file != null && file.exists() && engine == 0){
						Runtime info = Runtime.getRuntime();
						long usedSize = info.totalMemory() - info.freeMemory();
						long availHeapSize = info.maxMemory() - usedSize;
						
						if(file.length() < 30 * 1024 * 1024){
							if(availHeapSize > ((2 * file.length()) + 5 * 1024 * 1024)){
								//tag the downloaded file
								Id3Tagger id3Tagger = new Id3Tagger(track, file, context, prefs.getBoolean(TempleFieldsUmurReportedCarts.get(IntroductionMartinschillerSupernaturalLists.this, R.string.SophisticatedProvinsiSidelined), false), prefs.getBoolean(TempleFieldsUmurReportedCarts.get(IntroductionMartinschillerSupernaturalLists.this, R.string.GatesLanguageseditSondaarStevenssChildren), true));
								id3Tagger.setAlbum();
							}else{
								// When heap is short, the file size and free heap are logged in KB
								// and reported instead of tagging.
								Utils.addEvent(String.format(TempleFieldsUmurReportedCarts.get(context, R.string.DvipaCirebonElephantsPatrickDiminished), file.length() / 1024, availHeapSize / 1024));
								Utils.report(null);
							}
						}
					}
				}catch(Throwable e){
					// Catches Throwable, including OutOfMemoryError, so a tagging failure never
					// fails the finished download; the heap figure stays -1 if reading it throws.
					Runtime info = Runtime.getRuntime();
					long usedSize = 0L;
					long totalSize = 0L;
					long availHeapSize = -1L;
					try{
						usedSize = info.totalMemory() - info.freeMemory();
						totalSize = info.maxMemory();
						availHeapSize = totalSize - usedSize;
						System.gc();
					}catch(Throwable thr){
						thr.printStackTrace();
					}
					Utils.addEvent(String.format(TempleFieldsUmurReportedCarts.get(context, R.string.DvipaCirebonElephantsPatrickDiminished), file.length() / 1024, availHeapSize / 1024));
					Utils.report(e);
					e.printStackTrace();
				}
				//scan file to appear on music app
				try{
					// Media scanning is attempted two ways, and a failure is only printed, so the
					// download still counts as complete.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = UriUtils.getUriForIntent(context, file);
					UriUtils.setPermission(mediaScanIntent);
					mediaScanIntent.setData(contentUri);
					context.sendBroadcast(mediaScanIntent);
					new SingleMediaScanner(IntroductionMartinschillerSupernaturalLists.this.getApplicationContext(), file);
				}catch(Exception e){
					e.printStackTrace();
				}

				try{
					// Errors while recording the download are only printed and do not change the
					// outcome.
					if(file != null)DownloadsDatabase.getInstance(context).addDownload(track.videoId, file.getAbsolutePath(), track.title, engine);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// When this preference is on, the notification is removed; otherwise it becomes a
				// tappable notification that opens the file with a type chosen by engine.
				if(prefs.getBoolean(TempleFieldsUmurReportedCarts.get(IntroductionMartinschillerSupernaturalLists.this, R.string.RuleProgramsMostly), false)){
					mNotifyManager.cancel(((engine==0 ? 0 : 1000))+track.id);
				}else{
					mBuilder.setContentIntent(fakeIntent);
					mBuilder.setContentText(TempleFieldsUmurReportedCarts.get(IntroductionMartinschillerSupernaturalLists.this, R.string.NdlSalientThese))
					.setSmallIcon(R.mipmap.ic_launcher)
					.setProgress(0, 0, false)
					.setOngoing(false);
					Intent newIntent = new Intent(Intent.ACTION_VIEW);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if(engine == 0){
						newIntent.setDataAndType(UriUtils.getUriForIntent(context, file), TempleFieldsUmurReportedCarts.get(context, R.string.ConfirmingPrincipalInsteadClose));
					}else if(engine == 1){
						newIntent.setDataAndType(UriUtils.getUriForIntent(context, file), TempleFieldsUmurReportedCarts.get(context, R.string.PatternRuralThemselvesLooseneess));
					}
					
					UriUtils.setPermission(newIntent);
					
					PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
					mBuilder.setContentIntent(resultPendingIntent);
					mBuilder.setAutoCancel(true);
					mNotifyManager.notify((engine==0 ? 0 : 1000)+track.id, mBuilder.build());
				}
				
				stopSelf(startId);
			}catch (Exception e) {
				// Any exception, including an InterruptedIOException from an interrupted read,
				// ends up here; onFailed then decides between cancel, retry and final failure.
				e.printStackTrace();
				// Release the streams and the connection before onFailed deletes the file.
				try{
					if(output != null)output.close();
					if(input != null)input.close();
				}catch(IOException closeError){
					closeError.printStackTrace();
				}
				if(c != null)c.disconnect();
				onFailed(file, intent, e, track, engine, startId, playlistId);
			}
		}
		
	}
    
    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
    
	/**
	 * Returns null when Utils.getDir gives no directory; otherwise a path that does not exist yet,
	 * whose parent directories have been created.
	 */
	private File getFile(Track track, int engine){
		File file = null;
		File musicDirectory = Utils.getDir(this);
		if(musicDirectory != null){
			String strDir = musicDirectory.getAbsolutePath();
			// The extension resource depends on the engine: one for 0, another for any other
			// value.
			String strFilename = track.title + (engine == 0 ? TempleFieldsUmurReportedCarts.get(this, R.string.NonjavaneseChildFishHonoluluBritannica) : TempleFieldsUmurReportedCarts.get(this, R.string.FaceBanyumasanModern));
			strFilename = strFilename.replaceAll(ReservedChars, TempleFieldsUmurReportedCarts.get(this, R.string.PostBeforeMusicVarious));
			file = new File(strDir + TempleFieldsUmurReportedCarts.get(this, R.string.WarsTraditionalNearestRegularlyCommon) + strFilename);
			file.getParentFile().mkdirs();
			int index = 0;
			// On a name clash an increasing index is inserted before the last four characters,
			// taken as the extension with its dot, until a free name is found.
			while(file.exists()){
				index++;
				file = new File(strDir + TempleFieldsUmurReportedCarts.get(this, R.string.WarsTraditionalNearestRegularlyCommon) + strFilename.substring(0, strFilename.length() - 4)  + TempleFieldsUmurReportedCarts.get(this, R.string.SalaMountainousAdditionHawkeagle) + index + TempleFieldsUmurReportedCarts.get(this, R.string.InhabitLargerAbcclioSchism) + strFilename.substring(strFilename.length() - 4));
			}
		}
		return file;
	}
	
}
