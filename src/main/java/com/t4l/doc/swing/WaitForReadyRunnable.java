/*
 * Keeps the thread that runs it busy until another thread sets ready[0] to true, checking every 15
 * milliseconds.
 */
package com.t4l.doc.swing;

final class WaitForReadyRunnable implements Runnable {
  final ApplicationFrame.OpenDocumentsThread thread;
  private final boolean[] ready;
   WaitForReadyRunnable(ApplicationFrame.OpenDocumentsThread thread, boolean[] ready){
    this.thread = thread;
    this.ready = ready;
  }

  public void run() {
    while (!(ready[0])) {
      try {
        Thread.sleep(15);
      } catch (Exception ex) {
        Thread.yield();
      }
    } //End while loop
  } //End run method
}
