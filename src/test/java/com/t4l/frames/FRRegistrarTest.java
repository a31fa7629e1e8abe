/*
 * setUp swaps three empty in-memory preference stores into the static fields of PreferenceManager,
 * and tearDown restores the old ones, so stored dates and registrations do not leak between tests.
 * Trial start dates are planted in some stores before an FRRegistrar is built. The tests then read
 * the days left, the lock-down state and what was written back.
 */
package com.t4l.frames;

import com.t4l.prefs.PreferenceManager;

import java.util.Date;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * The trial of Frames counts from the earliest stored start date, and a made-up code registers
 * nothing.
 */
public class FRRegistrarTest extends TestCase {

	/**
	 * One day in milliseconds, held as a long so that multiples stay exact: 31 days is
	 * 2,678,400,000, which is above the int maximum.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	static final String KEY = "Frames3.trial.started";

	PreferenceManager protectedManager, nonroaming, hidden;

	protected void setUp() {
		protectedManager = PreferenceManager.protectedManager;
		nonroaming = PreferenceManager.nonroaming;
		hidden = PreferenceManager.hidden;
		PreferenceManager.protectedManager = new PreferenceManager("protected", new Properties());
		PreferenceManager.nonroaming = new PreferenceManager("nonroaming", new Properties());
		PreferenceManager.hidden = new PreferenceManager("hidden", new Properties());
	}

	protected void tearDown() {
		PreferenceManager.protectedManager = protectedManager;
		PreferenceManager.nonroaming = nonroaming;
		PreferenceManager.hidden = hidden;
	}

	public void testTrialCountsFromEarliestStoredStart() {
		Date started = new Date(System.currentTimeMillis() - 10 * DAY);
		PreferenceManager.hidden.setDate(KEY, started);
		PreferenceManager.nonroaming.setDate(KEY, new Date(System.currentTimeMillis() - 2 * DAY));

		FRRegistrar r = new FRRegistrar();
		// The hidden store's date, 10 days back, is the earliest, and 20 days remain, which fits a
		// 30-day trial; the nonroaming date of 2 days back is ignored.
		assertEquals(20, r.getDaysLeftInTrialPeriod());
		assertFalse(r.isLockedDown());
		// the earliest date is written back to every store
		assertEquals(started, PreferenceManager.protectedManager.getDate(KEY, null));
		assertEquals(started, PreferenceManager.nonroaming.getDate(KEY, null));
	}

	public void testExpiredTrialLocksDown() {
		PreferenceManager.protectedManager.setDate(KEY, new Date(System.currentTimeMillis() - 31 * DAY));

		FRRegistrar r = new FRRegistrar();
		// The trial started 31 days ago, so no days remain and the registrar locks down.
		assertEquals(0, r.getDaysLeftInTrialPeriod());
		assertTrue(r.isLockedDown());
	}

	public void testRefusesMadeUpCodes() {
		PreferenceManager.protectedManager.setDate(KEY, new Date(System.currentTimeMillis() - 31 * DAY));
		FRRegistrar r = new FRRegistrar();

		// A non-null result counts as a refusal, and the code is refused with the third argument
		// both false and true.
		assertNotNull(r.register("FRA-1234-5678-9012", "Tester", false));
		assertNotNull(r.register("FRA-1234-5678-9012", "Tester", true));
		assertTrue(r.isLockedDown());
		// nothing is stored for a refused code
		assertFalse(PreferenceManager.nonroaming.containsKey("Frames.registrationVersion"));
		assertFalse(PreferenceManager.protectedManager.containsKey("Frames.registrationVersion"));
	}
}
