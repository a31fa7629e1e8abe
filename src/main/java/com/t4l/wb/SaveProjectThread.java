/*
 * Saves the selected document editor on its own thread after casting it to FileDocumentEditor. Any
 * exception, including a failed cast, is printed and not rethrown.
 */
package com.t4l.wb;

import com.t4l.doc.FileDocumentEditor;

final class SaveProjectThread extends Thread {WebBlenderActionListener listener;SaveProjectThread(WebBlenderActionListener listener){this.listener = listener;}

    public void run()
    {try
        {FileDocumentEditor docEditor = (FileDocumentEditor)this.listener.outer.documentManager.getSelectedDocumentEditor();
            docEditor.save();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
