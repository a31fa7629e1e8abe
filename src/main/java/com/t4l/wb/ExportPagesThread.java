package com.t4l.wb;

import com.t4l.awt.Paintable;
import com.t4l.image.export.BasicExportDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

/**
 * Exports all canvases of the group on a separate thread.
 */
final class ExportPagesThread extends Thread {WebBlenderFrame outer;ExportPagesThread(WebBlenderFrame frame){this.outer = frame;}

    public void run()
    {VisualCanvas[] canvases = this.outer.group.getAllCanvases();
        // Only a null array is treated as missing. An empty array is still passed on to the
        // export.
        if (canvases == null) {
            throw new RuntimeException(Strings.getDefaultStrings().get("importImagesMissing"));
        }
        try
        {
            // At a size other than the pages' own, the export puts scaled wrappers into the
            // array it is given, which a VisualCanvas array refuses.
            Paintable[] paintables = new Paintable[canvases.length];
            System.arraycopy(canvases, 0, paintables, 0, canvases.length);
            BasicExportDialog.export(this.outer, paintables);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
