package com.t4l.error;

import java.io.PrintStream;

/**
 * Wraps System.out or System.err (see ErrorManager) so that everything
 * printed reaches the wrapped stream at once, even when a line is written
 * without a newline or the program is about to die of an error. A throwable
 * printed with printStackTrace() is also handed to ErrorManager.catchError.
 * ErrorManager checks for this class so that a stream is never wrapped twice.
 */
class ErrorFilter extends PrintStream {
    /**
     * The stream that was wrapped.
     */
    PrintStream root;

    /**
     * Set while catchError runs on a thread, whose handlers print too.
     */
    private static ThreadLocal catching = new ThreadLocal();

    public ErrorFilter(PrintStream s) {
        super(s, true);
        root = s;
    }

    public void write(int b) {
        super.write(b);
        flush();
    }

    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        flush();
    }

    /**
     * printStackTrace prints the throwable itself through this method.
     */
    public void println(Object x) {
        super.println(x);
        if (x instanceof Throwable && catching.get() == null) {
            catching.set(Boolean.TRUE);
            try {
                ErrorManager.catchError((Throwable) x);
            } finally {
                catching.remove();
            }
        }
    }
}
