package com.t4l;

/**
 * Signals a condition only a developer cares about. The error handlers
 * ignore it; its trace is printed only while debugging.
 */
public class DebuggerException extends RuntimeException {

    public DebuggerException() {
        super();
    }

    public DebuggerException(String msg) {
        super(msg);
    }
}
