/*
 * Judges whether a throwable is worth uploading in a session log, through the shared instance
 * behind reportThrowable. Unlike the handlers ErrorManager tries in turn, true here means report
 * and false means skip. DebuggerException, NonReportableException, null, and any throwable whose
 * trace, its cause's trace or toString contains an ignoredList fragment give false.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.NonReportableException;
import com.t4l.debug.Debugger;

/**
 * What is an important enough error to report?
 */

public class ReportableErrorHandler implements ErrorHandler {
    
    /**
     * Protected, so code outside the package can create instances only through subclasses;
     * reportThrowable always uses runtime.
     */
    protected ReportableErrorHandler() {}

    static ReportableErrorHandler runtime = new ReportableErrorHandler();

    public static boolean reportThrowable(Throwable t) {
        if (t==null) return false;
        return runtime.handleThrowable(t);
    }
    public static String[] ignoredList = {
        "com.t4l.error.NonReportedException",
        "com.t4l.io.FileLockedException",
        "com.t4l.OSTricks.openFile",
        "com.t4l.io.remote.RemoteConnectionException",
        "com.t4l.io.remote.RemoteException",
        "com.t4l.io.UnsupportedFileException",
        "The process cannot access the file because another process has locked a portion of the file",
        "at java.io.WinNTFileSystem.createFileExclusively",
        "Attempt to insert a node into itself",
        "com.t4l.action.LockedException",
        "java.io.UnsupportedEncodingException",
        "FTPException",
        "java.net.SocketTimeoutException",
        "There is not enough space on the disk"
    };
    public boolean handleThrowable(Throwable t) {
        String s = ErrorManager.getStackTrace(t);
        // The cause's trace is appended so ignoredList fragments can match there as well.
        if (t.getCause()!=null) {
            s+="\n"+ErrorManager.getStackTrace(t.getCause());
        }
        if (t instanceof DebuggerException) {
            if (Debugger.isDebugging())System.err.println("ReportableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
            return false;
        }
        if (t instanceof NonReportableException) {
            if (Debugger.isDebugging())System.err.println("ReportableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
            return false;
        }
        String s2 = t.toString();
        for (int i=0;i<ignoredList.length;i++) {
            if (s.indexOf(ignoredList[i])!=-1||s2.indexOf(ignoredList[i])!=-1) {
                // Unlike the two type checks above, a list match is logged even when debugging is
                // off.
                System.err.println("ReportableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
                return false;
            }
        }
        return true;
    }
}
