/*
 * Checks media server availability off the event thread and records both the result and that a
 * test ran in static fields of LibraryPanel. On failure it appends the connection error to the
 * connection panel's message. On success it schedules a panel update on the event thread.
 */
package com.t4l.swing.library;

import javax.swing.SwingUtilities;

final class TestMediaServerThread extends Thread {
final LibraryPanel panel;
    TestMediaServerThread(LibraryPanel panel, String name)
    {
      super(name);
      this.panel = panel;
    }
   
    public void run()
    {
      LibraryPanel.mediaServerConnected = MediaServer.isAvailable();
      LibraryPanel.mediaServerConnectionTested = true;
      if (!LibraryPanel.mediaServerConnected)
      {
        String cmsg =  panel.conPanel.getMsg();
        if (cmsg == null) cmsg = "";
        // The indexOf guard keeps repeated failures from duplicating the error and preserves any
        // other error already in the message.
        if (cmsg.indexOf(panel.MEDIASERVER_CONNECTION_ERROR) == -1) cmsg += panel.MEDIASERVER_CONNECTION_ERROR;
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
