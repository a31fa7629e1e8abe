package com.t4l.prefs;

import com.t4l.util.WeakReferenceKey;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * This forwards preference requests only while its frame is the most recently activated of the
 * frames it has seen, so one request from the shared Mac application menu reaches one window.
 */
public class FramePreferenceHandler implements PreferenceHandler
{
	/**
	 * Membership is tested through WeakReferenceKey, so each frame gets the shared listener once,
	 * however many handlers wrap it.
	 */
	private static Vector frames = new Vector();

	private static WeakReferenceKey foremost = null;

	private static WindowListener windowListener = new WindowAdapter()
	{
		public void windowActivated(WindowEvent e)
		{
			foremost = new WeakReferenceKey(e.getWindow());
		}
	};

	private ActionListener actionListener;

	private Frame frame;

	/**
	 * @param frame the frame whose preferences the listener shows.
	 * @param actionListener receives an event whose source is the listener itself, so an Action
	 * passed here matches its own identity test.
	 * @param makeForemost whether this frame counts as foremost before any activation event.
	 */
	public FramePreferenceHandler(Frame frame, ActionListener actionListener, boolean makeForemost)
	{
		this.frame = frame;
		this.actionListener = actionListener;

		WeakReferenceKey frameKey = new WeakReferenceKey(frame);
		if (!frames.contains(frameKey))
		{
			frame.addWindowListener(windowListener);
			frames.add(frameKey);
		}

		if (makeForemost)
		{
			foremost = frameKey;
		}
	}

	public Frame getFrame()
	{
		return frame;
	}

	public boolean isForemost()
	{
		return foremost != null && foremost.get() == frame;
	}

	public void preferencesRequested()
	{
		if (!isForemost())
		{
			return;
		}

		actionListener.actionPerformed(new ActionEvent(actionListener, ActionEvent.ACTION_PERFORMED, "preferencesSelected"));
	}
}
