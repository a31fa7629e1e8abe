/*
 * Imports a set of files as new pages of the open document on a background thread. The files are
 * sorted in natural order, and each readable, non-directory file becomes an item. When a theme is
 * set and the file is not a project file, the item is a themed page; otherwise it is an animation,
 * a visual member or a parsed document. Each item then becomes one or more VisualCanvas pages,
 * with their thumbnail states recorded. All pages are added in one call to blender.addCanvas, and
 * the recorded thumbnail states are restored once the action manager has finished. A FeedbackPanel
 * reports progress and can cancel, and the strip repaint and the panel's finish run however the
 * import ends.
 */
package com.t4l.wb;

import com.t4l.NonReportableException;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.FileLabel;
import com.t4l.themes.ThemeReader;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingUtilities;

final class AddCanvasThread extends Thread {
    AddCanvasThread(WebBlenderFrame blender, File files[]) {
        this.blender = blender;
        this.files = files;
    }

    public void run() {
        // With no open canvas this throws before the feedback panel exists, so the finally block
        // below is never reached.
        if (blender.getCanvas() == null)
            throw new NonReportableException(Strings.getDefaultStrings().get("WebBlender.addToAllEditorNoOpenDocsError"));
        // The returned time is discarded.
        System.currentTimeMillis();
        FeedbackPanel feedbackMonitor = blender.showFeedbackMonitor(Strings.getDefaultStrings().get("importingFilesMessage1"), Strings.getDefaultStrings().get("importingFilesTitle"));
        try {
            // Steps are one per file plus one for the final adding step. For 3 files the maximum
            // is 4: progress goes 0, 1, 2 while reading and 3 while adding.
            feedbackMonitor.setMaximum(files.length + 1);
            Vector newCanvases = new Vector();
            Vector newCanvasThumbnailStates = new Vector();
            // Arrays.sort reorders the caller's array in place.
            Arrays.sort(files, new NaturalFileComparator());
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                // Skipped files set no progress and add nothing.
                if (f.isDirectory() || !f.canRead() || FileLabel.INDEX_ICON.equals(f.getName()))
                    continue;
                // Cancellation is checked here, once before each file. The UserCancelledException
                // leaves run, and the finally block still repaints the strip and finishes the
                // panel.
                if (feedbackMonitor.isCancelled())
                    throw new UserCancelledException();
                feedbackMonitor.setNote(Strings.getDefaultStrings().get("importingFilesMessage2", f.getName()));
                feedbackMonitor.setProgress(i);
                // The returned preference manager is not used.
                blender.getDocumentEditor().getPreferenceManager();
                String fname = MiscIO.getFileNameWithoutSuffix(f);
                Object item = null;
                Object audioFromFile = null;
                URL theme = blender.getTheme();
                // Project files skip the theme path even when a theme is set. The ThemeReader is
                // created once and kept on the frame, so later imports reuse it.
                if (theme != null && !Tech4Learning.getWBFileFilter().accept(f.getParentFile(), f.getName())) {
                    if (blender.themeReader == null)
                        blender.themeReader = new ThemeReader();
                    blender.themeReader.setTheme(theme);
                    item = blender.themeReader.getPageCanvas(f, null);
                } else if (!f.isDirectory() && f.canRead() && !f.isHidden()) {
                    try {
                        // Animation formats are tried first, then the member factory (never for
                        // FRVBD files or web projects, whose every page blender.parse reads); its
                        // errors fall through to blender.parse.
                        if (VisualAnimationMember.supportsFile(f)) {
                            // createMember finishes a monitor it is given; this one serves every file.
                            VisualMember m = VisualAnimationMember.createMember(f, blender.getRepaintable(), null);
                            item = m;
                        } else if (!Tech4Learning.getFRVBDFileFilter().accept(f.getParentFile(), f.getName())
                                && !Tech4Learning.getWBFileFilter().accept(f.getParentFile(), f.getName()))
                            try {
                                // Only the first member is used. An empty array or a null first
                                // entry throws inside this block, the exception is swallowed, item
                                // stays null, and blender.parse reads the file instead.
                                VisualMember m[] = VisualMember.createVisualMember(f, feedbackMonitor);
                                item = m[0];
                                audioFromFile = ((VisualMember) item).getValue(AudioUtilities.KEY_AUDIO);
                            } catch (Exception e) {
                            }
                        if (item == null)
                            item = blender.parse(f, feedbackMonitor, false, false);
                        // A parsed single canvas is turned into a member so it can be placed on a
                        // fresh page. Its audio is read before the conversion, and is attached to
                        // the new page further down only when no theme is set.
                        if (item instanceof VisualCanvas) {
                            audioFromFile = ((VisualCanvas) item).getValue(AudioUtilities.KEY_AUDIO);
                            item = ((VisualCanvas) item).convertToVisualMember(true);
                        }
                    } catch (Exception e) {
                        // A UserFriendlyException ends the whole import by leaving run. Any other
                        // error is logged, and only this file is lost.
                        if (e instanceof UserFriendlyException)
                            throw (UserFriendlyException) e;
                        ErrorManager.println(e);
                    }
                }
                // The scroll pane takes the text box's own bounds, so the page layout is
                // unchanged.
                if (item instanceof VisualTextBox) {//Scroll pane the text box
                    Rectangle2D r = ((VisualTextBox) item).getBounds(false, false);
                    VisualScrollPane vsp = VisualScrollPane.create((VisualTextBox) item, false, false, null);
                    vsp.setBounds(r);
                    if (vsp.isVerticalScrollBarCapable())
                        vsp.setVerticalScrollBarVisible(true);
                    item = vsp;
                } else if (item instanceof VisualGroup) //Don't let this group be ungrouped!
                    ((VisualGroup) item).setUngroupable(false);
                // thumbnailSize is never null here, so every thumbnail block runs. The rendered
                // image is checked straight back in, and only the canvas's thumbnail state is
                // recorded.
                Dimension thumbnailSize = new Dimension(100, 100);
                if (item instanceof VisualCanvas) {
                    ((VisualCanvas) item).setName(fname);
                    if (thumbnailSize != null) {
                        BufferedImage image = ((VisualCanvas) item).getThumbnail(null, thumbnailSize, false);
                        ImageUtilities.checkinImage(image);
                    }
                    Object state = ((VisualCanvas) item).getThumbnailState();
                    // States are added in the same order as pages are added to newCanvases, so the
                    // i-th state belongs to vc[i].
                    newCanvasThumbnailStates.add(state);
                    ((VisualCanvas) item).setThumbnailState(state);
                    ((VisualCanvas) item).cache();
                    newCanvases.add(item);
                } else if (item instanceof VisualMember) {
                    VisualMember m = (VisualMember) item;
                    VisualCanvas c;
                    // With a theme, the theme reader builds the page around the member, and audio
                    // read from the file is not attached to it.
                    if (theme != null)
                        c = blender.themeReader.getPageCanvas(m, null, f.getName());
                    else {
                        // Without a theme, a white canvas of the frame's default page size is
                        // made, and the member is fitted to it before it is added.
                        Rectangle2D d = blender.getDefaultPageBounds();
                        c = new VisualCanvas(Color.white, (int) d.getWidth(), (int) d.getHeight(), true);
                        blender.fitMemberOnCanvas(c, m);
                        c.add(m, true);
                        if (audioFromFile != null)
                            c.setValue(AudioUtilities.KEY_AUDIO, audioFromFile);
                    }
                    c.setName(fname);
                    if (thumbnailSize != null) {
                        BufferedImage image = c.getThumbnail(null, thumbnailSize, false);
                        ImageUtilities.checkinImage(image);
                    }
                    Object state = c.getThumbnailState();
                    newCanvasThumbnailStates.add(state);
                    c.setThumbnailState(state);
                    c.cache();
                    newCanvases.add(c);
                } else if (item instanceof VisualCanvasGroup) {
                    // A canvas group adds each of its canvases as a page of its own. Their names
                    // are kept, not replaced by the file name.
                    VisualCanvas c[] = ((VisualCanvasGroup) item).getCanvases();
                    for (int j = 0; j < c.length; j++) {
                        if (thumbnailSize != null) {
                            BufferedImage image = c[j].getThumbnail(null, thumbnailSize, false);
                            ImageUtilities.checkinImage(image);
                        }
                        Object state = c[j].getThumbnailState();
                        newCanvasThumbnailStates.add(state);
                        c[j].setThumbnailState(state);
                        c[j].cache();
                        newCanvases.add(c[j]);
                    }
                }
            }

            // The theme reader is cached once, after every file has been read.
            if (blender.themeReader != null)
                blender.themeReader.cache();
            VisualCanvas vc[] = (VisualCanvas[]) newCanvases.toArray(new VisualCanvas[newCanvases.size()]);
            if (vc.length > 0) {
                feedbackMonitor.setNote(Strings.getDefaultStrings().get("Adding"));
                feedbackMonitor.setProgress(files.length);
                // Thumbnail states are put back only after the action manager has no actions left
                // to finish, pairing each vc[i] with the i-th saved state.
                blender.addCanvas(vc, true, false);
                blender.actionManager.waitForActionsToFinish();
                for (int i = 0; i < vc.length; i++)
                    vc[i].setThumbnailState(newCanvasThumbnailStates.get(i));
                return;
            } else {
                feedbackMonitor.finish();
                // When no file produced a page, the panel is closed and a notice is queued on the
                // event thread. The finally block still finishes the panel again.
                SwingUtilities.invokeLater(new NoSupportedFilesRunnable(this));
                return;
            }
        } finally {
            // The page strip is repainted on the event dispatch thread on every path out of the
            // try, including cancellation and errors.
            MiscAWT.runInEventDispatchThread(true, new RepaintStripRunnable(this));
            feedbackMonitor.finish();
        }
    }

    final WebBlenderFrame blender;
    private final File files[];
}
