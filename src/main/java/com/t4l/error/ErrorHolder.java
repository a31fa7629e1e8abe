package com.t4l.error;

/**
 * An error waiting to be shown in the error dialog: the throwable (which may
 * be null) and its three texts: the summary, the warning (or "") and the
 * report (or "").
 */
class ErrorHolder {
    Throwable t;
    String[] msg;

    ErrorHolder(Throwable t, String[] msg) {
        this.t = t;
        this.msg = msg;
    }
}
