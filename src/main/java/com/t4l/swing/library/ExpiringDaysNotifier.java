/*
 * Carries the remaining day count from AvailabilityTester to an ExpiringDaysDialog. It passes the
 * dialog to StartupDialogManager.runDialog only after waiting on its own thread for the frame to
 * become visible and for no other message dialog to be showing.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;

final class ExpiringDaysNotifier extends Thread {
    final AvailabilityTester tester;

    private final ApplicationFrame frame;
    private final int expiredDays;

    ExpiringDaysNotifier(AvailabilityTester tester, ApplicationFrame frame, int expiredDays) {
        this.tester = tester;
        this.frame = frame;
        this.expiredDays = expiredDays;
    }

    public void run() {
        // Checked every 250 ms; an interruption just yields.
        while ((frame.isVisible() == false) || MessageDialog.isMessageShowing()) {
            try {
                sleep(250);
            }
            catch (final Exception e) {
                Thread.yield();
            }
        }

        final Runnable dialogRunnable = new ExpiringDaysDialog(this, this.expiredDays, this.frame);
        StartupDialogManager.runDialog(dialogRunnable);
    }
}
