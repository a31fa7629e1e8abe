package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.window.WindowManager;

import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * A Runnable that asks the user whether a dirty document may be closed, and
 * closes its tab if so.
 */
final class AskToCloseRunnable implements Runnable
{
    final TabbedDocumentPanel.DocumentTab docTab;

    AskToCloseRunnable(TabbedDocumentPanel.DocumentTab tab)
    {
        docTab = tab;
    }

    public void run()
    {
        try
        {
            boolean close = false;
            if (docTab.docEditor.isDirty())
            {
                Frame host = MiscAWT.getFrameAncestor(docTab);
                boolean b = WindowManager.askToClose(docTab.docEditor, true, host);
                if (b)
                {
                    close = true;
                }
            }
            else
            {
                close = true;
            }

            if (close)
            {
                // Removal is queued on the event dispatch thread rather than done on this thread.
                SwingUtilities.invokeLater(docTab.closeRunnable);
            }
        } // try
        finally
        {
            // The counter is reset whether the user declined, agreed or an exception was thrown,
            // so the tab can be asked to close again.
            docTab.closingRequest--;
        }
    } // run()
} // outer class
