package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;

/**
 * Abstract editor for setting the font attributes of the selection,
 * i.e. fontFamily, fontSize, bold, italic and underline. All FontEditors
 * register themselves in a Vector stored in the DocumentManager under
 * FONT_EDITOR_KEY.
 */

public abstract class FontEditor extends Editor {

    /**
     * Key under which a Vector containing all FontEditors is stored.
     */
    public static final String FONT_EDITOR_KEY = "font editor ptr";

    /**
     * The DocumentManager hosting this visibleDocument
     */
    DocumentManager docManager;

    /*package*/ LocalizedMenuItem item, contextualItem;

    /**
     * Sets the font attributes of each hasFont in the array. Note
     * that you may use the method getHasFonts to get the hasFont of
     * the selection.
     */

    public void setFont(DocumentNode[] nodes, Font font, Object eventKey) {
        // The editor's current settings are updated before postEvent and locking are checked, so
        // they change even when no node is modified. Underline is not touched here.
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("fontSize", new Float(font.getSize2D()));
        docEditor.set("bold", new Boolean(font.isBold()));
        docEditor.set("italic", new Boolean(font.isItalic()));
        docEditor.set("fontFamily", font.getFamily());
        nodes = removeDuplicates(nodes);
        if (postEvent(nodes)) {
            // set the fontAttributes undoable
            try {
                SetFontAction action = new SetFontAction(docEditor, nodes, font, eventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException le) {
                // document is locked for edit -> do nothing
            }
        }
    }

    public void setAttributes(DocumentNode[] nodes, AttributeSet attrs, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        // Every attribute is copied under its own key, unchanged, so the keys must match what the
        // DocumentEditor expects, such as "fontSize".
        Enumeration keyEnum = attrs.getAttributeNames();
        while (keyEnum.hasMoreElements()) {
            Object key = keyEnum.nextElement();
            Object value = attrs.getAttribute(key);
            docEditor.set(key, value);
        }
        nodes = removeDuplicates(nodes);
        if (postEvent(nodes)) {
            // set the fontAttributes undoable
            try {
                SetFontAction action = new SetFontAction(docEditor, nodes, attrs, eventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException le) {
                // document is locked for edit -> do nothing
            }
        }
    }

    /**
     * Returns a list of DocumentNodes which implement the interface HasFont
     */
    public DocumentNode[] getHasFonts() {
        DocumentNode[] input = selectionModel.getSelection();
        for (int i = 0; i < input.length; i++) {
            if (input[i] instanceof VisualScrollPane)
                input[i] = input[i].getChildAt(0); //get textBox
        }
        return DocumentNodeUtils.isolateInstancesOf(input, HasFont.class);
    }

    /**
     * LinkedHashSet keeps the first occurrence of each node in its original order; duplicates are
     * judged by equals.
     */
    private DocumentNode[] removeDuplicates(DocumentNode[] nodes) {
        Set newSet = new LinkedHashSet();
        newSet.addAll(Arrays.asList(nodes));
        return DocumentNodeUtils.toDocumentNodeArray(newSet);
    }

    /**
     * Sets the font size of each hasFont in the array. Note that you may
     * use the method getHasFonts to get the hasFont of the selection.
     */

    public void setFontSize(DocumentNode[] nodes, float size, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("fontSize", new Float(size));
        for (int i = 0; i < nodes.length; i++) {
            // This replaces the entry in the caller's array itself, and only when the scroll
            // pane's first child is HasFont. It runs before removeDuplicates, so a scroll pane and
            // its own child listed together collapse into one node.
            if (nodes[i] instanceof VisualScrollPane)
                if (((VisualScrollPane) nodes[i]).getChildAt(0) instanceof HasFont) {
                    nodes[i] = ((VisualScrollPane) nodes[i]).getChildAt(0);
                }
            // The cursor size is applied at once and is not part of the undoable action; it
            // happens even if postEvent later vetoes or the document is locked.
            if (nodes[i] instanceof VisualTextBox) {
                ((VisualTextBox) nodes[i]).setDefaultCursorSize(size);
            }
        }
        nodes = removeDuplicates(nodes);
        if (postEvent(nodes)) {
            // set the attribute undoable
            try {
                SetFontAction action = new SetFontAction(docEditor, nodes, size, eventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException le) {
                // document is locked for edit -> do nothing
            }
        }
    }

    /**
     * Called by each of the setXXXX methods before the change is applied.
     * The change is only performed if this returns true.
     */
    protected abstract boolean postEvent(DocumentNode[] nodes);

    /**
     * Sets the bold property of each hasFont in the array. Note that you may
     * use the method getHasFonts to get the hasFont of the selection.
     */

    public void setFontBold(DocumentNode[] nodes, boolean bold) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("bold", new Boolean(bold));
        nodes = removeDuplicates(nodes);
        if (postEvent(nodes)) {
            // set the attribute undoable
            try {
                SetFontAction action = new SetFontAction(docEditor, nodes, bold, 0, null);
                docEditor.getActionManager().perform(action);
            } catch (LockedException le) {
                // document is locked for edit -> do nothing
            }
        }
    }

    /**
     * Toggles the current bold setting.
     */
    public void toggleBold() {
        Font font = getSelectedFont();
        DocumentNode[] nodes = getSelectedNodesWithFonts();
        // With no font in the selection, toggling always switches bold on.
        if (font == null) {
            setFontBold(nodes, true);
        } else {
            setFontBold(nodes, !font.isBold());
        }
    }

    /**
     * Toggles the current italic setting.
     */
    public void toggleItalic() {
        Font font = getSelectedFont();
        DocumentNode[] nodes = getSelectedNodesWithFonts();
        if (font == null) {
            setFontItalic(nodes, true);
        } else {
            setFontItalic(nodes, !font.isItalic());
        }
    }

    /**
     * Toggles the current underline setting.
     */
    public void toggleUnderline() {
        AttributeSet attributeSet = getSelectedAttributeSet();
        DocumentNode[] nodes = getSelectedNodesWithFonts();
        if (attributeSet == null) {
            setFontUnderline(nodes, true);
        } else {
            // A missing Underline attribute is treated as not underlined, so the toggle turns
            // underline on.
            Boolean underline = (Boolean) attributeSet.getAttribute(BasicElement.Underline);
            if (underline == null) {
                underline = Boolean.FALSE;
            }
            setFontUnderline(nodes, !underline.booleanValue());
        }
    }


    /**
     * Sets the italic setting of each hasFont in the array. Note that you may
     * use the method getHasFonts to get the hasFont of the selection.
     */

    public void setFontItalic(DocumentNode[] nodes, boolean italic) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("italic", new Boolean(italic));
        nodes = removeDuplicates(nodes);
        if (postEvent(nodes)) {
            // set the attribute undoable
            try {
                SetFontAction action = new SetFontAction(docEditor, nodes, italic, 1, null);
                docEditor.getActionManager().perform(action);
            } catch (LockedException le) {
                // document is locked for edit -> do nothing
            }
        }
    }

    /**
     * Sets the underline setting of each hasFont in the array. Note that you may
     * use the method getHasFonts to get the hasFont of the selection.
     */

    public void setFontUnderline(DocumentNode[] nodes, boolean underline) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("underline", new Boolean(underline));
        nodes = removeDuplicates(nodes);
        if (postEvent(nodes)) {
            try {
                // The hyperlink check looks at the leading selection, not at nodes.
                Object sel = selectionModel.getLeadingSelection();
                if (sel instanceof VisualScrollPane) {
                    sel = ((VisualScrollPane) sel).getChildAt(0);
                }
                if (sel instanceof VisualTextBox) {
                    VisualTextBox textBox = (VisualTextBox) sel;
                    if (textBox.getLink() != null) {
                        try {
                            ApplicationFrame appFrame = (ApplicationFrame) docManager.getRootFrame();
                            DocumentNode group = appFrame.getCanvas().getCanvasGroup();
                            // This canvas-wide value is set outside SetFontAction, so undo does
                            // not revert it. It is set only when the leading text box has a link.
                            group.setValue("hyperlink.underline", new Boolean(underline));
                        } catch (Exception e) {
                            // not within an ApplicationFrame
                        }
                    }
                }
                // The hyperlink value above has already been applied even if perform throws
                // LockedException.
                SetFontAction action = new SetFontAction(docEditor, nodes, underline, 2, null);
                docEditor.getActionManager().perform(action);
            } catch (LockedException le) {
                // document is locked for edit -> do nothing
            }
        }
    }


    /**
     * Sets the fontFamily of each hasFont in
     * the array. Note that you may
     * use the method getHasFonts to get the hasFont of the selection.
     */

    public void setFontFamily(DocumentNode[] nodes, String fontFamily, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("fontFamily", fontFamily);
        nodes = removeDuplicates(nodes);

        if (postEvent(nodes)) {
            // set the attribute undoable
            try {
                SetFontAction action = new SetFontAction(docEditor, nodes, fontFamily, eventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException le) {
                // document is locked for edit -> do nothing
            }
        }
    }

    /**
     * searches the selection for the leading hasFont object
     * returns its AttributeSet if found,null otherwise
     */
    public AttributeSet getSelectedAttributeSet() {
        // The leading selection wins. Otherwise the first HasFont in selection order is used.
        Object leading = selectionModel.getLeadingSelection();
        if (leading instanceof HasFont) {
            return ((HasFont) leading).getAttributes();
        }
        Object[] selection = selectionModel.getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof HasFont) {
                return ((HasFont) selection[i]).getAttributes();
            }
        }
        return null;
    }


    /**
     * searches the selection for the leading hasFont object
     * an returns its font if found,null otherwise
     */
    public Font getSelectedFont() {
        Object leading = selectionModel.getLeadingSelection();
        if (leading instanceof HasFont) {
            return ((HasFont) leading).getFont();
        }
        Object[] selection = selectionModel.getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof HasFont) {
                return ((HasFont) selection[i]).getFont();
            }
        }
        return null;
    }

    /**
     * searches the selection for all objects which implement the hasFont
     * interface.
     */
    public DocumentNode[] getSelectedNodesWithFonts() {
        // The leading node comes first, followed by every other selected HasFont node, each
        // listed once. A scroll pane counts as its text box.
        Vector selected = new Vector();
        Object leading = selectionModel.getLeadingSelection();
        if (leading instanceof VisualScrollPane) {
            leading = ((VisualScrollPane) leading).getChildAt(0); //get textBox
        }
        if (leading instanceof HasFont) {
            selected.add((HasFont) leading);
        }
        DocumentNode[] nodes = selectionModel.getSelection();
        for (int j = 0; j < nodes.length; j++) {
            if (nodes[j] instanceof HasFont) {
                HasFont node = (HasFont) nodes[j];
                // The leading node's own entry in the selection is not added twice.
                if (!selected.contains(node)) {
                    selected.add(node);
                }
            }
        }
        return DocumentNodeUtils.toDocumentNodeArray(selected);
    }

    public static void update(DocumentEditor docEditor) {
        // This reads the registry stored in the given DocumentEditor and returns silently if
        // nothing is stored there.
        Vector re = (Vector) docEditor.get(FONT_EDITOR_KEY, null);
        if (re == null) {
            return;
        }
        for (int i = 0; i < re.size(); i++) {
            Editor fe = (Editor) re.get(i);
            fe.updatePanel();
        }
    }

    /**
     * Constructs a FontEditor
     */

    public FontEditor(SelectionModel model, DocumentManager aDocManager) {
        super(model);
        this.docManager = aDocManager;
        // All editors of this DocumentManager share one Vector, which is created by the first
        // editor constructed.
        Vector re = (Vector) docManager.get(FONT_EDITOR_KEY, null);
        if (re == null) {
            re = new Vector();
            docManager.set(FONT_EDITOR_KEY, re);
        }
        re.add(this);

        selectionModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateSettings();
            }
        });
        // Only SetFontAction sources refresh the panel; other actions are ignored.
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                if (src instanceof SetFontAction) {
                    updatePanel();
                }
            }
        });
    }

    public void updateObjectMenu(JMenu menu) {
        // The item is built once, so its listener is attached only once however often the menu is
        // rebuilt.
        if (item == null) {
            item = new LocalizedMenuItem(Strings.getDefaultStrings(), "FontEditor.FontMenu");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    AttributeSet original = getSelectedAttributeSet();
                    AttributeSet newAttributeSet = FontAttributeSetChooser.getAttributeSet(
                            docManager.getRootFrame(),
                            original,
                            Strings.getDefaultStrings().getString("FontEditor.FontDialogTitle"));
                    if (newAttributeSet != null)
                        setAttributes(getHasFonts(), newAttributeSet, null);
                }
            });
        }
        // A separator is added only when the menu already has entries, so it never leads the menu.
        if (menu.getComponentCount() > 0) {
            menu.addSeparator();
        }
        menu.add(item);
    }

    DocumentNode[] contextualArray = new DocumentNode[0];

    public void updateContextualMenu(JPopupMenu contextualMenu, DocumentNode clickedObject, Point2D absoluteP) {
        if (!acceptsObject(clickedObject))
            return;
        // This is reassigned on every menu build. The shared listener reads it at click time, so
        // it acts on the most recently clicked object.
        contextualArray = new DocumentNode[]{clickedObject};
        if (contextualItem == null) {
            contextualItem = new LocalizedMenuItem(Strings.getDefaultStrings(), "FontEditor.FontMenu");
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();
                    // The clicked object is reselected before reading attributes, so getHasFonts
                    // and getSelectedAttributeSet refer to it.
                    select(contextualArray, false);
                    if (src == contextualItem) {
                        AttributeSet original = getSelectedAttributeSet();
                        AttributeSet newAttributeSet = FontAttributeSetChooser.getAttributeSet(
                                docManager.getRootFrame(),
                                original,
                                Strings.getDefaultStrings().getString("FontEditor.FontDialogTitle"));
                        if (newAttributeSet != null)
                            setAttributes(getHasFonts(), newAttributeSet, null);
                    }
                }
            };
            contextualItem.addActionListener(actionListener);
        }
        SelectionModel sM = getSelectionModel();
        // An existing selection that already contains the clicked object is kept while the menu is
        // shown.
        if (!sM.contains(contextualArray)) {
            sM.setSelection(contextualArray);
        }

        // disable the font menu item if it is locked
        contextualItem.setEnabled(true);
        if (clickedObject instanceof VisualComponent
                && ((VisualComponent) clickedObject).isLocked())
            contextualItem.setEnabled(false);

        if (contextualMenu.getComponentCount() > 0) {
            contextualMenu.addSeparator();
        }
        contextualMenu.add(contextualItem);
    }

    public void updateEditorLocale(Locale aLocale) {
        if (item != null) {
            item.updateLocale(aLocale);
        }
        if (contextualItem != null) {
            contextualItem.updateLocale(aLocale);
        }
    }

    private Object findTextInButton(Object obj) {
        if (obj instanceof VisualGroup) {
            VisualGroup g = (VisualGroup) obj;
            // Children are scanned from last to first, and the first text box found wins. Every
            // child must be a VisualMember or the cast fails.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                VisualMember m = (VisualMember) g.getChildAt(i);
                if (m instanceof VisualGroup) {
                    Object text = findTextInButton(m);
                    // The recursion returns the group itself when it finds no text box, so this
                    // test tells a hit from a miss.
                    if (text != m) {
                        return text;
                    }
                } else if (m instanceof VisualScrollPane) {
                    // A scroll pane is unwrapped to its first child before the text box test.
                    m = (VisualMember) m.getChildAt(0);
                }
                if (m instanceof VisualTextBox) {
                    return m;
                }
            }
            // With no text box inside, the group itself is returned unchanged.
            return obj;
        } else {
            return obj;
        }
    }

    /*
     * stores the font settings of the leading selection
     * in the selected DocumentEditor, or clears them if nothing is selected
     */
    public void updateSettings() {
        Object leading = selectionModel.getLeadingSelection();
        if (leading instanceof VisualGroup
                && ((VisualGroup) leading).isButton()) {
            // this object is a button
            // Set button attributes bold, italic, etc
            // to the buttons containing text box
            leading = findTextInButton(leading);
        }
        if (leading instanceof VisualScrollPane) {
            leading = ((VisualScrollPane) leading).getChildAt(0); //get textBox
        }
        boolean stop = false;
        if (leading instanceof HasFont) {
            Font font = ((HasFont) leading).getFont();
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor != null) {
                if (!stop) {
                    // The stored family is getFamily(), as setFont stores under the same key.
                    docEditor.set("fontFamily", font.getFamily());
                    docEditor.set("fontSize", new Float(font.getSize2D()));
                    docEditor.set("bold", new Boolean(font.isBold()));
                    docEditor.set("italic", new Boolean(font.isItalic()));
                    docEditor.set("underline", new Boolean(((HasFont) leading).isFontUnderline()));
                }
            }
        } else if (leading == null) {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if (docEditor != null) {
                if (!stop) {
                    // With nothing selected, every font setting is cleared to null.
                    docEditor.set("fontFamily", null);
                    docEditor.set("fontSize", null);
                    docEditor.set("bold", null);
                    docEditor.set("italic", null);
                    docEditor.set("underline", null);
                }
            }
        }
    }

    /**
     * Determines if the editor should be shown for the current selection.
     * Returns true if every member of the current selection is
     * accepted by this editor.
     */

    public boolean shouldShow() {
        // An empty selection makes this return true.
        Object[] selected = getSelectionModel().getSelection();
        for (int i = 0; i < selected.length; i++) {
            if (!acceptsObject(selected[i]))
                return false;
        }
        return true;
    }

    /**
     * Determines if this editor may be shown for the passed object.
     * Returns true if the given object is of Type HasFont
     */

    public boolean acceptsObject(Object obj) {
        return obj instanceof HasFont;
    }
}
