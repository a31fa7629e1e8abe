package com.t4l.ib.pixie;

import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;

import java.io.File;

/**
 * The document window of the image program. The program itself is not part
 * of this tree: only the members that the files here call are declared, and
 * the program's frame implements them.
 */
public abstract class PixieFrame extends MDIApplicationFrame
{
	/** Opening mode: the pictures of the files are collected as slides. */
	public static final int COLLECT_MODE = 1;

	/**
	 * Opens the files (or the pictures in a folder) in the given mode,
	 * reporting progress to the monitor.
	 */
	public abstract void open(File[] files, FeedbackMonitor monitor, int mode);

	/**
	 * Adds a copy of the canvas as a new document at the index; false if it
	 * was refused.
	 */
	public abstract boolean addDuplicateCanvas(VisualCanvas canvas, int index);
}
