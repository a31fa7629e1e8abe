/*
 * Records global mouse and key input into the roaming preference "robot.path", or replays it, once
 * the Debugger robot mask is set. The first stateChanged seen with the mask on runs init, and init
 * does its work only once per listener. If the preference already exists, its tokens become
 * commands and a RobotPlayback thread is started with this listener. Otherwise an AWT-wide
 * listener is registered, and each recorded event is appended to the preference.
 */
package com.t4l.debug;

import com.t4l.prefs.PreferenceManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RobotChangeListener implements ChangeListener {
	String s;
	boolean ready = false;
	public RobotChangeListener() {
		return;
	}
	boolean record;
	private void recordEvent(AWTEvent event) {
		// The mask is checked on each event, so clearing it stops recording even though the AWT
		// listener stays registered.
		if (!Debugger.getMask(Debugger.ROBOT_MASK)) {
			return;
		}
		String s = "";
		if(event instanceof MouseEvent) {
			MouseEvent m = (MouseEvent)event;
			Point p = m.getPoint();
			// Points are converted to screen coordinates, so they do not depend on which component
			// received the event.
			SwingUtilities.convertPointToScreen(p, (Component)m.getSource());
			// A baseTime of zero means no event has been recorded yet. The first event's time
			// becomes the origin, so an event 250 ms later is written with offset 250.
			if (baseTime == 0) {
				baseTime = m.getWhen();
			}
			if (m.getID()==MouseEvent.MOUSE_MOVED || m.getID()==MouseEvent.MOUSE_DRAGGED) {
				s = "mouse.move " + (m.getWhen() - baseTime) + " "
					+ " "
					+ p.x
					+ " "
					+ p.y;
			} else if (m.getID()==MouseEvent.MOUSE_PRESSED) {
				s = "mouse.press " + (m.getWhen() -baseTime) + " "
					+ m.getButton();
			} else if (m.getID()==MouseEvent.MOUSE_RELEASED) {
				s = "mouse.release " + (m.getWhen()-baseTime) + " "
					+ m.getButton();
			}
		} else if (event instanceof KeyEvent) {
			KeyEvent k = (KeyEvent)event;
			if (baseTime == 0) {
				baseTime = k.getWhen();
			}
			if (k.getID() == KeyEvent.KEY_PRESSED) {
				s = "key.press " + (k.getWhen() - baseTime)
					+ " " + k.getKeyCode();
			} else if(k.getID() == KeyEvent.KEY_RELEASED) {
				s = "key.release " + (k.getWhen() - baseTime)
					+ " " + k.getKeyCode();
			}
		}
		// Other event IDs, such as clicks or typed keys, leave s empty and are not stored.
		if (s.length() > 0) {
			String s2 = PreferenceManager.roaming.getString(prefKey, "");
			if (s2.length() > 0) {
				s2 = s2 + " ";
			}
			s2 = s2 + s;
			PreferenceManager.roaming.setString(prefKey, s2);
		}
	}
	String[] commands;
	String prefKey = "robot.path";
	long baseTime;
	static int idCtr = 0;
	private void init() {
		if (ready) {
			return;
		}
		ready = true;
		s = PreferenceManager.roaming.getString(prefKey, null);
		if (s != null) {
			// Tokens are split on whitespace with no grouping, so "mouse.press 0 1" yields three
			// separate commands.
			StringTokenizer st = new StringTokenizer(s);
			Vector v2 = new Vector();
			while (st.hasMoreTokens()) {
				v2.add(st.nextToken());
			}
			commands = (String[])v2.toArray(new String[v2.size()]);
			Thread thread = new RobotPlayback(this);
			thread.start();
			return;
		}
		record = true;
		AWTEventListener l = new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				recordEvent(event);
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(l,
														AWTEvent.MOUSE_EVENT_MASK
														| AWTEvent.MOUSE_MOTION_EVENT_MASK
														| AWTEvent.KEY_EVENT_MASK);
	}

	public void stateChanged(ChangeEvent e) {
		if (Debugger.getMask(Debugger.ROBOT_MASK)) {
			init();
		}
	}

}
