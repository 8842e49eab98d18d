/*
 * Tags an MP3 in two steps. The constructor loads the file with mp3agic, reuses its ID3v2 tag or
 * starts a v2.4 one, and sets artist and title. setAlbum then optionally adds the album and writes
 * everything back. Nothing reaches the file until setAlbum runs.
 */
package com.bk.guit;

import android.content.Context;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Writes an ID3v2 tag into a downloaded MP3: the title, the channel as artist, and on setAlbum() the
 * album. Its two switches:
 * - artistFromTitle (default false): a title "Artist - Title" gives the artist and the title its two
 *   halves, instead of the channel and the whole title;
 * - album (default true): setAlbum() writes the channel as the album; off, the album stays unset.
 */
public class Id3Tagger {
	
	private final File file;
	private final Mp3File mp3;
	private final ID3v2 tag;
	private final String channelTitle;
	private final boolean album;
	
	public Id3Tagger(Track track, File file, Context context, boolean artistFromTitle, boolean album) throws Exception {
		this.file = file;
		this.album = album;
		channelTitle = track.channelTitle;
		mp3 = new Mp3File(file.getAbsolutePath());
		tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
		// Example: in "A - B" the dash is at 1, giving artist "A" and title "B". A dash at 0 fails
		// the check and keeps the whole title.
		int dash = track.title.indexOf(" - ");
		if(artistFromTitle && dash > 0){
			tag.setArtist(track.title.substring(0, dash).trim());
			tag.setTitle(track.title.substring(dash + 3).trim());
		} else {
			tag.setArtist(channelTitle);
			tag.setTitle(track.title);
		}
	}
	
	/**
	 * Sets the album when its switch is on, and saves the tag into the file.
	 */
	public void setAlbum() throws Exception {
		if(album)
			tag.setAlbum(channelTitle);
		mp3.setId3v2Tag(tag);
		// The tag is saved to a separate side file, which then replaces the original. If the
		// rename fails, the side file is deleted and the original stays untagged.
		File tagged = new File(file.getAbsolutePath() + ".tag");
		mp3.save(tagged.getAbsolutePath());
		if(!tagged.renameTo(file))
			tagged.delete();
	}
}
