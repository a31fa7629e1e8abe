package com.t4l.window;

/**
 * Told by the WindowManager when all of the application's windows have been
 * closed.
 */
public interface ClosedWindowsListener
{
    public void windowsClosed();
}
