package com.t4l.visual;

import com.t4l.io.MiscIO;
import com.t4l.visual.animation.VisualAnimationMember;

/**
 * The base of members that play an animation (a movie or an animated image) on the page.
 */
public abstract class VisualAnimation extends VisualMember {

	public static final long serialVersionUID = 1L;

	/**
	 * Whether a file of this name can be placed as an animation, judged by its suffix.
	 */
	public static boolean isSupportedAnimation(String fileName) {
		if (fileName == null)
			return false;
		String suffix = MiscIO.getSuffix(fileName, true);
		return suffix.equals("gif") || VisualAnimationMember.supportsReadingFileType(suffix);
	}
}
