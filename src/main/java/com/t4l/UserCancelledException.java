package com.t4l;

/**
 * Thrown when the user cancels an operation, for example by closing a
 * dialog or pressing a cancel button. The ErrorManager never shows it to
 * the user: it only unwinds the work that was in progress.
 */
public class UserCancelledException extends RuntimeException {

    public UserCancelledException() {
        super();
    }

    public UserCancelledException(String msg) {
        super(msg);
    }
}
