package com.t4l.wb;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.WhiteboardToolPanel;
import com.t4l.swing.ToolbarButton;

import java.awt.Color;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Tool panel for whiteboard mode that uses the frame's whiteboard actions.
 */
final class WebBlenderWhiteboardToolPanel extends WhiteboardToolPanel {WebBlenderFrame outer;WebBlenderWhiteboardToolPanel(WebBlenderFrame frame, ToolbarButton[][] buttons, JMenuItem[][] menuItems, JMenu[][] menus){super(buttons, menuItems, menus);this.outer = frame;}

    public void setToolsEnabled(boolean enabled)
{this.outer.actions.whiteboardAddText.setEnabled(enabled);
        this.outer.actions.whiteboardAddNetcast.setEnabled(enabled);
        this.outer.actions.whiteboardAddShape.setEnabled(enabled);
        this.outer.actions.whiteboardAddTable.setEnabled(enabled);
        this.outer.actions.whiteboardAddImageMovieFile.setEnabled(enabled);
    }

    /**
     * null means no background color is set for this panel. The foreground uses the darkened
     * background color.
     */
    public Color getBackgroundColor() {
        return null;
    }

    public Color getForegroundColor() {
        return MiscAWT.getDarkenedBackgroundColor();
    }
}
