/*
 * Runs a save-as for the selected document editor on its own thread. It records the current saved
 * file as the last saved file and clears the saved file before calling save(). If save() leaves
 * the saved file null, the previous file is put back. Exceptions are printed.
 */
package com.t4l.wb;

import com.t4l.UserCancelledException;

import java.io.File;

final class SaveProjectAsThread extends Thread {WebBlenderActionListener listener;SaveProjectAsThread(WebBlenderActionListener listener){this.listener = listener;}

    public void run()
{try
        {WebBlenderFrame.WebBlenderFileDocumentEditor docEditor = (WebBlenderFrame.WebBlenderFileDocumentEditor)this.listener.outer.documentManager.getSelectedDocumentEditor();
            File prevSavedFile = docEditor.getSavedFile();
            docEditor.setLastSavedFile(prevSavedFile);
            docEditor.setSavedFile(null);
            try
            {
                // A UserCancelledException from this call is ignored. Any other exception still
                // runs the finally block before reaching the outer catch.
                docEditor.save();
            }
            catch (UserCancelledException cancelled) {
            }
            finally {
                // restore the previous file if the save was cancelled or failed
                if (docEditor.getSavedFile() == null) {
                    docEditor.setSavedFile(prevSavedFile);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
