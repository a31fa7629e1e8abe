/*
 * Repaints the AddCanvasThread frame's strip at once with paintImmediately instead of scheduling a
 * later repaint.
 */
package com.t4l.wb;

final class RepaintStripRunnable implements Runnable {
    RepaintStripRunnable(AddCanvasThread owner) {
        this.owner = owner;
    }

    public void run() {
        owner.blender.strip.paintImmediately(owner.blender.strip.getBounds());
    }

    final AddCanvasThread owner;
}
