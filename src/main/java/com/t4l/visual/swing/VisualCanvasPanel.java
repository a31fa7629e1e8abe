/*
 * Swing panel that shows one VisualCanvas and turns mouse and key input into document edits,
 * selection changes, link navigation or color picks, according to the current mode. Each mode has
 * its own listener, registered in the constructor, and most of them build actions that run through
 * the DocumentEditor's ActionManager. Commands such as copy, delete, translate and hit testing are
 * offered to the ordered controls list, and the first control that accepts wins. paintCanvas may
 * draw the members below and above the selection from two cached images, which stay valid through
 * the cacheDirty and cacheCompletelyDirty flags that listeners set and painting clears.
 */
package com.t4l.visual.swing;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CloseShapeEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.HandleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacGraphics2D;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MeasuredScrollablePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.swing.MimicMenu;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.ColorObservable;
import com.t4l.util.WatchableVector;
import com.t4l.util.WatchableWeakStack;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.CloseShapeAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.VisualAnimationControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualCropControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualScrollPaneControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTableControls;
import com.t4l.visual.controls.VisualTextControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A VisualCanvasPanel extends the MeasuredScrollablePreview, adding
 * selection, drawing, marquees, etc.
 */
public class VisualCanvasPanel extends MeasuredScrollablePreview {
    /**
     * This key used to fire PROPERTY_CHANGE events when the <code>controls</code>
     * list has been changed.  Users may wish to add property change
     * listeners for this key to alter their behavior if it's appropriate.
     */
    public static final String VISUAL_COMPONENT_CONTROLS_KEY = "VisualCanvasPanel visual component controls";
    /**
     * Transient-value key read by containsOpaqueMembers; a top-level member whose value under this
     * key is a Number below 0.999 switches painting to the uncached path.
     */
    public static final String OPACITY_KEY = "temp.opacity";

    public static final String VISUAL_CANVAS_PANEL_KEY = "VisualCanvasPanel key";

    /**
     * Posted when the <code>canvas</code>
     * value in this panel has changed.
     */
    public static final String VISUAL_CANVAS_PROPERTY = "VisualCanvas Property";

    /**
     * For use with the setMagnification(String) method.
     */
    public static final String ZOOM_TO_EVERYTHING = "ZOOM TO EVERYTHING";

    /**
     * Each mode constant takes the next value of the shared modeCtr counter, so these eight differ
     * from one another; they select the listeners registered in the constructor and the entries of
     * cursorTable.
     */
    public static final int FREEHAND_MODE = modeCtr++;
    public static final int POLYGON_MODE = modeCtr++;
    public static final int PLAYBACK_MODE = modeCtr++;
    public static final int LINE_MODE = modeCtr++;
    public static final int SHAPE_MODE = modeCtr++;
    public static final int MARQUEE_MODE = modeCtr++;
    public static final int CROPPING_MODE = modeCtr++;
    public static final int EYEDROPPER_MODE = modeCtr++;

    /**
     * The canvas on show; null until setCanvas is called, and several painting and editing paths
     * return early or paint empty contents while it is null.
     */
    VisualCanvas canvas;
    /**
     * When true the canvas itself is one stop in the focus cycle and can be returned by
     * getComponentAtPoint as a hit.
     */
    boolean treatCanvasAsObject = false;

    /**
     * The content panel from getContentPanel, cached in the constructor; its size sets the
     * cached-layer image size and the zoom-to-everything fit.
     */
    JPanel contents;
    /**
     * Whether selection handles and other controls are painted; turned off on entering
     * PLAYBACK_MODE, turned back on when leaving it, and required for the layer cache.
     */
    boolean usingControls = true;

    /**
     * This variable contains a list of the VisualComponentControls that can
     * offer user interface cues.
     */
    protected WatchableVector controls = new WatchableVector();

    /**
     * The alpha level used to paint an object while the user is dragging it.
     */
    public float dragAlpha = 0.5f;

    public void setDragAlpha(float alpha) {
        dragAlpha = alpha;
    }

    /**
     * Copies the current selection.
     */
    public boolean copySelection() {
        // Each control is asked in list order, and the first that returns true ends the search, so
        // the order of the adds in the constructor sets precedence; false means no control handled
        // the command. selectAll, duplicateSelection, unselect, deleteSelection, cutSelection,
        // pasteFromClipboard and translate follow the same pattern.
        for (int i = 0; i < controls.size(); i++) {
            if (((VisualComponentControls) controls.get(i)).copySelection()) return true;
        }
        return false;
    }

    /**
     * Selects all of the objects in the document.
     */
    public boolean selectAll() {
        for (int i = 0; i < controls.size(); i++) {
            if (((VisualComponentControls) controls.get(i)).selectAll()) return true;
        }
        return false;
    }

    /**
     * Created on first use and then reused; its items are moved into the three pools each time it
     * is shown.
     */
    JPopupMenu rulerContextualMenu;

    /**
     * Pools of Mimic items taken out of the previous popup, so that each showing reuses old items
     * through assign instead of building new ones; created lazily in showRulerPopup.
     */
    private Stack menuItemsStack = null;
    private Stack menuStack = null;
    private Stack menuCheckBoxStack = null;

    /**
     * Shows a popup menu that duplicates the ruler bindings of the
     * ApplicationFrame that owns this VisualCanvasPanel.
     * @param e must be a MousePressed event.  If the ApplicationFrame
     * does not have bindings installed in the ruler, the method returns false.
     */
    public boolean showRulerPopup(MouseEvent e) {
        // Only an ApplicationFrame ancestor supplies ruler items; in any other window the array
        // stays empty and the method returns false without consuming the event.
        Window w = SwingUtilities.getWindowAncestor(this);
        JMenuItem items[][] = new JMenuItem[0][0];
        if (w instanceof ApplicationFrame) items = ((ApplicationFrame) w).getRulerContextualMenuItems();

        if (items.length == 0) return false;
        if (rulerContextualMenu == null) {
            rulerContextualMenu = new JPopupMenu();
        }

        if (menuItemsStack == null) menuItemsStack = new Stack();
        if (menuStack == null) menuStack = new Stack();
        if (menuCheckBoxStack == null) menuCheckBoxStack = new Stack();

        // Before the popup is cleared, every Mimic item in it is pushed onto its matching pool;
        // separators match none of the tests and are dropped.
        for (int index = 0; index < rulerContextualMenu.getComponentCount(); index++) {
            Object obj = rulerContextualMenu.getComponent(index);
            if (obj instanceof MimicMenu && menuStack != null) {
                menuStack.push(obj);
            } else if (obj instanceof MimicCheckBoxMenuItem && menuCheckBoxStack != null) {
                menuCheckBoxStack.push(obj);
            } else if (obj instanceof MimicMenuItem && menuItemsStack != null) {
                menuItemsStack.push(obj);
            }
        }
        rulerContextualMenu.removeAll();

        // Each row of items becomes a group, with a separator before every row after the first.
        // JMenu and JCheckBoxMenuItem are both JMenuItem subclasses, so they are tested before the
        // plain JMenuItem case. Each case pops a pooled item and reassigns it, or creates a new
        // one when its pool is empty. The menu item pools are also handed to each MimicMenu.
        for (int row = 0; row < items.length; row++) {
            if (row != 0) rulerContextualMenu.addSeparator();
            for (int column = 0; column < items[row].length; column++) {
                JMenuItem i = null;
                if (items[row][column] instanceof JMenu) {
                    if (menuStack.size() == 0) {
                        i = new MimicMenu((JMenu) items[row][column], menuItemsStack, menuCheckBoxStack);
                    } else {
                        i = (MimicMenu) menuStack.pop();
                        ((MimicMenu) i).assign((JMenu) items[row][column], menuItemsStack, menuCheckBoxStack);
                    }
                } else if (items[row][column] instanceof JCheckBoxMenuItem) {
                    if (menuCheckBoxStack.size() == 0) {
                        i = new MimicCheckBoxMenuItem((JCheckBoxMenuItem) items[row][column]);
                    } else {
                        i = (MimicCheckBoxMenuItem) menuCheckBoxStack.pop();
                        ((MimicCheckBoxMenuItem) i).assign((JCheckBoxMenuItem) items[row][column]);
                    }
                } else if (items[row][column] instanceof JMenuItem) {
                    if (menuItemsStack.size() == 0) {
                        i = new MimicMenuItem(items[row][column]);
                    } else {
                        i = (MimicMenuItem) menuItemsStack.pop();
                        ((MimicMenuItem) i).assign(items[row][column]);
                    }
                }

                if (i != null) rulerContextualMenu.add(i);
            }
        }
        // The popup appears at the event point, relative to the component that fired the event;
        // consuming the event marks the press as handled for listeners that check isConsumed.
        rulerContextualMenu.show((Component) e.getSource(), e.getPoint().x, e.getPoint().y);
        e.consume();
        return true;
    }

    /**
     * Duplicates the current selection.
     */
    public boolean duplicateSelection() {
        for (int i = 0; i < controls.size(); i++) {
            if (((VisualComponentControls) controls.get(i)).duplicateSelection()) return true;
        }
        return false;
    }

    /**
     * The unselect method is a bit confusing given the name of the selectAll
     * method, but it causes all of the selected objects to be deselected,
     * as in an 'unselect all' action.
     */
    public boolean unselect() {
        for (int i = 0; i < controls.size(); i++) {
            if (((VisualComponentControls) controls.get(i)).unselect()) return true;
        }
        return false;
    }

    /**
     * Deletes the current selection.
     */
    public boolean deleteSelection() {
        for (int i = 0; i < controls.size(); i++) {
            if (((VisualComponentControls) controls.get(i)).deleteSelection()) return true;
        }
        return false;
    }

    /**
     * Duplicates the current selection of the given document editor, optionally
     * offsetting the copies, and makes the copy of the leading selection the new
     * leading selection.
     */
    public boolean duplicateSelection(DocumentEditor docEditor, boolean offset) {
        SelectionModel m = docEditor.getSelectionModel();
        Object currentLead = m.getLeadingSelection();
        // The selection is reduced by filterRootObjects; when nothing remains the method returns
        // false and the document is left unchanged.
        DocumentNode[] toDuplicate = DocumentNodeUtils.filterRootObjects(m.getSelection());
        if (toDuplicate.length == 0) return false;
        DocumentNode[] parents = DocumentNodeUtils.getParents(toDuplicate);
        // The copies are inserted under one parent, so a selection whose nodes have two or more
        // parents returns false.
        if (parents.length != 1) return false;
        DocumentNode parent = parents[0];

        // parent.sortChildren sets the order, and the copies are built and added in that same
        // order.
        toDuplicate = parent.sortChildren(toDuplicate);

        DocumentNode[] newSelection = new DocumentNode[toDuplicate.length];
        DocumentNode newLeadingSelection = null;

        // Indication is cleared on the originals before any cloning, so no clone is made while its
        // original is indicated.
        for (int i = 0; i < toDuplicate.length; i++) {
            if (toDuplicate[i] instanceof VisualComponent) ((VisualComponent) toDuplicate[i]).setIndicated(false);
        }

        int ctr = 0;
        // Only VisualMember nodes are cloned. Each clone is unlocked, and when offset is set it
        // moves 20 units right and 20 down. The clone of the old leading node is remembered as the
        // new leader.
        for (int index = 0; index < toDuplicate.length; index++) {
            if (toDuplicate[index] instanceof VisualMember) {
                newSelection[ctr] = ((VisualMember) toDuplicate[index]).cloneNode();
                if (newSelection[ctr].isLocked()) newSelection[ctr].setLocked(false);
                if (offset) ((VisualMember) newSelection[ctr]).translate(20, 20);
                if (toDuplicate[index] == currentLead) newLeadingSelection = newSelection[ctr];
                ctr++;
            }
        }

        // If the old leader was not among the copied nodes, the first clone becomes the leader.
        if (newLeadingSelection == null) {
            newLeadingSelection = newSelection[0];
        }

        try {
            // When the add action reaches STATE_FINISHED, the hook makes the copy of the old leader
            // the leading selection.
            AddAction addAction = new AddAction(docEditor, parent, newSelection, false, 2);
            addAction.addActionHook(new SetLeadingSelectionHook(newLeadingSelection));
            docEditor.getActionManager().perform(addAction);
        } catch (LockedException e2) {
            // A LockedException from building or performing the action is printed, and the method
            // still returns true.
            e2.printStackTrace();
        }
        return true;
    }

    /**
     * Makes a node the leading selection whenever an action reaches STATE_FINISHED. The node
     * itself is held only until the first such run; after that only its ID is kept. Each later
     * run looks the ID up in the action's document and uses whatever instance it finds there.
     */
    static class SetLeadingSelectionHook implements ActionHook {
        /**
         * Set by the long constructor, or from v's ID on the first finished run.
         */
        long id;
        /**
         * Held only until the first finished run and then set to null, so the hook does not keep
         * the node itself.
         */
        DocumentNode v;

        public SetLeadingSelectionHook(DocumentNode v) {
            this.v = v;
        }

        /**
         * Used when only the ID is known; v stays null, so every run resolves the node by ID.
         */
        public SetLeadingSelectionHook(long id) {
            this.id = id;
        }

        public void run(Action action) {
            if (action.getState() == Action.STATE_FINISHED) {
                Document doc = action.getDocument();
                if (v != null) {
                    id = v.getID();
                    v = null;
                }
                // The ID is captured before this check, so a run without a document still drops
                // the node reference.
                if (doc == null) return;
                // getObjectID may find no node with this ID; whatever it returns is passed to
                // setLeadingSelection unchanged.
                DocumentNode newLeader = doc.getObjectID(id);
                DocumentEditor docEditor = action.getDocumentEditor();
                docEditor.getSelectionModel().setLeadingSelection(newLeader);
            }
        }
    }

    /**
     * Cuts the current selection.
     */
    public boolean cutSelection() {
        for (int i = 0; i < controls.size(); i++) {
            if (((VisualComponentControls) controls.get(i)).cutSelection()) return true;
        }
        return false;
    }

    /**
     * Pastes from the clipboard.
     */
    public boolean pasteFromClipboard() {
        for (int i = 0; i < controls.size(); i++) {
            if (((VisualComponentControls) controls.get(i)).pasteFromClipboard()) return true;
        }
        return false;
    }

    /**
     * If you pass this method the String <code>ZOOM_TO_EVERYTHING</code>, the
     * method will attempt to set a magnification that lets the user see everything
     * in the document.
     */
    public void setMagnification(String s) {
        // A null string is ignored; any string other than ZOOM_TO_EVERYTHING goes to the
        // superclass.
        if (s == null) return;
        if (s.equals(ZOOM_TO_EVERYTHING)) {
            // The space available is the content panel size minus the insets that getContentInsets
            // gives for that size.
            int w = contents.getWidth();
            int h = contents.getHeight();
            Insets i = getContentInsets(w, h);
            int myWidth = (int) (w - i.left - i.right + 0.5);
            int myHeight = (int) (h - i.top - i.bottom + 0.5);
            VisualCanvas c = getCanvas();
            if (c == null) return;
            // Starting from the canvas bounds, every child's bounds are added, so r covers the
            // canvas and anything that sticks out past it.
            Rectangle2D r = c.getBounds();
            float cx = (float) r.getCenterX();
            float cy = (float) r.getCenterY();

            for (int index = 0; index < c.getChildCount(); index++) {
                VisualMember m = (VisualMember) c.getChildAt(index);
                r.add(m.getBounds());
            }
            // The span needed is twice the larger distance from the canvas center to either edge
            // of r, which keeps the canvas centered. Example: a canvas spanning x 0..100 (cx 50)
            // with a child reaching x 150 gives max(100, 200) = 200; with 400 pixels free, the
            // width ratio is 2.
            float width = (float) Math.max(2 * (cx - r.getX()), 2 * (r.getX() + r.getWidth() - cx));
            float height = (float) Math.max(2 * (cy - r.getY()), 2 * (r.getY() + r.getHeight() - cy));
            float widthRatio = myWidth / width;
            float heightRatio = myHeight / height;
            // The smaller of the two ratios makes everything fit in both directions.
            float minRatio = Math.min(widthRatio, heightRatio);
            setMagnification(minRatio);
            return;
        }
        super.setMagnification(s);
    }

    /**
     * Returns the list of automatically installed VisualComponentControls objects.
     */
    public VisualComponentControls[] getVisualComponentControls() {
        // A new array is filled from the list, so changing the array does not change the controls
        // list.
        VisualComponentControls v[] = new VisualComponentControls[controls.size()];
        controls.toArray(v);
        return v;
    }

    /**
     * Returns the bounds of the current selection.
     */
    public Rectangle getPaddedSelectionBounds() {
        // The bounds come from the repaintable, so they are in screen space, include the controls
        // around each object, and are empty while the panel is not showing.
        Object obj[] = getSelectionModel().getSelection();
        return repaintable.getBounds(obj);
    }

    public boolean isTreatingCanvasAsObject() {
        return treatCanvasAsObject;
    }

    public void setTreatingCanvasAsObject(boolean treat) {
        this.treatCanvasAsObject = treat;
    }

    /**
     * Moves focus to the next child in index order and wraps around. With treatCanvasAsObject the
     * canvas is one stop in the cycle: canvas, child 0, and so on to the last child, then the
     * canvas again. Without it the cycle covers the children only. When no child is focused, i
     * stays -1 and child 0 gets focus.
     */
    public void incrementFocus() {
        if (treatCanvasAsObject) {
            // A focused canvas passes focus to child 0; with no children, focus stays on the
            // canvas.
            if (canvas.isFocused()) {
                if (canvas.getChildCount() == 0) return;
                ((VisualComponent) canvas.getChildAt(0)).setFocused(true);
            } else {
                int i = -1;
                for (int index = 0; index < canvas.getChildCount(); index++) {
                    if (((VisualComponent) canvas.getChildAt(index)).isFocused()) {
                        i = index;
                    }
                }
                // After the last child, focus returns to the canvas. This also happens with no
                // children and nothing focused, because i is -1 and so is childCount - 1.
                if (i == canvas.getChildCount() - 1) {
                    canvas.setFocused(true);
                } else {
                    ((VisualComponent) canvas.getChildAt(i + 1)).setFocused(true);
                }
            }
        } else {
            int i = -1;
            for (int index = 0; index < canvas.getChildCount(); index++) {
                if (((VisualComponent) canvas.getChildAt(index)).isFocused()) {
                    i = index;
                }
            }
            // From the last child, focus wraps to child 0; with no children nothing changes.
            if (i == canvas.getChildCount() - 1) {
                if (canvas.getChildCount() > 0) ((VisualComponent) canvas.getChildAt(0)).setFocused(true);
            } else {
                ((VisualComponent) canvas.getChildAt(i + 1)).setFocused(true);
            }
        }
    }

    /**
     * Works like incrementFocus in the other direction. i starts at childCount, so when no child
     * is focused, i - 1 picks the last child.
     */
    public void decrementFocus() {
        if (treatCanvasAsObject) {
            if (canvas.isFocused()) {
                if (canvas.getChildCount() == 0) return;
                ((VisualComponent) canvas.getChildAt(canvas.getChildCount() - 1)).setFocused(true);
            } else {
                int i = canvas.getChildCount();
                for (int index = 0; index < canvas.getChildCount(); index++) {
                    if (((VisualComponent) canvas.getChildAt(index)).isFocused()) i = index;
                }
                // From child 0, or with no children and no focus (where i starts at 0), focus goes
                // to the canvas.
                if (i == 0) {
                    canvas.setFocused(true);
                } else {
                    ((VisualComponent) canvas.getChildAt(i - 1)).setFocused(true);
                }
            }
        } else {
            int i = canvas.getChildCount();
            for (int index = 0; index < canvas.getChildCount(); index++) {
                if (((VisualComponent) canvas.getChildAt(index)).isFocused()) i = index;
            }
            if (i == 0) {
                if (canvas.getChildCount() > 0) ((VisualComponent) canvas.getChildAt(canvas.getChildCount() - 1)).setFocused(true);
            } else {
                ((VisualComponent) canvas.getChildAt(i - 1)).setFocused(true);
            }
        }
    }

    /**
     * Returns the topmost component under the point p.
     * If a controls claims the point for no component, null is returned.
     * @param p The point to search
     * @return The topmost VisualComponent, the canvas (if it is treated as an
     * object), or null if no component is found.
     */
    public VisualComponent getComponentAtPoint(Point2D p, boolean ignoreSelectedObjects, boolean useRectangularBounds) {
        // Works on a copy, so nothing done with p below changes the caller's point.
        p = (Point2D) p.clone();
        VisualComponent c = null;
        // A control that claims the point for a null component blocks the whole hit test; the
        // controls are asked from the last one to the first.
        for (int j = controls.size() - 1; j >= 0; j--) {
            if (((VisualComponentControls) controls.get(j)).contains(null, p)) return null;
        }

        // In MARQUEE_MODE the selected leaf objects are tested before stacking order, using the
        // ignoreVisibility flag.
        if (getMode() == MARQUEE_MODE) {
            Object obj[] = getSelectionModel().getLeafObjects();
            for (int index = 0; index < obj.length; index++) {
                if (obj[index] instanceof VisualMember && ((VisualMember) obj[index]).contains(p, ignoreVisibility)) return (VisualMember) obj[index];
            }
        }

        if (canvas == null) return null;
        // Children are tested from the highest index down, the reverse of painting order, so the
        // topmost member is found first.
        for (int index = canvas.getChildCount() - 1; index >= 0; index--) {
            c = (VisualComponent) canvas.getChildAt(index);
            boolean selectable = true;
            // Selected members are skipped when ignoreSelectedObjects is set, so the point can
            // reach what lies under them.
            if (ignoreSelectedObjects && c.isSelected()) selectable = false;

            if (!isVisualComponentSelectable(c) || !selectable) {
                continue;
            }

            // Controls get the first say for each candidate, so a handle outside the member's own
            // shape still counts as a hit on that member.
            for (int j = controls.size() - 1; j >= 0; j--) {
                if (((VisualComponentControls) controls.get(j)).contains(c, p)) return c;
            }
            // useRectangularBounds tests the bounding box instead of the member's own contains, so
            // hollow or thin members are easier to hit.
            if ((!useRectangularBounds && c.contains(p)) || (useRectangularBounds && c.getBounds().contains(p))) return c;
        }

        // The canvas is returned only after no child matched, and only when it is treated as an
        // object.
        if (treatCanvasAsObject && canvas.contains(p)) return canvas;
        else return null;
    }

    public boolean isIgnoringVisibility() {
        return ignoreVisibility;
    }

    /**
     * Passed to contains during marquee hit testing.
     */
    boolean ignoreVisibility = false;
    /**
     * Source of the selection model and the action manager used by every edit made here.
     */
    DocumentEditor docEditor;

    public void setIgnoreVisibility(boolean ignore) {
        ignoreVisibility = ignore;
    }

    /**
     * Hook for subclasses; returning false keeps the component out of the ruler highlight bounds.
     */
    public boolean isDrawingHandles(VisualComponent c) {
        return true;
    }

    /**
     * Hook for subclasses; getComponentAtPoint skips every child for which this returns false.
     */
    public boolean isVisualComponentSelectable(VisualComponent c) {
        return true;
    }

    /**
     * Moves the selection one screen pixel in the given SwingConstants direction; the pixel is
     * turned into abstract units by dividing by the renderer scale. Any other direction throws
     * IllegalArgumentException.
     */
    public void nudge(int dir) {
        if (canvas == null) return;
        AffineTransform rendererTransform = getRendererTransform();
        Action translateAction = null;
        float scaleX = 0;
        float scaleY = 0;
        float rx = (float) rendererTransform.getScaleX();
        float ry = (float) rendererTransform.getScaleY();
        if (dir == SwingConstants.NORTH) {
            scaleY = -(1f / ry);
        } else if (dir == SwingConstants.SOUTH) {
            scaleY = (1f / ry);
        } else if (dir == SwingConstants.WEST) {
            scaleX = -(1f / rx);
        } else if (dir == SwingConstants.EAST) {
            scaleX = 1f / rx;
        } else throw new IllegalArgumentException("The nudge argument should be one of the SwingConstants fields: NORTH, SOUTH, EAST, WEST.");

        // Steps are at least 0.5 abstract units. Example: at scale 4 one pixel is 0.25 units,
        // which is raised to 0.5; at scale 1 the step stays 1.
        if (scaleX < 0 && scaleX > -0.5) scaleX = -0.5f;
        if (scaleX > 0 && scaleX < 0.5) scaleX = 0.5f;
        if (scaleY < 0 && scaleY > -0.5) scaleY = -0.5f;
        if (scaleY > 0 && scaleY < 0.5) scaleY = 0.5f;

        DocumentNode obj[] = this.docEditor.getSelectionModel().getSelection();

        // On a constraining canvas the step is cut so the selection's bounds stay within 0..width
        // and 0..height. Example: bounds at x 0.3 with a step of -0.5 give a step of -0.3.
        if (canvas.isConstrainingChildren()) {
            DocumentEditor docEditor = getDocumentEditor();
            if (obj == null) obj = DocumentNodeUtils.filterRootObjects(docEditor.getSelectionModel().getSelection());
            if (obj == null || obj.length == 0 || obj[0] == null) return;
            Rectangle2D r = MiscAWT.getBounds(obj, false);
            if (r == null) return;
            if (r.getX() + scaleX < 0) {
                scaleX = -(float) r.getX();
            } else if (r.getX() + r.getWidth() + scaleX > canvas.getWidth()) {
                scaleX = (float) (canvas.getWidth() - r.getX() - r.getWidth());
            }
            if (r.getY() + scaleY < 0) {
                scaleY = -(float) r.getY();
            } else if (r.getY() + r.getHeight() + scaleY > canvas.getHeight()) {
                scaleY = (float) (canvas.getHeight() - r.getY() - r.getHeight());
            }
        }

        // The controls try first; a TranslateAction on the selection is performed only when none
        // of them takes the move, and any exception from it is ignored. Both paths use the event
        // key 0.
        if (!translate(scaleX, scaleY, new Long(0))) {
            try {
                translateAction = new TranslateAction(this.docEditor, obj, scaleX, scaleY, new Long(0));
                this.docEditor.getActionManager().perform(translateAction);
            } catch (Exception e) {
            }
        }
    }

    public boolean isDraggingOffscreenEnabled() {
        return false;
    }

    /**
     * Null when the panel is not inside an ApplicationFrame.
     */
    public ApplicationFrame getApplicationFrame() {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof ApplicationFrame) return (ApplicationFrame) w;
        else return null;
    }

    public ActionManager getActionManager() {
        return docEditor.getActionManager();
    }

    /**
     * Runs on every mode change; oldMode keeps the mode seen on the previous call and starts at
     * NO_MODE.
     */
    ChangeListener modeChangeListener = new ChangeListener() {
        int oldMode = NO_MODE;

        public void stateChanged(ChangeEvent e) {
            int mode = getMode();
            // Leaving freehand or polygon mode finishes the topmost member if it is an unfinished
            // shape; a shape with no segment is removed from its parent and a message is printed
            // instead.
            if (oldMode == FREEHAND_MODE || oldMode == POLYGON_MODE) {
                VisualCanvas canvas = getCanvas();
                VisualMember m = (VisualMember) canvas.getChildAt(canvas.getChildCount() - 1);
                if (m instanceof VisualShape && !((VisualShape) m).isFinished()) {
                    VisualShape c = (VisualShape) m;
                    try {
                        finishMember((VisualShape) m);
                        getRepaintable().repaint(new Object[]{m});
                    } catch (EmptyShapeException ex) {
                        System.err.println("The mode was switched before a shape had the chance to finish.  The shape was removed.");
                        ((VisualShape) m).removeFromParent();
                    }
                }
            }

            // Entering either drawing mode clears the selection.
            if (mode == FREEHAND_MODE || mode == POLYGON_MODE) {
                docEditor.getSelectionModel().setSelection(new DocumentNode[0]);
            }

            oldMode = mode;
        }
    };

    /**
     * Template member for SHAPE_MODE, set by setShapeMode; DragMemberListener clones it for each
     * new shape and reads its bounds.
     */
    VisualMember draggingObject;

    /**
     * Pencil tool: a press starts or continues a shape, drags append time-stamped points to its
     * vectorizer, and the release finishes it.
     */
    class FreehandListener implements MouseListener, MouseMotionListener, KeyListener {
        /**
         * The add action from a press that created a new shape, recommitted on release; stays null
         * when the press continued an existing shape.
         */
        AddAction addAction = null;

        public void mousePressed(MouseEvent e) {
            VisualCanvas canvas = getCanvas();
            // The topmost child is taken as the shape being drawn; an unfinished VisualShape there
            // is continued instead of a new one being started.
            VisualMember m = (VisualMember) canvas.getChildAt(canvas.getChildCount() - 1);
            //Continue the topmost shape if it is still unfinished.
            VisualShape c = null;
            if (m instanceof VisualShape && !((VisualShape) m).isFinished()) c = (VisualShape) m;
            Vectorizer v = null;
            if (c == null) v = new SimpleVectorizer();
            else v = c.getVectorizer();
            // Mouse points are converted from screen to abstract canvas coordinates and stored
            // with the event time.
            Point2D p = transformToAbstract(e.getPoint());
            v.addPoint((float) p.getX(), (float) p.getY(), e.getWhen());
            if (c == null) {
                c = new VisualShape(v);
                try {
                    // The new shape goes in through an AddAction run by the action manager; a
                    // LockedException is ignored and the shape is still repainted.
                    addAction = new AddAction(docEditor, canvas, c, false, 0);
                    docEditor.getActionManager().perform(addAction);
                } catch (LockedException ex) {
                }
            }
            getRepaintable().repaint(new Object[]{c});
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseDragged(MouseEvent e) {
            VisualCanvas canvas = getCanvas();
            VisualMember m = (VisualMember) canvas.getChildAt(canvas.getChildCount() - 1);
            VisualShape c = null;
            if (m instanceof VisualShape && !((VisualShape) m).isFinished()) c = (VisualShape) m;
            if (c != null) {
                Point2D p = transformToAbstract(e.getPoint());
                c.getVectorizer().addPoint((float) p.getX(), (float) p.getY(), e.getWhen());
            }
            // Each drag repaints only a 4x4 pixel square around the mouse in screen coordinates,
            // not the whole shape.
            Rectangle littleRect = new Rectangle(e.getPoint().x - 2, e.getPoint().y - 2, 4, 4);
            getContentPanel().repaint(littleRect);
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
            VisualCanvas canvas = getCanvas();
            VisualMember m = (VisualMember) canvas.getChildAt(canvas.getChildCount() - 1);
            if (m instanceof VisualShape && !((VisualShape) m).isFinished()) {
                try {
                    VisualShape s = (VisualShape) m;
                    // The shape is set from the vectorizer's unvectorized form first; finishMember
                    // then rebuilds it from getShape.
                    s.setShape(s.getVectorizer().getUnvectorizedShape(), false);
                    // A shape with no segment throws EmptyShapeException: the shape is removed and
                    // a warning shown, hosted by the window if it is a JFrame and by no frame
                    // otherwise.
                    finishMember(s);
                    ((HandleEditor) VisualCanvasPanel.this.docEditor.get("handle editor ptr", null)).updatePanel();
                    repaintable.repaint(m);
                } catch (EmptyShapeException ex) {
                    ((VisualShape) m).removeFromParent();
                    Window window = SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
                    JFrame host = null;
                    if (window instanceof JFrame) host = (JFrame) window;
                    MessageDialog.showWarningDialog(host, "To use the pencil tool, click and drag the mouse to define a shape.  Clicking once does not create a shape.", "twist.pencilTool.error");
                }
            }
            getRepaintable().repaint(new Object[]{m});
            // recommit is called once per stroke and the action is then forgotten, so the next
            // press starts fresh.
            if (addAction != null) addAction.recommit();
            addAction = null;
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    public VisualMember getShape() {
        return draggingObject;
    }

    /**
     * Stores the template and switches to SHAPE_MODE, which DragMemberListener handles.
     */
    public void setShapeMode(VisualMember m) {
        draggingObject = m;
        setMode(SHAPE_MODE);
    }

    /**
     * This listener is used for two purposes: drawing lines and drawing shapes.
     * When drawing shapes, the shift key causes the shape to keep its aspect ratio.
     */
    class DragMemberListener implements MouseListener, MouseMotionListener, KeyListener {
        /**
         * Press location in abstract coordinates, clamped to the canvas and snapped to guides.
         */
        Point2D clickLoc;
        /**
         * Add action created during this gesture and recommitted on release.
         */
        AddAction lastAction;
        /**
         * Member being sized during this gesture; reset to null on each press.
         */
        VisualMember newGuy;

        /**
         * If the current canvas is constraining children, this method should be used
         * to automatically correct the location being dragged.
         */
        protected Point2D constrainPoint(Point2D p) {
            // Clamps each coordinate into 0..width and 0..height of the canvas and returns a new
            // point; p itself is returned when the canvas does not constrain. Example: on a
            // 200x200 canvas, (-5, 300) becomes (0, 200).
            VisualCanvas c = getCanvas();
            if (c.isConstrainingChildren()) {
                double x = p.getX();
                double y = p.getY();
                x = Math.max(0, x);
                y = Math.max(0, y);
                x = Math.min(c.getWidth(), x);
                y = Math.min(c.getHeight(), y);
                return new Point2D.Double(x, y);
            } else return p;
        }

        public void mousePressed(MouseEvent e) {
            if (canvas == null) return;
            clickLoc = constrainPoint(transformToAbstract(e.getPoint()));
            // The guide snapping tolerance is pointWidth screen pixels converted to abstract
            // units; at magnification 2 it is half of pointWidth.
            float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
            canvas.getGuides().adjustPoint(clickLoc, precision);
            newGuy = null;
        }

        public void mouseDragged(MouseEvent e) {
            if (canvas == null) return;
            boolean lastActionDefined = lastAction != null;
            Point2D mouseLoc = constrainPoint(transformToAbstract(e.getPoint()));

            // Shift keeps the template's aspect ratio: the smaller of the two drag-to-template
            // ratios scales both sides, and the mouse point is moved to match while keeping the
            // drag direction. Example: a 100x50 template dragged 80x80 gives min(0.8, 1.6) = 0.8,
            // so the box becomes 80x40. The first drag event is not adjusted because newGuy is
            // still null.
            if (e.isShiftDown() && mode == SHAPE_MODE && newGuy != null) {
                double width = Math.abs(mouseLoc.getX() - clickLoc.getX());
                double height = Math.abs(mouseLoc.getY() - clickLoc.getY());
                double realWidth = draggingObject.getBounds().getWidth();
                double realHeight = draggingObject.getBounds().getHeight();
                double ratio = Math.min(width / realWidth, height / realHeight);

                if (mouseLoc.getX() < clickLoc.getX()) mouseLoc.setLocation(clickLoc.getX() - ratio * realWidth, mouseLoc.getY());
                else mouseLoc.setLocation(clickLoc.getX() + ratio * realWidth, mouseLoc.getY());

                if (mouseLoc.getY() < clickLoc.getY()) mouseLoc.setLocation(mouseLoc.getX(), clickLoc.getY() - ratio * realHeight);
                else mouseLoc.setLocation(mouseLoc.getX(), clickLoc.getY() + ratio * realHeight);
            }

            float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
            canvas.getGuides().adjustPoint(mouseLoc, precision);

            if (mode == SHAPE_MODE) {
                // The first drag event clones the template and adds it to the canvas; later events
                // reuse newGuy.
                if (newGuy == null) {
                    try {
                        newGuy = (VisualMember) draggingObject.cloneNode();
                        filterCoolShape(newGuy);
                        lastAction = new AddAction(docEditor, getCanvas(), newGuy, false, 0);
                        VisualCanvasPanel.this.docEditor.getActionManager().perform(lastAction);
                    } catch (LockedException ex) {
                    }
                }

                // The old screen bounds are kept so the area the shape leaves is repainted.
                Rectangle oldSize = getRepaintable().getBounds(new Object[]{newGuy});
                long id = newGuy.getID();
                // Each event starts again from the template, so the transform below is not
                // compounded across drags; the ID read before assign is requested again afterward.
                newGuy.assign(draggingObject);
                newGuy.requestID(id);
                filterCoolShape(newGuy);
                // The stroke is switched off while the bounds are measured, so the box being
                // mapped excludes the stroke width; it is switched back on before the transform is
                // applied.
                boolean strokeWasVisible = false;
                if (newGuy instanceof HasStroke) {
                    strokeWasVisible = ((HasStroke) newGuy).isStrokeActive();
                    ((HasStroke) newGuy).setStrokeActive(false);
                }
                Rectangle2D r = newGuy.getBounds();
                Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
                Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
                Point2D oldP3 = new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight());

                // A zero width or height would give a degenerate mapping, so the mouse is moved
                // half a unit. On a constraining canvas it moves inward: +0.5 when below 1,
                // otherwise -0.5.
                if (mouseLoc.getX() == clickLoc.getX()) {
                    VisualCanvas c = getCanvas();
                    if (c.isConstrainingChildren()) {
                        if (mouseLoc.getX() < 1) mouseLoc.setLocation(mouseLoc.getX() + 0.5, mouseLoc.getY());
                        else mouseLoc.setLocation(mouseLoc.getX() - 0.5, mouseLoc.getY());
                    } else {
                        mouseLoc.setLocation(mouseLoc.getX() + 0.5, mouseLoc.getY());
                    }
                }

                if (mouseLoc.getY() == clickLoc.getY()) {
                    VisualCanvas c = getCanvas();
                    if (c.isConstrainingChildren()) {
                        if (mouseLoc.getY() < 1) mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() + 0.5);
                        else mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() - 0.5);
                    } else {
                        mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() + 0.5);
                    }
                }

                // The template's top-left, top-right and bottom-right corners map to the press
                // point, (mouse x, press y) and the mouse point, so dragging left or up mirrors
                // the shape.
                Point2D newP1 = (Point2D) clickLoc.clone();
                Point2D newP2 = new Point2D.Double(mouseLoc.getX(), clickLoc.getY());
                Point2D newP3 = (Point2D) mouseLoc.clone();
                AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
                if (strokeWasVisible) ((HasStroke) newGuy).setStrokeActive(true);
                // A zero determinant means the mapping cannot be applied, so the shape is hidden
                // until a later drag gives it area.
                if (t.getDeterminant() != 0) {
                    newGuy.transform(t);
                    newGuy.setVisible(true);
                    getRepaintable().repaint(oldSize);
                    getRepaintable().repaint(newGuy);
                } else {
                    newGuy.setVisible(false);
                }
            } else if (mode == LINE_MODE) {
                // Line mode draws a stroke-only VisualShape from the press point to the mouse and
                // replaces its shape on every drag.
                Line2D line = new Line2D.Double(mouseLoc, clickLoc);
                if (newGuy == null) {
                    try {
                        newGuy = new VisualShape();
                        lastAction = new AddAction(docEditor, getCanvas(), newGuy, false, 0);
                        VisualCanvasPanel.this.docEditor.getActionManager().perform(lastAction);
                    } catch (LockedException ex) {
                    }
                }
                Rectangle oldSize = getRepaintable().getBounds(new Object[]{newGuy});
                ((VisualShape) newGuy).setShape(line, false);
                ((VisualShape) newGuy).setFillActive(false);
                ((VisualShape) newGuy).setStrokeActive(true);
                getRepaintable().repaint(oldSize);
                getRepaintable().repaint(newGuy);
            } else {
                // Only SHAPE_MODE and LINE_MODE register this listener.
                throw new RuntimeException("This listener should not have been consulted here.");
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (canvas == null) return;
            // Read before the click path below creates lastAction, so only an action made while
            // dragging is recommitted.
            boolean lastActionDefined = lastAction != null;
            Point2D mouseLoc = constrainPoint(transformToAbstract(e.getPoint()));

            if (mode == SHAPE_MODE) {
                // A click with no drag places a clone centered on the mouse, scaled so its longer
                // side is 200 screen pixels. Example: a 50x25 template at magnification 1 gives
                // ratio 4, so the clone is 200x100 centered on the click.
                if (newGuy == null) {
                    newGuy = (VisualMember) draggingObject.cloneNode();
                    filterCoolShape(newGuy);
                    Rectangle2D r = newGuy.getBounds();
                    Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
                    Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
                    Point2D oldP3 = new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight());
                    double ratio = 200 / Math.max(r.getWidth(), r.getHeight()) / getMagnification();

                    Point2D newP1 = new Point2D.Double(mouseLoc.getX() - r.getWidth() / 2 * ratio, mouseLoc.getY() - r.getHeight() / 2 * ratio);
                    Point2D newP2 = new Point2D.Double(mouseLoc.getX() + r.getWidth() / 2 * ratio, mouseLoc.getY() - r.getHeight() / 2 * ratio);
                    Point2D newP3 = new Point2D.Double(mouseLoc.getX() + r.getWidth() / 2 * ratio, mouseLoc.getY() + r.getHeight() / 2 * ratio);

                    // On a constraining canvas the box is shifted inside the canvas; if it is
                    // still too wide or too tall, it is pinned at 0 and stretched or squeezed to
                    // the full canvas width or height.
                    if (getCanvas().isConstrainingChildren()) {
                        VisualCanvas c = getCanvas();
                        Rectangle2D r2 = new Rectangle2D.Double(newP1.getX(), newP1.getY(), 0, 0);
                        r2.add(newP2);
                        r2.add(newP3);

                        if (r2.getX() < 0) r2.setFrame(0, r2.getY(), r2.getWidth(), r2.getHeight());
                        if (r2.getY() < 0) r2.setFrame(r2.getX(), 0, r2.getWidth(), r2.getHeight());
                        if (r2.getX() + r2.getWidth() > c.getWidth()) {
                            r2.setFrame(c.getWidth() - r2.getWidth(), r2.getY(), r2.getWidth(), r2.getHeight());
                        }
                        if (r2.getY() + r2.getHeight() > c.getHeight()) {
                            r2.setFrame(r2.getX(), c.getHeight() - r2.getHeight(), r2.getWidth(), r2.getHeight());
                        }
                        if (r2.getX() < 0) {
                            r2.setFrame(0, r2.getY(), c.getWidth(), r2.getHeight());
                        }
                        if (r2.getY() < 0) {
                            r2.setFrame(r2.getX(), 0, r2.getWidth(), c.getHeight());
                        }

                        newP1.setLocation(r2.getX(), r2.getY());
                        newP2.setLocation(r2.getX() + r2.getWidth(), r2.getY());
                        newP3.setLocation(r2.getX() + r2.getWidth(), r2.getY() + r2.getHeight());
                    }

                    AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
                    newGuy.transform(t);
                    try {
                        lastAction = new AddAction(docEditor, getCanvas(), newGuy, false, 0);
                        VisualCanvasPanel.this.docEditor.getActionManager().perform(lastAction);
                    } catch (LockedException ex) {
                    }
                } else {
                    // After a drag, a NullAction naming the shape is performed; a LockedException
                    // is ignored.
                    try {
                        VisualCanvasPanel.this.docEditor.getActionManager().perform(new NullAction(VisualCanvasPanel.this.docEditor, new DocumentNode[]{newGuy}));
                    } catch (LockedException ex) {
                    }
                }
            } else if (mode == LINE_MODE) {
                // A click in line mode creates nothing: a warning is shown, the tool returns to
                // NO_MODE, and the method returns before finishMember.
                if (newGuy == null) {
                    Window window = SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
                    JFrame frame = null;
                    if (window instanceof JFrame) frame = (JFrame) window;
                    MessageDialog.showWarningDialog(frame, "You must click and drag to create a line.", "creating-a-line-warning");
                    setMode(NO_MODE);
                    return;
                }
                VisualCanvas c = getCanvas();
                // The canvas thumbnails are cleared once a line is drawn.
                c.clearThumbnails();
            } else throw new RuntimeException("This listener should not have been consulted here.");

            // finishMember may switch the tool back to NO_MODE; an EmptyShapeException is ignored
            // here.
            try {
                finishMember(newGuy);
            } catch (EmptyShapeException ex) {
            }

            repaintable.repaint(newGuy);

            if (lastActionDefined) lastAction.recommit();
            lastAction = null;
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Hook applied to every clone of the SHAPE_MODE template before it is sized; it does nothing
     * here.
     */
    protected void filterCoolShape(VisualMember m) {
    }

    /**
     * Creates polygons and adds points to them.  Clicking near the starting
     * point closes the shape; a double click finishes it.  Shift snaps the
     * new point to 45 degree angles.
     */
    class PolygonListener implements MouseListener, MouseMotionListener, KeyListener {
        /**
         * Shape that the last press or drag worked on; cleared when a double click finishes the
         * polygon.
         */
        VisualShape lastUsedShape;
        /**
         * Time of the press as a Long, passed to every AddPointAction made by that press and by
         * the drags that follow it.
         */
        Object eventKey;

        /**
         * Whenever an action is preformed on the last used shape, we need to reassign it.
         */
        public ActionHook reassignShape = new ActionHook() {
            // mouseDragged calls this with null, which skips the type check and uses
            // lastUsedShape. Only the first changed object is examined, and a non-shape ends the
            // run.
            public void run(Action action) {
                //The action's changed object may not be a shape.
                Object obj = null;
                if (action != null) {
                    obj = action.getChangedObjects()[0];
                    if (!(obj instanceof VisualShape)) return;
                }
                VisualShape theShape = lastUsedShape;
                if (obj != null) {
                    theShape = (VisualShape) action.getChangedObjects()[0];
                }

                // In any state other than STATE_FINISHED, such as after an undo, the vectorizer is
                // reset from the shape's outline. Once finished, the shape is rebuilt from the
                // vectorizer, selected on its own, and given a fill unless it is a line or a
                // single point; the closed flag read before setShape is written back at the end.
                if (action != null && action.getState() != Action.STATE_FINISHED) {
                    PolygonVectorizer v = (PolygonVectorizer) theShape.getVectorizer();
                    v.setShape(theShape.getOutline(false));
                } else {
                    if (theShape == null || theShape.getVectorizer() == null) return;
                    boolean wasClosed = theShape.isPathClosed(0);
                    theShape.setShape(theShape.getVectorizer().getShape(), false);

                    //Select the shape that is being added to.
                    getSelectionModel().setSingleSelection(theShape);

                    boolean hideFill = (theShape.isLine() || theShape.getPathCount() == 1 && theShape.getPointCount(0) == 1);
                    theShape.setFillActive(!hideFill);

                    FillableEditor.update(docEditor);
                    theShape.setPathClosed(0, wasClosed);
                }

                ((HandleEditor) VisualCanvasPanel.this.docEditor.get("handle editor ptr", null)).updatePanel();
                repaintable.repaint(theShape);
            }
        };

        /**
         * Used for applying undoable 'close shape' and 'open shape' operations.
         * If the command is committed we close the shape.
         */
        public ActionHook closeShape = new ActionHook() {
            // The closed state follows the action: STATE_FINISHED closes path 0 and any other
            // state opens it. The close-shape editor stored under its key is then refreshed.
            public void run(Action action) {
                VisualShape theShape = (VisualShape) action.getChangedObjects()[0];
                if (action.getState() == Action.STATE_FINISHED) theShape.setPathClosed(0, true);
                else theShape.setPathClosed(0, false);

                CloseShapeEditor cse;
                cse = (CloseShapeEditor) VisualCanvasPanel.this.docEditor.get("close editor key", null);
                cse.updatePanel();
            }
        };

        /**
         * Either adds a point to the unfinished polygon on top of the canvas or starts a new
         * polygon. With Shift the point is snapped to 45 degree steps from the previous point,
         * then it is snapped to guides.
         */
        public void mousePressed(MouseEvent e) {
            VisualMember m = (VisualMember) canvas.getChildAt(canvas.getChildCount() - 1);
            VisualShape c = null;
            Vectorizer v = null;
            Point2D startingPoint = null;
            Action action = null;
            Point2D p = transformToAbstract(e.getPoint());

            if (lastUsedShape != null && !lastUsedShape.isFinished()) {
                v = lastUsedShape.getVectorizer();
                if (e.isShiftDown() && v.size() >= 2) {
                    MiscAWT.snapPoint(v.getPoint(v.size() - 1), p, Math.PI / 4);
                }
            }

            float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
            canvas.getGuides().adjustPoint(p, precision);
            eventKey = new Long(e.getWhen());
            //If the top object is an unfinished shape with a vectorizer, we work with that.
            if (m instanceof VisualShape && !((VisualShape) m).isFinished() && ((VisualShape) m).getVectorizer() != null) {
                c = (VisualShape) m;
                v = c.getVectorizer();
                startingPoint = v.getPoint(0);
                boolean finishNow = false;
                boolean makeClosed = false;
                // A press within the tolerance of the first point closes and finishes the polygon
                // at exactly that point, without adding a new point.
                if (Math.abs(p.getX() - startingPoint.getX()) < precision && Math.abs(p.getY() - startingPoint.getY()) < precision) {
                    p.setLocation(startingPoint.getX(), startingPoint.getY());
                    finishNow = true;
                    makeClosed = true;
                } else v.addPoint((float) p.getX(), (float) p.getY());

                if (!finishNow && e.isShiftDown() && v.size() >= 2) {
                    MiscAWT.snapPoint(v.getPoint(v.size() - 1), p, Math.PI / 4);
                }

                try {
                    // A LockedException here is rethrown unchecked, where the other tools ignore
                    // it.
                    if (makeClosed) action = new CloseShapeAction(docEditor, c, true);
                    else action = new AddPointAction(docEditor, c, p, false, eventKey);
                } catch (LockedException ex) {
                    throw new RuntimeException(ex.getMessage());
                }

                // The second press of a double click finishes the polygon with the point already
                // added, and no action is performed.
                if (e.getClickCount() == 2) {
                    finishNow = true;
                    action = null;
                }

                // A polygon with no segment, such as a single point, is removed and a warning is
                // shown.
                if (finishNow) {
                    try {
                        finishMember(c);
                    } catch (EmptyShapeException ex) {
                        c.removeFromParent();
                        Window window = SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
                        JFrame host = null;
                        if (window instanceof JFrame) host = (JFrame) window;
                        MessageDialog.showWarningDialog(host, "A polygon requires at least two points.", "twist.polygonTool.error");
                    }
                    getRepaintable().repaint(new Object[]{c});
                }
            } else {
                // A new polygon starts with one point and is added as a new canvas child through
                // an AddAction.
                v = new PolygonVectorizer((float) 0);
                v.addPoint((float) p.getX(), (float) p.getY());
                c = new VisualShape(v);
                startingPoint = null;
                try {
                    action = new AddAction(docEditor, canvas, c, false, 0);
                } catch (LockedException ex) {
                    throw new RuntimeException(ex.getMessage());
                }
            }

            // reassignShape is attached after the action is performed, and the shape is kept for
            // later drags; with no action (a double click), lastUsedShape is cleared.
            if (action != null) {
                docEditor.getActionManager().perform(action);
                action.addActionHook(reassignShape);
                lastUsedShape = c;
            } else lastUsedShape = null;
        }

        //Cached lookup of the shape controls
        VisualShapeControls shapeControls = null;

        /**
         * Highlights the first point while the mouse is within tolerance of it, hinting that a
         * press there closes the polygon, and clears the highlight elsewhere. The shape controls
         * are looked up once and cached; without them nothing is shown.
         */
        public void mouseMoved(MouseEvent e) {
            VisualShape c = lastUsedShape;
            if (c == null) return;

            if (shapeControls == null) {
                for (int index = 0; index < controls.size(); index++) {
                    // If the list holds several VisualShapeControls, the last one found is kept.
                    if (controls.get(index) instanceof VisualShapeControls) shapeControls = (VisualShapeControls) controls.get(index);
                }
                if (shapeControls == null) return;
            }

            // Only single-path shapes with at least two points get the highlight.
            if (c.getPathCount() == 1 && c.getPointCount(0) > 1) {
                Point2D p = transformToAbstract(e.getPoint());
                Point2D p2 = null;
                boolean repaint = false;
                boolean hit = false;
                p2 = c.getPoint(0, 0, p2);
                float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
                if (Math.abs(p.getX() - p2.getX()) < precision && Math.abs(p.getY() - p2.getY()) < precision) {
                    hit = true;
                    if (shapeControls.setIndicatedPoint(c, 0, 0)) repaint = true;
                }

                if (!hit) {
                    // A repaint happens only when setIndicatedPoint reports a change.
                    repaint = shapeControls.setIndicatedPoint(null, -1, -1);
                }

                if (repaint) getRepaintable().repaint(c);
            }
        }

        /**
         * Drags the last point of the polygon along with the mouse. With Shift the angle is
         * snapped relative to the second-to-last point, because the last point is the one being
         * moved.
         */
        public void mouseDragged(MouseEvent e) {
            if (lastUsedShape != null) {
                Point2D p = transformToAbstract(e.getPoint());
                Vectorizer v = lastUsedShape.getVectorizer();
                if (v != null && e.isShiftDown() && v.size() >= 2) {
                    MiscAWT.snapPoint(v.getPoint(v.size() - 2), p, Math.PI / 4);
                }

                float precision = (float) (VisualShapeControls.pointWidth / getMagnification());
                canvas.getGuides().adjustPoint(p, precision);

                //Wait for pending actions to finish before moving the point.
                docEditor.getActionManager().waitForActionsToFinish();

                // setPoint replaces the last vectorizer point instead of adding another.
                v.setPoint(v.size() - 1, (float) p.getX(), (float) p.getY(), e.getWhen());
                try {
                    // With two or more points, an AddPointAction that shares the press's eventKey
                    // records the move; with a single point, the shape is rebuilt through
                    // reassignShape directly and the whole panel is repainted.
                    if (v.size() > 1) {
                        AddPointAction addPoint = new AddPointAction(docEditor, lastUsedShape, p, false, eventKey);
                        addPoint.addActionHook(reassignShape);
                        docEditor.getActionManager().perform(addPoint);
                        lastUsedShape.setShape(v.getShape(), false);
                    } else {
                        reassignShape.run(null);
                        VisualCanvasPanel.this.repaint();
                    }
                } catch (LockedException ex) {
                }
            }
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * A playback listener ignores all controls and only passes the events
     * directly onto objects.  The one exception is scrolling, which is based
     * on a handle drag.
     */
    class PlaybackListener implements MouseListener, MouseMotionListener, KeyListener {
        /**
         * Playback uses its own scroll pane and animation controls, separate from those in the
         * controls list.
         */
        PlaybackListener() {
            vspc = new VisualScrollPaneControls(VisualCanvasPanel.this, docEditor);
            vac = new VisualAnimationControls(VisualCanvasPanel.this, docEditor);
            this.lastCursorSetMember = null;
        }

        /**
         * True while a scroll drag is in progress; it starts true and any press the scroll
         * controls do not take sets it false.
         */
        boolean scrolling = true;

        /**
         * Members collected during one event and repainted together in the finally block.
         */
        Vector needRepaint = new Vector();
        /**
         * Component under the press, compared with the one under the release before a link is
         * followed.
         */
        VisualComponent mouseDownComponent;

        VisualScrollPaneControls vspc;
        VisualAnimationControls vac;
        /**
         * Member that last took a mouse event and asked for a repaint; it is sent MOUSE_EXITED
         * when the mouse reaches another member.
         */
        VisualMember lastCursorSetMember;

        private void passEventOntoObject(MouseEvent e) {
            needRepaint.clear();
            Point2D p = transformToAbstract(e.getPoint());

            // Hit testing here uses rectangular bounds.
            VisualComponent c = getComponentAtPoint(p, false, true);
            //Descend into the children to find the deepest component under the point.
            VisualComponent lastC = null;

            boolean hasModes = false;
            if (c instanceof VisualMember) hasModes = ((VisualMember) c).hasModes();
            // The descent goes on while the current component has no link and no modes, and it
            // stops when no child contains the point (c then equals lastC). At each level the
            // point is converted by the parent's transform before the children are tested from the
            // top down.
            while (c != null && c != lastC && c.getLink() == null && !hasModes) {
                lastC = c;
                for (int index = c.getChildCount() - 1; index >= 0; index--) {
                    //Create a copy of the mouse coordinates for transformation into the child coordinates
                    Point2D p3 = (Point2D) p.clone();
                    if (c instanceof VisualMember) ((VisualMember) c).getTransform().transform(p3, p3);
                    VisualComponent c2 = (VisualComponent) c.getChildAt(index);
                    if (c2.contains(p3)) {
                        c = c2;
                        p = p3;
                        break;
                    }
                }

                if (c instanceof VisualMember) hasModes = ((VisualMember) c).hasModes();
            }
            if (c != null) {
                // The cursor comes from the member under the point, asked in that member's own
                // coordinates.
                setContentCursor(((VisualMember) c).getCursor(p));

                // Only move, press and release events are passed on as mouse state; drags, clicks
                // and entry or exit only update the cursor and reach the scroll handling below.
                if (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED) {
                    //Clear the previous cursor set member
                    if (!c.equals(this.lastCursorSetMember) && this.lastCursorSetMember != null) {
                        this.lastCursorSetMember.setMouse(p, MouseEvent.MOUSE_EXITED, true);
                        needRepaint.add(this.lastCursorSetMember);
                    }

                    if (((VisualMember) c).setMouse(p, e.getID(), true)) {
                        needRepaint.add(c);
                        this.lastCursorSetMember = (VisualMember) c;
                    }
                }
            } else {
                // Over empty space the NO_MODE cursor is used, and the previous member is told the
                // mouse left.
                setContentCursor((Cursor) cursorTable.get(new Integer(NO_MODE)));
                if (this.lastCursorSetMember != null) {
                    this.lastCursorSetMember.setMouse(p, MouseEvent.MOUSE_EXITED, true);
                    this.needRepaint.add(this.lastCursorSetMember);
                    this.lastCursorSetMember = null;
                }
            }

            // Every other top-level member is put back to MOUSE_NULL.
            for (int i = 0; i < canvas.getChildCount(); i++) {
                VisualMember v = (VisualMember) canvas.getChildAt(i);
                if (v != c && v.getMode() != VisualMember.MOUSE_NULL) {
                    v.setMode(VisualMember.MOUSE_NULL);
                    needRepaint.add(v);
                }
            }

            try {
                // The scroll controls see the event when the target is a scroll pane or a scroll
                // drag is in progress. If they handle it the method returns, and the finally block
                // still repaints.
                if ((c instanceof VisualScrollPane || scrolling) && vspc.processEvent(e, (VisualMember) c, p, getScreenTransform(), getRendererTransform())) {
                    //A kluge to keep focus on scrolling if the user dragged the handle outside both sliders.
                    if (e.getID() == MouseEvent.MOUSE_PRESSED) scrolling = true;
                    return;
                } else if (c instanceof VisualAnimationMember && !(c instanceof VisualGIFAnimationMember) && vac.processEvent(e, (VisualMember) c, p, getScreenTransform(), getRendererTransform())) return;
                if (e.getID() == MouseEvent.MOUSE_PRESSED) scrolling = false;
            } finally {
                if (needRepaint.size() > 0) {
                    getRepaintable().repaint(needRepaint.toArray());
                }
            }
        }

        /**
         * Clicks, presses, releases, drags, moves and entry or exit all pass through
         * passEventOntoObject.
         */
        public void mouseClicked(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void mousePressed(MouseEvent e) {
            passEventOntoObject(e);
            Point2D p = transformToAbstract(e.getPoint());
            mouseDownComponent = getComponentAtPoint(p, false, true);
        }

        /**
         * Follows the link under the mouse only when the press and the release land on the same
         * component.
         */
        public void mouseReleased(MouseEvent e) {
            passEventOntoObject(e);
            Point2D p = transformToAbstract(e.getPoint());

            //Make sure that the same component is being watched in the mouse down
            //and mouse up events.
            if (mouseDownComponent != getComponentAtPoint(p, false, true)) return;
            if (mouseDownComponent == null) return;
            String linkType = mouseDownComponent.getLinkType(p);
            if (linkType == null) linkType = "";
            Object link = mouseDownComponent.getLink(p);

            //If it's a VisualCanvas, we want the instance in the current document.
            if (link instanceof VisualCanvas) {
                Document doc = getCanvas().getDocument();
                VisualCanvas c = (VisualCanvas) link;
                Object obj = doc.getObjectID(c.getID());
                if (obj != c && obj instanceof VisualCanvas) link = (VisualCanvas) obj;
            }

            // A null link or an empty-string link ends handling here.
            if (link == null || link.equals("")) {
                mouseDownComponent = null;
                return;
            }

            // A canvas link shows that canvas by making it the leading selection.
            if (link instanceof VisualCanvas) {
                getSelectionModel().setLeadingSelection((VisualCanvas) link);
            } else if (linkType.equals(Links.LINK_FIRST)) {
                // First, next, previous and last links need the document root to be a
                // VisualCanvasGroup; with any other root nothing happens.
                VisualCanvas canvas = getCanvas();
                Object root = canvas.getDocument().getRoot();
                if (root instanceof VisualCanvasGroup) {
                    VisualCanvasGroup g = (VisualCanvasGroup) root;
                    getSelectionModel().setLeadingSelection(g.getFirstCanvas());
                }
            } else if (linkType.equals(Links.LINK_NEXT)) {
                VisualCanvas canvas = getCanvas();
                Object root = canvas.getDocument().getRoot();
                if (root instanceof VisualCanvasGroup) {
                    VisualCanvasGroup g = (VisualCanvasGroup) root;
                    VisualCanvas c = g.getNextCanvas(canvas);
                    getSelectionModel().setLeadingSelection(c);
                }
            } else if (linkType.equals(Links.LINK_PREVIOUS)) {
                VisualCanvas canvas = getCanvas();
                Object root = canvas.getDocument().getRoot();
                if (root instanceof VisualCanvasGroup) {
                    VisualCanvasGroup g = (VisualCanvasGroup) root;
                    VisualCanvas c = g.getPreviousCanvas(canvas);
                    getSelectionModel().setLeadingSelection(c);
                }
            } else if (linkType.equals(Links.LINK_LAST)) {
                VisualCanvas canvas = getCanvas();
                Object root = canvas.getDocument().getRoot();
                if (root instanceof VisualCanvasGroup) {
                    VisualCanvasGroup g = (VisualCanvasGroup) root;
                    VisualCanvas c = g.getLastCanvas();
                    getSelectionModel().setLeadingSelection(c);
                }
            } else if (linkType.equals(Links.LINK_FORWARD)) {
                // Forward walks up canvasHistory from historyPos, skipping null entries, and moves
                // historyPos to the first non-null entry. Example: history [A, null, C] at
                // historyPos 0 goes to C and sets historyPos to 2.
                VisualCanvas t = null;
                for (int i = historyPos; i < canvasHistory.size() - 1; i++) {
                    if (canvasHistory.get(i + 1) != null) {
                        historyPos = i + 1;
                        t = (VisualCanvas) canvasHistory.get(historyPos);
                        break;
                    }
                }
                if (t != null) getSelectionModel().setLeadingSelection(t);
            } else if (linkType.equals(Links.LINK_BACK)) {
                // Back walks down from historyPos in the same way, skipping nulls.
                VisualCanvas t = null;
                for (int i = historyPos; i > 0; i--) {
                    if (canvasHistory.get(i - 1) != null) {
                        historyPos = i - 1;
                        t = (VisualCanvas) canvasHistory.get(historyPos);
                        break;
                    }
                }
                if (t != null) getSelectionModel().setLeadingSelection(t);
            } else if (linkType.equals(Links.LINK_URL)) {
                // A URL link is turned into a string if needed, formatted by
                // Links.formatPlaybackLink with this panel, and then opened.
                if (!(link instanceof String)) link = link.toString();
                String l = Links.formatPlaybackLink((String) link, VisualCanvasPanel.this);
                OSTricks.openURL(l);
            } else if (linkType.equals(Links.LINK_JAVASCRIPT)) {
                Links.playbackJavascriptLink((String) link, getApplicationFrame());
            } else if (linkType.equals(Links.LINK_FILE)) OSTricks.openFile((File) link);
            else if (linkType.equals(Links.LINK_MAILTO)) {
                String l = (String) link;
                //Add the scheme if it is missing.
                if (!l.startsWith("mailto:")) l = "mailto:" + l;
                OSTricks.openURL(l);
            }
            // Cleared once a link has been handled or found empty.
            mouseDownComponent = null;
        }

        public void mouseEntered(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void mouseExited(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void mouseDragged(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void mouseMoved(MouseEvent e) {
            passEventOntoObject(e);
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Eyedropper tool: a press or a drag samples the screen pixel under the mouse.
     */
    class EyedropperListener implements MouseListener, MouseMotionListener, KeyListener {
        private void capture(Point p) {
            // The event point is converted to screen coordinates in place, and the color of that
            // screen pixel is published to ColorObservable.immediate. Because the screen is
            // sampled, the color is what is on display, including controls and anything drawn over
            // the panel.
            SwingUtilities.convertPointToScreen(p, VisualCanvasPanel.this);
            Color c = MiscAWT.getScreenPixelColor(p.x, p.y);
            ColorObservable.immediate.setColor(c);
        }

        public void mouseDragged(MouseEvent e) {
            Point p = e.getPoint();
            capture(p);
        }

        public void mousePressed(MouseEvent e) {
            Point p = e.getPoint();
            capture(p);
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }

    }

    /**
     * Turns a drawn member into a finished one. A shape with a vectorizer is rebuilt from it,
     * keeping the closed flag of path 0. Segments are counted as points minus one for each path,
     * and fewer than one throws EmptyShapeException before finish is called. Example: one path
     * with a single point counts 0 and throws; two points count 1 and pass.
     */
    protected void finishMember(VisualMember c) throws EmptyShapeException {
        if (c instanceof VisualShape) {
            VisualShape s = (VisualShape) c;
            int segCount = 0;

            if (s.getVectorizer() != null) {
                boolean wasClosed = s.isPathClosed(0);
                s.setShape(s.getVectorizer().getShape(), false);
                if (wasClosed) s.setPathClosed(0, true);
            }

            for (int index = 0; index < s.getPathCount(); index++) {
                for (int j = 0; j < s.getPointCount(index); j++) {
                    if (j > 0) segCount++;
                }
            }

            if (segCount < 1) throw new EmptyShapeException(this);
            s.finish(true);
        }

        // Unless the roaming preference is false (true by default), the tool returns to NO_MODE
        // after each completed member, whether or not it is a shape.
        if (PreferenceManager.roaming.getBoolean("changeToolsAfterShapeCompletion", true)) setMode(NO_MODE);

        // The handle editor is optional here and is refreshed only when one is registered.
        HandleEditor he = (HandleEditor) docEditor.get("handle editor ptr", null);
        if (he != null) he.updatePanel();
    }

    /**
     * Signals a drawn shape with no segment; callers remove the shape, and some of them warn the
     * user.
     */
    static class EmptyShapeException extends Exception {
        final VisualCanvasPanel canvasPanel;

        EmptyShapeException(VisualCanvasPanel panel) {
            this.canvasPanel = panel;
        }

    }

    /**
     * Read in the constructor, so a change affects only panels built afterward; false leaves out
     * both the marquee listener and its entry in the controls list.
     */
    public static boolean ADD_MARQUEE_LISTENER = true;
    MarqueeListener marqueeListener;

    /**
     * Listens in CROPPING_MODE and is also in the controls list.
     */
    VisualCropControls cropListener;
    /**
     * Default NO_MODE listener; every component is also painted through it by
     * paintVisualComponent.
     */
    protected NormalVCPListener normalVCPListener;

    /**
     * Set when the cached layers must be re-rendered; prep may still render only the members that
     * were added.
     */
    boolean cacheDirty = false;
    /**
     * Set when the cached layers must be redrawn from scratch; it starts true so the first paint
     * builds both layers.
     */
    boolean cacheCompletelyDirty = true;
    /**
     * Index 0 holds everything below the uncached span and index 1 everything above it.
     */
    CachedLayer cachedLayers[] = new CachedLayer[]{new CachedLayer(), new CachedLayer()};

    /**
     * One offscreen image of a run of members, plus the IDs it was rendered from, so that later
     * paints can tell whether anything changed.
     */
    class CachedLayer {
        JFrame frame;
        VisualCanvas renderedCanvas;
        /**
         * IDs of the objects last rendered, in order; prep compares them to find members added at
         * either end.
         */
        long[] renderedIDs = new long[0];
        /**
         * Abstract bounds of every object in the last render, used to widen the redraw after a
         * removal.
         */
        private Rectangle2D lastRect;
        /**
         * The canvas fill state at the last prep; a change invalidates the cache, because layer 0
         * includes the canvas background.
         */
        boolean wasCanvasFillActive = false;

        /**
         * Prepares this cached layer with the given components, rendering only
         * what changed when possible.
         */
        public void prep(Object[] obj) {
            // The canvas last prepared is stored on the window's content pane and shared by both
            // layers; a different canvas or a change in its fill makes everything dirty.
            Object lastCanvas = ((JComponent) getFrame().getContentPane()).getClientProperty("vcp.cachedLayers.canvas");
            if (lastCanvas != canvas || wasCanvasFillActive != canvas.isFillActive()) {
                cacheCompletelyDirty = true;
                cacheDirty = true;
            }
            wasCanvasFillActive = canvas.isFillActive();
            ((JComponent) getFrame().getContentPane()).putClientProperty("vcp.cachedLayers.canvas", canvas);

            // getImage may reallocate the image, which sets cacheCompletelyDirty, so it runs
            // before the checks below.
            getImage(); //Performs initialization

            long ids[] = new long[obj.length];
            for (int index = 0; index < obj.length; index++) {
                ids[index] = ((VisualComponent) obj[index]).getID();
            }
            // With neither flag set, the layer is reused when the IDs match in order and none of
            // the objects is dirty. A dirty object forces a full redraw, while a changed ID or
            // count only sets cacheDirty.
            if (!cacheDirty && !cacheCompletelyDirty) {
                if (ids.length == renderedIDs.length) {
                    for (int index = 0; index < ids.length; index++) {
                        Object t = canvas.getDocument().getObjectID(ids[index]);

                        if (t instanceof VisualComponent && ((VisualComponent) t).isDirty()) {
                            cacheCompletelyDirty = true;
                        }

                        if (ids[index] != renderedIDs[index]) {
                            cacheDirty = true;
                        }
                    }
                } else {
                    cacheDirty = true;
                }

                if (!cacheDirty && !cacheCompletelyDirty) {
                    return;
                }
            }

            boolean rendered = false;
            // With more objects than before, if the old IDs are a prefix of the new ones, only the
            // additions are painted on top. Example: rendered [4, 7] and now [4, 7, 9] paints
            // index 2 only.
            if (renderedIDs.length < ids.length && !cacheCompletelyDirty) {
                //One or more new members were added.
                //Try to render only them if they were added directly
                //on top or at the bottom.

                boolean lowerMatch = true;
                loop1:
                for (int index = 0; index < renderedIDs.length; index++) {
                    if (renderedIDs[index] != ids[index]) {
                        lowerMatch = false;
                        break loop1;
                    }
                }

                if (lowerMatch) {
                    //One or more objects were added on top
                    render(obj, renderedIDs.length, ids.length - renderedIDs.length, ABOVE, null);
                    rendered = true;
                } else {
                    // If the old IDs are a suffix instead, only the leading additions are painted
                    // underneath. Example: rendered [7, 9] and now [4, 7, 9] paints index 0
                    // beneath the existing pixels.
                    boolean upperMatch = true;
                    loop2:
                    for (int index = 0; index < renderedIDs.length; index++) {
                        if (renderedIDs[renderedIDs.length - 1 - index] != ids[ids.length - 1 - index]) {
                            upperMatch = false;
                            break loop2;
                        }
                    }

                    if (upperMatch) {
                        render(obj, 0, ids.length - renderedIDs.length, BELOW, null);
                        rendered = true;
                    }
                }
            } else if (renderedIDs.length > ids.length && !cacheCompletelyDirty) {
                //We removed one or more objects.
                boolean dontPaint = false;
                // With fewer objects, the removed members are found by ID. If all of them are
                // still in the document, the layer is redrawn only inside the union of their
                // bounds and the last rendered bounds; otherwise it is redrawn whole.
                VisualComponent unloved[] = new VisualComponent[renderedIDs.length - ids.length];
                int ctr = 0;
                loop1:
                for (int index = 0; index < renderedIDs.length; index++) {
                    boolean match = false;
                    long z = renderedIDs[index];
                    loop2:
                    for (int j = 0; j < ids.length; j++) {
                        if (ids[j] == z) {
                            match = true;
                            break loop2;
                        }
                    }

                    if (!match) {
                        VisualComponent vc = (VisualComponent) canvas.getDocument().getObjectID(renderedIDs[index]);
                        if (vc != null) unloved[ctr++] = vc;
                        else dontPaint = true;
                    }
                }

                if (!dontPaint) {
                    Rectangle2D dirty = MiscAWT.getBounds(unloved, null, true, false);
                    if (lastRect != null) Rectangle2D.union(dirty, lastRect, dirty);
                    render(obj, 0, ids.length, REPLACE, dirty);
                    rendered = true;
                }
            }

            // Any case not handled above, including a complete invalidation, redraws every object.
            if (!rendered) {
                render(obj, 0, ids.length, REPLACE, null);
            }
            // Recorded after every prep that gets this far, so the next prep compares against what
            // the image now holds.
            renderedIDs = ids;
        }

        /**
         * Formats an ID array for debugging: {3, 5} becomes "[3, 5]", and an empty or null array
         * becomes "[ ]".
         */
        private String toString(long[] values) {
            if (values == null || values.length == 0) return "[ ]";
            String s = "[";
            for (int index = 0; index < values.length; index++) {
                s += values[index] + ", ";
            }
            s = s.substring(0, s.length() - 2);
            s += "]";
            return s;
        }

        /**
         * Render modes: REPLACE clears and redraws, ABOVE draws over the existing pixels, and
         * BELOW draws under them.
         */
        final int REPLACE = 0;
        final int ABOVE = 1;
        final int BELOW = 2;

        AffineTransform identity = new AffineTransform();
        /**
         * Panel background color from the look and feel, painted under the canvas in layer 0.
         */
        Color bkgnd = UIManager.getColor("Panel.background");

        private void render(Object obj[], int offset, int len, int mode, Rectangle2D clipping) {
            // The bounds of all objects are recorded, even when only some of them are drawn.
            lastRect = MiscAWT.getBounds(obj, null, true, false);
            AffineTransform transform = calculateTransform();
            BufferedImage bi = getImage();
            Graphics2D g = bi.createGraphics();
            RenderingHints hints = g.getRenderingHints();
            hints.putAll(VisualComponent.getRenderingHints(true));
            hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
            g.setRenderingHints(hints);

            // The clip is applied in abstract space and then replaced by the integer pixel
            // rectangle of its bounds under the identity transform.
            if (clipping != null) {
                g.setTransform(transform);
                g.clip(clipping);
                g.setTransform(identity);
                Rectangle r = g.getClipBounds();
                g.setClip(r.x, r.y, r.width, r.height);
            }

            // REPLACE first clears the whole image, or the clipped part of it, to transparent.
            if (mode == REPLACE) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
            }

            g.setComposite(AlphaComposite.SrcOver);
            Rectangle imageBounds = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());

            // Layer 0 is opaque: it gets the panel background and the canvas backdrop (shadow and
            // checkerboard) before any member is drawn.
            if (this == cachedLayers[0] && mode == REPLACE) {
                g.setPaint(bkgnd);
                g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                g.setTransform(transform);
                paintBackground(g, canvas, identity, transform);
            }

            g.setTransform(transform);
            if (clippingCanvas) {
                Rectangle canvasBounds = canvas.getRectangle();
                g.clip(canvasBounds);
            }
            try {
                // ABOVE and REPLACE paint in list order with SrcOver, so later objects end up on
                // top.
                if (mode == REPLACE || mode == ABOVE) {
                    g.setComposite(AlphaComposite.SrcOver);
                    for (int index = offset; index < offset + len; index++) {
                        if (obj[index] instanceof VisualComponent) {
                            VisualComponent vc = (VisualComponent) obj[index];
                            // The indicated flag is read before painting and set again afterward
                            // if it was on, so painting into the cache does not lose it.
                            boolean wasIndicated = vc.isIndicated();
                            paintVisualComponent(vc, g, identity, transform, imageBounds);
                            if (wasIndicated) vc.setIndicated(true);
                        }
                    }
                } else if (mode == BELOW) {
                    // BELOW paints in reverse order with DstOver, putting each object under what
                    // is already there. Example: drawing [A, B] under an existing X paints B and
                    // then A, giving A, B, X from bottom to top.
                    g.setComposite(AlphaComposite.DstOver);
                    for (int index = offset + len - 1; index >= offset; index--) {
                        if (obj[index] instanceof VisualComponent) {
                            VisualComponent vc = (VisualComponent) obj[index];
                            boolean wasIndicated = vc.isIndicated();
                            paintVisualComponent(vc, g, identity, transform, imageBounds);
                            if (wasIndicated) vc.setIndicated(true);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are logged and rethrown as a RuntimeException with the same message.
                ErrorManager.println(e);
                throw new RuntimeException(e.getLocalizedMessage());
            }
            g.dispose();
        }

        /**
         * The window ancestor is cast to JFrame and kept after the first call.
         */
        private JFrame getFrame() {
            if (frame == null) frame = (JFrame) SwingUtilities.getWindowAncestor(VisualCanvasPanel.this);
            return frame;
        }

        /**
         * Images live as client properties of the frame's content pane under getKey. A new image
         * is checked out when none exists, when the content panel has outgrown it, or when it is
         * much too large, meaning 60% of its area exceeds the panel's area. Example: a 1000x1000
         * image for a 700x800 panel gives 600000 > 560000, so it is replaced. A new image marks
         * the cache completely dirty.
         */
        public BufferedImage getImage() {
            BufferedImage bi = (BufferedImage) ((JComponent) getFrame().getContentPane()).getClientProperty(getKey());
            if (bi == null) {
                cacheCompletelyDirty = true;
                bi = ImageUtilities.checkoutImage(contents.getWidth(), contents.getHeight(), BufferedImage.TYPE_INT_ARGB);
                setBufferedImage(bi);
            } else {
                int w = bi.getWidth();
                int h = bi.getHeight();
                if (w < contents.getWidth() || h < contents.getHeight() || 0.6 * w * h > contents.getWidth() * contents.getHeight()) {
                    cacheCompletelyDirty = true;
                    bi = ImageUtilities.checkoutImage(contents.getWidth(), contents.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    setBufferedImage(bi);
                }
            }
            return bi;
        }

        /**
         * The previous image is checked back in to ImageUtilities before the new one is stored;
         * storing the same image again does nothing.
         */
        public void setBufferedImage(BufferedImage bi) {
            String key = getKey();
            BufferedImage i = (BufferedImage) ((JComponent) getFrame().getContentPane()).getClientProperty(key);
            if (i == bi) return;
            if (i != null) ImageUtilities.checkinImage(i);
            ((JComponent) getFrame().getContentPane()).putClientProperty(key, bi);
        }

        /**
         * Each layer has its own client-property key; any other instance throws.
         */
        public String getKey() {
            if (this == cachedLayers[0]) return "vcp.cachedLayer.0";
            else if (this == cachedLayers[1]) return "vcp.cachedLayer.1";
            else throw new RuntimeException("Unrecognized cached layer.");
        }
    }

    /**
     * Tool cursors built once from image resources, each with its own hot spot.
     */
    static final Cursor penCursor = createCursor("resources/pen.gif", new Point(7, 0), "Pen");
    static final Cursor pencilCursor = createCursor("resources/pencilLight.gif", new Point(4, 15), "Pencil");
    static final Cursor eyedropperCursor = createCursor("resources/eyedropper.gif", new Point(3, 13), "Eyedropper");
    static final Cursor crossHairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * Registers the listeners that keep the ruler highlight and the cached layers up to date, one
     * mouse, motion and key listener for each mode, and the default controls.
     */
    public VisualCanvasPanel(DocumentEditor editor) {
        docEditor = editor;
        // Kept in a field so the listener stays reachable as long as the panel is; the selection
        // model only receives it wrapped in a WeaklyReferencedListener.
        this.updateRulerBoundsListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                updateObjectBoundsOnRuler();
            }

        };
        docEditor.getSelectionModel().addChangeListener(new WeaklyReferencedListener(this.updateRulerBoundsListener));
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String s = e.getPropertyName();
                // Changes to the canvas, rulers, centering or magnification affect every pixel, so
                // both cache flags are set and the content panel is repainted.
                if (s.equals(VISUAL_CANVAS_PROPERTY) || s.equals("horizontal ruler visible property") || s.equals("vertical ruler visible property") || s.equals("ruler resolution") || s.equals("ruler units property")
                        || s.equals("rulers visible property") || s.equals("center") || s.equals("magnification")) {
                    cacheDirty = true;
                    cacheCompletelyDirty = true;
                    getContentPanel().repaint();
                }
            }
        });

        //Invalidate the cache when an action changes objects outside the selection
        editor.getActionManager().addActionListener(new ActionListener() {
            // Compares by identity, ignoring order: the arrays must have the same length, and
            // every element of obj1 must appear in obj2. Example: [a, b] and [b, a] are equal, and
            // so are [a, a] and [a, b].
            private boolean equals(Object obj1[], Object obj2[]) {
                if (obj1.length != obj2.length) return false;
                loop1:
                for (int index = 0; index < obj1.length; index++) {
                    Object t = obj1[index];
                    boolean hit = false;
                    loop2:
                    for (int j = 0; j < obj2.length; j++) {
                        if (t == obj2[j]) hit = true;
                    }
                    if (!hit) return false;
                }
                return true;
            }

            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();

                // Every action event updates the ruler highlight first.
                updateObjectBoundsOnRuler();

                // Text box key actions are skipped. For other actions in STATE_FINISHED or
                // STATE_UNDONE, the cached layers are rebuilt when the changed objects are not the
                // same set as the selection.
                if (src instanceof Action && !(src instanceof VisualTextBoxKeyAction)) {
                    Action a = (Action) src;
                    Object selection[] = null;
                    Object changed[] = null;
                    if (a.getState() == Action.STATE_FINISHED) {
                        selection = a.getSelectionAfterAction();
                        changed = a.getChangedObjects(false);
                    } else if (a.getState() == Action.STATE_UNDONE) {
                        selection = a.getSelectionBeforeAction();
                        changed = a.getChangedObjects(false);
                    }

                    // Actions in any other state leave the cache as it is.
                    if (selection == null || changed == null) return;

                    // The selection is painted live (see getUncachedComponents), so an action that
                    // changed exactly the selected objects leaves the layers valid; otherwise both
                    // layers are rebuilt.
                    if (!equals(selection, changed)) {
                        cacheCompletelyDirty = true;
                        cacheDirty = true;
                        repaint();
                    }
                }
            }
        });

        contents = getContentPanel();

        // The ruler highlight is recalculated when the content panel becomes visible.
        contents.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                updateObjectBoundsOnRuler();
            }
        });

        // A change of canvas triggers a spelling check of its text boxes.
        contents.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals(VISUAL_CANVAS_PROPERTY)) {
                    checkCanvasSpelling();
                }
            }
        });

        // Cursors by mode; PLAYBACK_MODE, MARQUEE_MODE and CROPPING_MODE get no entry here.
        cursorTable.put(new Integer(FREEHAND_MODE), pencilCursor);
        cursorTable.put(new Integer(POLYGON_MODE), penCursor);
        cursorTable.put(new Integer(SHAPE_MODE), crossHairCursor);
        cursorTable.put(new Integer(LINE_MODE), crossHairCursor);
        cursorTable.put(new Integer(EYEDROPPER_MODE), eyedropperCursor);

        // Popup triggers are checked on both press and release, because the event that triggers a
        // popup differs between platforms.
        contents.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        // The default listener is also handed to the marquee listener, and paintVisualComponent
        // delegates to it.
        normalVCPListener = new NormalVCPListener(this);
        addMouseListener(normalVCPListener, NO_MODE);
        addMouseMotionListener(normalVCPListener, NO_MODE);
        addKeyListener(normalVCPListener, NO_MODE);

        FreehandListener freehandListener = new FreehandListener();
        addMouseListener(freehandListener, FREEHAND_MODE);
        addMouseMotionListener(freehandListener, FREEHAND_MODE);
        addKeyListener(freehandListener, FREEHAND_MODE);

        // One listener serves both SHAPE_MODE and LINE_MODE and branches on the mode.
        DragMemberListener dragShapeListener = new DragMemberListener();
        addMouseListener(dragShapeListener, SHAPE_MODE);
        addMouseMotionListener(dragShapeListener, SHAPE_MODE);
        addKeyListener(dragShapeListener, SHAPE_MODE);

        addMouseListener(dragShapeListener, LINE_MODE);
        addMouseMotionListener(dragShapeListener, LINE_MODE);
        addKeyListener(dragShapeListener, LINE_MODE);

        PolygonListener polygonListener = new PolygonListener();
        addMouseListener(polygonListener, POLYGON_MODE);
        addMouseMotionListener(polygonListener, POLYGON_MODE);
        addKeyListener(polygonListener, POLYGON_MODE);

        PlaybackListener playbackListener = new PlaybackListener();
        addMouseListener(playbackListener, PLAYBACK_MODE);
        addMouseMotionListener(playbackListener, PLAYBACK_MODE);
        addKeyListener(playbackListener, PLAYBACK_MODE);

        EyedropperListener eyedropperListener = new EyedropperListener();
        addMouseListener(eyedropperListener, EYEDROPPER_MODE);
        addMouseMotionListener(eyedropperListener, EYEDROPPER_MODE);
        addKeyListener(eyedropperListener, EYEDROPPER_MODE);

        if (ADD_MARQUEE_LISTENER) {
            marqueeListener = new MarqueeListener(this, normalVCPListener);
            addMouseListener(marqueeListener, MARQUEE_MODE);
            addMouseMotionListener(marqueeListener, MARQUEE_MODE);
            addKeyListener(marqueeListener, MARQUEE_MODE);
        }

        cropListener = new VisualCropControls(this);
        addMouseListener(cropListener, CROPPING_MODE);
        addMouseMotionListener(cropListener, CROPPING_MODE);
        addKeyListener(cropListener, CROPPING_MODE);

        setCanAcceptFocus(true);

        // Every add, removal or change to the controls list fires VISUAL_COMPONENT_CONTROLS_KEY,
        // so each add below fires once.
        controls.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                //Every time the list gets updated we post an event
                firePropertyListeners(VISUAL_COMPONENT_CONTROLS_KEY, controls, controls);
            }

            public void intervalAdded(ListDataEvent e) {
                contentsChanged(e);
            }

            public void intervalRemoved(ListDataEvent e) {
                contentsChanged(e);
            }
        });

        // Order matters: commands go to the first control that accepts them, while hit testing
        // asks the controls from the last one back.
        controls.add(new VisualScrollPaneControls(this, docEditor));
        controls.add(new VisualShapeControls(this, docEditor));
        controls.add(new VisualTextControls(this, docEditor));
        controls.add(new VisualTransformControls(this, docEditor));
        controls.add(new VisualPaintControls(this, docEditor));
        controls.add(new VisualTableControls(this, docEditor));

        if (ADD_MARQUEE_LISTENER) controls.add(marqueeListener);
        controls.add(cropListener);
        addChangeListener(modeChangeListener);
    }

    /**
     * Removes every control whose class is c or a subclass of it; the index advances only when
     * nothing is removed, so adjacent matches are all removed.
     */
    protected void removeVisualComponentControls(Class c) {
        //Explore the controls vector looking for a member of the class c
        int index = 0;
        while (index < controls.size()) {
            if (c.isAssignableFrom(controls.get(index).getClass())) controls.remove(index);
            else index++;
        }
    }

    /**
     * Highlights on the rulers the screen bounds of the selected VisualComponents that draw
     * handles, and clears the highlight when there are none or their bounds are null. Other
     * entries are nulled in the selection array and then compacted out.
     */
    public void updateObjectBoundsOnRuler() {
        Object obj[] = docEditor.getSelectionModel().getSelection();
        int ctr = 0;
        for (int index = 0; index < obj.length; index++) {
            if (obj[index] instanceof VisualComponent && isDrawingHandles((VisualComponent) obj[index])) ctr++;
            else obj[index] = null;
        }

        if (obj.length != ctr) {
            Object t[] = new Object[ctr];
            ctr = 0;
            for (int index = 0; index < obj.length; index++) {
                if (obj[index] != null) t[ctr++] = obj[index];
            }
            obj = t;
        }

        if (obj.length == 0) setRulerHighlightBounds(null);
        else {

            Rectangle2D r = MiscAWT.getBounds(obj);

            if (r == null) setRulerHighlightBounds(null);
            else {
                r = transformToScreen(r);
                setRulerHighlightBounds(r.getBounds());
            }
        }
    }

    /**
     * On a popup trigger, the default listener's mouse handling is switched off, and the component
     * under the point (precise hit test) is passed with the mode to showContextualMenu; the event
     * is consumed only when a menu is shown.
     */
    protected void maybeShowPopup(MouseEvent e) {
        if (isPopupTrigger(e)) {
            normalVCPListener.setMouseActive(false, e);
            Point2D p = transformToAbstract(e.getPoint());
            VisualComponent c = getComponentAtPoint(p, false, false);

            if (showContextualMenu(getMode(), c, e.getPoint())) e.consume();
        }
    }

    /**
     * Re-checks spelling in the panel of every visible ApplicationFrame.
     */
    public static void checkCanvasesSpelling() {
        Frame frames[] = Frame.getFrames();
        for (int index = 0; index < frames.length; index++) {
            if (frames[index].isVisible() && frames[index] instanceof ApplicationFrame) {
                VisualCanvasPanel vcp = ((ApplicationFrame) frames[index]).getVisualCanvasPanel();
                if (vcp != null) vcp.checkCanvasSpelling();
            }
        }
    }

    public void checkCanvasSpelling() {
        VisualCanvas vc = getCanvas();
        if (vc == null) return;
        for (int i = 0; i < vc.getChildCount(); i++) {
            checkSpelling((VisualMember) vc.getChildAt(i));
        }
    }

    /**
     * Recurses through the children and stops at each text box, which checks its own spelling and
     * is repainted.
     */
    private void checkSpelling(VisualMember m) {
        if (m instanceof VisualTextBox) {
            ((VisualTextBox) m).checkSpelling();
            getRepaintable().repaint(m);
            return;
        }

        for (int index = 0; index < m.getChildCount(); index++) {
            checkSpelling((VisualMember) m.getChildAt(index));
        }
    }

    /**
     * When you modify something in a document, you need to empty the entire cache
     */
    public void clearCache() {
        // reset is the superclass method; both cached layers are rebuilt on the next paint.
        cacheCompletelyDirty = true;
        reset();
        repaint();
    }

    /**
     * Repaints the area covered by the given shape.
     * @param shape The shape to repaint
     * @param inScreenSpace if not true, the shape is assumed to be in the abstract
     * coordinate space and gets transformed.
     */
    public void repaint(Shape shape, boolean inScreenSpace) {
        // A null shape is ignored; a shape that is not a rectangle uses the bounds of an Area
        // built from it.
        if (shape == null) return;
        Rectangle2D r = null;
        if (shape instanceof Rectangle2D) {
            r = (Rectangle2D) shape;
        } else {
            r = new Area(shape).getBounds2D();
        }

        if (!inScreenSpace) {
            r = transformToScreen((Shape) r).getBounds2D();
        }

        // One pixel is added on the left and top, and two on the right and bottom after
        // truncation. Example: (10.6, 5.2, 20, 10) repaints x 9, y 4, width 23, height 13.
        int x = (int) r.getX() - 1;
        int y = (int) r.getY() - 1;
        int x2 = (int) (r.getX() + r.getWidth() + 2);
        int y2 = (int) (r.getY() + r.getHeight() + 2);

        getContentPanel().repaint(x, y, x2 - x, y2 - y);
    }

    /**
     * Debug flag, read again by the static block whenever the debugger changes.
     */
    private static boolean testingRepainting = Debugger.getMask(Debugger.REPAINT_MASK);

    /**
     * Gets the complete bounds of the specified object in screen space.
     * @param obj The object whose bounds should be returned.  If this is not a
     * VisualComponent, the method returns <code>null</code>.
     * @param consultControls If true, the bounds of the controls around the
     * object are included.
     * @return The object's bounds in screen space, or <code>null</code>.
     */
    public Rectangle getBounds(Object obj, boolean consultControls) {
        if (!(obj instanceof VisualComponent)) return null;
        VisualComponent c = (VisualComponent) obj;
        // A member inside scroll panes is measured by its outermost scroll pane.
        while (c.getParent() instanceof VisualScrollPane) {
            c = (VisualScrollPane) c.getParent();
        }

        Rectangle2D r;

        if (c instanceof VisualCanvas) {
            r = c.getBounds();
        } else {
            r = MiscAWT.getBounds(new Object[]{c});
            // An active shadow widens the bounds by its offset in the direction theta - pi/2,
            // added at the minimum corner and subtracted at the maximum corner.
            if (c instanceof VisualMember && ((VisualMember) c).isShadowActive()) {
                VisualMember m = (VisualMember) c;
                float xOffset = (float) (m.getShadowOffset() * Math.cos(m.getShadowTheta() - Math.PI / 2));
                float yOffset = (float) (m.getShadowOffset() * Math.sin(m.getShadowTheta() - Math.PI / 2));
                r.add(r.getMinX() + xOffset, r.getMinY() + yOffset);
                r.add(r.getMaxX() - xOffset, r.getMaxY() - yOffset);
            }
        }

        // The abstract bounds go to screen space through calculateTransform and then grow by one
        // pixel on every side.
        AffineTransform in = calculateTransform();
        Rectangle r2 = in.createTransformedShape(r).getBounds();

        r2.x--;
        r2.y--;
        r2.width += 2;
        r2.height += 2;
        Point zero = new Point(1, 1);
        // With repaint debugging on, bounds that reach the point (1, 1) print a stack trace at
        // most once per call, first for the object itself and then naming the control that caused
        // it.
        if (testingRepainting && r2.contains(zero)) {
            System.err.println("Always zeroed");
            Thread.dumpStack();
            zero = null;
        }

        // With consultControls, each control's bounds for the component are added, so handles
        // outside the shape are covered too.
        if (consultControls) {
            float originalWidth = r2.width;
            for (int index = 0; index < controls.size(); index++) {
                Rectangle r3 = ((VisualComponentControls) controls.get(index)).getBounds(c);
                if (r3 != null) r2.add(r3);

                if (testingRepainting && zero != null && r2.contains(zero)) {
                    System.err.println(controls.get(index) + " zeroed");
                    Thread.dumpStack();
                    zero = null;
                }
            }
            float finalWidth = r2.width;

            return r2;
        } else {
            return r2;
        }
    }

    public VisualCanvasPanel(DocumentEditor editor, VisualCanvas canvas) {
        this(editor);
        setCanvas(canvas);
    }

    /**
     * Weak stack of canvases shown earlier, used by back and forward links in playback; its
     * entries can be null. historyPos is the current position in it.
     */
    WatchableWeakStack canvasHistory = new WatchableWeakStack();
    int historyPos = 0;

    public void setCanvas(VisualCanvas canvas) {
        setCanvas(canvas, true);
    }

    /**
     * Follows resolution changes of the canvas on show; setCanvas moves it from the old canvas to
     * the new one.
     */
    PropertyChangeListener resolutionPropertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("resolution")) {
                setResolution(VisualCanvasPanel.this.canvas.getResolution());
            }
        }
    };

    /**
     * Canvas from the previous setCanvas call, used to detach listeners and the repaintable and to
     * fire the change event.
     */
    VisualCanvas lastCanvasUsed = null;

    /**
     * Sets the displayed canvas.
     * @param canvas the canvas
     * @param appendToHistory whether this setting should be added to the playback
     * history.  For instance, if you're implementing the back button, you won't
     * want this.
     */
    public void setCanvas(VisualCanvas canvas, boolean appendToHistory) {
        if (this.canvas != null) {
            // Members of the outgoing canvas are put back to MOUSE_NULL.
            for (int index = 0; index < this.canvas.getChildCount(); index++) {
                VisualMember m = (VisualMember) this.canvas.getChildAt(index);
                m.setMode(VisualMember.MOUSE_NULL);
            }
        }

        // In playback the outgoing canvas is pushed unless the new canvas is already on top, and
        // entries above historyPos are dropped first. Example: showing A, then B, then C leaves
        // [A, B] with historyPos 2. On the first push the outgoing canvas may be null.
        if (mode == PLAYBACK_MODE && appendToHistory) {
            if (canvasHistory.size() == 0) {
                canvasHistory.add(this.canvas);
                historyPos++;
            } else if (canvasHistory.peek() != canvas) {
                for (int index = canvasHistory.size() - 1; index > historyPos; index--) //Remove everything at the top.
                {
                    canvasHistory.remove(index);
                }

                canvasHistory.add(this.canvas);
                historyPos++;
            }
        }

        if (lastCanvasUsed != null) lastCanvasUsed.removePropertyChangeListener(resolutionPropertyListener);
        this.canvas = canvas;
        // A new canvas brings its units, resolution and guides to the rulers and repaints through
        // this panel.
        if (canvas != null) {
            this.canvas.addPropertyChangeListener(resolutionPropertyListener);
            setRulerUnits(canvas.getUnits());
            setResolution(canvas.getResolution());
            canvas.setRepaintable(getRepaintable());
            setGuides(canvas.getGuides());
        }
        repaint();

        // Only a real change fires VISUAL_CANVAS_PROPERTY. With automatic caching the new canvas
        // is uncached and the old one cached, and the old one drops this panel's repaintable if it
        // still holds it.
        if (lastCanvasUsed != canvas) {
            firePropertyListeners(VISUAL_CANVAS_PROPERTY, lastCanvasUsed, canvas);
            if (useAutomaticCaching && this.canvas != null) this.canvas.uncache();

            if (lastCanvasUsed != null) {
                if (lastCanvasUsed.getRepaintable() == getRepaintable()) lastCanvasUsed.setRepaintable(null);
                if (useAutomaticCaching) lastCanvasUsed.cache();
            }
        }
        lastCanvasUsed = this.canvas;
    }

    private boolean useAutomaticCaching = true;

    public void setAutomaticCaching(boolean automatic) {
        this.useAutomaticCaching = automatic;
    }

    public boolean isAutomaticCaching() {
        return useAutomaticCaching;
    }

    public VisualCanvas getCanvas() {
        return canvas;
    }

    /**
     * -1 means there is no canvas.
     */
    public int getContentsWidth() {
        if (canvas == null) return -1;
        return canvas.getWidth();
    }

    public int getContentsHeight() {
        if (canvas == null) return -1;
        return canvas.getHeight();
    }

    /**
     * Returns true if this panel is drawing controls around VisualMembers.
     */
    public boolean isUsingControls() {
        return usingControls;
    }

    /**
     * Focus painting follows the controls setting.
     */
    public boolean isPaintingFocus() {
        return isUsingControls();
    }

    /**
     * Repaints because the controls appear or disappear.
     */
    public void setUsingControls(boolean using) {
        usingControls = using;
        repaint();
    }

    public Color selectionShadow = new Color(0, 0, 0, 75);

    public Color selectionHighlight = new Color(255, 255, 255, 90);

    /**
     * The translucent color of the shadow painted behind the canvas.
     */
    protected Color canvasShadow = new Color(0, 0, 0, 55);

    /**
     * The size of the squares of the checkerboard painted behind a canvas
     * that is not opaque.
     */
    protected int transparentCheckerSize = 30;
    /**
     * Shared by every panel and built once, from the transparentCheckerSize of whichever panel
     * paints first: a tile two squares wide and high, white at top-left and bottom-right and light
     * gray elsewhere.
     */
    protected static Paint checkerFill = null;

    /**
     * Repaint target handed to the canvas; its bounds are screen rectangles from getBounds(obj,
     * true), so controls are included.
     */
    protected Repaintable repaintable = new Repaintable() {
        public void repaintAll() {
            getContentPanel().repaint();
        }

        public Rectangle getBounds(Object obj[]) {
            //cheap fix: getBounds is inaccessible when the ApplicationPanel is not showing.
            if (!isShowing()) return new Rectangle(0, 0, 0, 0);

            // The bounds of all non-null results are combined; an empty rectangle at 0, 0 is
            // returned when none apply.
            Rectangle r = null;
            for (int index = 0; index < obj.length; index++) {
                Rectangle r2 = VisualCanvasPanel.this.getBounds(obj[index], true);
                if (r2 != null && r == null) r = r2;
                else if (r2 != null) r.add(r2);
            }
            if (r == null) r = new Rectangle(0, 0, 0, 0);
            return r;
        }

        public void repaint(Object obj[]) {
            //cheap fix: getBounds is inaccessible when the ApplicationPanel is not showing.
            if (!isShowing()) return;
            contents.repaint(getBounds(obj));
            fireRepaintListeners();
        }

        public void repaint(Object obj) {
            if (obj == null) return;
            //cheap fix: getBounds is inaccessible when the ApplicationPanel is not showing.
            if (!isShowing()) return;

            try {
                Rectangle r = VisualCanvasPanel.this.getBounds(obj, true);
                if (r == null) return;
                contents.repaint(r);
                fireRepaintListeners();
            } catch (NullPointerException e) {
                ErrorManager.println(e);
            }
        }

        public void repaint(Rectangle r) {
            // Unlike the other variants, a null rectangle here throws.
            if (r == null) throw new NullPointerException("Illegal request to repaint a null rectangle.");

            contents.repaint(r);
            fireRepaintListeners();
        }
    };

    Vector repaintListeners;
    private boolean antialiasingImagesDisabled;

    /**
     * Notifies the repaint listeners that this panel has been repainted.
     */
    private void fireRepaintListeners() {
        // Each listener gets its own ChangeEvent; an exception from one is printed, and the others
        // still run.
        if (repaintListeners == null) return;
        for (int index = 0; index < repaintListeners.size(); index++) {
            ChangeListener c = (ChangeListener) repaintListeners.get(index);
            try {
                c.stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeRepaintListener(ChangeListener c) {
        if (repaintListeners == null) return;
        repaintListeners.remove(c);
    }

    /**
     * Returns true while a text box is being edited, or when any selected leaf lies inside a
     * VisualTable.
     */
    public boolean handleFocusTraversalKeys() {
        boolean isText = isTextBoxInEditingMode();
        if (isText) return true;
        Object obj[] = getSelectionModel().getLeafObjects();
        for (int index = 0; index < obj.length; index++) {
            DocumentNode v = (DocumentNode) obj[index];
            if (v.isDescendantOf(VisualTable.class)) return true;
        }

        return false;
    }

    /**
     * Creates the list on first use and ignores a listener that is already in it.
     */
    public void addRepaintListener(ChangeListener c) {
        if (repaintListeners == null) repaintListeners = new Vector();
        if (repaintListeners.contains(c)) return;
        repaintListeners.add(c);
    }

    public Repaintable getRepaintable() {
        return repaintable;
    }

    /**
     * Returns the document editor.
     */
    public DocumentEditor getDocumentEditor() {
        return docEditor;
    }

    /**
     * Stored inverted, so the default with the field false means antialiasing is on.
     */
    public final void setAntialiasingImages(boolean antialiasing) {
        antialiasingImagesDisabled = !antialiasing;
    }

    public final boolean isAntialiasingImages() {
        return !antialiasingImagesDisabled;
    }

    protected void paintContents(Graphics2D g2, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
        // The slow-repaint debug mask adds a 300 ms pause before every paint.
        if (Debugger.getMask(Debugger.REPAINT_SLOWLY_MASK)) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
            }
        }

        // All painting below goes through the context returned by MacGraphics2D.create.
        g2 = MacGraphics2D.create(g2);

        // Image antialiasing reaches the members as a rendering hint.
        if (antialiasingImagesDisabled) g2.setRenderingHint(VisualImage.KEY_ANTIALIAS_IMAGES, VisualImage.VALUE_ANTIALIAS_IMAGES_OFF);
        else g2.setRenderingHint(VisualImage.KEY_ANTIALIAS_IMAGES, VisualImage.VALUE_ANTIALIAS_IMAGES_DEFAULT);

        paintCanvas(canvas, g2, screenTransform, abstractTransform, bounds);
    }

    /**
     * When true, members are clipped to the canvas rectangle while painting.
     */
    private boolean clippingCanvas = false;
    /**
     * Set on each cached paint to the span of members drawn live between the two layers.
     */
    protected Object[] uncachedComponents;

    public final boolean isClippingCanvas() {
        return clippingCanvas;
    }

    public final void setClippingCanvas(boolean clipping) {
        clippingCanvas = clipping;
    }

    protected void paintBackground(Graphics2D g, VisualCanvas paintedCanvas, AffineTransform screenTransform, AffineTransform abstractTransform) {
        // The shadow is the canvas rectangle offset by 10 screen pixels, converted to abstract
        // units through the transform's scale, and the translation is undone afterward. Example:
        // at scale 2 it moves 5 units.
        Rectangle canvasBounds = paintedCanvas.getRectangle();
        g.setColor(canvasShadow);
        g.translate(10 / abstractTransform.getScaleX(), 10 / abstractTransform.getScaleY());
        g.fill(canvasBounds);
        g.translate(-10 / abstractTransform.getScaleX(), -10 / abstractTransform.getScaleY());

        Paint fill = paintedCanvas.getFill();
        // A translucent or inactive fill gets a checkerboard underneath, painted in screen space
        // so its squares keep the same pixel size at any zoom.
        if (fill.getTransparency() != Transparency.OPAQUE || !paintedCanvas.isFillActive()) {
            //Paint a checkerboard behind a canvas that isn't opaque
            if (checkerFill == null) {
                BufferedImage bi = ImageUtilities.checkoutImage(transparentCheckerSize * 2, transparentCheckerSize * 2);
                Graphics2D checkerGraphics = bi.createGraphics();
                checkerGraphics.setColor(Color.lightGray);
                checkerGraphics.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                checkerGraphics.setColor(Color.white);
                checkerGraphics.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
                checkerGraphics.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
                checkerGraphics.dispose();
                checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
            }

            g.setTransform(screenTransform);
            g.setPaint(checkerFill);
            Rectangle2D b = transformToScreen(canvasBounds);
            g.fill(b);
            g.setTransform(abstractTransform);
        }
    }

    public boolean isDrawingBorderOnTop() {
        return false;
    }

    /**
     * To draw the border we change the transform temporarily, but notice that we
     * restore it.
     */
    public void paintCanvasBorder(Graphics2D g, VisualCanvas paintedCanvas, AffineTransform screenTransform, AffineTransform abstractTransform) {
        // Drawn in screen space with a one-pixel black stroke: inset by one pixel normally, or
        // widened by one pixel on each side horizontally when drawn on top.
        Rectangle canvasBounds = paintedCanvas.getRectangle();
        Rectangle2D rect = transformToScreen(canvasBounds);
        if (isDrawingBorderOnTop()) rect.setRect(rect.getX() - 1, rect.getY(), rect.getWidth() + 2, rect.getHeight());
        else rect.setRect(rect.getX() + 1, rect.getY() + 1, rect.getWidth() - 1, rect.getHeight() - 1);
        g.setTransform(screenTransform);
        g.setStroke(new BasicStroke(1));
        g.setColor(Color.black);
        g.draw(rect);
        g.setTransform(abstractTransform);
    }

    /**
     * Returns the objects that lie beneath the given objects.
     * @param obj The uncached objects
     * @return The canvas and the children below the first object, or an empty
     * array if there are no objects or the first one is the canvas.
     */
    protected Object[] getObjectsBelow(Object obj[]) {
        // Example: if the first uncached object is child 3, the result is [canvas, child 0, child
        // 1, child 2]; an index below 0 gives just the canvas.
        if (obj.length == 0 || obj[0] instanceof VisualCanvas) return new Object[0];
        VisualCanvas myCanvas = getCanvas();
        int i = myCanvas.getIndex((VisualMember) obj[0]);
        if (i < 0) i = 0;
        Object t[] = new Object[i + 1];
        t[0] = myCanvas;
        for (int z = 0; z < i; z++)t[z + 1] = myCanvas.getChildAt(z);
        return t;
    }

    /**
     * Returns the objects that are above the given objects.
     */
    protected Object[] getObjectsAbove(Object obj[]) {
        // If the last uncached object is the member at index i, the children after it are returned
        // (index 3 of 6 gives children 4 and 5, and the last child gives none). If it is the
        // canvas, all children are returned; with no uncached objects, the canvas and all
        // children.
        VisualCanvas myCanvas = getCanvas();
        int c = myCanvas.getChildCount();
        if (obj.length > 0) {
            if (obj[obj.length - 1] instanceof VisualMember) {
                int i = myCanvas.getIndex((VisualMember) obj[obj.length - 1]);
                if (++i == c) return new Object[0];
                Object t[] = new Object[c - i];
                for (int index = 0; index < t.length; index++) {
                    t[index] = myCanvas.getChildAt(i + index);
                }
                return t;
            } else {
                if (c == 0) return new Object[0];
                return myCanvas.getChildArray();
            }
        } else {
            Object t[] = new Object[myCanvas.getChildCount() + 1];
            t[0] = myCanvas;
            for (int z = 0; z < myCanvas.getChildCount(); z++)t[z + 1] = myCanvas.getChildAt(z);
            return t;
        }
    }

    /**
     * Iterates through the children on the canvas.  If any of them are in the
     * text editing mode, the method returns true.
     */
    public boolean isTextBoxInEditingMode() {
        VisualCanvas vc = getCanvas();
        if (vc == null) return false;
        Object obj[] = vc.getChildArray();
        // Scroll panes are unwrapped through their first child, at any depth, before the text box
        // test.
        for (int index = 0; index < obj.length; index++) {
            while (obj[index] instanceof VisualScrollPane) obj[index] = ((VisualScrollPane) obj[index]).getChildAt(0);
            if (obj[index] instanceof VisualTextBox && ((VisualTextBox) obj[index]).isEditing()) return true;
        }
        return false;
    }

    /**
     * Returns the array of components that should not be cached: the range of
     * canvas children spanning the selection and its linked objects (and the
     * canvas itself, if it is selected).
     */
    protected Object[] getUncachedComponents() {
        Object obj[] = getSelectionModel().getSelection();

        Vector selectedVisualMembers = new Vector();
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualMember) selectedVisualMembers.add(obj[i]);
        }

        // Linked objects of the selected members join the selection, and the set removes
        // duplicates.
        VisualMember linked[] = VisualMember.getLinkedObjects((VisualMember[]) selectedVisualMembers.toArray(new VisualMember[0]));
        Set allObjects = new HashSet();

        allObjects.addAll(Arrays.asList(obj));
        allObjects.addAll(Arrays.asList(linked));
        obj = allObjects.toArray();
        VisualCanvas myCanvas = getCanvas();
        int ctr = 0;
        boolean includesCanvas = false;
        int highestIndex = -1;
        int lowestIndex = myCanvas.getChildCount() + 1;
        // Only this canvas and the members on it count. A nested member is replaced by its
        // top-level ancestor to find its stacking index, and the lowest and highest indexes are
        // tracked.
        for (int index = 0; index < obj.length; index++) {
            if (obj[index] instanceof VisualComponent) {
                if (obj[index] instanceof VisualCanvas) {
                    if (obj[index] == myCanvas) {
                        includesCanvas = true;
                        ctr++;
                    } else {
                        obj[index] = null;
                    }
                } else if (obj[index] instanceof VisualMember) {
                    VisualMember m = (VisualMember) obj[index];
                    if (m.getCanvas() == myCanvas) {
                        ctr++;
                        //Replace the child with its root-level ancestor for the index lookup
                        while (m.getParent() instanceof VisualMember) m = (VisualMember) m.getParent();
                        obj[index] = m;
                        int i2 = myCanvas.getIndex(m);
                        if (i2 > highestIndex) highestIndex = i2;
                        if (i2 < lowestIndex) {
                            lowestIndex = i2;
                        }
                    } else {
                        obj[index] = null;
                    }
                }
            } else {
                obj[index] = null;
            }
        }

        // With nothing qualifying, the result is empty, so the two layers cover everything.
        if (ctr == 0) return new Object[0];

        //Everything between the lowest and highest member is not cached.
        ctr = 0;

        // The span runs from the lowest to the highest index inclusive; with the canvas it also
        // holds the canvas and every child from 0. Example: members at indexes 2 and 5 give
        // children 2 to 5; the canvas alone gives just [canvas], since highestIndex stays -1.
        int span = highestIndex - lowestIndex + 1;
        if (includesCanvas) span = highestIndex + 2;

        Object t[] = new Object[span];
        if (includesCanvas) {
            t[ctr++] = myCanvas;
            for (int index = 0; index <= highestIndex; index++) {
                t[ctr++] = myCanvas.getChildAt(index);
            }
            return t;
        } else {
            for (int index = lowestIndex; index <= highestIndex; index++) {
                t[ctr++] = myCanvas.getChildAt(index);
            }
            return t;
        }
    }

    /**
     * Returns false when there is no canvas. Only top-level members are checked, and a member
     * without an opacity value counts as opaque.
     */
    private boolean containsOpaqueMembers() {
        VisualCanvas vc = getCanvas();
        if (vc == null) return false;

        for (int index = 0; index < vc.getChildCount(); index++) {
            VisualMember m = (VisualMember) vc.getChildAt(index);
            Number n = (Number) m.getTransientValue(OPACITY_KEY);
            if (n != null && n.floatValue() < 0.999) return false;
        }
        return true;
    }

    /**
     * Paints the canvas and its children.  When controls are used and no member
     * is translucent, the objects below and above the selection are painted from
     * cached layers.
     */
    protected void paintCanvas(VisualCanvas paintedCanvas, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
        // Heavyweight members are shown or hidden before anything is painted.
        processHeavyweightComponents();

        boolean useCachingScheme = (usingControls && containsOpaqueMembers());

        // With no canvas, the empty-contents painter is used.
        if (canvas == null) {
            paintEmptyContents(g, contents.getWidth(), contents.getHeight());
            return;
        }

        //Set the 'includeControls' and playback hints depending on the mode.
        RenderingHints hints = g.getRenderingHints();
        hints.putAll(VisualComponent.getRenderingHints(true));

        // Playback paints without controls and with the playback hint; other modes include
        // controls.
        if (getMode() == PLAYBACK_MODE) {
            hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
            hints.put(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
        } else {
            hints.put(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
            hints.put(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_FALSE);
        }
        g.setRenderingHints(hints);

        if (useCachingScheme) {
            try {
                JPanel contentPanel = getContentPanel();
                contentPanel.getWidth();
                contentPanel.getHeight();

                Shape oldClip = g.getClip();

                // The split is computed again on every paint, so a change in selection moves
                // members between the live span and the cached layers.
                uncachedComponents = getUncachedComponents();

                Object lowerObjects[] = getObjectsBelow(uncachedComponents);
                Object upperObjects[] = getObjectsAbove(uncachedComponents);

                cachedLayers[0].prep(lowerObjects);
                cachedLayers[1].prep(upperObjects);

                // Both flags are cleared only after both layers are prepared, so a flag set during
                // the first prep still applies to the second.
                cacheDirty = false;
                cacheCompletelyDirty = false;

                //Painting the bottom cached layer
                g.setTransform(screenTransform);
                // The layer images are pixel-aligned with the content panel, so they are drawn at
                // 0, 0 in screen space, and the live members are drawn in abstract space between
                // them.
                BufferedImage bi = cachedLayers[0].getImage();
                g.drawImage(bi, 0, 0, null);
                g.setTransform(abstractTransform);

                //Painting the uncached layer
                for (int z = 0; z < uncachedComponents.length; z++) {
                    paintVisualComponent((VisualComponent) uncachedComponents[z], g, screenTransform, abstractTransform, bounds);
                }

                g.setTransform(screenTransform);

                //Drawing the top cached layer
                if (cachedLayers[1].renderedIDs.length != 0) {
                    g.drawImage(cachedLayers[1].getImage(), 0, 0, null);
                }

                if (oldClip != null) {
                    g.setTransform(abstractTransform);
                    g.setClip(oldClip);
                    oldClip = null;
                }

                //Painting null lets the listener paint whatever belongs on top of everything else
                paintVisualComponent(null, g, screenTransform, abstractTransform, bounds);
            } catch (NoninvertibleTransformException e) {
                ErrorManager.println(e);
                throw new RuntimeException(e.getLocalizedMessage());
            }

            // With caching, the canvas background comes from layer 0, and a border under the
            // members is not drawn.
            if (isDrawingBorderOnTop()) paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
            return;
        }

        // Uncached path: the background, and the border unless it goes on top, are painted before
        // the members.
        paintBackground(g, paintedCanvas, screenTransform, abstractTransform);

        if (!isDrawingBorderOnTop()) paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);

        Shape oldClip = null;
        Rectangle canvasBounds = paintedCanvas.getRectangle();
        // Without controls the canvas paints itself and all its members through paint(g, true),
        // clipped to one pixel beyond the canvas when clipping is on.
        if (!usingControls) {
            if (getMode() != PLAYBACK_MODE) g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);

            if (clippingCanvas) {
                oldClip = g.getClip();
                //Clip to a rectangle just outside the canvas bounds
                Rectangle r2 = (Rectangle) canvasBounds.clone();
                r2.x--;
                r2.y--;
                r2.height += 2;
                r2.width += 2;
                g.clip(r2);
            }
            paintedCanvas.paint(g, true);

            if (oldClip != null) {
                g.setTransform(abstractTransform);
                g.setClip(oldClip);
            }
            return;
        } else {
            //Do standard controls painting
            try {
                // With controls, each object goes through paintVisualComponent, the canvas first
                // and then the children in index order, so higher indexes end up on top.
                paintVisualComponent(paintedCanvas, g, screenTransform, abstractTransform, bounds);
                if (clippingCanvas) {
                    oldClip = g.getClip();
                    g.clip(canvasBounds);
                }

                for (int index = 0; index < paintedCanvas.getChildCount(); index++) {
                    try {
                        paintVisualComponent((VisualComponent) paintedCanvas.getChildAt(index), g, screenTransform, abstractTransform, bounds);
                    } catch (RuntimeException e) {
                        // The failing child's 1-based position is printed, and the clip is
                        // restored before the exception is rethrown.
                        System.err.println("The following exception occurred when painting child " + (index + 1) + " of " + paintedCanvas.getChildCount());
                        if (oldClip != null) g.setClip(oldClip);
                        throw e;
                    }
                }

                if (oldClip != null) {
                    g.setTransform(abstractTransform);
                    g.setClip(oldClip);
                    oldClip = null;
                }
                // The final null call paints overlays after the clip has been restored, so they
                // may extend past the canvas.
                paintVisualComponent(null, g, screenTransform, abstractTransform, bounds);
                if (isDrawingBorderOnTop()) paintCanvasBorder(g, paintedCanvas, screenTransform, abstractTransform);
            } catch (NoninvertibleTransformException t) {
                t.printStackTrace();
            }
        }

        //Reset the clip afterwards if it has been changed for any reason.
        if (oldClip != null) g.setClip(oldClip);
        g.setTransform(abstractTransform);
    }

    /**
     * Subclasses may return false to keep the given component from being outlined.
     */
    public boolean isDrawingOutline(VisualComponent c) {
        return true;
    }

    Point2D tempPointA = new Point2D.Float();
    Point2D tempPointB = new Point2D.Float();
    Rectangle2D.Float tempRect = new Rectangle2D.Float();

    private static final String KEY_FRAME_HEAVYWEIGHT_LIST = "vcp_app_heavyweight_list";

    /**
     * Used to mark VisualMembers that are added as heavyweight components
     * to the application frame.
     */
    public static final String KEY_VCP_HEAVYWEIGHT = "vcp_heavyweight_added";

    /**
     * Keeps the native components of HeavyweightVisualMembers in the frame during playback only.
     * The list on the root pane remembers what was added, so members no longer found in the tree
     * are removed as well.
     */
    protected void processHeavyweightComponents() {
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(this);

        Vector componentsToShow = new Vector();
        Vector componentsToHide = new Vector();

        processHeavyweightComponents(canvas, componentsToShow, componentsToHide);

        //The client property keeps a record of the components that have been added
        //to the frame.
        Vector list = (Vector) frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_LIST);

        //Hide the previously added components that are no longer shown
        if (list != null) {
            for (int index = 0; index < list.size(); index++) {
                Object t = list.get(index);
                if (!componentsToShow.contains(t)) {
                    componentsToHide.add(t);
                }
            }
        }

        //Show or hide the appropriate components
        for (int index = 0; index < componentsToShow.size(); index++) {
            HeavyweightVisualMember c = (HeavyweightVisualMember) componentsToShow.get(index);
            addHeavyweightMember(frame, c);
        }

        for (int index = 0; index < componentsToHide.size(); index++) {
            HeavyweightVisualMember c = (HeavyweightVisualMember) componentsToHide.get(index);
            removeHeavyweightMember(frame, c);
        }
    }

    /**
     * Walks the whole member tree; heavyweights go to the show list in PLAYBACK_MODE and to the
     * hide list otherwise.
     */
    protected void processHeavyweightComponents(VisualComponent vc, Vector componentsToShow, Vector componentsToHide) {
        if (vc == null) return;
        for (int index = 0; index < vc.getChildCount(); index++) {
            VisualMember c = (VisualMember) vc.getChildAt(index);
            if (c instanceof HeavyweightVisualMember) {
                if (getMode() == PLAYBACK_MODE) componentsToShow.add(c);
                else componentsToHide.add(c);
            }
            processHeavyweightComponents(c, componentsToShow, componentsToHide);
        }
    }

    /**
     * The member's bounds are converted to screen space and then into the coordinates of the
     * frame's content pane.
     */
    private void addHeavyweightMember(JFrame frame, HeavyweightVisualMember c) {
        Rectangle r = transformToScreen(c.getBounds()).getBounds();
        r = SwingUtilities.convertRectangle(getContentPanel(), r, frame.getContentPane());
        Component comp = c.getHeavyweightComponent();

        Boolean added = (Boolean) c.getTransientValue(KEY_VCP_HEAVYWEIGHT);
        // Added only once, marked by a transient value, with grid constraints that fill the cell
        // at 0, 0, and recorded in the root pane list.
        if (added == null || added.toString().equals("false")) {
            c.setTransientValue(KEY_VCP_HEAVYWEIGHT, Boolean.TRUE);
            GridBagConstraints c2 = new GridBagConstraints();
            c2.gridx = 0;
            c2.gridy = 0;
            c2.weightx = 1.0;
            c2.weighty = 1.0;
            c2.gridwidth = GridBagConstraints.REMAINDER;
            c2.gridheight = GridBagConstraints.REMAINDER;
            frame.getContentPane().add(comp, c2);
            Vector list = (Vector) frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_LIST);
            if (list == null) {
                list = new Vector();
                frame.getRootPane().putClientProperty(KEY_FRAME_HEAVYWEIGHT_LIST, list);
            }
            if (!list.contains(c)) list.add(c);
        }

        //If the object's already been added, adjust its size accordingly
        Rectangle r2 = comp.getBounds();
        // paintCanvas reaches this while painting, so a change of bounds is queued with
        // invokeLater instead of being applied at once.
        if (!r2.equals(r)) {
            Rectangle theRect = r;
            Component theComponent = comp;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    theComponent.setBounds(theRect);
                }
            });
        }
    }

    /**
     * Removes the native component when it is marked as added, and drops the member from the
     * recorded list if it is there.
     */
    private void removeHeavyweightMember(JFrame frame, HeavyweightVisualMember c) {
        Boolean added = (Boolean) c.getTransientValue(KEY_VCP_HEAVYWEIGHT);
        if (added != null && added.toString().equals("true")) {
            Component comp = c.getHeavyweightComponent();
            frame.getContentPane().remove(comp);
            c.setTransientValue(KEY_VCP_HEAVYWEIGHT, Boolean.FALSE);
        }

        Vector list = (Vector) frame.getRootPane().getClientProperty(KEY_FRAME_HEAVYWEIGHT_LIST);
        if (list != null) {
            list.remove(c);
        }
    }

    /**
     * Paints the given object using the specified graphics context.
     */
    public void paintVisualComponent(VisualComponent c, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) throws NoninvertibleTransformException {
        // A null component means the overlay pass that runs after all members.
        normalVCPListener.paint(g, c, this, screenTransform, abstractTransform);
    }

    /**
     * Scales (if necessary) the member m so it fits on the canvas.  This
     * routine should only be used for objects that have already been
     * placed on the canvas.
     */
    public static void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
        // Scales the member down to fit a box 20 units inside each canvas edge and moves it
        // inside. The ratio compares the box's shorter side with the member's longer side and is
        // capped at 1.
        Rectangle2D cbounds = c.getBounds();
        Rectangle2D mbounds = m.getBounds();

        //Calculate a slightly smaller area so objects
        //won't fit right up against the edges
        double x = 20;
        double y = 20;
        double width = cbounds.getWidth() - 40;
        double height = cbounds.getHeight() - 40;

        double fitSize = Math.min(width, height);
        double ratio = fitSize / Math.max(mbounds.getWidth(), mbounds.getHeight());
        double tx = 0;
        double ty = 0;

        // A member past the left or top margin is moved to 20; one past the right or bottom canvas
        // edge (not the margin) is moved back to that edge, and this second case wins. Example: a
        // 300x100 member at (-10, 30) on a 500x400 canvas keeps ratio 1 and moves by (30, 0).
        if (mbounds.getX() < x) {
            tx = x - mbounds.getX();
        }

        if (mbounds.getY() < y) {
            ty = y - mbounds.getY();
        }

        if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) {
            tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
        }

        if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) {
            ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
        }

        //Never increase size
        ratio = Math.min(ratio, 1);

        // The scale and translation are appended to the existing transform, so they act in the
        // member's own coordinates: a point is translated first and then scaled.
        if (ratio < 1 || tx != 0 || ty != 0) {
            AffineTransform oldT = m.getTransform();
            AffineTransform t = new AffineTransform();
            t.scale(ratio, ratio);
            t.translate(tx, ty);
            AffineTransform t2 = new AffineTransform(oldT);
            t2.concatenate(t);
            m.setTransform(t2);
        }
    }

    /**
     * Returns the selection model of the document editor.
     */
    public SelectionModel getSelectionModel() {
        return docEditor.getSelectionModel();
    }

    /**
     * Sets the mode of this visual canvas panel to the specified value,
     * and also sets the action.
     * @param mode The new visual canvas panel mode
     * @param action The action to set
     */
    public void setMode(int mode, AbstractAction action) {
        // The action is set before the mode, so listeners fired by the mode change see the new
        // action.
        setAction(action);
        setMode(mode);
    }

    /**
     * Goes through this object's controls and tries to get
     * them to translate the selection by the given deltas.  If one of the controls
     * is successful, the method returns true and the remaining controls are ignored.
     */
    public boolean translate(double dx, double dy, Object eventKey) {
        for (int index = 0; index < controls.size(); index++) {
            if (((VisualComponentControls) controls.get(index)).translate(dx, dy, eventKey)) return true;
        }
        return false;
    }

    /**
     * Sets the mode of this visual canvas panel to the specified value.
     * @param mode The new visual canvas panel mode
     */
    public void setMode(int mode) {
        setMode(mode, true);
    }

    /**
     * Entering playback clears the selection, turns controls off and ends text editing, unwrapping
     * one scroll pane level. Any other mode turns controls back on, empties the playback history
     * and sends MOUSE_EXITED to text boxes.
     */
    public void setMode(int mode, boolean fireListeners) {

        super.setMode(mode, fireListeners);
        if (mode == PLAYBACK_MODE) {
            docEditor.getSelectionModel().setSelection(new DocumentNode[0]);

            if (isUsingControls()) {
                setUsingControls(false);
            }

            for (int i = 0; i < canvas.getChildCount(); i++) {
                VisualComponent c = (VisualComponent) canvas.getChildAt(i);

                if (c instanceof VisualScrollPane) c = (VisualComponent) ((VisualScrollPane) c).getChildAt(0);
                if (c instanceof VisualTextBox) {
                    ((VisualTextBox) c).setEditing(false);
                }
            }
        } else {
            if (!isUsingControls()) {
                setUsingControls(true);
            }

            canvasHistory.clear();
            historyPos = 0;

            for (int i = 0; i < canvas.getChildCount(); i++) {
                VisualComponent c = (VisualComponent) canvas.getChildAt(i);

                if (c instanceof VisualScrollPane) c = (VisualComponent) ((VisualScrollPane) c).getChildAt(0);

                if (c instanceof VisualTextBox) ((VisualTextBox) c).setMouse(null, MouseEvent.MOUSE_EXITED, true);
            }
        }
    }

    /**
     * Hook for subclasses; returning false means no menu is shown and the event is not consumed.
     */
    public boolean showContextualMenu(int mode, VisualComponent vc, Point loc) {
        return false;
    }

    /**
     * Sets the action.  Even if the mode of the VisualCanvasPanel remains the
     * same, listeners are notified so the cursor can be updated.
     */
    public void setAction(AbstractAction action) {
        // A different action refreshes the cursor and fires the change listeners with the old mode
        // passed as both values.
        if (!action.equals(getAction())) {
            this.action = action;
            Integer oldMode = new Integer(getMode());
            refreshCursor();
            fireChangeListeners(oldMode, oldMode);
        }
    }

    /**
     * Returns the action associated with this panel.
     */
    public AbstractAction getAction() {
        return action;
    }

    AbstractAction action;
    private ChangeListener updateRulerBoundsListener;

    static {
        // Keeps testingRepainting in step with the debugger's repaint mask.
        Debugger.addStaticChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                testingRepainting = Debugger.getMask(Debugger.REPAINT_MASK);
            }
        });
    }

}
