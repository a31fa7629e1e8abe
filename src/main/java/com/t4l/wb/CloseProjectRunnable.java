package com.t4l.wb;

/**
 * Runs closeProject on the event thread for CloseProjectThread.
 */
final class CloseProjectRunnable implements Runnable {
    CloseProjectRunnable(CloseProjectThread owner) {
        this.owner = owner;
    }

    public void run() {
        owner.blender.closeProject();
    }

    final CloseProjectThread owner;
}
