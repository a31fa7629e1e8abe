/*
 * A Swing panel that shows and edits one canvas of a WebBlender canvas group, built on the
 * droppable canvas panel. The constructor rewires the inherited controls list: it turns off
 * flipping, substitutes a paint-controls subclass, and appends animation and netcast controls that
 * are polled first on drops. drop flattens whatever was dragged in and routes it by the kind of
 * its first element: canvases become linked thumbnails, folders become new canvases through the
 * frame, files and URLs become members or audio, and anything left over goes to the base class.
 * setCanvas and setMode share the animations list and the audioEntry field, starting or stopping
 * both whenever the canvas or the playback mode changes.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.VisualAnimationControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualNetcastControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTableControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/** WebBlender specialization of the DroppablePanel
 *
 *
 */
public class WebBlenderPreview extends DroppableVisualCanvasPanel {
    /** default key to use to designate when a blank image goes through adjust image */
    public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";

    /**
     * Owning frame; supplies the selection model, canvas group, editing panel and the audio,
     * canvas and document operations that drop and the contextual menu delegate to.
     */
    protected WebBlenderFrame frame;
    /**
     * Same editor passed to the superclass; drop performs the netcast AddAction through its action
     * manager.
     */
    DocumentEditor documentEditor;



    JSlider magnificationSlider;

    /** override isDrawingOutline so that canvases are never outlined and shapes are not outlined while their node handles are showing
     */
    public boolean isDrawingOutline(VisualComponent c) {
        if (c instanceof VisualCanvas)
            return false;
        if (c instanceof VisualShape) {
            // Shape controls are looked up under the key "visual shape controls"; when none is
            // registered, or it is inactive, the decision falls through to the superclass.
            VisualShapeControls vsc = (VisualShapeControls) getDocumentEditor().get("visual shape controls", null);
            if (vsc != null && vsc.isActive())
                return false;
        }
        return super.isDrawingOutline(c);
    }

    /** overidden to disallow dropping during playback
     */
    public boolean isDropEnabled() {
        // The superclass is asked first, so a drop it disables stays disabled; playback mode then
        // refuses drops it would allow.
        if (!super.isDropEnabled())
            return false;
        if (getMode() == PLAYBACK_MODE)
            return false;

        return true;
    }

    /** turn on / off show node handles controls */
    public void setShowNodeHandles(boolean b) {
        // The selection is repainted both before and after the toggle, so the area under the old
        // handles and under the new ones is requested.
        getRepaintable().repaint(frame.selectionModel.getSelection());
        VisualComponentControls[] allControls = getVisualComponentControls();
        for (int index = 0; index < allControls.length; index++) {
            // Every VisualShapeControls in the list is toggled, not just the first one found.
            if (allControls[index] instanceof VisualShapeControls)
                ((VisualShapeControls) allControls[index]).setActive(b);
        }
        getRepaintable().repaint(frame.selectionModel.getSelection());
    }

    /** turn on / off paint handles controls */
    public void setShowPaintHandles(boolean b) {
        // Same pattern as setShowNodeHandles; the WebBlenderVisualPaintControls put in by the
        // constructor is a VisualPaintControls, so it is toggled too.
        getRepaintable().repaint(frame.selectionModel.getSelection());
        VisualComponentControls[] allControls = getVisualComponentControls();
        for (int index = 0; index < allControls.length; index++) {
            if (allControls[index] instanceof VisualPaintControls)
                ((VisualPaintControls) allControls[index]).setActive(b);
        }
        getRepaintable().repaint(frame.selectionModel.getSelection());
    }

    /**
     * Order matters: super(docEditor) builds the controls list that the loop below edits, and
     * frame must be set before the window listener is attached to it.
     */
    public WebBlenderPreview(WebBlenderFrame frame, DocumentEditor docEditor) {
        super(docEditor);
        this.documentEditor = docEditor;
        this.frame = frame;


        // The popup runnable shows the contextual menu over this content panel, using panel
        // coordinates.
        this.contents = getContentPanel();

        // modify the list of visual component controls that are installed
        for (int i = 0; i < controls.size(); i++) {

            // Entries are changed or replaced in place with setElementAt, so each keeps its
            // position; drop polls controls from last to first, so position sets priority.
            if (controls.get(i) instanceof VisualTransformControls) {
                VisualTransformControls vtc = (VisualTransformControls) controls.get(i);
                vtc.setFlippingSupported(false);        // prevent flipping contents
            } else

                if (controls.get(i) instanceof VisualPaintControls) {
                    // The substitute hides paint handles whenever a canvas is the leading
                    // selection.
                    controls.setElementAt(new WebBlenderVisualPaintControls(this, this, getDocumentEditor()), i);
                }
        }

        // Appended at the end, these two are the first controls asked when drop polls the list in
        // reverse.
        controls.add(new VisualAnimationControls(this, getDocumentEditor()));
        controls.add(new VisualNetcastControls(this, getDocumentEditor()));

        setTreatingCanvasAsObject(true);
        setClippingCanvas(true);
        setDragAlpha(1f);
        setRulerUnits(6);
        // The same string that getDefaultBehavior returns when no preference can be read.
        setForcedZoom("ZOOM TO FIT");
        setScrollbarVisible(false);
        setBorder(BorderFactory.createLoweredBevelBorder());
        // Called on the class rather than on an instance, so this setting is not limited to this
        // panel.
        VisualShapeControls.setAddingPointsEnabled(false);

        // Requires paint controls registered under "visual paint controls"; they start inactive
        // until setShowPaintHandles turns them on.
        VisualPaintControls vpc = (VisualPaintControls) docEditor.get("visual paint controls", null);
        vpc.setActive(false);

        // Closing the frame pauses, rather than stops, the animations collected for the current
        // canvas.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                pauseAnimations();
            }
        });
        setClippingCanvas(true);


    }


    /**
     * One popup reused for every request; showContextualMenu empties and refills it each time.
     */
    JPopupMenu contextualMenu = new JPopupMenu();
    JPanel contents;
    /**
     * Filled lazily from the frame's editing panel on the first menu request, then reused.
     */
    Editor[] editors;

    /** display the contextual menu at a given position
     *
     * @param mode the current mode
     * @param c the component the menu is shown for; the current canvas is used if this is null
     * @param mouseLoc the point where the mouse is located
     * @return true if the request was handled
     */
    public boolean showContextualMenu(int mode, VisualComponent c, Point mouseLoc) {
        // A null component stands for a click on empty space, so the menu is built for the frame's
        // current canvas; with no canvas either, nothing is handled.
        if (c == null)
            c = frame.getCanvas();

        if (c == null)
            return false;

        // A popup already on screen counts as handled and is not rebuilt.
        if (isPopupVisible())
            return true;

        // the object editors are fetched once and reused afterwards
        if (editors == null)
            editors = frame.editingPanel.getObjectEditors();

        // The menu is emptied before the playback check, so in playback the request is reported
        // handled and no menu appears.
        contextualMenu.removeAll();

        if (getMode() == PLAYBACK_MODE)
            return true;

        // check the spell checker for contextual options to add first
        for (int index = 0; index < editors.length; index++) {
            // Spell-check suggestions are added only for unlocked components. Because the general
            // editors below run only while the menu is still empty, any suggestion replaces the
            // regular items.
            if (editors[index] instanceof SpellCheckEditor && !c.isLocked())
                ((SpellCheckEditor) editors[index]).updateContextualMenuSuggestions(contextualMenu, c, transformToAbstract(mouseLoc));
        }

        // Right-clicking an unselected component makes it the single selection, while a click
        // inside an existing multiple selection keeps it, so menu items act on what is selected.
        SelectionModel selection = getSelectionModel();
        if (!selection.contains(c))
            selection.setSingleSelection(c);


        if (contextualMenu.getComponentCount() == 0) {
            for (int index = 0; index < editors.length; index++) {
                // Compound editors are expanded one level into their sub-editors. Each editor or
                // sub-editor adds items only when shouldShow is true, and gets the mouse point
                // converted to canvas coordinates.
                if (editors[index] instanceof CompoundObjectEditor) {
                    Editor[] subEditors = ((CompoundObjectEditor) editors[index]).getEditors();
                    for (int i = 0; i < subEditors.length; i++) {
                        if (subEditors[i].shouldShow())
                            subEditors[i].updateContextualMenu(contextualMenu, c, transformToAbstract(mouseLoc));
                    }
                }
                else
                    if (editors[index].shouldShow())
                        editors[index].updateContextualMenu(contextualMenu, c, transformToAbstract(mouseLoc));
            }
        }

        // The menu is sized now, but showing is deferred with invokeLater so it appears after the
        // current event finishes; true is returned at once.
        if (contextualMenu.getComponentCount() > 0) {
            contextualMenu.setSize(contextualMenu.getPreferredSize());
            Runnable runnable = new ShowContextualMenuRunnable(mouseLoc);
            SwingUtilities.invokeLater(runnable);
            return true;
        } else
            return false;
    }

    /**
     * Carries the untransformed mouse point and shows the shared popup over the content panel when
     * run.
     */
    class ShowContextualMenuRunnable implements Runnable {
        Point mouseLoc;
        public ShowContextualMenuRunnable(Point p) {
            mouseLoc = p;
        }
        public void run() {
            contextualMenu.show(contents, mouseLoc.x, mouseLoc.y);
        }
    }


    /** recursive method that flattens the found objects array
     */
    private static Object[] flatten(Object[] array) {
        // The first pass counts non-null leaves and rewrites nested arrays in place, unwrapping
        // any of length one. For {a, {b}, null} the array becomes {a, b, null} with a count of 2;
        // for {a, {b, c}} it becomes {a, {b, c}} with a count of 3.
        int ctr = 0;
        for (int index = 0; index < array.length; index++) {
            if (array[index] instanceof Object[]) {
                Object[] t = (Object[]) array[index];
                t = flatten(t);
                if (t.length == 1)
                    array[index] = t[0];
                else
                    array[index] = t;
                ctr += t.length;
            }
            else if (array[index] != null)
                ctr++;
        }
        // When the count equals the length (no nulls, and every nested array had one element), the
        // mutated input itself is returned without copying.
        if (ctr == array.length)
            return array;
        // The second pass copies leaves in order and drops nulls: {a, b, null} gives {a, b}, {a,
        // {b, c}} gives {a, b, c}, and an empty nested array contributes nothing.
        Object[] t = new Object[ctr];
        ctr = 0;
        for (int index = 0; index < array.length; index++) {
            if (array[index] instanceof Object[]) {
                Object[] z = (Object[]) array[index];
                for (int j = 0; j < z.length; j++)
                    t[ctr++] = z[j];
            }
            else if (array[index] != null)
                t[ctr++] = array[index];
        }
        return t;
    }


    /** called when an object has been dropped on this panel, a null return value designates
     that something has already happened and that another attempt at dropping will not occur
     */
    public VisualMember[] drop(Object[] obj, Point p, int dropAction, FeedbackMonitor fm) throws Exception {
        // With a null point, p2 stays null and is still passed to getComponentAtPoint.
        Point2D p2 = null; // can be null during thumbnail creation
        if (p != null)
            p2 = transformToAbstract(p);

        // The component under the drop point; the file branch uses it only to detect a netcast
        // target.
        VisualComponent dropObject = getComponentAtPoint(p2, false, false);

        // Sort of a hack for handling many different cases here, but this allows us to handle recursive cases.
        obj = flatten(obj);

        // check to see if the object being dropped is a canvas
        if (obj[0] instanceof VisualCanvas) {
            // Each dropped canvas is turned into thumbnail image members linked to it; elements
            // that yield nothing are skipped.
            Vector v = new Vector();

            for (int i = 0; i < obj.length; i++) {
                VisualMember m[] = linkedVisualMember(obj[i]);

                if (m != null && m.length > 0) {
                    for (int index = 0; index < m.length; index++)
                        v.add(m[index]);
                }
            }

            // Only when some members were produced does obj switch to them, so the checks below
            // and finally super.drop place them like any dropped member. Otherwise the canvases
            // themselves go on to the base class.
            if (v.size() > 0) {
                obj = v.toArray();

                // allow the flow to continue.
            }
        }

        // Every branch decides on obj[0] alone; here only that first shape is rescaled before the
        // base class places the whole array.
        if (obj[0] instanceof VisualShape) {
            VisualShape shape = (VisualShape) obj[0];

            rescaleVisualMember(shape);

            // normal behavior for shapes.. just fall through
        }

        // user dropped a file
        else if (obj[0] instanceof File) {
            // folderFiles gathers folder contents and loose files in drop order; needToReturn
            // records that at least one folder was dropped.
            Vector folderFiles = new Vector();
            boolean folderMessage = false;
            boolean needToReturn = false;

            // if it's a folder, get the contained files and pass them on to the
            // frame for entry into the documents...
            for (int i = 0; i < obj.length; i++) {
                File file = (File) obj[i];

                // A folder is expanded one level; its subfolders are not descended into.
                if (file.isDirectory()) {
                    // get folder contents
                    File []list = file.listFiles();
                    // listFiles yields null when the folder cannot be read, which is then handled
                    // as an empty folder.
                    if (list == null)
                        list = new File[0];

                    // sort using a "Natural" case insensitive comparitor
                    Arrays.sort(list, new NaturalFileComparator(true));

                    // An empty folder, or one with no supported files, aborts the whole drop with
                    // an error, even if other dropped items were usable.
                    if (list.length == 0) {
                        MessageDialog.showErrorDialog(frame, Strings.getDefaultStrings().get("FolderEmpty"));
                        return null;
                    }

                    // get list of graphic images or text files..
                    Vector fileList = new Vector();

                    // Only regular files accepted by the graphic-image filter or the text-file
                    // filter are kept, already in natural case-insensitive order.
                    for (int j = 0; j < list.length; j++)
                        if (list[j].isFile() && (Tech4Learning.getGraphicImageFileFilter().accept(list[j].getParentFile(), list[j].getName()) || Tech4Learning.getTextFileFilter().accept(list[j].getParentFile(), list[j].getName())))
                            fileList.add(list[j]);

                    if (fileList.size() == 0) {
                        MessageDialog.showErrorDialog(frame, Strings.getDefaultStrings().get("NoSupportedFiles"));
                        return null;
                    }

                    // The confirmation is asked once per drop, at the first folder; later folders
                    // reuse that answer.
                    if (!folderMessage) {
                        folderMessage = true;

                        StringBuffer message = new StringBuffer();
                        message.append(Strings.getDefaultStrings().get("WebBlenderPreview.DropFolderMessage"));
                        message.append("\n\n");
                        message.append(Strings.getDefaultStrings().get("WebBlenderPreview.DropFolderMessageOption"));

                        int choice = MessageDialog.showDialog(frame, Strings.getDefaultStrings().get("WebBlenderPreview.DropFolderMessageTitle"),
                                MessageDialog.WARNING_ICON, message.toString(), null, MessageDialog.interpretOptions(MessageDialog.NO_YES_OPTIONS), null, null, null, true);

                        // Any choice other than 1 cancels the whole drop.
                        if (choice != 1)
                            return null;
                    }

                    for (int index = 0; index < fileList.size(); index++)
                        folderFiles.add(fileList.elementAt(index));

                    needToReturn = true;
                } else
                    folderFiles.add(file);
            }

            // With any folder present, all gathered files become canvases through the frame, and
            // null is returned so no further drop attempt is made.
            if (needToReturn && folderFiles.size() > 0) {
                frame.addCanvas(
                        (File[]) folderFiles.toArray(new File[folderFiles.size()]));

                return null;
            }

            // From here on needToReturn records that a WebBlender document or template was opened.
            needToReturn = false;

            Vector ret = new Vector();
            for (int k = 0; k < obj.length; k++) {
                File file = (File) obj[k];


                String suffix = MiscIO.getSuffix(file.getName());

                // A document or template is opened instead of placed. The loop then returns after
                // this file with whatever ret holds, so for [a.png, doc, b.png] only a.png's
                // member comes back and b.png is not handled.
                if (suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_FILE) || suffix.equalsIgnoreCase(Tech4Learning.WEBBLENDER_TEMPLATE)) {
                    frame.open(file);
                    needToReturn = true;
                } else if (dropObject instanceof VisualNetcast) {

                    // try to drop items onto netcasts
                    try {
                        // The file becomes an episode inserted at position 0 of the netcast's
                        // channel; success ends the drop with an empty array, and a failure is
                        // printed and leaves this file without a member.
                        VisualNetcastEpisode episode = new VisualNetcastEpisode(file);

                        AddAction action = new AddAction(documentEditor, ((VisualNetcast) dropObject).getChannel(), episode, 0, false, 0);
                        documentEditor.getActionManager().perform(action);
                        return new VisualMember[0];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (WebBlender.SUPPORTED_AUDIO_FILES.accept(file)) {
                    // A name stored under "name" in DRAG_HASHTABLE overrides the file name. The
                    // table is cleared either way, so a stale name cannot be reused by a later
                    // drag.
                    String name = file.getName();

                    String key_name = (String) VisualMember.DRAG_HASHTABLE.get("name");
                    VisualMember.DRAG_HASHTABLE.clear();
                    if (key_name != null) {
                        name = key_name;
                    }
                    if (frame.addAudio(file, name)) {
                        return new VisualMember[0];
                    }
                } else if (!file.isDirectory()) {
                    // Creation failures are swallowed and handled like an empty result.
                    VisualMember[] members = null;
                    try {
                        members = VisualMember.createVisualMember(file, null, frame);
                    } catch (Exception e) {}
                    // The fallback is a text box named after the file, linked to it and wrapped in
                    // a scroll pane. thumbs.db and dot-prefixed names get nothing, which leaves
                    // members null.
                    if (members == null || members.length == 0) {
                        String n = file.getName();
                        if (!n.equalsIgnoreCase("thumbs.db") && !n.startsWith(".")) {
                            VisualTextBox box = new VisualTextBox(n, false);
                            box.setLink(file);
                            VisualMember m = VisualScrollPane.create(box, false, false, null);
                            members = new VisualMember[] { m };
                        }
                    }

                    //This is so that images and all other visual members will
                    //have the same look and feel as that of text controls;
                    if (members != null && members.length > 0) {
                        // Text boxes are wrapped in scroll panes, with the vertical bar shown when
                        // the pane supports one; groups get setUngroupable(false).
                        for (int index = 0; index < members.length; index++) {
                            if (members[index] instanceof VisualTextBox) {
                                VisualScrollPane vsp = VisualScrollPane.create(members[index], false, false, null);
                                if (vsp.isVerticalScrollBarCapable())
                                    vsp.setVerticalScrollBarVisible(true);
                                members[index] = vsp;
                            } else if (members[index] instanceof VisualGroup)
                                ((VisualGroup) members[index]).setUngroupable(false);
                        }
                    }

                    if (members != null) {
                        // Controls are polled from last to first, so the appended animation and
                        // netcast controls go first. The first that accepts ends the drop with an
                        // empty array; the table controls are asked after all of them.
                        VisualComponentControls[] allControls = getVisualComponentControls();
                        for (int index = allControls.length - 1; index >= 0; index--) {
                            if (allControls[index].drop(obj, members, p, dropAction)) {
                                return new VisualMember[0];
                            }
                        }

                        VisualTableControls vtc = VisualTableControls.get(this);
                        if (vtc.drop(obj, members, p, dropAction))
                            return new VisualMember[0];
                    }

                    // Only the first member created from each file is kept.
                    if (members != null && members.length > 0) {
                        ret.add(members[0]);
                    }
                }

                // Checked after every file, so the return happens at the file that opened a
                // document.
                if (needToReturn) {
                    VisualMember[] v = (VisualMember[]) ret.toArray(new VisualMember[ret.size()]);
                    for (int index = 0; index < v.length; index++) {
                        if (v[index] instanceof VisualGroup) {
                            ((VisualGroup)v[index]).setUngroupable(false);
                        }
                    }
                    return v;
                }
            }

            //if no file needed to return.. then return all the objects created
            if (ret.size() > 0) {

                // When no document was opened, all collected members are returned, each group
                // first marked with setUngroupable(false).
                VisualMember[] v = (VisualMember[]) ret.toArray(new VisualMember[ret.size()]);
                for (int k = 0; k < v.length; k++) {
                    if (v[k] instanceof VisualGroup)
                        ((VisualGroup)v[k]).setUngroupable(false);
                }
    return v;
            }


            // Nothing was produced from the files, so the flattened array goes to the base class.
            return super.drop(obj, p, dropAction, fm);

        } else if (obj[0] instanceof URL) {    // handle urls
            // Only the first URL is handled; any others in the array are ignored by this branch.
            URL url = (URL) obj[0];

            String ext = MiscIO.getSuffix(url.getFile());
            // Audio is recognised by the URL's file suffix. For a path ending in .../song.mp3, the
            // member name becomes "song" unless the drag table supplies one.
            if (WebBlender.SUPPORTED_AUDIO_FILES.acceptsExtension(ext)) {
                try {
                    // determine the type of the file
                    String type = MiscIO.getFileType(url, true);

                    String s = url.toString();
                    String name = s.substring(s.lastIndexOf("/") + 1);

                    // remove the extension
                    name = MiscIO.getFileNameWithoutSuffix(name);

                    // A temporary file of the detected type receives the download; a feedback
                    // monitor is created when the caller supplied none.
                    File file = FileManager.createTempFile(null, name, type, true);
                    if (null == fm) {
                        fm = getApplicationFrame().showFeedbackMonitor(
                                Strings.getDefaultStrings().get("DroppablePanel.DropMessage"),
                                Strings.getDefaultStrings().get("DroppablePanel.DropTitle"));
                    }
                    MiscIO.downloadURL(url, file, fm);
                    // Cancelling the download finishes the monitor and propagates
                    // UserCancelledException; any other exception is swallowed and the drop falls
                    // through to the base class.
                    if (fm != null && fm.isCancelled()) {
                        fm.finish();
                        throw new UserCancelledException();
                    }
                    fm.finish();

                    // Same drag-table name override and clearing as for audio files.
                    String key_name = (String) VisualMember.DRAG_HASHTABLE.get("name");
                    VisualMember.DRAG_HASHTABLE.clear();
                    if (key_name != null) {
                        name = key_name;
                    }
                    if (frame.addAudio(file, name)) {
                        return new VisualMember[0];
                    }
                } catch (UserCancelledException uce) {
                    throw uce;
                } catch (Exception e) {
                } finally {
                    if (null != fm) {
                        fm.finish();
                    }
                }
            }
            else {
                // Non-audio URLs always run under a feedback monitor, the caller's or a new one,
                // which is finished on each path out of this block.
                if (null == fm) {
                    fm = getApplicationFrame().showFeedbackMonitor(
                            Strings.getDefaultStrings().get("DroppablePanel.DropMessage"),
                            Strings.getDefaultStrings().get("DroppablePanel.DropTitle"));
                }
                VisualMember[] members = null;
                Vector ret = new Vector();
                try {
                    // Cancellation propagates; other failures leave members null and lead to the
                    // link text box below.
                    members = VisualMember.createVisualMember(url, fm, frame);
                } catch (UserCancelledException uce) {
                    throw uce;
                } catch (Exception e) {
                }

                if (members != null) {      // maybe they dropped a file in a different drop area
                    VisualComponentControls[] allControls = getVisualComponentControls();
                    // Same reverse polling of the controls, then the table controls, as for
                    // dropped files; acceptance finishes the monitor and ends the drop.
                    for (int index = allControls.length - 1; index >= 0; index--) {
                        if (allControls[index].drop(obj, members, p, dropAction)) {
                            fm.finish();
                            return new VisualMember[0];
                        }
                    }

                    VisualTableControls vtc = VisualTableControls.get(this);
                    if (vtc.drop(obj, members, p, dropAction)) {
                        fm.finish();
                        return new VisualMember[0];
                    }
                }

                // As with files, only the first created member is used.
                if (members != null && members.length > 0)
                    ret.add(members[0]);

                else {
                // The fallback text box is named after the last path segment without its suffix
                // and linked to the full URL string.
                String s = url.toString();
                String name = s.substring(s.lastIndexOf("/") + 1);

                // remove the extension
                name = MiscIO.getFileNameWithoutSuffix(name);

                // Matching names produce no member, so ret stays empty and the drop reaches the
                // base class.
                if (name.equalsIgnoreCase("thumbs.db") || name.startsWith(".")) {
                } else {
                    VisualTextBox box = new VisualTextBox(name, false);
                    box.setLink(s);
                    VisualMember m = VisualScrollPane.create(box, false, false, null);
                    ret.add(m);
                }
                }

                fm.finish();


                // Groups are marked with setUngroupable(false) before the members are returned.
                if (ret.size() > 0) {
                    VisualMember[] v = (VisualMember[]) ret.toArray(new VisualMember[ret.size()]);

                    for (int i=0; i<v.length; i++) {
                        if (v[i] instanceof VisualGroup)
                            ((VisualGroup) v[i]).setUngroupable(false);
                    }
                    return v;
                }
            }
        }

        // Shapes, converted canvases, anything not recognised, and file or URL drops that produced
        // no members all end up in the base implementation.
        return super.drop(obj, p, dropAction, fm);
    }

    /** This will rescale a VisualMember using the magnification factor.
     *  This is needed for any object dropped into the WebBlender Preview
     *  panel */
     public void rescaleVisualMember(VisualMember shape) {
         // Only members carrying the transient value "RescaleToMagnify" under "Rescale" are
         // changed.
         Object temp = shape.getTransientValue("Rescale");
         if ("RescaleToMagnify".equals(temp)) {
             Rectangle2D oldBounds = shape.getBounds();
             // The width and height are divided by the magnification while the top-left corner is
             // kept. At magnification 2, bounds of 100×50 at (10,20) become 50×25 at (10,20),
             // applied as the transform that maps the old bounds onto the new ones.
             Rectangle2D newBounds = new Rectangle2D.Double(oldBounds.getX(), oldBounds.getY(), oldBounds.getWidth() / getMagnification(), oldBounds.getHeight() / getMagnification());
             shape.transform(AffineTransformUtils.createTransform(oldBounds, newBounds));
         }
     }

    /** called when a canvas is dropped, a preview image will be taken and from that a link will be created from it.
     * @param obj Object being dropped
     * @return an member of the dropped object...if obj is not a Canvas, this returns null
     */
    private VisualMember[] linkedVisualMember(Object obj) {
        if (obj != null && obj instanceof VisualCanvas) {
            VisualCanvas vc = (VisualCanvas) obj;
            // The thumbnail fits a 150×150 box and keeps the canvas's aspect ratio.
            int imagewidth = 150;
            int imageheight = 150;

            int size = Math.min(imagewidth, imageheight);

            Rectangle dstRect = new Rectangle(0, 0, imagewidth, imageheight);
            BufferedImage preview = null;
            try {

                AffineTransform scaleTransform = new AffineTransform();

                Rectangle2D bounds = vc.getBounds();
                // The ratio uses the larger side. A 600×400 canvas gives 150/600 = 0.25 and a
                // 150×100 image.
                double ratio = (float) size / Math.max(bounds.getWidth(), bounds.getHeight());
                scaleTransform.scale(ratio, ratio);

                imagewidth = (int) (bounds.getWidth() * ratio);
                imageheight = (int) (bounds.getHeight() * ratio);

                preview = new BufferedImage(imagewidth, imageheight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = (Graphics2D) preview.getGraphics();

                AffineTransform oldT = g.getTransform();
                AffineTransform newT = new AffineTransform(oldT);
                newT.concatenate(scaleTransform);

                // Canvas bounds are mapped through the scaled transform and back through the
                // inverse of the original one, giving the scaled outline in the original space. It
                // is drawn after that transform is restored, as a 3-pixel black border.
                Shape shape = newT.createTransformedShape(bounds);
                shape = oldT.createInverse().createTransformedShape(shape);
                g.setTransform(newT);
                // setClip is set after the scaling transform, so it is read in canvas coordinates
                // and limits painting to the canvas area.
                g.setClip(bounds);

                vc.paint(g, false);
                g.setTransform(oldT);
                g.setColor(Color.black);
                g.setStroke(new BasicStroke(3));
                g.draw(shape);
            } catch (NoninvertibleTransformException e) {
                e.printStackTrace();
            }
            if (preview == null)
                return null;

            try {
                // Every created member links to the canvas as another page and takes the canvas's
                // name.
                VisualMember[] members = VisualMember.createVisualMember(preview, null);
                for (int i = 0; i < members.length; i++) {
                    members[i].setLinkType(Links.LINK_ANOTHERPAGE);
                    members[i].setLink(vc);
                    members[i].setName(vc.getName());
                }
                return members;
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /** returns the default behavior when dropping items on the panel
     *
     * @return the zoom preference, or "ZOOM TO FIT" if it can't be read
     */
    public String getDefaultBehavior() {

        // Any Throwable, including a missing editor or preference manager, falls back to "ZOOM TO
        // FIT".
        try {
            return frame.getDocumentEditor().getPreferenceManager()
                .getString("WebBlender.defaultZoom", "ZOOM TO FIT");
        }
        catch (Throwable t) {
            // nothing chosen by user, return f2f
            return "ZOOM TO FIT";
        }
    }

    /**
     * With no canvas, 100 is returned so the panel still has a non-zero size.
     */
    public int getContentsHeight() {
        VisualCanvas c = getCanvas();
        if (c == null)
            return 100;
        return c.getHeight();
    }

    public int getContentsWidth() {
        VisualCanvas c = getCanvas();
        if (c == null)
            return 100;
        return c.getWidth();
    }

    public void setMode(int mode) {
        // Setting the current mode again returns early, so animations and sound are not restarted.
        if (getMode() == mode) {
            return;
        }
        super.setMode(mode);
        // Animations are stopped and the list emptied before switching. Playback then rebuilds the
        // list from the current canvas and starts it along with the sound.
        clearRepaintables();
        if (mode == PLAYBACK_MODE) {
            startAnimations();
            playSound();
        } else {
            stopAnimations();
            stopSound();
        }
    }

    public boolean isConstrainingGuidesToContents() {
        return true;
    }

    /**
     * Only canvases of the frame's own document are shown; a canvas from another document root is
     * replaced by the first canvas of the frame's group.
     */
    public void setCanvas(VisualCanvas canvas) {
        if (canvas != null) {
            // We're only working on WebBlender documents, right?  No interactive text for us!
            DocumentNode root = canvas.getDocument().getRoot();
            if (root != frame.getGroup()) {
                // Get first canvas of this frame's group instead
                canvas = frame.getGroup().getCanvas(0);
            }
        }
        // Checked after the substitution, so asking again for a foreign canvas that maps to the
        // current one does nothing.
        if (getCanvas() == canvas)
            return;
        // The old canvas's animations and audio are stopped and dropped before the switch.
        clearRepaintables();
        clearSound();
        try {
            // A 50 ms pause; if interrupted, the thread yields instead.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.yield();
        }
        if (canvas != null) {
            // Unlock canvas while setting it into the preview
            boolean locked = canvas.isLocked();
            // The lock state is saved, cleared for the set-up below, and restored afterwards, so
            // the canvas ends with the lock it had.
            canvas.setLocked(false);

            canvas.setUnits(getRulerUnits());
            Dimension size = new Dimension(canvas.getWidth(), canvas.getHeight());
            // The maximum size is the canvas's own width and height.
            setMaximumSize(size);
            super.setCanvas(canvas);
            canvas.setConstrainingChildren(true);
            // Cleared again after the superclass set-up; then the new canvas's animated members
            // are collected, its audio loaded, and both started or stopped according to the mode.
            clearRepaintables();
            clearSound();
            setRepaintables(canvas, getRepaintable());
            setSound(canvas);
            // Reset locked status
            canvas.setLocked(locked);
            if (getMode() == PLAYBACK_MODE) {
                startAnimations();
                playSound();
            } else {
                stopAnimations();
                stopSound();
            }
        } else {
            super.setCanvas(canvas);
        }
    }

    /**
     * Animated members of the current canvas. setRepaintables fills it, clearRepaintables empties
     * it, and start, stop and pause walk it.
     */
    Vector animations = new Vector();

    public void clearRepaintables() {
        stopAnimations();
        animations.clear();
    }

    /**
     * Walks the node tree depth first and appends without clearing, so callers clear first to
     * avoid duplicates, as startAnimations and setCanvas do.
     */
    public void setRepaintables(DocumentNode node, Repaintable repaintable) {
        int count = node.getChildCount();
        for (int i = 0; i < count; i++) {
            DocumentNode child = node.getChildAt(i);
            if (child instanceof VisualAnimationMember) {
                ((VisualAnimationMember) child).setRepaintable(repaintable);
                animations.add(child);
            }
            // Recursion reaches members nested in groups at any depth.
            if (child.getChildCount() > 0)
                setRepaintables(child, repaintable);
        }
    }

    /**
     * The list is rebuilt from the current canvas on each start, so members added since setCanvas
     * are included; only autoplay members are started.
     */
    public void startAnimations() {
        clearRepaintables();
        setRepaintables(getCanvas(), getRepaintable());
        for (int i = 0; i < animations.size(); i++)
            if (((VisualAnimationMember) animations.get(i)).isAutoplay())
                ((VisualAnimationMember) animations.get(i)).start();
    }

    public void stopAnimations() {
        for (int i = 0; i < animations.size(); i++)
            ((VisualAnimationMember) animations.get(i)).stop();
    }

    /**
     * Used by the frame's window-closing listener.
     */
    public void pauseAnimations() {
        for (int i = 0; i < animations.size(); i++)
            ((VisualAnimationMember) animations.get(i)).pause();
    }

    /** called by setCanvas to set the sound for this canvas */
    public void setSound(VisualCanvas canvas) {

        // The value under KEY_AUDIO must be an AudioEntry or null; null means the canvas has no
        // sound. A previous entry is stopped before being replaced.
        Object obj = canvas.getValue(AudioUtilities.KEY_AUDIO);
        if (audioEntry != null) {
            clearSound();
        }
        audioEntry  = (AudioEntry)obj;
    }

    /**
     * The current canvas's sound, shared by play, stop and clear and read again by the deferred
     * play runnable.
     */
    AudioEntry audioEntry = null;

    /** play the sound for the current frame */
    public void playSound() {
        // The entry is reloaded from the current canvas on every play and stopped before
        // replaying.
        setSound(getCanvas());

        if (audioEntry != null) {
            audioEntry.stop();

            // Runs later on the event thread and reads the field at that point, so a clearSound in
            // between means nothing plays. The time passed to play is 250 ms after the runnable
            // runs.
            Runnable r = new Runnable() {
                public void run() {
                    if (audioEntry != null) {
                        audioEntry.play(false, System.currentTimeMillis() + 250);
                    }
                }
            };
            SwingUtilities.invokeLater(r);
        }
    }

    /** stop the sound for the current frame */
    public void stopSound() {
        // A null entry, meaning the canvas has no sound, is a no-op.
        if (null != audioEntry) {
            audioEntry.stop();
        }
    }

    /** clear the sounds sounds */
    public void clearSound() {
        // Stops the entry and then forgets it, so a later stop or play does not touch it again
        // until setSound or playSound loads one.
        stopSound();
        audioEntry = null;
    }

    /**
     * Set by setFullScreen; while true, paintContents paints the canvas directly instead of using
     * the superclass.
     */
    boolean fullscreenMode = false;
    Transferable cachcetf;

    /**
     * The support check only prints a message; in both cases the code goes on to place this panel
     * in a new black Frame on the default screen's configuration and to make a Window owned by
     * that frame the device's full-screen window.
     */
    public void setFullScreen(boolean b) {
        GraphicsEnvironment ge = GraphicsEnvironment
                                 .getLocalGraphicsEnvironment();
        GraphicsDevice gs = ge.getDefaultScreenDevice();
        if (gs.isFullScreenSupported())
            System.out.println("Fullscreen is supported");
        else
            System.out.println("Fullscreen is NOT supported");
        Frame fsframe = new Frame(gs.getDefaultConfiguration());
        fsframe.setBackground(Color.black);
        fsframe.add(this, BorderLayout.CENTER);
        Window win = new Window(fsframe);
        win.pack();
        gs.setFullScreenWindow(win);
        fullscreenMode = true;

        win.validate();
    }

    public boolean isFullscreen() {
        return fullscreenMode;
    }

    protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
        // Outside full screen, painting is left entirely to the superclass.
        if (!isFullscreen()) {
            super.paintContents(g, screenTransform, abstractTransform, bounds);
        } else {
            VisualCanvas canvas = getCanvas();
            Rectangle canvasBounds = canvas.getRectangle();

            Paint fill = canvas.getFill();
            // The checkerboard is drawn under canvases whose fill is not opaque or is inactive.
            if (fill.getTransparency() != Transparency.OPAQUE || !canvas.isFillActive()) {
                // FIXME: have to check current preferences for checkered fill color rather than hardcode to lightGray / white

                if (checkerFill == null) {
                    // Built once and cached: a tile twice the checker size, light gray with white
                    // top-left and bottom-right squares. With a size of 8, the tile is 16×16.
                    BufferedImage bi = ImageUtilities.checkoutImage(transparentCheckerSize * 2, transparentCheckerSize * 2);
                    Graphics2D checkerG = bi.createGraphics();
                    checkerG.setColor(Color.lightGray);
                    checkerG.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                    checkerG.setColor(Color.white);
                    checkerG.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
                    checkerG.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
                    checkerG.dispose();
                    checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
                }
                // The checkerboard is filled in screen space over the canvas bounds, then the
                // abstract transform is restored for the canvas paint.
                g.setTransform(screenTransform);
                g.setPaint(checkerFill);
                Rectangle2D checkerBounds = transformToScreen(canvasBounds);
                g.fill(checkerBounds);
                g.draw(checkerBounds);
                g.setTransform(abstractTransform);
            }
            // In playback the rendering hint asks for the canvas to be painted without controls.
            if (getMode() == PLAYBACK_MODE)
                g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
            canvas.paint(g, true);
        }
    }

    /**
     * Only a leading canvas is handled here; any other lead selection uses the superclass
     * duplication.
     */
    public boolean duplicateSelection(DocumentEditor docEditor, boolean offset) {
        SelectionModel selectionModel = docEditor.getSelectionModel();
        selectionModel.getSelection();
        Object currentLead = selectionModel.getLeadingSelection();
        if (!(currentLead instanceof VisualCanvas))
            return super.duplicateSelection(docEditor, offset);
        VisualCanvas c = (VisualCanvas) currentLead;

        // Which canvas is which?
        int index = -1;
        // The clone goes right after the original: a canvas at index 2 gives a clone at index 3. A
        // canvas not found in the group (index -1) puts the clone at index 0.
        VisualCanvasGroup group = frame.getGroup();
        index = group.getIndexOfCanvas(c);

        VisualCanvas clone = (VisualCanvas) c.cloneNode();

        AddAction addAction;
        try {
            addAction = new AddAction(docEditor, group, new VisualCanvas[] { clone }, index + 1, false, 2);
            docEditor.getActionManager().perform(addAction);
            // Waits for the action manager so the clone is in the group before true is returned; a
            // LockedException returns false.
            docEditor.getActionManager().waitForActionsToFinish();
            return true;
        } catch (LockedException e) {
            e.printStackTrace();
            return false;
        }
    }

    boolean cacheAccept = false;

    /** ask the droppable panel to see if a drop can occur and fill the object that is being dropped in */
    public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] df, int dropAction) {
        // Locked components never accept fill drops.
        if (c.isLocked()) {
            return false;
        } else if (c instanceof VisualGroup) {
            // Button groups always accept; other groups accept only while isUngroupable is false,
            // which drop sets for the groups it creates.
            if (((VisualGroup) c).isButton())
                return true;
            return !((VisualGroup) c).isUngroupable();
        } else if (c instanceof VisualScrollPane) {
            return false;
        } else if (c instanceof VisualTextBox) {
            return false;
        } else if (c instanceof VisualGroup) {
            return false;
        } else
            return super.isDropFillable(c, tf, df, dropAction);
    }


    /**
     * Paint controls that stay hidden when a canvas is the leading selection; enabled, active and
     * vcp are inherited from VisualPaintControls.
     */
    static class WebBlenderVisualPaintControls extends VisualPaintControls {
        final WebBlenderPreview preview;
        public WebBlenderVisualPaintControls(WebBlenderPreview preview, VisualCanvasPanel vcp, DocumentEditor docEditor) {
            super(vcp, docEditor);
            this.preview = preview;
        }
        // don't show if canvas selected
        public boolean isActive() {
            // Disabled or inactive controls stay hidden before the selection is even looked at.
            if (!enabled || (!active))
                return false;
            Object obj = vcp.getSelectionModel().getLeadingSelection();
            return !(obj instanceof VisualCanvas);
        }
    }

    /** returns true if the guides on this panel are editable
     * @return true if the guides on this panel are editable
     */
	public boolean areGuidesEditable() {
        // Guides can be edited in every mode except playback.
        boolean val = true;
        int mode = getMode();
		if(mode == PLAYBACK_MODE) {
            val = false;

        }
        return val;
	}

}
