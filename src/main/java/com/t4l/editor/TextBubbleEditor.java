/*
 * Provides editing operations for text boxes and text bubbles. A bubble is a VisualGroup carrying
 * a non-null TEXT_BUBBLE_KEY value and holding a text box, which may be wrapped in a
 * VisualScrollPane. getSelectedNodes lifts selected leaves to their enclosing bubble. Each
 * operation (stroke width, flips, shape change, convert to sticker) builds undoable actions and
 * passes them to the document editor's action manager. A shape change clones a template member for
 * each selected node and copies over the text, placement and shadow. It then stores the chosen
 * shape URL on the canvas, so setTextBubbleState can reuse it later.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.FlipAction;
import com.t4l.visual.action.ReplaceMemberAction;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.SwingConstants;

public abstract class TextBubbleEditor extends Editor {

    /**
     * return true if this is a text box or a text bubble; otherwise, return false
     */
    public static boolean isTextOrTextBubble(Object obj) {

        // A scroll pane is looked through to its first child, so a text box shown inside a scroll
        // pane still counts as text.
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox) {
            return true;
        }

        // Any other object qualifies only if it is a bubble group.
        return isTextBubble(obj);
    }

    public static boolean isTextBubble(Object obj) {
        if (obj instanceof VisualGroup) {
            // Any non-null value under the key marks a bubble. setTextBubble stores the shape URL
            // here, and a null value there stands for a plain text box.
            Object val = ((VisualGroup) obj).getValue(TEXT_BUBBLE_KEY);
            if (val != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     *  if this group contains a text box, return a reference to it; otherwise, return null
     */
    public static VisualTextBox getTextBox(VisualMember m) {
        if (m instanceof VisualTextBox) {
            return (VisualTextBox) m;
        }

        if (m instanceof VisualScrollPane) {
            // Assumes the scroll pane's first child is a VisualTextBox; the cast fails otherwise.
            return (VisualTextBox) m.getChildAt(0);
        }

        if (!(m instanceof VisualGroup)) {
            return null;
        }

        VisualGroup g = (VisualGroup) m;
        int c = g.getChildCount();

        // textbox is almost always at the end of the child list
        for (int i = c - 1; i >= 0; i--) {
            DocumentNode node = g.getChildAt(i);
            // Children wrapped in a scroll pane are unwrapped before the type test, matching the
            // top-level cases above.
            if (node instanceof VisualScrollPane) {
                node = ((VisualScrollPane) node).getChildAt(0);
            }
            if (node instanceof VisualTextBox) {
                return (VisualTextBox) node;
            }
        }

        // Reached for groups with no text box among their direct children (scroll panes
        // unwrapped), for example a group of plain shapes.
        return null;
    }

    /**
     *  Return the first child (or the member itself) that has a stroke.
     */
    protected HasStroke getShape(VisualMember m) {
        // The member itself wins if it has a stroke; otherwise only a group's direct children
        // (scroll panes unwrapped) are searched.
        if (m instanceof HasStroke) {
            return (HasStroke) m;
        }

        if (!(m instanceof VisualGroup)) {
            return null;
        }

        VisualGroup g = (VisualGroup) m;
        int c = g.getChildCount();

        // Scans from index 0, the opposite direction to getTextBox, so the earliest stroked child
        // is returned.
        for (int i = 0; i < c; i++) {
            DocumentNode node = g.getChildAt(i);
            if (node instanceof VisualScrollPane) {
                node = ((VisualScrollPane) node).getChildAt(0);
            }
            if (node instanceof HasStroke) {
                return (HasStroke) node;
            }
        }

        return null;
    }

    /**
    Make the outline said thickness.
     */
    public void setStrokeWidth(float newWidth, Object eventKey) {
        try {
            // Works on the resolved bubbles, so selecting the text inside a bubble changes the
            // bubble's outline.
            VisualMember[] nodes = getSelectedNodes();

            DocumentNode[] shapes = new DocumentNode[nodes.length];
            DocumentEditor docEditor = frame.getDocumentEditor();

            for (int i = 0; i < nodes.length; i++) {
                // Members without a stroked shape leave a null entry in the array passed on.
                shapes[i] = (DocumentNode) getShape(nodes[i]);

            }
            // An action is built only when isolateHasStrokes returns a non-empty array, so a
            // selection with nothing stroked records no undo step.
            if (SetStrokeAction.isolateHasStrokes(shapes).length > 0) {
                SetStrokeAction action = new SetStrokeAction(docEditor, shapes, newWidth, 0, eventKey);
                // The selection after the action is set to the one before it, so performing the
                // action leaves the current selection as it was.
                action.setSelectionAfterAction(action.getSelectionBeforeAction());
                docEditor.getActionManager().perform(action);
            }
        } catch (Exception e) {
            // Any failure is logged and the method returns without rethrowing.
            ErrorManager.println(e);
        }
    }

    /**
     * Copies o into n through assign but keeps n's own bounds and transform. Each argument must be
     * a VisualTextBox or a scroll pane whose first child is one.
     */
    private void duplicateTextBox(VisualMember om, VisualMember nm) {
        VisualTextBox n = null;
        VisualTextBox o = null;

        if (om instanceof VisualTextBox) {
            o = (VisualTextBox) om;
        } else if (om instanceof VisualScrollPane) {
            o = (VisualTextBox) ((VisualScrollPane) om).getChildAt(0);
        }

        if (nm instanceof VisualTextBox) {
            n = (VisualTextBox) nm;
        } else if (nm instanceof VisualScrollPane) {
            n = (VisualTextBox) ((VisualScrollPane) nm).getChildAt(0);
        }

        // keep the target's own bounds and transform while copying the rest
        Rectangle2D ob = n.getBounds(false, false);

        AffineTransform originalTransform = n.getTransform();

        // assign runs between capturing and restoring, so whatever geometry it copies, n ends with
        // its prior transform and bounds.
        n.assign(o);

        n.setTransform(originalTransform);

        n.setBounds(ob);

    }

    /**
     * Transform controls get the first chance and end the call when their flip returns true.
     * Otherwise a FlipAction is built over each selected node's stroked shape.
     */
    public void flipHorizontal() {
        VisualTransformControls vtc = getVisualTransformControls();
        if (vtc != null && vtc.flipHorizontal()) {
            return;
        }

        try {
            VisualMember[] nodes = getSelectedNodes();

            final DocumentNode[] shapes = new DocumentNode[nodes.length];
            final Rectangle2D[] flipRects = new Rectangle2D[nodes.length];

            for (int i = 0; i < nodes.length; i++) {
                shapes[i] = (DocumentNode) getShape(nodes[i]);
                // The flip rectangle is taken from the text box rather than the shape, so the
                // outline is mirrored around the text area.
                flipRects[i] = getTextBox(nodes[i]).getBounds();
            }

            final DocumentEditor d = frame.getDocumentEditor();

            FlipAction action = new FlipAction(d, shapes, true, flipRects);
            // After the flip runs, each group recalculates its outline so the group follows its
            // changed child.
            action.addActionHook(new ActionHook() {

                public void run(Action action) {
                    for (int i = 0; i < nodes.length; i++) {
                        if (nodes[i] instanceof VisualGroup) {
                            ((VisualGroup) nodes[i]).recalculateOutline();
                        }
                    }

                }
            });
            // Keeps the current selection across the flip, as in setStrokeWidth.
            action.setSelectionAfterAction(action.getSelectionBeforeAction());
            d.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }

    /**
     * Same steps as flipHorizontal; passing false to FlipAction selects the vertical axis.
     */
    public void flipVertical() {
        VisualTransformControls vtc = getVisualTransformControls();
        if (vtc != null && vtc.flipVertical()) {
            return;
        }

        try {
            VisualMember[] nodes = getSelectedNodes();

            final DocumentNode[] shapes = new DocumentNode[nodes.length];
            final Rectangle2D[] flipRects = new Rectangle2D[nodes.length];

            for (int i = 0; i < nodes.length; i++) {
                shapes[i] = (DocumentNode) getShape(nodes[i]);
                flipRects[i] = getTextBox(nodes[i]).getBounds();
            }

            final DocumentEditor d = frame.getDocumentEditor();

            FlipAction action = new FlipAction(d, shapes, false, flipRects);
            action.addActionHook(new ActionHook() {

                public void run(Action action) {
                    for (int i = 0; i < nodes.length; i++) {
                        if (nodes[i] instanceof VisualGroup) {
                            ((VisualGroup) nodes[i]).recalculateOutline();
                        }
                    }

                }
            });
            action.setSelectionAfterAction(action.getSelectionBeforeAction());
            d.getActionManager().perform(action);
        } catch (LockedException e) {
        }

    }

    /**
     * Returns null when no document editor is open or when nothing is stored under the key.
     */
    protected VisualTransformControls getVisualTransformControls() {
        DocumentEditor d = frame.getDocumentEditor();
        if (d == null) {
            return null;
        }

        return (VisualTransformControls) d.get("visualTransformControls", null);
    }

    /**
     * A true state reapplies the last bubble shape used on this canvas, or the square shape when
     * none is recorded. A false state turns the selection back into plain text boxes.
     */
    protected void setTextBubbleState(boolean state, boolean fromDetailedPanel) {
        if (state) {
            URL last = (URL) frame.getCanvas().getTransientValue("last.text.bubble");
            if (last == null) {
                last = squareURL;
            }

            setTextBubble(last, fromDetailedPanel);
        } else {
            setTextBubble(null, fromDetailedPanel);
        }
    }
    /**
     * Key under which a bubble stores the URL of its shape; public, static and non-final, so it is
     * shared by every editor.
     */
    public static String TEXT_BUBBLE_KEY = "text.bubble.key";
    protected URL squareURL;
    protected URL circleURL;
    protected URL cloudURL;
    protected ApplicationFrame frame;
    protected SelectionModel selectionModel;
    protected EditingPanel ep;
    LocalizedMenuItem convertToSticker;
    /**
     * Static, shared by all instances and filled on first construction.
     */
    static Class cachedClass;

    /**
     * Loads three shape resource URLs, builds the convert-to-sticker menu item and then stores
     * frame, selection model and panel. The listener reads frame only when it fires, by which time
     * the field is set.
     */
    public TextBubbleEditor(ApplicationFrame frame, EditingPanel ep) {
        super(frame.getSelectionModel());

        // Each of the three lookups checks the static cache, so Class.forName runs only while the
        // cache is empty. A missing class is rethrown as NoClassDefFoundError.
        Class c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.Tech4Learning");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }
        // Class.getResource returns null for an absent resource, which leaves that URL field null.
        squareURL = c.getResource("resources/bubbles/square.button");
        c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.Tech4Learning");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }
        circleURL = c.getResource("resources/bubbles/circle.button");
        c = cachedClass;
        if (c == null) {
            try {
                c = Class.forName("com.t4l.Tech4Learning");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = c;
        }
        cloudURL = c.getResource("resources/bubbles/cloud.button");
        convertToSticker = new LocalizedMenuItem(Strings.getDefaultStrings(), "PixieEditingPanel.ConvertToSticker");
        convertToSticker.addActionListener(new ActionListener() {

            // Replaces each selected VisualMember leaf with a VisualImage painted from it at the
            // same bounds. The replacements go into one CombinedAction, so a single undo restores
            // them all.
            public void actionPerformed(ActionEvent e) {

                CombinedAction combinedAction = null;
                try {
                    DocumentNode[] selected = getSelectionModel().getLeafObjects();
                    List actions = new ArrayList();

                    for (int i = 0; i < selected.length; i++) {

                        if (selected[i] instanceof VisualMember) {
                            VisualImage image = new VisualImage(MiscAWT.paint(new Object[]{selected[i]}, null, false, true, true));
                            image.setBounds(((VisualMember) selected[i]).getBounds());
                            ReplaceMemberAction action = new ReplaceMemberAction(frame.getDocumentEditor(), (VisualMember) selected[i], image);
                            actions.add(action);
                        }
                    }

                    combinedAction = new CombinedAction(actions);
                    // The original leaves are recorded as the prior selection, so undo can
                    // reselect them.
                    combinedAction.setSelectionBeforeAction(selected);
                } catch (Exception ex) {
                    ErrorManager.println(ex);
                    // After a failure nothing is performed, though the console message below still
                    // prints.
                    combinedAction = null;
                }


                if (combinedAction != null) {
                    frame.getDocumentEditor().getActionManager().perform(combinedAction);
                }

                System.out.println("converting text bubble to sticker");
            }
        });
        this.selectionModel = frame.getSelectionModel();
        this.frame = frame;
        this.ep = ep;

    }

    /**
     * Accepts text boxes, text boxes inside scroll panes, and bubble groups.
     */
    public boolean acceptsObject(Object obj) {
        return isTextOrTextBubble(obj);
    }

    /**
     * Visible only when the canvas panel exists and is in NO_MODE and every selected leaf is
     * accepted. An empty selection in that mode gives true.
     */
    public boolean shouldShow() {
        if (frame.getVisualCanvasPanel() != null && frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE) {
            boolean result = true;
            Object[] obj = getSelectionModel().getLeafObjects();
            for (int i = 0; i < obj.length; i++) {
                if (!acceptsObject(obj[i])) {
                    result = false;
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Adds the sticker item only when every selected leaf is a bubble. An empty selection also
     * adds it, since the loop never returns early.
     */
    public void updateObjectMenu(JMenu objectMenu) {

        DocumentNode[] selected = getSelectionModel().getLeafObjects();

        for (int i = 0; i < selected.length; i++) {

            if (!isTextBubble(selected[i])) {
                return;
            }
        }

        objectMenu.add(convertToSticker);

    }

    /**
     * Returns null without acting in three cases: every tagged selected node already has the
     * requested shape, the shape cannot be created, or replacement fails. Otherwise it returns the
     * performed CombinedAction.
     */
    protected Action setTextBubble(URL src, boolean fromDetailedPanel) {
        VisualMember[] nodes = getSelectedNodes();

        // check to see if they're all the same
        String curShape = null;
        boolean allMatch = true;
        // Nodes without the key are skipped. For example, two square bubbles plus a plain text box
        // with src equal to the square URL leave curShape as that URL and allMatch true, so the
        // method returns null and the text box is not converted.
        for (int i = 0; i < nodes.length; i++) {
            Object val = nodes[i].getValue(TEXT_BUBBLE_KEY);
            if (val != null) {
                if (curShape != null) {
                    if (!curShape.equals(val.toString())) {
                        allMatch = false;
                        break;
                    }
                }
                curShape = val.toString();
            }
        }

        if (allMatch && curShape != null) {
            // Shapes are compared by URL string; a null src, meaning plain text, never stops here.
            if (src != null && curShape.equals(src.toString())) {
                return null;
            }
        }

        VisualMember newShape = null;

        if (src == null) {
            newShape = (VisualMember) new VisualTextBox();
        } else {
            VisualMember[] created = null;

            try {
                // Only the first created member is used. An exception is printed and then handled
                // like an empty result.
                created = VisualMember.createVisualMember(src, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (created == null || created.length == 0 || created[0] == null) {
                return null;
            }
            newShape = created[0];

            // give it a reasonable cue that's a button
            newShape.setValue("button", Boolean.TRUE);
        }

        // make sure this shape isn't locked
        newShape.setLocked(false);

        // give it a value that tells if it's a text bubble and which shape, a null indicating a textbox
        newShape.setValue(TEXT_BUBBLE_KEY, src);

        try {
            Action[] actions = new Action[nodes.length];
            VisualMember newMember;
            final VisualMember[] newObjects = new VisualMember[nodes.length];
            DocumentEditor docEditor = frame.getDocumentEditor();

            VisualMember oldMember;
            for (int i = 0; i < nodes.length; i++) {
                oldMember = nodes[i];

                // A text box inside a scroll pane is replaced as the whole scroll pane.
                if (oldMember instanceof VisualTextBox) {
                    if (oldMember.getParent() instanceof VisualScrollPane) {
                        oldMember = (VisualMember) oldMember.getParent();
                    }
                }

                // Each node gets its own clone, so the template itself never enters the document.
                newMember = (VisualMember) newShape.cloneNode();
                newObjects[i] = newMember;

                // Converting to a plain text box copies the whole old text box through assign and
                // aligns it to the top.
                if (newMember instanceof VisualTextBox) {
                    VisualTextBox oldText = getTextBox(oldMember);
                    final VisualTextBox newText = (VisualTextBox) newMember;

                    newText.assign(oldText);
                    // Plain text boxes are aligned to the top and bubble text to the center.
                    // TextVerticalAlignmentEditor also reports TOP when nothing is found.
                    newText.setVerticalAlignment(SwingConstants.TOP);

                } else {
                    VisualTextBox oldText = getTextBox(oldMember);
                    VisualTextBox newText = getTextBox(newMember);

                    // The inverse of the transform between the old and new text rectangles is
                    // applied to the whole new member, so the template moves and scales together
                    // with its text area onto the old text's place.
                    AffineTransform at = AffineTransformUtils.createTransform(oldText.getBounds(true, false), newText.getBounds(true, false));
                    newMember.transform(at.createInverse());

                    // The old text is then copied into the placed box while its new geometry is
                    // kept.
                    this.duplicateTextBox(oldText, newText);
                    newText.setVerticalAlignment(SwingConstants.CENTER);
                    ((VisualGroup) newMember).setUngroupable(false);
                }

                // Shadow settings are copied only when the old shadow is active; otherwise the new
                // member keeps the template's.
                if (oldMember.isShadowActive()) {
                    newMember.setShadowActive(true);
                    newMember.setShadowAlpha(oldMember.getShadowAlpha());
                    newMember.setShadowColor(oldMember.getShadowColor());
                    newMember.setShadowDiffusion(oldMember.getShadowDiffusion());
                    newMember.setShadowOffset(oldMember.getShadowOffset());
                    newMember.setShadowTheta(oldMember.getShadowTheta());
                }


                // actually replace it with a copy of this shape

                DocumentNodeUtils.guaranteeUniqueID(newMember, oldMember.getDocument());
                // Each node gets its own replacement, combined below so one undo restores every
                // node.
                actions[i] = new ReplaceMemberAction(docEditor, oldMember, newMember);

            }

            CombinedAction action = new CombinedAction(actions);

            // Any exception from here on is printed and null is returned.
            docEditor.getActionManager().perform(action);

            // remember this shape in case we want to add another textbox

            if (src != null) {
                // Only bubble shapes are remembered, so switching back to plain text leaves the
                // last bubble shape stored.
                frame.getCanvas().setTransientValue("last.text.bubble", src);
            }


            return action;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     If multiple objects (both text bubbles and textboxes) are selected, base our list
     on the parent bubble rather than the child.
     */
    public VisualMember[] getSelectedNodes() {
        // Vector keeps selection order, and the contains check drops duplicates. For example,
        // selecting a bubble and its own text box yields one entry, the bubble.
        Vector members = new Vector();
        DocumentNode[] array = selectionModel.getLeafObjects();
        for (int i = 0; i < array.length; i++) {
            if (acceptsObject(array[i])) {
                VisualMember member = (VisualMember) array[i];

                // For nested bubbles the nearest enclosing one is used.
                DocumentNode bubble = getParentBubble(member);
                if (bubble != null) {
                    member = (VisualMember) bubble;
                }

                if (!members.contains(member)) {
                    members.add(member);
                }
            }
        }
        return (VisualMember[]) members.toArray(new VisualMember[members.size()]);
    }

    /**
     * if this node is a descendant of a text bubble, return the nearest such bubble; otherwise, return null.
     */
    public static DocumentNode getParentBubble(DocumentNode m) {

        // Walks up through ancestors only; the node's own key is never checked, so a bubble passed
        // in returns its enclosing bubble or null.
        if (m == null) {
            return null;
        }

        DocumentNode parent = m.getParent();
        if (parent == null) {
            return null;
        }

        if (parent.getValue(TEXT_BUBBLE_KEY) != null) {
            return parent;
        }

        return getParentBubble(parent);
    }

    /**
     * return a parent bubble if it exists; otherwise, return the original child.
     */
    public static DocumentNode getParentBubbleOrSelf(DocumentNode m) {
        DocumentNode bubble = getParentBubble(m);

        if (bubble != null) {
            return bubble;
        } else {
            return m;
        }
    }
}
