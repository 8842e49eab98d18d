/*
 * Serializable record of a downloaded item: its title, file path and video id, plus display flags.
 * exists() checks the path on disk, and toString() gives the title or an empty string.
 */
package com.bk.guit;

import java.io.File;
import java.io.Serializable;

public class ItselfSemarangFertilityEndsWetrice implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public String videoId;
	public boolean isNew;
	public boolean isPlaying;
	public String title;
	public String path;
	public boolean isMissing;
	public ItselfSemarangFertilityEndsWetrice(String title, String path, String videoId){
		this.title = title;
		this.path = path;
		this.videoId = videoId;
	}
	
	public boolean exists(){
		return new File(path).exists();
	}
	
	@Override
	public String toString(){
		return title == null ? "" : title;
	}
}
