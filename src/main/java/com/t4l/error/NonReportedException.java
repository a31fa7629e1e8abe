package com.t4l.error;

/**
 * An error that is shown to the user but never reported: its class name is
 * in ReportableErrorHandler.ignoredList, so the send-log button is not
 * offered for it, even when it is the cause of another exception.
 */
public class NonReportedException extends RuntimeException {

    public NonReportedException(String msg) {
        super(msg);
    }

    /**
     * Wraps a throwable; the message is the throwable's own message.
     */
    public NonReportedException(Throwable t) {
        super(t==null ? null : t.getMessage(), t);
    }
}
