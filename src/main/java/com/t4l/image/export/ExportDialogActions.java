/*
 * Supplies the export tools' action list: it names the resource file holding action text and
 * defines two tool actions from a key and an icon path, plus a popup arrow icon.
 */
package com.t4l.image.export;

import com.t4l.Tech4Learning;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public
class ExportDialogActions extends ActionList {

    @Override
    public String getResourceFilePath() {
        return "com/t4l/image/export/resources/actionlist";
    }

    public ExportDialogActions(boolean useShortDesc, ActionListener listener) {
        super(useShortDesc, listener);
    }

    /**
     * Uses the "Export.arrowTool" resource key even though the field is magnifyTool.
     */
    final public AbstractAction magnifyTool = makeAction(
            "Export.arrowTool", 
            "image/export/resources/toolMagnify.png");

        final public AbstractAction handTool = makeAction(
            "Export.handTool", 
            "image/export/resources/hand.png");
    public ImageIcon getPopupArrowIcon() {
        return Tech4Learning.getIcon("image/export/resources/popupArrow.png");
    }

}
