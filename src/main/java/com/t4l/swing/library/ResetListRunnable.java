/*
 * On the event thread, optionally empties the owner's list and its selection, then always
 * refreshes list mode, the list UI and whether dragging is allowed.
 */
package com.t4l.swing.library;

final class ResetListRunnable implements Runnable {
    final LibraryPanel.UpdateListThread thread ;
    private final boolean clearList;
    ResetListRunnable(LibraryPanel.UpdateListThread thread, boolean clearList)
    {
      this.thread  = thread;
      this.clearList = clearList;
    }
    public void run()
    {
      if (clearList)
      {
        thread.owner.list.setSelectedIndex(-1);      
        thread.owner.list.clearSelection();            
        thread.owner.model.removeAllElements();      
      }
      thread.owner.updateListMode();
      thread.owner.list.updateUI();
      thread.owner.list.setDragEnabled(thread.owner.allowDragging());
            
    }
  }
