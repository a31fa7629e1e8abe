/*
 * Adds spell checking for text boxes and text bubbles through an object-menu item, an optional
 * one-button panel, and right-click menu entries. spellCheck() resolves each selected leaf to a
 * VisualTextBox, by unwrapping scroll panes or hit-testing into bubbles, and hands it to a lazily
 * created SpellCheck. updateContextualMenuSuggestions reads the misspelling attributes under the
 * click point and fills the reusable suggestion, learn and ignore items. It attaches the target
 * text box and the character range to those items as client properties. suggestionListener reads
 * those properties back to learn, ignore or replace the word, so the suggestions method must run
 * before any of those items can act.
 */
package com.t4l.editor;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.gui.BasicTextBubbleEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.text.AttributeSet;

/**
 * Keeps its own selectionModel field as well as the one passed to the superclass, and spellCheck()
 * reads this copy.
 */
public class SpellCheckEditor extends Editor {

    SelectionModel selectionModel;
    DocumentManager docManager;

    public SpellCheckEditor(SelectionModel selectionModel, DocumentManager docManager) {
        // By default the panel is hidden and a separator is added before the contextual item.
        this(selectionModel, docManager, false, true);
    }
    
    public SpellCheckEditor(SelectionModel selectionModel, DocumentManager docManager,
                            boolean showPanel,
                            boolean includeContextualSeparator) {
        
        super(selectionModel);
        this.selectionModel = selectionModel;
        this.docManager = docManager;
        this.includeContextualSeparator = includeContextualSeparator;
        this.showPanel = showPanel;
        // Field initializers run before this body, so the menu items and suggestionItems array
        // already exist here.
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                spellCheck();
            }
        });
        learnItem.addActionListener(suggestionListener);
        ignoreItem.addActionListener(suggestionListener);
        noSuggestionsItem.setEnabled(false);
        // All eight suggestion items are built once and reused for every popup. Only their text
        // and client properties change.
        for (int i = 0; i < suggestionItems.length; i++) {
            suggestionItems[i] = new JMenuItem();
            suggestionItems[i].addActionListener(suggestionListener);
        }
    }
    
    public boolean shouldShow() {
        Object obj = getLeadingSelection();
        return acceptsObject(obj);
    }
    
    /**
     * Returns true for a VisualTextBox, a scroll pane wrapping one, or anything TextBubbleEditor
     * reports as a text bubble. It returns false for null.
     */
    public boolean acceptsObject(Object obj) {
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }
        if (!(obj instanceof VisualTextBox) &&
            !TextBubbleEditor.isTextBubble(obj)) {
            return false;
        }
        return true;
    }
    
    boolean showPanel = false;
    boolean includeContextualSeparator = false;
    
    LocalizedMenuItem menuItem = new LocalizedMenuItem(Strings.getDefaultStrings(), 
                       "SpellCheckEditor.SpellCheckMenu");
    LocalizedMenuItem contextualMenuItem;
    
    SpellCheck spellCheck;

    /**
     * Upper bound on the suggestions shown per popup, and the size of suggestionItems.
     */
    static final int SUGGESTION_LIMIT = 8;

    LocalizedMenuItem noSuggestionsItem = new LocalizedMenuItem(Strings.getDefaultStrings(), 
                                             "SpellCheckEditor.NoSuggestions");
    LocalizedMenuItem learnItem = new LocalizedMenuItem(Strings.getDefaultStrings(), 
                                       "SpellCheckEditor.Learn");
    LocalizedMenuItem ignoreItem = new LocalizedMenuItem(Strings.getDefaultStrings(), 
                                       "SpellCheckEditor.Ignore");
    
    JMenuItem[] suggestionItems = new JMenuItem[SUGGESTION_LIMIT];

    /**
     * Returns null unless the constructor was given showPanel = true.
     */
    public JPanel getPanel() {
        if (showPanel) {
            return simplePanel;
        }
        return null;
    }
    
    SimplePanel simplePanel = new SimplePanel(this);
    
    /**
     * Holds one button that runs the owner's spellCheck(). It uses the preferred font and
     * PadButtonUI only when OSTricks.usingMac is set.
     */
    static class SimplePanel extends JPanel {
        
        final SpellCheckEditor owner;
        
        JButton checkSpelling;
        
        public SimplePanel(SpellCheckEditor editor) {
            super(new GridBagLayout());
            owner = editor;
    
            checkSpelling = new JButton(Strings.getDefaultStrings().getString(
                            "SpellCheckEditor.SpellCheckMenu")); 
              
            if (OSTricks.usingMac) {
                checkSpelling.setFont(preferedFont);
                checkSpelling.setUI(new PadButtonUI());
            }

            // A single cell with full weights, anchored west, keeps the button at its preferred
            // size on the left.
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.gridwidth = 1;
            
            add(checkSpelling, c);
            
            checkSpelling.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    owner.spellCheck();
                }
            });
            
            editor.learnItem.addActionListener(editor.suggestionListener);
            editor.ignoreItem.addActionListener(editor.suggestionListener);
        }
        
    }
    
    /**
     * Bubbles are resolved by digInside at their center. When the center is outside the bubble,
     * the entry becomes null and is skipped. The canvas-wide recheck runs once for each checked
     * text box.
     */
    public void spellCheck() {
        if (spellCheck == null) {
            spellCheck = new SpellCheck(docManager);
        }
        Object[] selection = selectionModel.getLeafObjects();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualScrollPane) {
                selection[i] = ((VisualScrollPane)selection[i]).getChildAt(0);
            }
            if (BasicTextBubbleEditor.isTextBubble(selection[i])) {
                selection[i] = digInside((VisualMember)selection[i], ((VisualMember)selection[i]).getCenter());
            }
            if (selection[i] instanceof VisualTextBox) {
                VisualTextBox t = (VisualTextBox)selection[i];
                spellCheck.check(t);
                VisualCanvasPanel.checkCanvasesSpelling();
            }
        }
    }
    
    public void updatePanel() {
        
    }

    /**
     * The separator is added only when the menu already has items. The item stays visible but is
     * disabled while SpellCheck.isActive() is false.
     */
    public void updateObjectMenu(JMenu menu) {
        if (menu.getItemCount() > 0) {
            menu.addSeparator();
        }
        menuItem.setEnabled(SpellCheck.isActive());
        menu.add(menuItem);
    }
    
    /**
     * Targets of the contextual item. It is reassigned on each popup and read when the item fires,
     * so the most recent popup's targets are used.
     */
    DocumentNode[] contextualArray = new DocumentNode[0];

    /**
     * Right-clicking an object that is part of the selection targets the whole selection.
     * Otherwise only the clicked object is targeted.
     */
    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
        if (!acceptsObject(clickedObject)) {
            return;
        }
        contextualArray = new DocumentNode[] { clickedObject };
        SelectionModel s = getSelectionModel();
        if (s.contains(contextualArray)) {
            contextualArray = s.getSelection();
        }
        // The contextual item is created once. Its listener selects the stored targets and then
        // runs the normal spellCheck().
        if (contextualMenuItem == null) {
            contextualMenuItem = new LocalizedMenuItem(Strings.getDefaultStrings(), 
                                                  "SpellCheckEditor.SpellCheckMenu");
            contextualMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    select(contextualArray, true);
                    spellCheck();
                }
            });
        }
        // Scroll panes in the array are replaced by their first child. The item is enabled only if
        // at least one unlocked VisualTextBox is present and spell checking is active.
        boolean enabled = false;
        for (int i = 0; i < contextualArray.length; i++) {
            if (contextualArray[i] instanceof VisualScrollPane) {
                contextualArray[i] = ((VisualScrollPane)contextualArray[i]).getChildAt(0);
            }
            if (contextualArray[i] instanceof VisualTextBox &&
                !((VisualTextBox)contextualArray[i]).isLocked()) {
                enabled = true;
            }
        }
        contextualMenuItem.setEnabled(enabled && SpellCheck.isActive());
        // The item is added only when it is not already in the menu, so repeated updates do not
        // duplicate it. The separator is skipped if the menu is empty or already ends with one.
        if (menu.getComponentIndex(contextualMenuItem) == -1) {
            if (menu.getComponentCount() > 0 && includeContextualSeparator &&
                !(menu.getComponent(menu.getComponentCount()-1) instanceof JSeparator)) {
                menu.addSeparator();
            }
            menu.add(contextualMenuItem);
        }
    }
    
    public void updateEditorLocale(Locale l) {
        menuItem.updateLocale(l);
        noSuggestionsItem.updateLocale(l);
        learnItem.updateLocale(l);
        ignoreItem.updateLocale(l);
        if (contextualMenuItem != null) {
            contextualMenuItem.updateLocale(l);
        }
    }
    
    /**
     * Returns the deepest member under p, trying children from the last index down. For example, a
     * bubble whose child text box contains p yields that text box. It returns null when m itself
     * does not contain p.
     */
    protected VisualMember digInside(VisualMember m, Point2D p) {
        if (!m.contains(p)) {
            return null;
        }
        for (int i = m.getChildCount()-1; i >= 0; i--) {
            VisualMember m2 = (VisualMember)m.getChildAt(i);
            VisualMember m3 = digInside(m2, p);
            if (m3 != null) {
                return m3;
            }
        }
        return m;
    }
    
    /**
     * Works only for a VisualMember. If the hit test finds nothing deeper, the clicked member
     * itself is used.
     */
    public void updateContextualMenuSuggestions(JPopupMenu menu, Object clickedObject, Point2D p) {
        if (clickedObject instanceof VisualMember) {
            // Start and end offsets of the misspelled word. Each stays 0 when its attribute is
            // missing or is not an Integer.
            int[] location = new int[2];
            String[] suggestions = null;
            VisualMember vm = (VisualMember)clickedObject;
            VisualMember vm2 = digInside(vm, p);
            if (vm2 != null) {
                vm = vm2;
            }
            if (vm instanceof VisualScrollPane) {
                vm = (VisualMember)((VisualScrollPane)vm).getChildAt(0);
            }
            if (vm instanceof VisualTextBox) {
                TextHitInfo hitInfo = ((VisualTextBox)vm).getTextHitInfo(p);
                if (hitInfo != null) {
                    AttributeSet attrs = ((VisualTextBox)vm).getAttributes(hitInfo.getCharIndex());
                    // A String[] under the Misspelling attribute marks the hit character as
                    // misspelled, and the array holds the suggestions.
                    Object obj = attrs.getAttribute(BasicElement.Misspelling);
                    if (obj instanceof String[]) {
                        suggestions = (String[])obj;
                        Object startObject = attrs.getAttribute(BasicElement.MisspellingStart);
                        if (startObject instanceof Integer) {
                            location[0] = ((Integer)startObject).intValue();
                        }
                        Object endObject = attrs.getAttribute(BasicElement.MisspellingEnd);
                        if (endObject instanceof Integer) {
                            location[1] = ((Integer)endObject).intValue();
                        }
                    }
                }
            }
            // Nothing is added unless a misspelling was found. An empty array adds only the
            // disabled "no suggestions" item, at the top of the menu.
            if (suggestions != null) {
                if (suggestions.length > 0) {
                    // For example, 12 suggestions fill all 8 items and 3 suggestions fill 3. Items
                    // past count keep their old text, but they are not added.
                    int count = Math.min(SUGGESTION_LIMIT, suggestions.length);
                    for (int i = 0; i < count; i++) {
                        suggestionItems[i].setText(suggestions[i]);
                        suggestionItems[i].putClientProperty("t4l.textbox", vm);
                        // Every item shares the same location array and text box, so they all act
                        // on the same word.
                        suggestionItems[i].putClientProperty("t4l.textRange", location);
                        menu.add(suggestionItems[i]);
                    }
                } else if (suggestions.length == 0) {
                    menu.add(noSuggestionsItem, 0);
                }
                menu.addSeparator();
                menu.add(learnItem);
                learnItem.putClientProperty("t4l.textbox", vm);
                learnItem.putClientProperty("t4l.textRange", location);
                menu.add(ignoreItem);
                ignoreItem.putClientProperty("t4l.textbox", vm);
                ignoreItem.putClientProperty("t4l.textRange", location);
            }
        }
    }
    
    /**
     * Handles the suggestion, learn and ignore items, using the text box and range stored on the
     * item that fired.
     */
    ActionListener suggestionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();
            if (obj instanceof JMenuItem) {
                JMenuItem mi = (JMenuItem)obj;
                String label = mi.getText();
                DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
                VisualTextBox vtb = (VisualTextBox)mi.getClientProperty("t4l.textbox");
                AttributedString newText = 
                         new AttributedString(label);
                int[] range = (int[])mi.getClientProperty("t4l.textRange");
                // Learn and ignore take the word from the box's text by range, update the
                // dictionary, and recheck only this box.
                if (obj == learnItem) {
                    String newWord = vtb.getText().substring(range[0], range[1]);
                    SpellCheck.learn(newWord);
                    vtb.checkSpelling();
                } else if (obj == ignoreItem) {
                    String newWord = vtb.getText().substring(range[0], range[1]);
                    SpellCheck.ignore(newWord);
                    vtb.checkSpelling();
                } else {
                    try {
                        Paragraph p = 
                             SpellCheck.replaceText(vtb.getTextBox().getParagraph(), 
                                                    newText, range[0], range[1]);
                        // The caret is placed after the replacement. For example, range [4, 9]
                        // with the label "their" puts it at 4 + 5 = 9. When the box is not being
                        // edited, -1 is passed for both ends.
                        int newSelectionStart = range[0] + label.length();
                        int newSelectionEnd = newSelectionStart;
                        if (!vtb.isEditing()) {
                            newSelectionStart = -1;
                            newSelectionEnd = -1;
                        }
                        ReplaceTextAction action = 
                                 new ReplaceTextAction(docEditor, vtb, p,
                                                       newSelectionStart, newSelectionEnd,
                                                       null);
                        docEditor.getActionManager().perform(action);
                    } catch (LockedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }

    };

    
}
