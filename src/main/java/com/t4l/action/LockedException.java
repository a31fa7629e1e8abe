package com.t4l.action;

/**
 * Thrown when an action is asked to change objects that are all locked,
 * so the action cannot take place.
 */
public class LockedException extends Exception {

    public LockedException() {
        super();
    }

    public LockedException(String msg) {
        super(msg);
    }
}
