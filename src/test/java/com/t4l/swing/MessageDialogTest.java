package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;

import java.util.Properties;

import junit.framework.TestCase;

/**
 * A message answered by its stored "don't show again" response shows nothing and leaves no
 * message showing, so threads that wait for isMessageShowing to end go on.
 */
public class MessageDialogTest extends TestCase {

	public void testAStoredResponseLeavesNoMessageShowing() {
		PreferenceManager roaming = PreferenceManager.roaming;
		PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
		try {
			PreferenceManager.roaming.setInt("messageDialog.test.warning", 0);
			assertEquals(0, MessageDialog.showWarningDialog(null, "A warning.", "test.warning"));
			assertFalse(MessageDialog.isMessageShowing());
		} finally {
			PreferenceManager.roaming = roaming;
		}
	}
}
