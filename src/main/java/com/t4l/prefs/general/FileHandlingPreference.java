/*
 * Builds a general-group page from the sound-for-new-image and sound-recording options, plus the
 * presentation video format option only when OSTricks.usingWindows is set. The options array is
 * built once, when the class loads.
 */
package com.t4l.prefs.general;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PresentationVideoFormatOption;
import com.t4l.prefs.options.SoundForNewImageOption;
import com.t4l.prefs.options.SoundRecordingOption;

import java.util.ArrayList;
import java.util.List;

public class FileHandlingPreference extends BasicPreference
{
	/**
	 * String-table key used for this page's title.
	 */
	private static final String SHOW_SCALING_HANDLES = "prefsFileHandlingName";
	private static final PreferenceOption[] options;
	
	static {
		List optionList = new ArrayList();
		optionList.add(new SoundForNewImageOption());
		optionList.add(new SoundRecordingOption());
		if (OSTricks.usingWindows) {
			optionList.add(new PresentationVideoFormatOption());
		}
		options = (PreferenceOption[]) optionList.toArray(new PreferenceOption[optionList.size()]);
	}
	

	public FileHandlingPreference()
	{
		super(SHOW_SCALING_HANDLES, options, PreferenceGroup.GENERAL_GROUP);
	}
	
	
}
