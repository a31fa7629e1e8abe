/*
 * Holds a global bit mask of debug flags plus an overall debugging switch, and notifies registered
 * listeners whenever either changes. Flags are single bits combined in one long; setMask stores a
 * new mask and fires every listener, and the static blocks register listeners that react to
 * particular flags, such as pushing a timing event queue onto the system queue for
 * VERBOSE_EVENT_QUEUE_MASK. The rest are standalone helpers for bordering component trees,
 * printing maps and showing an image in a frame.
 */
package com.t4l.debug;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.WeakReferenceKey;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**	General debugger tool.
*/
public class Debugger {

	private static boolean isDebugging = false;

	/**
	 * Each *= 2 doubles the counter before assigning it, so DEBUG_MASK is 2, BMP_MASK 4, and so on
	 * up to SLIDESHOW_FPS_MASK at 2^22; bit value 1 is never used as a flag.
	 */
	private static long maskCtr = 1;
	public static final long DEBUG_MASK = maskCtr *= 2;
	public static final long BMP_MASK = maskCtr *= 2;
	public static final long REPAINT_MASK = maskCtr *= 2;
	public static final long WINDOW_MANAGER_MASK = maskCtr *= 2;
	public static final long REPAINT_SLOWLY_MASK = maskCtr *= 2;
	public static final long CLIPBOARD_MASK = maskCtr *= 2;
	public static final long UNREGISTER_MASK = maskCtr *= 2;
	public static final long MEMORY_MASK = maskCtr *= 2;
	public static final long ZIP_MASK = maskCtr *= 2;
	public static final long ENLARGE_AND_CROP_MASK = maskCtr *= 2;
	public static final long IMAGE_OUTPUT_MASK = maskCtr *= 2;
	public static final long AWT_BLOCKED_MASK = maskCtr *= 2;
	public static final long SHUTDOWN_CHECKOUT_IMAGE_MASK = maskCtr *= 2;
	public static final long CLOSET_TIMER_DISABLED_MASK = maskCtr *= 2;
	public static final long ACTION_LOG_MASK = maskCtr *= 2;
	public static final long SELECTION_MASK = maskCtr *= 2;
	public static final long WARP_IMAGE_MASK = maskCtr *= 2;
	public static final long ROBOT_MASK = maskCtr *= 2;
	public static final long LOCALIZATION_MASK = maskCtr *= 2;
	public static final long VERBOSE_EVENT_QUEUE_MASK = maskCtr *= 2;
	public static final long VCP_FPS_MASK = maskCtr *= 2;
	public static final long SLIDESHOW_FPS_MASK = maskCtr *= 2;
	
	private static long mask;
	/** Whether the repaint-testing panel is shown: follows REPAINT_MASK. */
	public static boolean DEBUG_TESTING_REPAINT = false;
	private static Vector listeners;

	static {
		// Static blocks run in textual order. The listener added in the later block is not yet
		// registered when the saved flags are applied here, so it reads them once when it is added.
		addChangeListener(new RobotChangeListener(), true);
		// Both listeners are stored strongly, so they stay registered for the life of the class.
		addChangeListener(new AWTBlockChangeListener(), true);
		// Saved flags are applied only when roaming preferences exist; otherwise the mask stays 0
		// and every flag starts off.
		if (PreferenceManager.roaming != null)
			setMask(PreferenceManager.roaming.getLong("debugger.flags", 0));
	}

	private static class VerboseEventQueue extends EventQueue {
		/**	The minimum number of milliseconds any given event may take to 
			execute before messages are generated.
		*/
		long minimumTime = 0;
		
		protected void dispatchEvent(AWTEvent event) {
			long startTime = System.currentTimeMillis();
			// The event is always dispatched first; timing only decides whether a line is printed
			// afterwards, and the printed duration is measured again so it can be slightly larger
			// than elapsedTime.
			super.dispatchEvent(event);
			long elapsedTime = System.currentTimeMillis() - startTime;
			
			if (elapsedTime >= minimumTime) {
				System.out.println("dispatch: " + (System.currentTimeMillis() - 
						startTime) + " " + event);
			}
		}

		/**	This method is provided simply for visibility.
		*/
		public void pop() {
			super.pop();
		}

		public void setMinimumTime(long minimumTime) {
			this.minimumTime = minimumTime;
		}
	}
	
	/**
	 * Non-null only while a VerboseEventQueue is pushed onto the system event queue.
	 */
	static VerboseEventQueue verboseEventQueue = null;

	static {
		ChangeListener verboseListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				try {
					if (Debugger.getMask(VERBOSE_EVENT_QUEUE_MASK)) {
						// A minimum of 1 ms prints only events that take at least one millisecond,
						// rather than every event.
						startVerboseEventQueue(1);
					} else {
						stopVerboseEventQueue();
					}
				} catch (Exception ex) {
					System.out.println(ex);
				}
			}
		};
		addStaticChangeListener(verboseListener);
		verboseListener.stateChanged(new ChangeEvent(new Object()));
	}

	/**	Prints every dispatched event that takes at least the minimum time.  
		This slows down the system.  Only recommended for testing and 
		debugging.
	*/
	static void startVerboseEventQueue() {
		startVerboseEventQueue(0);
	}

	static void startVerboseEventQueue(long minimumTime) {
		// A queue already pushed only gets its threshold updated, so repeated starts never stack
		// several queues.
		if (verboseEventQueue != null) {
			verboseEventQueue.setMinimumTime(minimumTime);
			return;
		}
		verboseEventQueue = new VerboseEventQueue();
		verboseEventQueue.setMinimumTime(minimumTime);
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(verboseEventQueue);
	}

	/**	Stops printing dispatched events.
	*/
	static void stopVerboseEventQueue() {
		if (verboseEventQueue != null) {
			verboseEventQueue.pop();
			verboseEventQueue = null;
		}
	}

	static int count = 1;
	static long lastTime;
	private void countFPS() {
		// Prints once per 100 calls; for example, 2000 ms between prints gives a frame time of 20
		// ms and 50 fps.
		if (count++ % 100 == 0) {
			long now = System.currentTimeMillis();
			long delta = now - lastTime;
			lastTime = now;
			float frametime = (float) delta / 100;
			float fps = 1000 / frametime;
			System.out.println(delta + " ms = " + fps + " fps");
		}
	}

	public static void setMask(long newMask) {
		// An unchanged mask returns early so listeners are not fired for nothing.
		if (newMask == mask) return;
		mask = newMask;
		// Clearing flags never switches debugging off; only setDebugging(false) does.
		isDebugging = isDebugging || mask > 0;
		DEBUG_TESTING_REPAINT = getMask(REPAINT_MASK);
		fireChangeListeners();
	}

	public static void addDebugBorders(JComponent c) {
		addDebugBorders(c, 0);
	}

	private static void addDebugBorders(JComponent c, int level) {
		try {
			// Border colour cycles with depth: level 0 green, 1 blue, 2 dark gray, 3 green again.
			if (level % 3 == 0)
				c.setBorder(new LineBorder(Color.green));
			else if (level % 3 == 1)
				c.setBorder(new LineBorder(Color.blue));
			else if (level % 3 == 2)
				c.setBorder(new LineBorder(Color.darkGray));
		} catch (RuntimeException re) {
			//	Quietly skip this component and its children.
			return;
		}

		for (int i = 0; i < c.getComponentCount(); i++)
			if (c.getComponent(i) instanceof JComponent) {
				JComponent jc = (JComponent) c.getComponent(i);
				addDebugBorders(jc, level + 1);
			}
	}

	public static void setMask(long modifier, boolean state) {
		// For a single-bit flag, subtracting or adding clears or sets just that bit; for example,
		// mask 6 with modifier 4 and state false becomes 2, while state true returns unchanged.
		if ((mask & modifier) > 0) {
			if (state)
				return;
			setMask(mask - modifier);
		} else {
			if (!state)
				return;
			setMask(mask + modifier);
		}
	}

	public static void println(Map map) {
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			// Every value must be non-null, since its class name is read.
			System.out.println(key + " (" + key.getClass().getName() + ") -> " + 
					map.get(key) + " (" + map.get(key).getClass().getName() + 
					")");
		}
	}

	public static boolean getMask(long modifier) {
		// True when any bit of modifier is set in the mask.
		if ((mask & modifier) > 0)
			return true;
		return false;
	}

	public static long getMask() {
		return mask;
	}

	public static boolean isDebugging() {
		return isDebugging;
	}

	/**
	 * The entered password is read after show returns; a match turns debugging on and fires
	 * listeners, anything else shows an error dialog.
	 */
	public static void askPassword(JFrame host) {
		PasswordDialog d = new PasswordDialog(host);
		d.show();
		String password = d.getPassword();
		if (password.equalsIgnoreCase("xanadu"))
			setDebugging(true);
		else {
			MessageDialog.showErrorDialog(host, "The password you entered " + 
					"was incorrect.");
		}
	}

	public static void setDebugging(boolean b) {
		// Listeners fire even when the value does not change, so each one resynchronizes.
		isDebugging = b;
		fireChangeListeners();
	}

	public static void addStaticChangeListener(ChangeListener l) {
		addChangeListener(l, true);
	}

	public static void addInstanceChangeListener(ChangeListener l) {
		addChangeListener(l, false);
	}

	private static void addChangeListener(ChangeListener l, boolean permanent) {
		if (listeners == null)
			listeners = new Vector();
		// Permanent listeners are held strongly; instance listeners are wrapped so
		// fireChangeListeners reaches them through Reference.get and skips them once that returns
		// null.
		if (permanent)
			listeners.add(l);
		else
			listeners.add(new WeakReferenceKey(l));
	}

	public static void removeChangeListener(ChangeListener l) {
		if (listeners == null)
			return;
		// Both the plain and wrapped forms are removed, since the caller may not know how the
		// listener was added.
		listeners.remove(l);
		listeners.remove(new WeakReferenceKey(l));
	}

	private static void fireChangeListeners() {
		if (listeners == null)
			return;
		// Cleared weak entries are skipped but stay in the list, and an exception from one
		// listener is printed so the rest are still notified.
		for (int i = 0; i < listeners.size(); i++) {
			Object element = listeners.get(i);
			ChangeListener l = null;
			if (element instanceof ChangeListener)
				l = (ChangeListener) element;
			else {
				//	Assume element is WeakReference.
				l = (ChangeListener) ((Reference) element).get();
			}
			if (l != null) {
				try {
					l.stateChanged(new ChangeEvent(new Object()));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static void showImage(BufferedImage image) {
		showImage(image, "Image");
	}

	public static void showImage(final BufferedImage image, 
			final String labelText) {
		// The image is scaled to fit within 300 by 300 on the calling thread, before the frame is
		// built on the event dispatch thread.
		final BufferedImage iconImage = ImageUtilities.createScaledImage(
				image, 300, 300, true, false);

		MiscAWT.runInEventDispatchThread(true, false, new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				JLabel label = new JLabel();
				frame.setDefaultCloseOperation(WindowConstants.
						DISPOSE_ON_CLOSE);
				frame.setTitle(labelText);
				label.setText(labelText);
				ImageIcon icon = new ImageIcon(iconImage);
				label.setIcon(icon);
				frame.getContentPane().add(label);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
