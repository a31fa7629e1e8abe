package com.t4l.error;

/**
 * One step of the ErrorManager's error handling. The ErrorManager passes a
 * caught throwable to its handlers, from the last added to the first, until
 * one of them handles it.
 */
public interface ErrorHandler {
    /**
     * Looks at a throwable and handles it if it is of a kind this handler
     * knows.
     * @return true if the throwable was handled and no other handler should
     * see it
     */
    public boolean handleThrowable(Throwable t);
}
