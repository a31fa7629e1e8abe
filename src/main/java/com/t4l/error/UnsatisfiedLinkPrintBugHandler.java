package com.t4l.error;

import com.t4l.util.Strings;

/**
 * Handles the UnsatisfiedLinkError that the Java print service throws from
 * getDefaultPrinterName when no printer is installed. Instead of the
 * technical error the user is told that no printer is available, and the
 * error is not offered for a report.
 */
public class UnsatisfiedLinkPrintBugHandler implements ErrorHandler {

    public boolean handleThrowable(Throwable t) {
        if (!isPrintBug(t))
            return false;
        System.err.println("UnsatisfiedLinkPrintBugHandler: no printer is available:\n"
                           + ErrorManager.getStackTrace(t));
        String msg = Strings.getDefaultStrings().get("Print.WindowsNoPrinterError");
        ErrorManager.showErrorDialog(new NonReportedException(t), msg, false);
        return true;
    }

    /**
     * Returns true if the throwable, or its cause, is an UnsatisfiedLinkError
     * raised while looking for the default printer.
     */
    static boolean isPrintBug(Throwable t) {
        while (t != null) {
            if (t instanceof UnsatisfiedLinkError) {
                String s = ErrorManager.getStackTrace(t);
                if (s.indexOf("getDefaultPrinterName") != -1)
                    return true;
            }
            if (t.getCause() == t)
                break;
            t = t.getCause();
        }
        return false;
    }
}
