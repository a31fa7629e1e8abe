package com.t4l.job;

import junit.framework.TestCase;

public class JobManagerTest extends TestCase {

	static class SlowJob implements Job {
		volatile boolean started, finished;

		public int getPriority() {
			return MEDIUM_PRIORITY;
		}

		public void run() {
			started = true;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			finished = true;
		}
	}

	/**
	 * The last job of the class is off the queue and still running: finishJobs waits for it.
	 */
	public void testFinishJobsWaitsForTheRunningJob() throws Exception {
		JobManager manager = new JobManager("test");
		SlowJob job = new SlowJob();
		manager.addJob(job);
		long end = System.currentTimeMillis() + 5000;
		while (!job.started && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertTrue(job.started);
		manager.finishJobs(SlowJob.class);
		assertTrue(job.finished);
	}
}
