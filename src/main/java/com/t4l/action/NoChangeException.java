package com.t4l.action;

/**
 * Thrown when an action would leave its objects exactly as they are. The
 * IgnorableErrorHandler drops it silently.
 */
public class NoChangeException extends Exception {

    public NoChangeException() {
        super();
    }

    public NoChangeException(String msg) {
        super(msg);
    }
}
