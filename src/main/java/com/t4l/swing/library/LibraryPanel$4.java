package com.t4l.swing.library;

final class LibraryPanel$4 implements Runnable {
    final LibraryPanel.UpdateListThread thread ;
    private final boolean clearList;
    LibraryPanel$4(LibraryPanel.UpdateListThread thread, boolean clearList)
    {
      this.thread  = thread;
      this.clearList = clearList;
    }
    public void run()
    {
      if (clearList)
      {
        // Selection is cleared before the elements are removed, so no selected index refers to a
        // removed entry.
        thread.panel.list.setSelectedIndex(-1);      
        thread.panel.list.clearSelection();            
        thread.panel.model.removeAllElements();      
      }
      thread.panel.updateListMode();
      thread.panel.list.updateUI();
      thread.panel.list.setDragEnabled(thread.panel.allowDragging());
            
    }
  }
