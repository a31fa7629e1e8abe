/*
 * Waits on its own thread until the frame is visible and no other message dialog is showing, then
 * passes an ExpiredDialog to StartupDialogManager.runDialog.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;

final class ExpiredNotifier extends Thread
{
	final AvailabilityTester tester;
	private final ApplicationFrame frame;

	ExpiredNotifier (AvailabilityTester tester, ApplicationFrame frame)
	{
		this.tester = tester;
		this.frame = frame;
	}

	public void run()
	{
		// Polls every 250 ms; an interrupted sleep only yields and then keeps polling.
		while ((!frame.isVisible()) || (MessageDialog.isMessageShowing()))
		{
			try
			{
				sleep(250);
			}
			catch (Exception e)
			{
				Thread.yield();
			}
		}
		
		Runnable dialogRunnable = new ExpiredDialog(this, frame);
		StartupDialogManager.runDialog(dialogRunnable);
	}
}
