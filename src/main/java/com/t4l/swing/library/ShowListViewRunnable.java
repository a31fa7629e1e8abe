/*
 * Puts the owner's list back into its scroll pane when another view is showing, with horizontal
 * scrolling off and the vertical bar always visible.
 */
package com.t4l.swing.library;

import javax.swing.JScrollPane;

final class ShowListViewRunnable implements Runnable {
    final LibraryPanel.UpdateListThread thread;
    ShowListViewRunnable(LibraryPanel.UpdateListThread  thread)
    {
      this.thread  = thread;
    }
    public void run()
    {
      // Skips the work when the list is already the view, so scroll policies are not reset on
      // every call.
      if ( !thread.owner.scrollingList.getViewport().getView().equals(thread.owner.list))
      {           
        thread.owner.scrollingList.setViewportView(thread.owner.list);
        thread.owner.scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        thread.owner.scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);                   
      }
    }
  }
