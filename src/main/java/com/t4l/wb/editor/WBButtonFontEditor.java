/*
 * Edits the font, text color and horizontal and vertical alignment of the text inside selected
 * groups marked as buttons. getPanel hands out only a small SimplePanel with a label and an Edit
 * button. Pressing the button asks the EditingPanel to show the full panel, which the constructor
 * registers under "buttonFont" and fills with four sub-editors stacked in one column. The font
 * sub-editor is overridden to gather the HasFont children of each selected button group. The color
 * sub-editor is overridden to target the topmost VisualTextBox in each selected group. updatePanel
 * refreshes all four sub-editors, and a document-manager listener refreshes the font sub-editor
 * after every ChangeObjectsAction.
 */
package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicTextAlignmentEditor;
import com.t4l.editor.gui.BasicTextVerticalAlignmentEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * FontEditor for group objects that represent buttons.
 */
public class WBButtonFontEditor extends Editor
{
    /**
     * Full editing panel holding the four sub-editors; it is never returned by getPanel and
     * appears only through the displayer.
     */
    JPanel panel = new JPanel(new GridBagLayout());
    SimplePanel simplePanel;

    BasicFontEditor fontEditor;
    BasicTextAlignmentEditor hAlignEditor;
    BasicTextVerticalAlignmentEditor vAlignEditor;
    WBTextColorEditor fillEditor; // the font's color
    DisplaysPanels displayer;
    ApplicationFrame frame;

    /**
     * Compact panel returned by getPanel; its Edit button is the only route from the inspector to
     * the full panel.
     */
    static class SimplePanel extends JPanel
    {
        LocalizedButton editButton;
        LocalizedLabel label;

        final WBButtonFontEditor editor;

        public SimplePanel(WBButtonFontEditor editor)
        {
            super(new GridBagLayout());
            this.editor = editor;

            editButton = new LocalizedButton(Strings.getDefaultStrings(),
                "fontEditorEdit");

            label = new LocalizedLabel(Strings.getDefaultStrings(),
                "fontEditorFontLabel");

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = c.WEST;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.insets = Editor.normalInsets;
            add(label, c);

            c.gridx++;
            c.anchor = c.EAST;
            add(editButton, c);

            editButton.setFocusable(true);

            label.setFont(preferedFont);
            editButton.setFont(preferedFont);

            if (OSTricks.usingMac) {
                editButton.setUI(new PadButtonUI());
                editButton.setBorder(null);
            }

            editButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // The key "buttonFont" must match the one given to registerPanel in the
                    // constructor, or the displayer has nothing to show; editor.displayer is read
                    // at click time, so assigning it after simplePanel is built still works.
                    editor.displayer.showPanel(editor.panel, "buttonFont",
                        Strings.getDefaultStrings().get("BUTTON_FONT_DISPLAY_NAME"));
                }
            });
        }
    }

    public WBButtonFontEditor(WebBlenderFrame f, EditingPanel ep)
    {
        super(f.getSelectionModel());
        simplePanel = new SimplePanel(this);
        displayer = ep;
        frame = f;

        // The selected font shown by this sub-editor is simply the font of the first HasFont node
        // that getHasFonts returns.
        fontEditor = new WBFontEditor(f) {
            public Font getSelectedFont()
            {
                DocumentNode[] fonts = getHasFonts();
                if (fonts.length == 0)
                    return null;
                return ((HasFont)fonts[0]).getFont();
            }

            public DocumentNode[] getSelectedNodesWithFonts()
            {
                return getHasFonts();
            }

            // Scans each selected VisualGroup that is a button, walking its children from last
            // index to first, so within one group the highest-indexed font-bearing child comes
            // first. A node is added only once even if reached twice, and non-group or non-button
            // selections add nothing; with no document editor the result is empty, so
            // getSelectedFont returns null.
            public DocumentNode[] getHasFonts()
            {
                DocumentEditor docEditor = this.getDocumentEditor();
                if (docEditor == null)
                    return new DocumentNode[0];

                Object[] obj = docEditor.getSelectionModel().getSelection();
                Vector v = new Vector();

                for (int i = 0; i < obj.length; i++) {
                    if (obj[i] instanceof VisualGroup) {
                        VisualGroup g = (VisualGroup)obj[i];
                        if (g.isButton()) {
                            for (int j = ((DocumentNode)g).getChildCount() - 1; j >= 0; j--) {
                                if (((DocumentNode)g).getChildAt(j) instanceof HasFont) {
                                    if (!v.contains(((DocumentNode)g).getChildAt(j)))
                                        v.add(((DocumentNode)g).getChildAt(j));
                                }
                            }
                        }
                    }
                }

                return DocumentNodeUtils.toDocumentNodeArray(v);
            }
        };

        hAlignEditor = new BasicTextAlignmentEditor(f);
        vAlignEditor = new BasicTextVerticalAlignmentEditor(f, true);

        fillEditor = new WBTextColorEditor(f) {
            // Returns the first entry of getFillables that is a Fillable, or null when
            // getFillables is empty or holds none.
            public Fillable getLeadFillable()
            {
                Object[] fillables = getFillables();
                if (fillables.length == 0)
                    return null;
                for (int i = 0; i < fillables.length; i++) {
                    if (fillables[i] instanceof Fillable)
                        return (Fillable)fillables[i];
                }
                return null;
            }

            // Depth-first search from the last child to the first: a scroll pane is swapped for
            // its first child, a text box is returned at once, and a nested group is searched
            // recursively. So the first text box met in this order wins, and null means the group
            // has none at any depth.
            private VisualTextBox findHighestText(VisualGroup g)
            {
                for (int i = g.getChildCount() - 1; i >= 0; i--) {
                    VisualMember m = (VisualMember)g.getChildAt(i);
                    if (m instanceof VisualScrollPane)
                        m = (VisualMember)((VisualScrollPane)m).getChildAt(0);

                    if (m instanceof VisualTextBox)
                        return (VisualTextBox)m;

                    if (m instanceof VisualGroup) {
                        VisualTextBox text = findHighestText((VisualGroup)m);
                        if (text != null)
                            return text;
                    }
                }
                return null;
            }

            // First pass overwrites each selection entry with its group's highest text box, or
            // null for non-groups and groups without text, counting the survivors; second pass
            // packs the non-null entries into an array of exactly that size. Example: selection
            // [button with text, canvas, empty group] gives size 1 and returns just the one text
            // box.
            public DocumentNode[] getFillables()
            {
                DocumentNode[] obj = getSelectionModel().getSelection();
                int size = 0;

                for (int i = 0; i < obj.length; i++) {
                    if (obj[i] instanceof VisualGroup) {
                        obj[i] = findHighestText((VisualGroup)obj[i]);
                        if (obj[i] != null)
                            size++;
                    } else {
                        obj[i] = null;
                    }
                }

                DocumentNode[] t = new DocumentNode[size];
                size = 0;
                for (int i = 0; i < obj.length; i++) {
                    if (obj[i] != null)
                        t[size++] = obj[i];
                }

                return t;
            }
        };

        // The localized display name is passed both as a key and as resolved text; the Edit button
        // resolves the same key again when it shows the panel.
        ep.registerPanel(panel, "buttonFont", Strings.getDefaultStrings(),
            "BUTTON_FONT_DISPLAY_NAME", Strings.getDefaultStrings().get("BUTTON_FONT_DISPLAY_NAME"));

        // One column: each sub-editor takes the next row and stretches horizontally.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = c.HORIZONTAL;
        panel.add(fontEditor.getPanel(), c);
        c.gridy++;

        panel.add(fillEditor.getPanel(), c);
        c.gridy++;
        panel.add(hAlignEditor.getPanel(), c);
        c.gridy++;
        panel.add(vAlignEditor.getPanel(), c);

        // Only actions whose source is a ChangeObjectsAction trigger a refresh, and only the font
        // sub-editor is refreshed, not color or alignment.
        f.getDocumentManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                Object src = e.getSource();
                if (src instanceof ChangeObjectsAction) {
                    fontEditor.updatePanel();
                }
            }
        });
    }

    public JPanel getPanel()
    {
        return simplePanel;
    }

    /**
     * A member inside a group is judged by its parent group, so a text box within a button group
     * is accepted; anything WBUngroupEditor accepts is refused before that check.
     */
    public boolean acceptsObject(Object obj)
    {
        if (WBUngroupEditor.accepts(obj))
            return false;
        if (obj instanceof VisualMember) {
            VisualGroup g = ((VisualMember) obj).getParentGroup((VisualMember) obj);
            if (g != null)
                obj = g;
        }

        if (obj instanceof VisualGroup) {
            VisualGroup g = (VisualGroup)obj;
            if (g.isButton())
                return true;
        }

        return false;
    }

    /**
     * Uses leaf objects rather than the raw selection; an empty selection returns false, and one
     * refused leaf hides the editor.
     */
    public boolean shouldShow()
    {
        Object[] obj = this.getSelectionModel().getLeafObjects();

        for (int i = 0; i < obj.length; i++) {
            if (!acceptsObject(obj[i]))
                return false;
        }

        if (obj.length > 0)
            return true;

        return false;
    }

    public void updatePanel()
    {
        // The null check skips all four refreshes while fillEditor is still unset, which is the
        // case until the constructor has assigned it.
        if (fillEditor != null) {
            fillEditor.updatePanel();
            fontEditor.updatePanel();
            hAlignEditor.updatePanel();
            vAlignEditor.updatePanel();
        }
    }
}
