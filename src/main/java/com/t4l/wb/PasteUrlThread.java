/*
 * Passes the given objects to the frame's pasteObjects on a separate thread, so the caller does
 * not wait for the paste.
 */
package com.t4l.wb;

final class PasteUrlThread extends Thread {
    PasteUrlThread(WebBlenderFrame blender, Object objects[]) {
        this.blender = blender;
        this.objects = objects;
    }

    public void run() {
        blender.pasteObjects(objects);
    }

    final WebBlenderFrame blender;
    private final Object objects[];
}
