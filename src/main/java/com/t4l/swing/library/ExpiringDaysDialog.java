/*
 * When run, shows a warning dialog telling how many days of media server access remain, choosing a
 * plural or a singular localized message.
 */
package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

final class ExpiringDaysDialog implements Runnable {

    private final int expiredDays;
    private final ApplicationFrame frame;
    final ExpiringDaysNotifier notifier;

    ExpiringDaysDialog(final ExpiringDaysNotifier notifier, final int expiredDays, final ApplicationFrame frame) {
        this.notifier = notifier;
        this.expiredDays = expiredDays;
        this.frame = frame;
    }

    public void run() {
        // Counts above 1, such as 5, use "MediaServer.AccessExpiringDays". AvailabilityTester
        // passes 1 to 45, so the other key serves exactly 1.
        if (this.expiredDays > 1) {
            MessageDialog.showWarningDialog(this.frame, Strings.getDefaultStrings().get("MediaServer.AccessExpiringDays", expiredDays), "media.server.access.message");
        }
        else {
            MessageDialog.showWarningDialog(this.frame, Strings.getDefaultStrings().get("MediaServer.AccessExpiringDay", expiredDays), "media.server.access.message");
        }
    }
}
