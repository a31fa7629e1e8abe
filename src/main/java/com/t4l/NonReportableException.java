package com.t4l;

/**
 * An error that is shown to the user, but that is never offered for a
 * session log upload (see ReportableErrorHandler).
 */
public class NonReportableException extends RuntimeException {

    public NonReportableException(String msg) {
        super(msg);
    }
}
