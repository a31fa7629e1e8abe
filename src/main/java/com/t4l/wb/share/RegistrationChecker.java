/*
 * Runs the registration check, then a missing-files dialog for the listed folders.
 */
package com.t4l.wb.share;

import com.t4l.io.MiscFileDialog;

final class RegistrationChecker extends Thread {
	public void run() {
		WBShare.checkRegistration();
		MiscFileDialog.showMissingFilesDialog(WBShare.runtimeInstance.frame, "WebBlender Share", new String[] {"Buttons", "Themes"});
	}
}
