/*
 * Watches for a stalled AWT event thread while the AWT_BLOCKED_MASK flag is set. A background
 * watcher thread posts a small runnable to the event queue, waits one ping interval, and prints
 * the stack traces of every thread to standard error if the runnable has not stamped a time newer
 * than the request. Flag changes reach stateChanged, which starts a watcher only when the flag is
 * on and none is alive; the watcher's loop ends by itself once the flag is cleared.
 */
package com.t4l.debug;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class AWTBlockChangeListener implements ChangeListener {
	public AWTBlockChangeListener() {
		// Field initializers have already assigned both runnables, so a watcher can start here if
		// the flag is already on.
		stateChanged(null);
	}

	private static long PING_INTERVAL = 2000;
	private static long SILENT_PERIOD_AFTER_NOTIFICATION = 500;
	long lastAWTThreadPing = -1;
	long lastPingRequested = -1;
	long lastOutputData;
	private Thread watcher;
	Runnable ping = new Runnable() {
		public void run() {
			lastAWTThreadPing = System.currentTimeMillis();
		}
	};
	Runnable runnable = new Runnable() {
		public void run() {
			while (Debugger.getMask(Debugger.AWT_BLOCKED_MASK)) {
				lastPingRequested = System.currentTimeMillis();
				SwingUtilities.invokeLater(ping);
				sleep(PING_INTERVAL);
				// Example: a request at 1000 ms whose ping runs at 1005 ms prints nothing, but if
				// the event thread stays busy past 3000 ms the ping time is still older than the
				// request and traces print.
				if (lastAWTThreadPing < lastPingRequested) {
					//	The AWT thread probably blocked for some reason.
					long time = System.currentTimeMillis();
					if (time - lastOutputData > 
							SILENT_PERIOD_AFTER_NOTIFICATION) {
						lastOutputData = time;
						System.err.println("The AWT thread appeared locked.  " + 
								"Below is a list of stack traces:");
						outputThreads();
					}
				}
			}
		}
	};

	private void outputThreads() {
		try {
			Method m = Thread.class.getDeclaredMethod("getAllStackTraces");
			Map map = (Map) m.invoke(null);
			Iterator i = map.keySet().iterator();
			while (i.hasNext()) {
				Thread t = (Thread)i.next();
				Object [] stackTrace = (Object []) map.get(t);
				System.err.println("Thread: " + t.getName());
				for (int j=0; j<stackTrace.length; j++)
					System.err.println("\t" + stackTrace[j]);
			}
		} catch (Throwable t) {
			System.err.println("Tried to output stack traces, but an " + 
					"exception occurred in the debugger.");
		}
	}

	private void sleep(long time) {
		long t = System.currentTimeMillis();
		while (System.currentTimeMillis() - t < time) {
			try {
				// Sleeps only the time still left, but at least 10 ms; an interrupt yields and the
				// loop retries, so the full interval always elapses.
				long d = time - (System.currentTimeMillis() - t);
				if (d < 10) d = 10;
				Thread.sleep(d);
			} catch (Exception e) {
				Thread.yield();
			}
		}
	}

	public void stateChanged(ChangeEvent e) {
		if (!Debugger.getMask(Debugger.AWT_BLOCKED_MASK))
			return;
		
		//	This figures out whether the AWT Thread has been blocked or not.
		
		synchronized (this) {
			if (watcher != null && watcher.isAlive())
				return;
			Thread t = new Thread(runnable, "Watching AWT Thread");
			watcher = t;
			t.start();
		}
	}
}
