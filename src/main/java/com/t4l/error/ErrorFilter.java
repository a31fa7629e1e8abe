package com.t4l.error;

import java.io.PrintStream;

/**
 * Wraps System.out or System.err (see ErrorManager) so that everything
 * printed reaches the wrapped stream at once, even when a line is written
 * without a newline or the program is about to die of an error. ErrorManager
 * checks for this class so that a stream is never wrapped twice.
 */
class ErrorFilter extends PrintStream {
    /**
     * The stream that was wrapped.
     */
    PrintStream root;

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
}
