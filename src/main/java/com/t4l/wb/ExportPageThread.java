/*
 * Runs the export dialog for the frame's current page on a thread of its own. With no current page
 * it throws a RuntimeException carrying a localized message. Any error from the export itself is
 * printed, not rethrown.
 */
package com.t4l.wb;

import com.t4l.image.export.BasicExportDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

final class ExportPageThread extends Thread {WebBlenderFrame outer;ExportPageThread(WebBlenderFrame frame){this.outer = frame;}

    public void run()
    {VisualCanvas canvas = this.outer.getCanvas();
        if (canvas == null) {
            throw new RuntimeException(Strings.getDefaultStrings().get("importImageMissing"));
        }
        try
        {
            BasicExportDialog.export(this.outer, canvas);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
