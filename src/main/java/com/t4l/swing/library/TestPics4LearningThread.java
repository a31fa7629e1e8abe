/*
 * Checks the picture source's availability off the event thread, storing the result and a tested
 * flag in static fields of LibraryPanel. It appends the connection error to the panel message on
 * failure and schedules a panel update on the event thread on success.
 */
package com.t4l.swing.library;

import javax.swing.SwingUtilities;

final class TestPics4LearningThread extends Thread {
final LibraryPanel panel;
    TestPics4LearningThread(LibraryPanel panel, String name)
    {
        super(name);
        this.panel = panel;
    }
    public void run()
    {
      LibraryPanel.picsConnected = Pics4Learning.isAvailable();
      LibraryPanel.picsConnectionTested = true;
      if (!LibraryPanel.picsConnected)
      {
        String cmsg =  panel.conPanel.getMsg();
        if (cmsg == null) cmsg = "";
        // The error is appended only if absent, so a media server error already in the message is
        // kept.
        if (cmsg.indexOf(panel.PICS_CONNECTION_ERROR) == -1) cmsg += panel.PICS_CONNECTION_ERROR;
        panel.conPanel.setMsg(cmsg);
      }
      else
      {
         Runnable u = new Runnable()
        {
          public void run()
          {
            panel.update(true);
          }
        };
        Thread.yield();
        SwingUtilities.invokeLater(u);
      }

    }
  }
