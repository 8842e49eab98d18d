/*
 * Holds one search result with its audio and video download status, retry count, playlist id and
 * resolved link. Each constructor call draws a new id from a class-wide counter under a lock on
 * the class.
 */
package com.bk.guit;

import android.content.Context;

import java.io.Serializable;

/**
 * A search result that can be downloaded. It travels in intents and bundles, so it keeps no Context.
 * A download status is 0 none, 1 running, 2 stopped (cancelled, or waiting to retry), 3 downloaded
 * and -1 failed.
 */
public class Track implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * The counter is static and so is not serialized; ids start again from 1 in a new process.
	 */
	private static int lastId = 0;
	public String title;
	public String channelTitle;
	public String thumbURL;
	public String youtubeURL;
	public String videoId;
	// Unique among tracks: notification ids and request codes rest on it.
	public int id;
	public int retries;
	public int audioDownloadStatus;
	public int videoDownloadStatus;
	public int playlistId;
	public String resolvedDownloadLink;
	
	public Track(Context context, String title, String channelTitle, String thumbURL, String youtubeURL, String videoId, boolean isAudioDownloadedBefore, boolean isVideoDownloadedBefore){
		this.title = title;
		this.channelTitle = channelTitle;
		this.thumbURL = thumbURL;
		this.youtubeURL = youtubeURL;
		this.videoId = videoId;
		// A file already downloaded starts at status 3, anything else at 0.
		audioDownloadStatus = isAudioDownloadedBefore ? 3 : 0;
		videoDownloadStatus = isVideoDownloadedBefore ? 3 : 0;
		// The lock keeps two threads from drawing the same value from lastId.
		synchronized(Track.class){
			id = ++lastId;
		}
	}
}
