package com.t4l.wb;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Turns a file that is not a plain image (a snippet, a button, another
 * program's graphic) into a picture: the objects it holds are painted into a
 * transparent image as large as their bounds.
 */
public class VisualMemberConverter {

	/**
	 * Returns the picture of the objects in the file, or null if the file
	 * cannot be read or holds nothing.
	 */
	public static BufferedImage getBufferedImage(File file) {
		try {
			VisualMember[] members = VisualMember.createVisualMember(file, null);
			if (members == null || members.length == 0)
				return null;
			return MiscAWT.paint(members, null, false, false, true);
		} catch (Exception e) {
			ErrorManager.println(e);
			return null;
		}
	}
}
