/*
 * Queues dialog runnables and runs them one at a time on the event dispatch thread, from a daemon
 * thread that polls the queue every 250 ms. Nothing is dequeued until setActive is called, which
 * runDialog does when first is true. runDialog wraps the runnable in a Job, adds it to the queue
 * and waits for the Job to complete, inside a runnable passed to
 * MiscAWT.runOffEventDispatchThread.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StartupDialogManager {

	static class Job implements Runnable {
		public Job(Runnable r) {
			this.r = r;
		}

		/**
		 * The finally block marks completion even when the runnable throws, so waitFor does not
		 * poll forever.
		 */
		public void run() {
			try {
				r.run();
			} finally {
				complete = true;
			}
		}

		/**
		 * Polls every 200 ms, and an interrupt ends the wait early, before the job is done.
		 */
		public void waitFor() {
			while (!complete) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		Runnable r;

		volatile boolean complete = false;
	}

	static List dialogs = Collections.synchronizedList(new ArrayList());
	static boolean active = false;

	public static void setActive() {
		active = true;
	}

	/**
	 * With first set, the job goes to the head of the queue and activates the manager. Other jobs
	 * stay queued until some call activates it.
	 */
	public static void runDialog(final boolean first, boolean waitFor, final Runnable r) {
		MiscAWT.runOffEventDispatchThread(false, waitFor, new Runnable() {
			public void run() {
				Job j = new Job(r);
				if (first)
					dialogs.add(0, j);
				else
					dialogs.add(j);
				if (first)
					setActive();
				j.waitFor();
			}
		});
	}

	public static void runDialog(Runnable r) {
		runDialog(false, true, r);
	}

	static Thread dialogThread = new Thread("Dialog Manager") {
		public void run() {
			while (true) {
				if (active && (dialogs.size() > 0)) {
					// Jobs are taken from the head. Exceptions thrown while running one are passed
					// to ErrorManager, and the loop continues.
					Job j = (Job) dialogs.remove(0);
					try {
						MiscAWT.runInEventDispatchThread(true, j);
					} catch (Exception e) {
						ErrorManager.println(e);
					}
				} else {
					try {
						Thread.sleep(250);
					} catch (Exception e) {
					}
				}
			}
		}
	};

	static {
		// As a daemon, this thread does not keep the JVM running. It starts when the class is
		// first loaded.
		dialogThread.setDaemon(true);
		dialogThread.start();
	}

}
