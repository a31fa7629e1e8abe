package com.t4l.io;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.SwingUtilities;

/**
 * Records the mouse into a script file, one event a line:
 * <code>time(ms since start) event x y button clickCount modifiers</code>, with the event one
 * of pressed, released, clicked, dragged, moved, and the position on the screen.
 * <p>
 * installToggle adds a keyboard shortcut (Ctrl+Alt+Shift+M) that starts recording into a file the
 * user picks and stops it the next time.
 */
public class MouseLogger implements AWTEventListener {

	PrintWriter out;
	long start = System.currentTimeMillis();
	boolean recordMotion;

	/**
	 * Starts recording.
	 *
	 * @param script the file to write
	 * @param recordMotion whether moves without a pressed button are recorded too
	 */
	public MouseLogger(File script, boolean recordMotion) throws IOException {
		this.recordMotion = recordMotion;
		out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(script), "UTF-8"));
		long mask = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK;
		Toolkit.getDefaultToolkit().addAWTEventListener(this, mask);
	}

	public void eventDispatched(AWTEvent event) {
		if (!(event instanceof MouseEvent))
			return;
		MouseEvent e = (MouseEvent) event;
		String name;
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			name = "pressed";
			break;
		case MouseEvent.MOUSE_RELEASED:
			name = "released";
			break;
		case MouseEvent.MOUSE_CLICKED:
			name = "clicked";
			break;
		case MouseEvent.MOUSE_DRAGGED:
			name = "dragged";
			break;
		case MouseEvent.MOUSE_MOVED:
			if (!recordMotion)
				return;
			name = "moved";
			break;
		default:
			return;
		}
		Point p = e.getPoint();
		Component c = e.getComponent();
		if (c != null && c.isShowing()) {
			Point s = c.getLocationOnScreen();
			p.translate(s.x, s.y);
		}
		synchronized (this) {
			if (out == null)
				return;
			out.println((e.getWhen() - start) + " " + name + " " + p.x + " " + p.y + " " + e.getButton() + " " + e.getClickCount() + " "
					+ e.getModifiersEx());
		}
	}

	/** Stops recording and closes the file. */
	public synchronized void stop() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		if (out != null) {
			out.close();
			out = null;
		}
	}

	/**
	 * Adds the shortcut that starts and stops recording.
	 */
	public static void installToggle() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new ToggleShortcut());
	}

	/**
	 * The shortcut that MouseLogger.installToggle adds: Ctrl+Alt+Shift+M runs ToggleLoggingThread, which
	 * starts recording into a file the user picks, or stops the logger held here.
	 */
	static final class ToggleShortcut implements KeyEventDispatcher {

		/** The running logger, or null. */
		MouseLogger logger;

		public boolean dispatchKeyEvent(KeyEvent e) {
			int mask = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
			if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_M || (e.getModifiersEx() & mask) != mask)
				return false;
			Component c = e.getComponent();
			Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
			while (w != null && !(w instanceof Frame))
				w = w.getOwner();
			new ToggleLoggingThread(this, (Frame) w).start();
			return true;
		}
	}

	/**
	 * Toggles mouse logging. The first run asks for a script file and starts a logger, and the next
	 * run stops it and clears owner.logger.
	 */
	static final class ToggleLoggingThread
	  extends Thread
	{
	  ToggleLoggingThread(ToggleShortcut owner, Frame frame)
	  {
		this.owner = owner;
		this.host = frame;
	  }

	  private final Frame host;
	  final ToggleShortcut owner;

	  public void run()
	  {
	    // Spins for about 200 ms, yielding each pass, before the toggle runs.
	    long millis = System.currentTimeMillis();
	    while (System.currentTimeMillis() - millis < 200L) {
	      Thread.yield();
	    }
	    if (this.owner.logger == null)
	    {
	      File scriptFile = MiscFileDialog.saveFileDialog(null, 
	        host, "Mouse Script", "msc");
	      // If the save dialog is cancelled, logger stays null and logging stays off.
	      if (scriptFile == null) {
	        return;
	      }
	      try
	      {
	    	  this.owner.logger = new MouseLogger(scriptFile, 
	          true);
	      }
	      catch (Exception ex)
	      {
	        // If construction fails, logger stays null, so the next run prompts again.
	        ex.printStackTrace();
	      }
	    }
	    else
	    {
	    	this.owner.logger.stop();
	    	this.owner.logger = null;
	    }
	  }
	}
}
