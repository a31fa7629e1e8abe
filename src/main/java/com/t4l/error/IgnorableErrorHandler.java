/*
 * Decides which throwables ErrorManager.catchError swallows without a dialog, where returning true
 * ends the search. NoChangeException is dropped silently, DebuggerException is logged only in
 * debug mode, and any throwable whose rendered stack trace or toString contains a list entry is
 * logged to standard error and dropped. Anything else returns false and passes to an earlier
 * registered handler, such as the default one.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.action.NoChangeException;
import com.t4l.debug.Debugger;

/**
 * Is the <code>Throwable</code> of a kind that should not be displayed
 * to the user?
 **/

public class IgnorableErrorHandler implements ErrorHandler {
    /**
     * Plain substring fragments, not patterns; an entry that includes a line number matches only
     * traces reporting exactly that line.
     */
    public static String[] list = {
        "VFramePeer.installMenusNow",
        "com.apple.mrj.internal.awt.frames.VFramePeer.removeMenusNow",
        "BufferedInputStream.ensureOpen",
        "PNGImageDecoder.produceImage",
        "nl.kluivers.joris.plist.XMLPlistSerializer.plistFromData(XMLPlistSerializer.java",
        "JPEGImageDecoder.readImage",
        "javax.swing.plaf.basic.BasicListUI.updateLayoutState(BasicListUI.java:1154)",
        "javax.swing.plaf.basic.BasicListUI.getHeight(BasicListUI.java:883)",
        "apple.awt.CDropTargetContextPeer.flushEvents(CDropTargetCo",
        "javax.swing.MenuSelectionManager.processMouseEvent",
        "com.apple.mrj.swing.CarbonMDEF.safeEventHandler(CarbonMDEF.java:511)",
        "com.apple.mrj.swing.ScreenMenu.updateItems(ScreenMenu.java:125)",
        "CarbonMDEF.MenuDef",
        "javax.swing.plaf.basic.BasicListUI.updateLayoutState",
        "apple.laf.AquaBasicTabbedPaneUI",
        "java.awt.Component.updateCursorImmediately",
        "apple.laf.AquaFileView.resolveAlias",
        "javax.swing.plaf.basic.BasicTableUI.paintCell",
        "javax.swing.plaf.basic.BasicListUI.getHeight",
        "javax.swing.plaf.basic.BasicProgressBarUI.updateSizes",
        "com.t4l.swing.ScrollablePreview.calculateTransform",
        "javax.swing.plaf.basic.BasicListUI.convertLocationToRow",
        "javax.swing.plaf.basic.BasicListUI.paintCell",
        "Non-Java exception raised",
        "SubstanceComboBoxUI$ComboBoxPropertyChangeHandler$2.run",
        "org.jvnet.substance",
        "org.apache.batik",
        "sun.swing.FilePane$2.repaintListSelection(",
        "apple.awt.CWindow.disableFlushing",
        "UIDefaults.getUIError"
    };
    public boolean handleThrowable(Throwable t) {
        // Rendered before the type checks because both the debug log and the list search use it.
        String s = ErrorManager.getStackTrace(t);
        if (t instanceof NoChangeException) {
            return true;
        }
        if (t instanceof DebuggerException) {
            if (Debugger.isDebugging())System.err.println("IgnorableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
            return true;
        }
        String s2 = t.toString();
        for (int i=0;i<list.length;i++) {
            // For example, a trace naming any org.apache.batik class, even in a deep frame,
            // matches the org.apache.batik entry.
            if (s.indexOf(list[i])!=-1||s2.indexOf(list[i])!=-1) {
                System.err.println("IgnorableErrorHandler: Ignoring the following "+t.getClass().getName()+" that occurred:\n"+s);
                return true;
            }
        }
        return false;
    }
}
