package com.t4l.audio;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files that a SimpleAudioPlayer can play.
 */
public class SimpleAudioPlayerFileFilter implements FilenameFilter, java.io.FileFilter {

	public boolean accept(File directory, String name) {
		return accept(new File(directory, name));
	}

	public boolean accept(File file) {
		return SimpleAudioPlayer.supportsFile(file);
	}
}
