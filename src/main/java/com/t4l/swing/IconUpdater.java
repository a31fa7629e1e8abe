/*
 * Renders a label's icon on a background thread so that slow image work stays off the event
 * thread. The thread first waits a short delay. If a callback is given, it asks the callback
 * whether the label is still worth rendering, and an image larger than 1024 pixels on a side must
 * hold the shared large-image lock before it is drawn. After that it sets the label's enabled
 * state from whether its resource exists, then notifies the callback.
 */
package com.t4l.swing;

import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.swing.library.ResourceObject;

import java.awt.Dimension;
import java.io.File;

/**
 * Generates a label's icon in a separate thread so that icon processing does
 * not block the UI.
 */
final class IconUpdater extends Thread {

  final ResourceLabel label;
  private final RendererCallback callback;

  IconUpdater(ResourceLabel label, String name, RendererCallback callback) {
    super(name);
    this.label = label;
    this.callback = callback;
  }

  public void run() {
    // Set as soon as the thread starts, so startIconUpdate will not spawn a second updater for
    // this label.
    label.isUpdating = true;

    Object o;
    // The delay is 200 ms, or 500 ms for a file over 10 * 1024 = 10240 bytes; a 12000-byte file
    // waits 500 ms. Containers skip the size check and always wait 200 ms.
    int defaultSleep = 200;
    if (label.isContainer() == false) {
      o = label.getObject();
      if (o instanceof File) {
        long l = ((File) o).length();
        if (l > 10 * 1024) {
          // Longer delay for files over 10 KB
          defaultSleep = 500;
        }
      }
    }

    // rendering delay
    try {
      // An interrupted sleep only yields and then carries on, so an interrupt never cancels the
      // rendering.
      Thread.sleep(defaultSleep);
    }
    catch (InterruptedException e) {
      Thread.yield();
    }

    if (callback != null) {
      // The callback is asked again at each later step, because its answer can change while this
      // thread waits.
      boolean isRenderable = callback.isRenderable(label);
      if (isRenderable) {
        o = label.getObject();
        if (o instanceof File) {
          File f = (File) o;
          long timestamp = System.currentTimeMillis();
          Dimension d = ImageUtilities.readImageDimensions(f);
          // Either side over 1024 px sends the image through the queue: 2000x800 queues, 1024x1024
          // does not. A null result, meaning the dimensions could not be read, skips the queue.
          if (d != null && (d.getWidth() > 1024 || d.getHeight() > 1024)) {
            // image is large, wait until this label holds the queue lock
            ResourceLabel.largeImageQueue.addToQueue(label);
            // Polls every 500 ms until the lock is granted, or until the callback no longer
            // reports the label as renderable.
            while (isRenderable && !ResourceLabel.largeImageQueue.lock(label)) {
              try {
                Thread.sleep(500);
              }
              catch (InterruptedException e) {
                Thread.yield();
              }
              isRenderable = callback.isRenderable(label);
            }
          }

        }

        // Rendering
        isRenderable = callback.isRenderable(label);

        if (isRenderable == true) {
          label.updateIcon();
        }

        // Release large image
        ResourceLabel.largeImageQueue.release(label);
      }
    }
    else {
      // Without a callback there is no renderability check and no queue, so the icon renders right
      // after the delay.
      label.updateIcon();
    }

    // A ResourceObject that reports itself missing disables the label. A File is enabled only if
    // it exists and is readable.
    o = label.getObject();
    if (o instanceof ResourceObject) {
      label.setEnabled(!((ResourceObject) o).isMissing());
    }

    if (o instanceof File) {
      File f = BetterFile.getBetterFile((File) o);
      label.setEnabled(f.exists() && f.canRead());
    }

    if (callback != null) {
      // The callback is told last, after both the icon and the enabled state are final.
      callback.update(label);
    }
  }
}
