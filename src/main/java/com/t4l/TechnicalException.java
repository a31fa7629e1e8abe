package com.t4l;

/**
 * An error whose message is meant for developers, not for the user.
 * The DefaultErrorHandler shows the generic "unknown error" text instead of
 * this exception's message.
 */
public class TechnicalException extends RuntimeException {

    public TechnicalException(String msg) {
        super(msg);
    }

    /**
     * Wraps another throwable, keeping it as the cause.
     */
    public TechnicalException(Throwable t) {
        super(t);
    }
}
