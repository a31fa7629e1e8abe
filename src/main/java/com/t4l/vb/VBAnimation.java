package com.t4l.vb;

import com.t4l.io.UnsupportedFileException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A document of the older VB2 format (a bare ZIP, or a file named .vbd), to be converted into a
 * VisualTreeAnimation.
 * <P>
 * What a VB2 archive holds is not described anywhere in this code base, so no conversion is
 * attempted: the entries are listed, and convertToVisualAnimation refuses the file with an
 * UnsupportedFileException. Callers then open the file with the regular parser, which also reads
 * current documents, since those are ZIP files too.
 */
public class VBAnimation {
	/** The names of the archive's entries, in order. */
	Vector entryNames = new Vector();

	/**
	 * Reads the archive's table of entries, stopping early if the monitor is cancelled. The
	 * stream is not closed.
	 */
	public VBAnimation(InputStream in, FeedbackMonitor monitor) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry = zip.getNextEntry();
		while (entry != null) {
			entryNames.add(entry.getName());
			if (monitor != null && monitor.isCancelled())
				break;
			entry = zip.getNextEntry();
		}
	}

	/**
	 * Always refuses: the VB2 content format is unknown here (see the class comment).
	 */
	public VisualTreeAnimation convertToVisualAnimation() {
		throw new UnsupportedFileException(
				Strings.getDefaultStrings().get("ApplicationFrame.UnsupportedFileMessage") + "VB2 " + entryNames + "\"");
	}
}
