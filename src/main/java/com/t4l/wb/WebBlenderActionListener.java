/*
 * Handles the frame's menu, toolbar and button commands by comparing the event source with the
 * frame's action objects and components, one branch per command, and the first match wins. A
 * source that is an AbstractButton, but not an ImageButton, is first replaced by its Action, so a
 * button and a menu item that share an Action take the same branch. Any command other than the two
 * playback ones first leaves playback mode. Saving runs on separate threads. Most file dialogs
 * throw UserCancelledException when nothing is chosen, and the outer catch drops it without
 * notice.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.swf.SWFUtilities;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.themes.ThemeReader;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * lastAddedText holds the time at which the last text box or netcast was added; the two commands
 * share it. outer is the frame whose actions, components and state every branch reads and changes.
 */
final class WebBlenderActionListener implements ActionListener {long lastAddedText = 0;WebBlenderFrame outer;WebBlenderActionListener(WebBlenderFrame frame){this.outer = frame;}

    public void actionPerformed(ActionEvent event)
    {Object source = event.getSource();
        // This runs before the command's own branch. Fullscreen therefore leaves playback first
        // and then sets playback mode again itself.
        if ((this.outer.preview.getMode() == WebBlenderPreview.PLAYBACK_MODE) &&
                (source != this.outer.actions.modePlayback) &&
                (source != this.outer.actions.whiteboardModePlayback))
        {
            this.outer.preview.setMode(WebBlenderPreview.NO_MODE);
            this.outer.verticalToolbar.setActionButton(this.outer.actions.modeEdit);
        }
        // ImageButtons keep their own identity because their branch reads the "src" client
        // property from the button.
        if (!(source instanceof ImageButton) && (source instanceof AbstractButton)) {
            Action action = ((AbstractButton)source).getAction();
            if (action != null) {
                source = action;
            }
        }
        try {
            if ((source instanceof ImageButton))
            {
                try
                {
                    // The image at the "src" address is downloaded. addPicsImageAsPage, which the
                    // addPagePics command sets, decides whether it becomes a new page or an image
                    // at index 0 on the current page. Errors are printed.
                    String address = (String)((ImageButton)event.getSource()).getClientProperty("src");
                    File downloaded = MiscIO.downloadURL(new URL(address), null, null);
                    if (this.outer.addPicsImageAsPage) {
                        this.outer.addCanvas(downloaded);
                    } else {
                        this.outer.add(new VisualImage(downloaded, null), null, 0);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ((source == this.outer.actions.modePlayback) || (source == this.outer.actions.whiteboardModePlayback))
            {
                // Both the playback and edit branches clear the selection before switching the
                // preview's mode.
                this.outer.selectionModel.setSelection(null);
                this.outer.preview.setMode(WebBlenderPreview.PLAYBACK_MODE);
                this.outer.verticalToolbar.setActionButton(this.outer.actions.modePlayback);
            } else if ((source == this.outer.actions.modeEdit) || (source == this.outer.actions.whiteboardModeEdit))
            {
                this.outer.selectionModel.setSelection(null);
                this.outer.preview.setMode(WebBlenderPreview.NO_MODE);
                this.outer.verticalToolbar.setActionButton(this.outer.actions.modeEdit);
            } else if (source == this.outer.actions.modeFullscreen)
            {
                this.outer.verticalToolbar.setActionButton(this.outer.actions.modeFullscreen);
                this.outer.preview.setMode(WebBlenderPreview.PLAYBACK_MODE);
                this.outer.preview.setFullScreen(true);
            } else if (source == this.outer.actions.canvasTool)
            {
                this.outer.selectionModel.setSingleSelection(this.outer.getCanvas());
            } else if (source == this.outer.actions.unselect)
            {
                this.outer.selectionModel.setSelection(null);
            } else if (source == this.outer.actions.prevPage)
            {
                // The previous or next canvas of the group becomes the only selection. Past the
                // first or last page there is none, and nothing changes.
                VisualCanvas page = this.outer.group.getPreviousCanvas(this.outer.getCanvas());
                if (page != null) {
                    this.outer.getSelectionModel().setSingleSelection(page);
                }
            } else if (source == this.outer.actions.nextPage)
            {
                VisualCanvas page = this.outer.group.getNextCanvas(this.outer.getCanvas());
                if (page != null) {
                    this.outer.getSelectionModel().setSingleSelection(page);
                }
            } else if (source == this.outer.actions.undo)
            {
                this.outer.actionManager.undo();
            } else if (source == this.outer.actions.redo)
            {
                this.outer.actionManager.redo();
            } else if (source == this.outer.actions.paste)
            {
                this.outer.paste();
            } else if (source == this.outer.actions.selectAll)
            {
                this.outer.selectAll();
            } else if (source == this.outer.actions.duplicate)
            {
                this.outer.duplicate();
            } else if (source == this.outer.actions.unselect)
            {
                this.outer.unselect();
            } else if (source == this.outer.actions.delete)
            {
                this.outer.delete(false);
            } else if (source == this.outer.actions.copy)
            {
                this.outer.copy();
            } else if (source == this.outer.actions.cut)
            {
                this.outer.cut();
            } else if (source == this.outer.guidesClearItem)
            {
                // Guides are cleared only when a canvas panel exists and its guides are not
                // locked.
                VisualCanvasPanel canvasPanel = this.outer.getVisualCanvasPanel();
                if ((canvasPanel != null) && (!canvasPanel.getGuides().areLocked())) {
                    canvasPanel.clearGuides();
                }
            } else if (source == this.outer.actions.arrowTool)
            {
                this.outer.preview.setMode(WebBlenderPreview.NO_MODE);
            } else if (source == this.outer.actions.handTool)
            {
                this.outer.preview.setMode(WebBlenderPreview.MOVE_MODE);
            } else if (source == this.outer.actions.saveProject) {
                WindowManager.preparingDialog();
                // The save thread receives this listener and runs apart from the event thread,
                // which is not held during the save.
                Thread saveThread = new SaveProjectThread(this);
                saveThread.start();
            } else if (source == this.outer.actions.saveProjectAs) {
                WindowManager.preparingDialog();
                Thread saveAsThread = new SaveProjectAsThread(this);
                saveAsThread.start();
            } else if (source == this.outer.actions.saveProjectAsTemplate) {
                WindowManager.preparingDialog();
                // Choice 0 runs the theme check, and choice 1 saves without it. Any other return
                // value does nothing.
                int choice = MessageDialog.showQuestionDialog(this.outer, Strings.getDefaultStrings().get("CheckforThemeValidity"), new String[] { Strings.getDefaultStrings().get("themeValidCheck"), Strings.getDefaultStrings().get("themeValidSkip") }, Strings.getDefaultStrings().get("themeCheckerDialogTitle"));
                // short pause on OS type 3 after the dialog closes
                if (OSTricks.getOS() == 3) {
                    try {
                        Thread.sleep(150L); } catch (Exception ignored) {  }
                }
                if (choice == 0) {
                    // validTheme is true only when every entry of hits is true, so an empty array
                    // counts as valid. Both the array and the result go to PageDialog.
                    boolean[] hits = ThemeReader.checkThemeValidity(this.outer.group);
                    boolean validTheme = true;
                    for (int i = 0; i < hits.length; i++)
                    {
                        if (!hits[i]) {
                            validTheme = false;
                            break;
                        }
                    }
                    PageDialog pageDialog = new PageDialog(hits, validTheme, this.outer);
                    pageDialog.setVisible(true);
                } else if (choice == 1) {
                    this.outer.saveProjectAsTemplate();
                }
            } else if (source == this.outer.actions.openProject) {
                WindowManager.preparingDialog();
                // At most five frames may be open. With 4 open the project is opened; with 5 the
                // overflow message is shown. The newThemeProject and newProject branches use the
                // same limit.
                if (WebBlenderFrame.count() >= 5) {
                    MessageDialog.showErrorDialog(this.outer.frame, Strings.getDefaultStrings().get("WebBlender.overflow"));
                }
                else {
                    try {
                        this.outer.open();
                    }
                    catch (Exception ex) {
                        ErrorManager.println(ex);
                    }
                }
            } else if (source == this.outer.actions.closeProject) {
                WindowManager.preparingDialog();
                // Visible WebBlenderFrames are counted. When this is the only one,
                // askToCloseProject is used; with two or more, WindowManager.tryToClose closes
                // this window.
                int visibleCount = 0;
                Frame[] frames = Frame.getFrames();
                for (int j = 0; j < frames.length; j++) {
                    if (((frames[j] instanceof WebBlenderFrame)) && (frames[j].isVisible())) {
                        visibleCount++;
                    }
                }
                if (visibleCount == 1) {
                    this.outer.askToCloseProject();
                } else {
                    WindowManager.tryToClose(this.outer, true);
                }
            } else if (source == this.outer.actions.revertProject) {
                WindowManager.preparingDialog();
                try {
                    ((FileDocumentEditor)this.outer.documentManager.getSelectedDocumentEditor()).revertFile();
                }
                catch (Exception ex) {
                    ErrorManager.println(ex);
                }
            } else if (source == this.outer.actions.newThemeProject) {
                WindowManager.preparingDialog();
                if (WebBlenderFrame.count() >= 5) {
                    MessageDialog.showErrorDialog(this.outer.frame, Strings.getDefaultStrings().get("WebBlender.overflow"));
                }
                else {
                    this.outer.openFileList = null;
                    this.outer.chooseTheme();
                }
            } else if (source == this.outer.actions.exportProjectToFile) {
                WindowManager.preparingDialog();
                // The four publish branches pass the same publishing canvases to sitePublisher and
                // differ only in the target.
                this.outer.sitePublisher.publishFile(this.outer.getPublishingCanvases());
            } else if (source == this.outer.actions.exportProjectToFTP) {
                WindowManager.preparingDialog();
                this.outer.sitePublisher.publishFTP(this.outer.getPublishingCanvases());
            } else if (source == this.outer.actions.exportProjectToWebDav) {
                WindowManager.preparingDialog();
                this.outer.sitePublisher.publishWebDav(this.outer.getPublishingCanvases());
            } else if (source == this.outer.actions.exportProjectToZIP) {
                WindowManager.preparingDialog();
                this.outer.sitePublisher.publishZIP(this.outer.getPublishingCanvases());
            } else if (source == this.outer.actions.addPageNew)
            {
                // New pages are throttled. A click counts only when the preview has a canvas and
                // more than addCanvasDelay ms have passed since addCanvasTimer. With a delay of
                // 1000 and a last add at 5000 ms, a click at 5600 ms is ignored. The command is
                // disabled in the toolbar and page menu before the page is added.
                if ((this.outer.preview.getCanvas() != null) && (System.currentTimeMillis() - this.outer.addCanvasTimer > this.outer.addCanvasDelay)) {
                    this.outer.addCanvasTimer = System.currentTimeMillis();
                    this.outer.horizontalToolbar.setEnabled(this.outer.actions.addPageNew, false);
                    MiscAWT.setEnabled(this.outer.pageMenu, this.outer.actions.addPageNew, false);
                    this.outer.addCanvas(true, true);
                }
            } else if (source == this.outer.actions.addPageFile)
            {
                try
                {
                    File file = this.outer.libraryPanel.browseForFile(false);
                    if (file == null) {
                        // In this branch and the two after it, the cancellation exception is
                        // caught by the inner catch and printed, not dropped silently by the outer
                        // catch.
                        throw new UserCancelledException();
                    }
                    this.outer.addCanvas(file);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (source == this.outer.actions.addPageFolder)
            {
                WindowManager.preparingDialog();
                try {
                    File file = MiscFileDialog.openFolderDialog(null, this.outer, null);
                    if (file == null) {
                        throw new UserCancelledException();
                    }
                    this.outer.addCanvas(file);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (source == this.outer.actions.addPageProjectFile)
            {
                WindowManager.preparingDialog();
                try {
                    File file = MiscFileDialog.openFileDialog(null, this.outer, Tech4Learning.getWBFileFilter(), WebBlender.getApplicationName() + Strings.getDefaultStrings().get("fileFiltersFiles"));
                    if (file == null) {
                        throw new UserCancelledException();
                    }
                    this.outer.addCanvas(file);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (source == this.outer.actions.addPageShareProjectFile)
            {
                WindowManager.preparingDialog();
                try {
                    File file = MiscFileDialog.openFileDialog(null, this.outer, Tech4Learning.getWBShareFileFilter(), WebBlender.getApplicationName() + Strings.getDefaultStrings().get("fileFiltersFiles"));
                    if (file == null) {
                        throw new UserCancelledException();
                    }
                    this.outer.addCanvas(file);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (source == this.outer.actions.addPagePics)
            {
                // Sets the flag so that the next picture picked from the browser becomes a page
                // rather than an object on the page.
                this.outer.addPicsImageAsPage = true;
                this.outer.showP4LBrowser();
            } else if (source == this.outer.actions.addRectangle)
            {
                // Nothing is added yet. A 200x200 box without a stroke goes to the preview as the
                // template for shape mode, together with the action that started it.
                VisualBox box = new VisualBox(new Rectangle2D.Float(0.0F, 0.0F, 200.0F, 200.0F), true);
                box.setStrokeActive(false);
                this.outer.preview.setAction(this.outer.actions.addRectangle);
                this.outer.preview.setShapeMode(box);
            } else if ((source == this.outer.actions.addText) || (source == this.outer.actions.whiteboardAddText))
            {
                // ignore repeated clicks within half a second
                long currentTime = System.currentTimeMillis();
                if (currentTime - this.lastAddedText < 500L) {
                    return;
                }
                this.outer.addText();
                this.lastAddedText = System.currentTimeMillis();
            }
            else if ((source == this.outer.actions.addNetcast) || (source == this.outer.actions.whiteboardAddNetcast))
            {
                // This shares lastAddedText with adding text. After a text box added at 10000 ms,
                // a netcast click at 10300 ms returns, because 300 < 500. The time is taken after
                // the add finishes, so the window counts from its end.
                long currentTime = System.currentTimeMillis();
                if (currentTime - this.lastAddedText < 500L) {
                    return;
                }
                this.outer.addNetcast();
                this.lastAddedText = System.currentTimeMillis();
            }
            else if (source == this.outer.actions.addImage)
            {
            } else if ((source == this.outer.actions.addImageFile) || (source == this.outer.actions.addImageMovieFile) || (source == this.outer.actions.whiteboardAddImageMovieFile))
            {
                WindowManager.preparingDialog();
                // The filter is built on first use and kept on the frame. It includes animation
                // files only if DirectShow worked at that moment.
                if (this.outer.addImageOrMovieFilter == null) {
                    if (DSMiddleMan.isDSJavaWorking()) {
                        this.outer.addImageOrMovieFilter = new CombinedFilenameFilter(Tech4Learning.getGraphicImageMovieFileFilter(), VisualAnimationMember.FILE_FILTER, SWFUtilities.getFilenameFilter(), Strings.getDefaultStrings().get("Tech4Learning.SupportedFiles"));
                    }
                    else {
                        this.outer.addImageOrMovieFilter = new CombinedFilenameFilter(Tech4Learning.getGraphicImageMovieFileFilter(), SWFUtilities.getFilenameFilter(), Strings.getDefaultStrings().get("Tech4Learning.SupportedFiles"));
                    }
                }
                File file = MiscFileDialog.openFileDialog(null, this.outer.frame, this.outer.addImageOrMovieFilter, Strings.getDefaultStrings().get("addImageOrMovie"));
                if (file == null) {
                    // Here cancellation goes to the outer catch and is dropped silently. A chosen
                    // file is handled as if it had been picked in the library panel, and the
                    // canvas panel is then returned to NO_MODE.
                    throw new UserCancelledException();
                }
                this.outer.libraryPanel.fileSelected(file.getName(), file, null);
                this.outer.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);
            } else if (source == this.outer.actions.newProject) {
                WindowManager.preparingDialog();
                if (WebBlenderFrame.count() < 5) {
                    this.outer.newProject();
                }
                else {
                    MessageDialog.showErrorDialog(this.outer.frame, Strings.getDefaultStrings().get("WebBlender.overflow"));
                }
            } else {
                if ((source == this.outer.actions.print) || (source == this.outer.actions.printChooser) || (source == this.outer.actions.printCurrent) || (source == this.outer.actions.pageOptions))
                {
                    // The action itself is passed on so that print can tell which of the four
                    // print commands was used.
                    this.outer.print((AbstractAction)source);
                }
                else if (source == this.outer.actions.selectAll) {
                    VisualCanvas canvas = this.outer.getCanvas();
                    int index = 0;
                    DocumentNode[] nodes;
                    if (this.outer.preview.isTreatingCanvasAsObject()) {
                        nodes = new DocumentNode[1 + canvas.getChildCount()];
                        nodes[(index++)] = canvas;
                    } else {
                        nodes = new DocumentNode[canvas.getChildCount()];
                    }
                    for (int i = 0; i < canvas.getChildCount(); i++) {
                        nodes[(index++)] = canvas.getChildAt(i);
                    }
                    this.outer.selectionModel.setSelection(nodes);
                }
                else if (source == this.outer.actions.batchConverterItem) {
                    // The first click creates and stores the dialog. Later clicks reuse it and
                    // make it visible again.
                    if (this.outer.batchConverterDialog == null) {
                        this.outer.batchConverterDialog = SimpleBatchConverter.makeDialog(this.outer, Strings.getDefaultStrings().get("batchConverterTitle"), Strings.getDefaultStrings().get("batchConverterMessage"));
                    } else {
                        this.outer.batchConverterDialog.setVisible(true);
                    }
                }
                else if (source == this.outer.actions.preferences) {
                    this.outer.showPreferences();
                }
                else if (source == this.outer.actions.exportPage) {
                    // Each of the two export commands calls preparingDialog first and then starts
                    // the matching export on the frame.
                    WindowManager.preparingDialog();
                    this.outer.exportPage();
                }
                else if (source == this.outer.actions.exportPages) {
                    WindowManager.preparingDialog();
                    this.outer.exportPages(); }
            }
        }
        catch (UserCancelledException cancelled)
        {
        }
    }
}
