/*
 * Passes an About request only to the handler whose frame was activated most recently. All
 * instances share a static list of weak frame keys, a single static WindowAdapter that records
 * each activated window in foremost, and foremost itself. Each frame gets that listener once. A
 * request that passes the check goes to this handler's ActionListener and then to its
 * AboutDialogHandler, whichever of the two are set.
 */
package com.t4l.about;

import com.t4l.util.WeakReferenceKey;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

public class FrameAboutHandler implements AboutDialogHandler
{
	private static Vector frames = new Vector();

	private static WeakReferenceKey foremost = null;

	private static WindowListener windowListener = new WindowAdapter()
	{
		public void windowActivated( WindowEvent e )
		{
			foremost = new WeakReferenceKey( e.getWindow() );
		}
	};

	private ActionListener actionListener;

	private Frame frame;

	public boolean isForemost()
	{
		if ( foremost == null || frame != foremost.get() )
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	AboutDialogHandler dialogHandler;

	public FrameAboutHandler(
	        Frame frame,
	        ActionListener actionListener,
	        boolean makeForeMost )
	{
		this.frame = frame;
		this.actionListener = actionListener;
		initialize( frame, makeForeMost );
	}

	public FrameAboutHandler(
	        Frame frame,
	        AboutDialogHandler dialogHandler,
	        boolean makeForeMost )
	{
		this.frame = frame;
		this.dialogHandler = dialogHandler;
		initialize( frame, makeForeMost );
	}

	private void initialize( Frame frame, boolean makeForeMost )
	{
		WeakReferenceKey frameKey = new WeakReferenceKey( frame );

		if ( !( frames.contains( frameKey ) ) )
		{
			frame.addWindowListener( windowListener );
			frames.add( new WeakReferenceKey( frame ) );
		}

		// With makeForeMost set, this frame answers requests at once, before any window has been
		// activated.
		if ( makeForeMost )
		{
			foremost = new WeakReferenceKey( frame );
		}
	}

	public void aboutDialogRequested()
	{
		// Compares by identity with the recorded window. If another window was activated last, the
		// request is ignored, so among several frames only one handler reacts.
		if ( foremost == null || foremost.get() != frame )
		{
			return;
		}

		if ( actionListener != null )
		{
			actionListener.actionPerformed(
			        new ActionEvent(
			                actionListener,
			                0,
			                "aboutSelected" ) );
		}

		if ( dialogHandler != null )
		{
			dialogHandler.aboutDialogRequested();
		}
	}

}
