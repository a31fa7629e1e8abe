package com.t4l.wb;

/**
 * Runs closeProject on the event thread for AskToCloseThread.
 */
final class CloseProjectRunnable implements Runnable {
    CloseProjectRunnable(AskToCloseThread owner) {
        this.owner = owner;
    }

    public void run() {
        owner.blender.closeProject();
    }

    final AskToCloseThread owner;
}
