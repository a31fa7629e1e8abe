/*
 * Edits the hyperlink attached to the selected visual members of a WebBlender frame. A compact
 * SimplePanel shows the current link and, through the DisplaysPanels registry, opens a
 * DetailedPanel whose radio buttons and page list choose the link type and target. The URL, e-mail
 * and file options call chooseURL, chooseMAILTO and chooseFILE, which prompt the user and pass the
 * result to setLink; commitLink then hands it to LinkEditor.setLink, adding the style panel's
 * colour and the default underline when that panel is visible. Every commit carries eventKey, the
 * last mouse, key or action event seen by the controls. instanceHash remembers one value per link
 * type between prompts, and adjustingControls mutes the shared action listener while controls are
 * refreshed.
 */
package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.LinkEditor;
import com.t4l.html.Links;
import com.t4l.i18n.Localizable;
import com.t4l.io.MiscFileDialog;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.CustomInputDialog;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PaintWell;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

public class WBLinkEditor extends LinkEditor{
    String URLCACHE = "cache_url_key";
    String MAILTOCACHE = "cache_maito_key";
    String FILECACHE = "cache_file_key";
    SimplePanel simplePanel;
    DetailedPanel detailedPanel;
    /**
     * Assigned by the DetailedPanel constructor rather than by this class's constructor, so it
     * stays null until a DetailedPanel has been built; commitLink and both updatePanel methods
     * depend on it.
     */
    LinkStylePanel linkStylePanel;
    
    /**
     * Maps a link type constant to the last value known for that type, so a prompt re-offers it
     * after the user switches types. DetailedPanel.updatePanel clears it and reloads the
     * selection's link. Each choose method stores what the user entered, and reads the cache
     * before falling back to the component's own link.
     */
    Hashtable instanceHash = new Hashtable();
    
    /**
     * Records each press and release in eventKey, so the next commit carries the event that
     * triggered it; attached to the edit button and the colour well.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            eventKey = e;
        }
        
        public void mouseReleased(MouseEvent e) {
            eventKey = e;
        }
    };
    
    /**
     * Keyboard counterpart of eventKeyMouseListener, attached to the same controls.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            eventKey = e;
        }
        
        public void keyReleased(KeyEvent e) {
            eventKey = e;
        }
    };
    
    /**
     * Prompts for a web address. The prefill is taken from instanceHash first, then from the
     * target's link if the target is already a URL link, otherwise it is empty. Non-empty text is
     * committed, cached and reflected in the radio buttons. Empty text removes the link.
     */
    final void chooseURL(VisualComponent c) {
        String msg = (Strings.getDefaultStrings().get("linkEditorWWWDialogMessage"));
        String title = (Strings.getDefaultStrings().get("linkEditorWWWDialogTitle"));
        try {
            
            Object link = instanceHash.get(Links.LINK_URL);
            if ((link == null) && Links.LINK_URL.equals(c.getLinkType())) {
                link = c.getLink();
            }
            if (link == null) {
                link = "";
            }
            
            
            // The text and the return value are read from the dialog right after it is
            // constructed.
            CustomInputDialog urlDialog = new CustomInputDialog(getDocumentEditor().getRootFrame(), title, msg, link.toString());
            String newUrl = urlDialog.getText();
            // A return value of -1 or 0 counts as cancellation. The panel is refreshed first, and
            // the exception then leaves this method, because only HeadlessException is caught
            // here.
            if ((urlDialog.getReturnVal() == -1) || (urlDialog.getReturnVal() == 0)) {
                updatePanel();
                throw new UserCancelledException();
            }
            
            if ((newUrl != null) && (newUrl.length() > 0)) {
                setLink(newUrl, null);
                instanceHash.put(Links.LINK_URL, newUrl);
                detailedPanel.updateLinkButtons(Links.LINK_URL);
            } else {
                // Clearing the field and confirming removes the link entirely rather than storing
                // an empty URL.
                setLink(null, null);
                updatePanel();
            }
        } catch (HeadlessException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Same flow as chooseURL, for an e-mail address cached under LINK_MAILTO.
     */
    final void chooseMAILTO(VisualComponent c){
        String msg = (Strings.getDefaultStrings().get("linkEditorEmailDialogLabel"));
        String title = (Strings.getDefaultStrings().get("linkEditorEmailDialogTitle"));
        int type = -1;
        try {
            
            Object link = instanceHash.get(Links.LINK_MAILTO);
            if ((link == null) && Links.LINK_MAILTO.equals(c.getLinkType())) {
                link = c.getLink();
            }
            if (link == null) {
                link = "";
            }
            
            CustomInputDialog mailtoDialog = new CustomInputDialog(getDocumentEditor().getRootFrame(), title, msg, link.toString());
            String mailAddress = mailtoDialog.getText();
            if ((mailtoDialog.getReturnVal() == -1) || (mailtoDialog.getReturnVal() == 0)) {
                updatePanel();
                throw new UserCancelledException();
            }
            
            if ((mailAddress != null) && (mailAddress.length() > 0)) {
                // Shows an error only as a warning: an address such as "bob" triggers the dialog
                // and is still committed below.
                if (mailAddress.indexOf('@') == -1) {
                    MessageDialog.showErrorDialog(getDocumentEditor().getRootFrame(),
                            Strings.getDefaultStrings().get("linkEditorEmailInvalidError"));
                }
                if (mailAddress.length() > 0) {
                    setLink(mailAddress, null);
                    instanceHash.put(Links.LINK_MAILTO, mailAddress);
                    detailedPanel.updateLinkButtons(Links.LINK_MAILTO);
                } else {
                    updatePanel();
                }
            } else {
                setLink(null, null);
                updatePanel();
            }
        } catch (HeadlessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lets the user browse for a local file, starting from the cached or current file link. A
     * String link, as reloaded from a component by DetailedPanel.updatePanel, is turned into a
     * File before being passed as the dialog's starting point. A null result from the dialog is
     * treated as cancellation.
     */
    final void chooseFILE(VisualComponent c){
        String title = (Strings.getDefaultStrings().get("linkEditorFileDialogTitle"));
        try {
            Object obj = instanceHash.get(Links.LINK_FILE);
            if ((obj == null) && Links.LINK_FILE.equals(c.getLinkType())) {
                obj = c.getLink();
            }
            if (obj instanceof String) {
                obj = new File((String) obj);
            }
            File file = MiscFileDialog.openFileDialog((File) obj, getDocumentEditor().getRootFrame(), null, title);
            if (file == null) {
                updatePanel();
                throw new UserCancelledException();
            }
            setLink(file, null);
            instanceHash.put(Links.LINK_FILE, file);
            detailedPanel.updateLinkButtons(Links.LINK_FILE);
        } catch (HeadlessException e) {
            e.printStackTrace();
        }
    }
    
    JPanel repaintable = null;
    /**
     * Greater than zero while DetailedPanel.updatePanel is changing controls. The shared action
     * listener returns at once in that state, so refreshing the radio buttons or page list cannot
     * commit a link. It is a counter, so each refresh raises it and lowers it again.
     */
    int adjustingControls = 0;
    String setting = "";
    int mode;
    
    /**
     * Holds a MouseEvent, KeyEvent or ActionEvent, or a Long timestamp set by DetailedPanel.load;
     * setLink replaces it only when given a non-null key.
     */
    Object eventKey;
    
    /**
     * Used by SimplePanel.updatePanel to find the document editor that receives the "link" and
     * "linkType" values.
     */
    DocumentManager docManager;
    
    DisplaysPanels displayer;
    WebBlenderFrame frame;
    
    /**
     * docManager is assigned before the panels are built because the SimplePanel constructor
     * already runs its updatePanel, which reads docManager. The DetailedPanel constructor also
     * creates linkStylePanel.
     */
    public WBLinkEditor(WebBlenderFrame frame, SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer) {
        super(selectionModel, docManager);
        this.frame = frame;
        this.displayer = displayer;
        this.docManager = docManager;
        simplePanel = new SimplePanel(this);
        detailedPanel = new DetailedPanel(this, false);
        // Makes this editor reachable from the frame's document editor under the given key.
        frame.getDocumentEditor().set("text link editor key", this);
        
        
        // Registered under "linkeditor", the same id that the SimplePanel edit button passes to
        // showPanel.
        displayer.registerPanel(
                detailedPanel, "linkeditor",
                Strings.getDefaultStrings(), "textLinkEditorHyperLinkPanelLabel", Strings.getDefaultStrings().get("textLinkEditorHyperLinkPanelLabel"));
    }
    //================== Simple Panel ========================================================================
    
    
    static class SimplePanel extends JPanel implements Localizable{
        /**
         * JLabel - Displays the "url scheme" of the link and the associated data.
         */
        JLabel linkLabel;
        
        /**
         * JLabel - Heading of the panel.
         */
        JLabel label;
        
        /**
         * JButton - Launches Link Editor Panel.
         */
        JButton edit;
        
        final WBLinkEditor linkEditor;
        
        /**
         * Accepts a Link Editor.
         * Shows the current link and a button that opens the detailed link panel.
         *
         * @param  editor The current Link Editor.
         */
        public SimplePanel(WBLinkEditor editor) {
            // Row 0 holds the heading and the edit button in the same cell, kept apart by their
            // WEST and EAST anchors; row 1 holds the link text stretched across.
            super(new GridBagLayout());
            linkEditor = editor;
            linkLabel = new JLabel();
            label = new JLabel();
            edit = new JButton();
            label.setFont(Editor.preferedFont);
            edit.setFont(Editor.preferedFont);
            // Caps the link label's width at 100 so that a long link cannot widen the panel;
            // updatePanel later fixes all three sizes to that width.
            linkLabel.setMaximumSize(new Dimension(100, linkLabel.getMaximumSize().height));
            
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.insets = Editor.normalInsets;
            
            c.anchor = GridBagConstraints.WEST;
            add(label, c);
            c.anchor = GridBagConstraints.EAST;
            add(edit, c);
            c.gridx = 0;
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(linkLabel, c);
            if (OSTricks.usingMac) edit.setUI(new PadButtonUI());
            edit.setFocusable(true);
            // Press and release events on the button are recorded before the action fires; the
            // action then replaces eventKey with its own ActionEvent.
            edit.addKeyListener(editor.eventKeyKeyListener);
            edit.addMouseListener(editor.eventKeyMouseListener);
            edit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    linkEditor.eventKey = e;
                    linkEditor.displayer.showPanel(linkEditor.detailedPanel, "linkeditor",
                            Strings.getDefaultStrings().get("textLinkEditorHyperLinkPanelLabel"));
                }
            });
            // Sets every text and runs updatePanel, so the label shows the real link instead of
            // the "none" text.
            updateLocale(Locale.getDefault());
        }
        
        /**
         * Update text to use new locale.
         *
         * @param  l The new locale to be used.
         */
        public void updateLocale(Locale l){
            // Changes the locale of the shared default Strings, so the other panels' lookups use
            // it as well.
            Strings.getDefaultStrings().setLocale(l);
            linkLabel.setText((Strings.getDefaultStrings().get("textLinkEditorNoneLabel")));
            label.setText((Strings.getDefaultStrings().get("textLinkEditorHyperLinkLabel")));
            edit.setText((Strings.getDefaultStrings().get("textLinkEditorEditButtonLabel")));
            edit.setToolTipText(Strings.getDefaultStrings().get("textLinkEditorEditButtonTooltip"));
            linkLabel.setToolTipText((Strings.getDefaultStrings().get("textLinkEditorCurrentLinkTooltip")));
            updatePanel();
        }
        
        /**
         * Redraw UI elements that are affected by a change in link data.
         * Throws a RuntimeException if a link given as an object id can't be resolved
         * because the selection isn't a document node.
         */
        public void updatePanel() {
            // Resolves the editor's link into display text, picks italic for "no link" and plain
            // otherwise, and publishes the link and its type to the selected document editor. It
            // also enables or disables the edit button for the leading selection.
            Object obj = linkEditor.getLink();
            // A Number link is an object id. It is replaced by the node that the leading
            // selection's document finds for it. When nothing is found the Number stays and is
            // shown as a missing link; when the selection is not a DocumentNode the method throws
            // instead.
            if (obj instanceof Number) {
                Object l = linkEditor.getSelectionModel().getLeadingSelection();
                if (l instanceof DocumentNode) {
                    DocumentNode n = ((DocumentNode) l).getDocument().getObjectID(((Number) obj).longValue());
                    if (n != null) {
                        obj = n;
                    }
                } else {
                    throw new RuntimeException((Strings.getDefaultStrings().get("textLinkEditorLinkError1")) + obj + (Strings.getDefaultStrings().get("textLinkEditorLinkError2")));
                }
            }
            String linkText = "";
            if ((obj instanceof Number)) {
                linkText = "<" + ((Strings.getDefaultStrings().get("textLinkEditorMissingLink"))) + ">";
                obj = null;
            } else {
                // The multiple-links marker is compared by this exact spelling, the same one
                // DetailedPanel uses.
                if ((obj != null) && (obj.equals("mulitple.links"))) {
                    linkText = "<" + ((Strings.getDefaultStrings().get("textLinkEditorMultipleLinks"))) + ">";
                    obj = null;
                } else {
                    linkText = Links.getUserReadableName(Links.getLinkType(obj), obj);
                }
            }
            linkLabel.setText(linkText);
            if ((obj == null) || (obj.equals(""))) {
                Font newFont = linkLabel.getFont();
                newFont = new Font("Default", Font.ITALIC, Editor.preferedFont.getSize());
                linkLabel.setFont(newFont);
            } else {
                Font newFont = linkLabel.getFont();
                newFont = new Font("Default", Font.PLAIN, Editor.preferedFont.getSize());
                linkLabel.setFont(newFont);
            }
            // Height is taken after the font change so that italic and plain text both fit; min,
            // preferred and max are pinned to the same 100-pixel width.
            Dimension d = new Dimension(100, linkLabel.getPreferredSize().height);
            linkLabel.setMinimumSize(d);
            linkLabel.setPreferredSize(d);
            linkLabel.setMaximumSize(d);
            DocumentEditor editor = linkEditor.docManager.getSelectedDocumentEditor();
            // With no selected document editor nothing is published and the edit button keeps its
            // previous enabled state.
            if (editor == null) return;
            editor.set("link", obj);
            editor.set("linkType", Links.getLinkType(obj));
            boolean enable = true;
            Object s = linkEditor.getLeadingSelection();
            // A scroll pane is judged by the component it wraps, its first child.
            if (s instanceof VisualScrollPane) s = ((VisualScrollPane) s).getChildAt(0);
            if (s instanceof VisualTextBox) {
                String t = ((VisualTextBox) s).getText();
                boolean deb = ((VisualTextBox) s).isDeleteTextWhenEditingBegins();
                // A text box enables the button only if it has text or deletes its text when
                // editing begins; an empty ordinary text box disables it.
                enable = deb || ((t != null) && (t.length() > 0));
                // While the box is being edited the button is enabled, except outside a button
                // group when getSelection gives a start with no end. For example {3, -1} disables
                // the button and returns early, while {3, 7} leaves it enabled.
                if ((((VisualTextBox) s).isEditing())) {
                    enable = true;
                    VisualTextBox c = ((VisualTextBox) s);
                    VisualGroup g = c.getParentGroup(c);
                    if (!((g != null) && (g.isButton()))) {
                        int i[] = c.getSelection();
                        if ((i[0] != -1) && (i[1] == -1)) {
                            edit.setEnabled(false);
                            return;
                        }
                    }
                }
            }
            edit.setEnabled(enable);
        }
    }
    
    /**
     * Row with a link text colour well. It is visible only when the selection resolves to a text
     * box, and that visibility decides whether commitLink sends a colour.
     */
    static class LinkStylePanel extends JPanel implements Localizable {
        PaintWell colorWell;
        JLabel label;
        final WBLinkEditor linkEditor;
        public LinkStylePanel(WBLinkEditor editor) {
            super(new GridBagLayout());
            linkEditor = editor;
            colorWell = new PaintWell(Color.blue, true);
            label = new JLabel();
            GridBagConstraints c = new GridBagConstraints();
            c.insets = Editor.normalInsets;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            add(label, c);
            c.gridx++;
            add(colorWell, c);
            c.gridx++;
            c.weightx = 1;
            c.fill = GridBagConstraints.BOTH;
            // An empty filler panel takes all spare width, so the label and the well stay packed
            // on the left.
            add(new JPanel(), c);
            colorWell.addMouseListener(editor.eventKeyMouseListener);
            colorWell.addKeyListener(editor.eventKeyKeyListener);
            colorWell.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Copies the selection's current link into the pending link, so committing it
                    // applies only the new colour from the well.
                    linkEditor.newLink = linkEditor.getLink();
                    // Targets with differing links keep them, and the well shows their colour again.
                    if (linkEditor.newLink == MULTIPLE_LINKS) updatePanel();
                    else linkEditor.commitLink();
                }
            });
            updateLocale(Locale.getDefault());
        }
        public void updatePanel() {
            // Resolves the target the same way DetailedPanel does: a member inside a button group
            // stands for that group, and a scroll pane stands for its first child.
            Object c = linkEditor.getSelectionModel().getLeadingSelection();
            if (c instanceof VisualMember) {
                VisualGroup g = ((VisualMember) c).getParentGroup((VisualMember) c);
                if ((g != null) && g.isButton()) {
                    c = g;
                }
            }
            if (c instanceof VisualScrollPane) {
                c = ((VisualScrollPane) c).getChildAt(0);
            }
            if (c instanceof VisualTextBox) {
                linkEditor.linkStylePanel.setVisible(true);
                colorWell.setPaint(linkEditor.getLinkColor());
                String linkType = ((VisualTextBox) c).getLinkType();
                Object link = ((VisualTextBox) c).getLink();
                // The well can be used only when the text box already has a link or a link type,
                // because there is nothing to colour otherwise.
                if ((linkType == null) && (link == null)) {
                    colorWell.setEnabled(false);
                } else {
                    colorWell.setEnabled(true);
                }
            } else {
                linkEditor.linkStylePanel.setVisible(false);
            }
        }
        public void updateLocale(Locale l){
            Strings.getDefaultStrings().setLocale(l);
            colorWell.setToolTipText(Strings.getDefaultStrings().get("linkTextColorTip"));
            label.setText(Strings.getDefaultStrings().get("linkTextColorLabel"));
        }
    }
    
    
    
    
    /**
     * Pending link set by setLink or by the colour well, and sent by commitLink.
     */
    Object newLink;
    /**
     * Stores the link and, when given, the triggering event, then commits at once. It returns true
     * whatever commitLink reports.
     */
    public boolean setLink(Object newLink, Object eventKey) {
        this.newLink = newLink;
        if (eventKey != null) this.eventKey = eventKey;
        commitLink();
        return true;
    }
    
    /**
     * Commits the link stored by the last setLink together with the last recorded event. When the
     * style panel is visible the colour from its well and the default underline go along with it.
     * A colour change in the well therefore re-commits the selection's current link with the new colour.
     */
    public boolean commitLink() {
        // Visibility is set by LinkStylePanel.updatePanel, so the colour is sent only while the
        // selection resolves to a text box.
        if (linkStylePanel.isVisible()) {
            return super.setLink(newLink, eventKey,
                    linkStylePanel.colorWell.getPaint(), getDefaultUnderline());
        } else {
            return super.setLink(newLink, eventKey);
        }
    }

    
    //================== Detailed Panel ========================================================================
    
    
    
    static class DetailedPanel extends SaveablePanel implements Localizable {
        JRadioButton noneButton;
        JRadioButton pageButton;
        JRadioButton urlButton;
        JRadioButton fileButton;
        JRadioButton mailtoButton;
        JComboBox pageList;
        JButton editUrl;
        JButton editMailto;
        JButton editFile;
        /**
         * Stored from the constructor argument; WBLinkEditor passes false.
         */
        boolean liveInteraction;
        /**
         * Kept so updateLinkButtons can clear every option when the selection has multiple links.
         */
        ButtonGroup buttonGroup;
        /**
         * One listener serves the five radio buttons, the three edit buttons and the page list,
         * telling them apart by event source.
         */
        ActionListener actionListener;
        JLabel label;
        final WBLinkEditor linkEditor;
        
        public  DetailedPanel(WBLinkEditor editor, boolean liveInteraction) {
            linkEditor = editor;
            // Picking none removes the link. Picking a web, file or e-mail option enables its
            // button and opens its prompt at once. The edit buttons reopen a prompt, and a page
            // list choice commits that page. When the leading selection is not a VisualComponent
            // the prompts are skipped but the controls still change.
            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // ignore events fired while the controls are being refreshed
                    if (linkEditor.adjustingControls > 0) return;
                    Object obj = e.getSource();
                    Object selection = linkEditor.getLeadingSelection();
                    // Only VisualComponent targets can supply their current link to the prompts.
                    VisualComponent target = (selection instanceof VisualComponent) ? (VisualComponent) selection : null;
                    if (obj == noneButton) {
                        editFile.setEnabled(false);
                        editMailto.setEnabled(false);
                        editUrl.setEnabled(false);
                        pageList.setEnabled(false);
                        linkEditor.setLink(null, e);
                        updatePanel();
                    } else {
                        // Choosing the page option alone changes no link and skips the refresh at
                        // the end.
                        if (obj == pageButton) {
                            editFile.setEnabled(false);
                            editMailto.setEnabled(false);
                            editUrl.setEnabled(false);
                            pageList.setEnabled(true);
                            // The page is committed when it is chosen in the list.
                            return;
                        } else {
                            if (obj == urlButton) {
                                editFile.setEnabled(false);
                                editMailto.setEnabled(false);
                                editUrl.setEnabled(true);
                                pageList.setEnabled(false);
                                if (target != null) linkEditor.chooseURL(target);
                            } else {
                                if (obj == fileButton) {
                                    editFile.setEnabled(true);
                                    editMailto.setEnabled(false);
                                    editUrl.setEnabled(false);
                                    pageList.setEnabled(false);
                                    if (target != null) linkEditor.chooseFILE(target);
                                } else {
                                    if (obj == mailtoButton) {
                                        editFile.setEnabled(false);
                                        editMailto.setEnabled(true);
                                        editUrl.setEnabled(false);
                                        pageList.setEnabled(false);
                                        if (target != null) linkEditor.chooseMAILTO(target);
                                    } else {
                                        if (obj == editUrl && target != null) {
                                            linkEditor.chooseURL(target);
                                        } else {
                                            if (obj == editMailto && target != null) {
                                                linkEditor.chooseMAILTO(target);
                                            } else {
                                                if (obj == editFile && target != null) {
                                                    linkEditor.chooseFILE(target);
                                                } else if (obj == pageList && getPageListLink() != null) {
                                                    linkEditor.setLink(getPageListLink(), e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Not reached when a prompt is cancelled, since the cancel exception ends the
                    // listener; the choose methods have already refreshed the panel by then.
                    updatePanel();
                }
            };
            label = new JLabel();
            this.liveInteraction = liveInteraction;
            // Built before the panel's own controls and added at the bottom of the layout; this is
            // where the editor's linkStylePanel reference is first set.
            editor.linkStylePanel = new LinkStylePanel(editor);
            setLayout(new GridBagLayout());
            noneButton = new JRadioButton();
            pageButton = new JRadioButton();
            urlButton = new JRadioButton();
            fileButton = new JRadioButton();
            mailtoButton = new JRadioButton();
            editUrl = new JButton();
            editMailto = new JButton();
            editFile = new JButton();
            if (OSTricks.usingMac) {
                PadButtonUI padUI = new PadButtonUI();
                editUrl.setUI(padUI);
                editMailto.setUI(padUI);
                editFile.setUI(padUI);
            }
            pageList = new JComboBox();
            // The list also fires when its items or selection change in code; the
            // adjustingControls check stops those events during updatePanel.
            pageList.addActionListener(actionListener);
            // Putting the five options in one group makes them exclusive; updateLinkButtons
            // selects through the same group.
            ButtonGroup group = new ButtonGroup();
            buttonGroup = group;
            group.add(noneButton);
            group.add(pageButton);
            group.add(urlButton);
            group.add(fileButton);
            group.add(mailtoButton);
            noneButton.addActionListener(actionListener);
            pageButton.addActionListener(actionListener);
            urlButton.addActionListener(actionListener);
            fileButton.addActionListener(actionListener);
            mailtoButton.addActionListener(actionListener);
            editUrl.addActionListener(actionListener);
            editMailto.addActionListener(actionListener);
            editFile.addActionListener(actionListener);
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0,0,0,0);
            c.anchor = GridBagConstraints.WEST;
            add(label, c);
            c.gridx++;
            c.gridx = 0;
            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            // Each option row is indented and spans the remaining columns, one row below the
            // other.
            c.insets = Editor.indentInsets;
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(noneButton, c);
            c.gridy++;
            add(eastWestPanel(pageButton, pageList), c);
            
            c.gridy++;
            add(eastWestPanel(urlButton, editUrl), c);
            c.gridy++;
            // In share mode the file link option isn't shown.
            if (!editor.frame.isShareMode()){
                add(eastWestPanel(fileButton, editFile), c);
                c.gridy++;
            }
            add(eastWestPanel(mailtoButton, editMailto), c);
            c.gridy++;
            
            
            // The style panel sits under the options with no inset.
            c.insets = new Insets(0,0,0,0);
            c.gridwidth =GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.WEST;
            add(editor.linkStylePanel, c);
            
            mailtoButton.setOpaque(false);
            pageButton.setOpaque(false);
            urlButton.setOpaque(false);
            fileButton.setOpaque(false);
            
            // Entries are shown as follows: the separator component is returned as is, so it draws
            // as a line. A canvas shows its 1-based position in the frame's group and its name, so
            // the canvas at index 2 named "Intro" reads "3: Intro". Strings use the default
            // rendering.
            pageList.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    if (value instanceof JSeparator) return (JSeparator) value;
                    if (value instanceof VisualCanvas) {
                        int count = linkEditor.frame.getGroup().getIndexOfCanvas((VisualCanvas) value);
                        value = "" + (count + 1) + ": " + ((VisualCanvas) value).getName();
                    }
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
            });
            Editor.setFont(this, Editor.preferedFont, null);
            updateLocale(Locale.getDefault());
        }
        /**
         * The link of the entry chosen in the page list: next, previous, first, last or a page;
         * null for the separator.
         */
        private Object getPageListLink() {
            // The order must match the four fixed entries added first by updatePageList. Index 1
            // gives LINK_PREVIOUS, index 4 (the separator) gives null, and index 5 onward gives
            // the VisualCanvas stored there.
            String[] types = {Links.LINK_NEXT, Links.LINK_PREVIOUS, Links.LINK_FIRST, Links.LINK_LAST};
            int i = pageList.getSelectedIndex();
            if (i >= 0 && i < types.length) return types[i];
            return (pageList.getSelectedItem() instanceof VisualCanvas) ? pageList.getSelectedItem() : null;
        }
        /**
         * Lays out two components in one row, the first on the west side and the second on the east side.
         */
        private JPanel eastWestPanel(JComponent west, JComponent east) {
            // Both cells have weight 1, so they share the spare width and the anchors push one
            // component to each edge; a null component leaves its cell empty.
            JPanel p = new JPanel();
            p.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 0;
            c.insets = new Insets(0,0,0,0);
            c.anchor = GridBagConstraints.WEST;
            if (west != null) {
                p.add(west, c);
            }
            c.gridx++;
            
            c.anchor = GridBagConstraints.EAST;
            if (east != null) {
                p.add(east, c);
            }
            return p;
        }
        /**
         * Selects the radio button matching the link type:
         * <ul>
         * <li>none</li>
         * <li>another page in this document</li>
         * <li>web page</li>
         * <li>local file</li>
         * <li>e-mail</li>
         * </ul>
         */
        private void updateLinkButtons(String linkType) {
            if (linkType == null) {
                noneButton.setSelected(true);
            } else {
                // Every page-type link, including a link to another page, selects the page option
                // and then lets setPageList choose the matching list entry.
                if (linkType.equals(Links.LINK_NEXT) ||
                        linkType.equals(Links.LINK_PREVIOUS) ||
                        linkType.equals(Links.LINK_FIRST) ||
                        linkType.equals(Links.LINK_LAST) ||
                        linkType.equals(Links.LINK_ANOTHERPAGE)) {
                    pageButton.setSelected(true);
                    setPageList(linkType);
                } else {
                    if (linkType.equals(Links.LINK_URL)) {
                        urlButton.setSelected(true);
                    } else {
                        if (linkType.equals(Links.LINK_FILE)) {
                            fileButton.setSelected(true);
                        } else {
                            if (linkType.equals(Links.LINK_MAILTO)) {
                                mailtoButton.setSelected(true);
                            } else {
                                // With multiple links no option is selected. Any type not listed
                                // here leaves the previous selection unchanged.
                                if (linkType.equals("mulitple.links")) {
                                    buttonGroup.clearSelection();
                                }
                            }
                        }
                    }
                }
            }
            // Each edit control is enabled only while its own option is selected.
            editFile.setEnabled(fileButton.isSelected());
            editMailto.setEnabled(mailtoButton.isSelected());
            editUrl.setEnabled(urlButton.isSelected());
            pageList.setEnabled(pageButton.isSelected());
        }
        
        public void updateLocale(Locale l){
            Strings.getDefaultStrings().setLocale(l);
            label.setText((Strings.getDefaultStrings().get("linkEditorLinkToTitle")));
            noneButton.setText((Strings.getDefaultStrings().get("linkEditorLinkNone")));
            pageButton.setText((Strings.getDefaultStrings().get("linkEditorLinkPage")));
            urlButton.setText((Strings.getDefaultStrings().get("linkEditorLinkWWW")));
            fileButton.setText((Strings.getDefaultStrings().get("linkEditorLinkFile")));
            mailtoButton.setText((Strings.getDefaultStrings().get("linkEditorLinkEmail")));
            editUrl.setText((Strings.getDefaultStrings().get("linkEditorLinkEdit")));
            editMailto.setText((Strings.getDefaultStrings().get("linkEditorLinkEdit")));
            editFile.setText((Strings.getDefaultStrings().get("linkEditorLinkBrowse")));
        }
        
        public void load() throws Exception {
            // Stamps the current time as the event for commits made while the panel refreshes,
            // replacing any older recorded event.
            linkEditor.eventKey = new Long(System.currentTimeMillis());
            updatePanel();
        }
        
        /**
         * Rebuilds the list of link targets: next, previous, first, last,
         * a separator, then every page of the document.
         */
        private void updatePageList() {
            // Remembers the selected index, rebuilds the list and restores the index if it still
            // exists. For example, index 7 after the list shrinks to four fixed entries, the
            // separator and two pages (7 items) is not restored; the list keeps whatever selection
            // it took while items were added.
            int selectedIndex = -1;
            
            if (pageList.getItemCount() > 0) {
                selectedIndex = pageList.getSelectedIndex();
            }
            
            pageList.removeAllItems();
            
            pageList.addItem((Strings.getDefaultStrings().get("linkEditorLinkNext")));
            pageList.addItem((Strings.getDefaultStrings().get("linkEditorLinkPrev")));
            pageList.addItem((Strings.getDefaultStrings().get("linkEditorLinkFirst")));
            pageList.addItem((Strings.getDefaultStrings().get("linkEditorLinkLast")));
            JSeparator separator = new JSeparator();
            separator.setForeground(Color.lightGray);
            separator.setEnabled(false);
            pageList.addItem(separator);
            
            Object obj = linkEditor.frame.getSelectionModel().getLeadingSelection();
            // Page entries are listed only when the leading selection is a VisualMember; otherwise
            // only the four fixed entries and the separator remain.
            if (obj instanceof VisualMember) {
                VisualCanvasGroup group = linkEditor.frame.getGroup();
                for (int i = 0; i < group.getCanvasCount(); i++) {
                    Object value = group.getCanvas(i);
                    VisualCanvas vc = (VisualCanvas) value;
                    pageList.addItem((vc));
                }
            }
            
            if (selectedIndex < pageList.getItemCount()) {
                pageList.setSelectedIndex(selectedIndex);
            }
        }
        
        /**
         * The four fixed link types map straight to list entries 0 to 3. Any other type is looked
         * up as the canvas that the resolved member links to, at list position group index + 5; a
         * canvas at index 2 is entry 7. If that fails, entry 0 is chosen.
         */
        final void setPageList(String linkType) {
            if (linkType != null) {
                if (linkType.equals(Links.LINK_NEXT)) {
                    pageList.setSelectedIndex(0);
                    return;
                }
                if (linkType.equals(Links.LINK_PREVIOUS)) {
                    pageList.setSelectedIndex(1);
                    return;
                }
                if (linkType.equals(Links.LINK_FIRST)) {
                    pageList.setSelectedIndex(2);
                    return;
                }
                if (linkType.equals(Links.LINK_LAST)) {
                    pageList.setSelectedIndex(3);
                    return;
                }
            }
            Object obj = linkEditor.frame.getSelectionModel().getLeadingSelection();
            boolean worked = false;
            if (obj instanceof VisualMember) {
                pageList.setEnabled(true);
                VisualMember m = (VisualMember) obj;
                VisualGroup g = m.getParentGroup(m);
                if (g != null && g.isButton()) m = g;
                if (m instanceof VisualScrollPane) m = (VisualMember) ((VisualScrollPane) m).getChildAt(0);
                Object l = m.getLink();
                if (l instanceof VisualCanvas) {
                    VisualCanvasGroup group = linkEditor.frame.getGroup();
                    int index = -1;
                    // A failed lookup leaves index at -1, which takes the fallback below.
                    try {
                        index = group.getIndexOfCanvas((VisualCanvas) l);
                    } catch (Exception e) {
                    }
                    // pages start after the four fixed entries and the separator
                    if (index >= 0 && index + 5 < pageList.getItemCount()) {
                        worked = true;
                        pageList.setSelectedIndex(index + 5);
                    }
                }
            }
            if (!worked && pageList.getItemCount() > 0) {
                pageList.setSelectedIndex(0);
            }
            // If the list ends on a page entry while the editor's link is not a canvas, that page
            // is committed so the link matches the list, for example canvas 2 for entry 7.
            if (!(linkEditor.getLink() instanceof VisualCanvas) && pageList.getSelectedIndex() >= 5) {
                VisualCanvasGroup group = linkEditor.frame.getGroup();
                VisualCanvas c = group.getCanvas(pageList.getSelectedIndex() - 5);
                linkEditor.setLink(c, null);
            }
        }
        
        /**
         * Always reports unsaved changes, and save just returns true; links are committed as soon
         * as they are chosen, through setLink.
         */
        public boolean isDirty() {
            return true;
        }
        public boolean save() throws Exception {
            return true;
        }
        public void updatePanel() {
            // Cleared first so the cache holds only the current selection's link, added below.
            linkEditor.instanceHash.clear();
            linkEditor.adjustingControls++;
            // The list is rebuilt first, so that the linked page can be chosen in it.
            updatePageList();
            Object l = linkEditor.getLink();
            if (l != null && l.equals("mulitple.links")) {
                updateLinkButtons("mulitple.links");
            } else {
                Object obj = linkEditor.frame.getSelectionModel().getLeadingSelection();
                if (obj instanceof VisualMember) {
                    VisualMember c = (VisualMember) obj;
                    VisualGroup g = c.getParentGroup(c);
                    if (g != null && g.isButton()) {
                        c = g;
                    }
                    if (c instanceof VisualScrollPane) c = (VisualMember) ((VisualScrollPane) c).getChildAt(0);
                    // A link type whose link is null or an unresolved Number id is reported on the
                    // error stream and shown as no link; a valid pair is cached for the prompts.
                    String linkType = c.getLinkType();
                    Object link = c.getLink();
                    if (linkType != null) {
                        if (link != null && !(link instanceof Number)) {
                            linkEditor.instanceHash.put(linkType, link);
                        } else {
                            System.err.println("Missing Link Object. Link Type=" + linkType);
                            linkType = null;
                            link = null;
                        }
                    }
                    updateLinkButtons(linkType);
                }
            }
            // Runs while the counter is still raised, so the style panel refresh cannot trigger
            // the shared listener's commits either.
            linkEditor.linkStylePanel.updatePanel();
            linkEditor.adjustingControls--;
        }
    }
    //================== End Panel Classes ========================================================================
    
    public boolean shouldShow() {
        // Shown only when every leaf object of the selection is accepted; an empty selection
        // counts as accepted.
        Object[] obj = getSelectionModel().getLeafObjects();
        for (int i = 0; i < obj.length; i++) {
            if (!acceptsObject(obj[i])) return false;
        }
        return true;
    }
    
    /**
     * The checks run in order and the first match decides. Share mode rejects members with no
     * "library member" value and no link or link type, and also rejects text boxes. A scroll pane
     * is judged by its first child once the share mode check has seen the pane itself. GIF
     * animations are accepted before other animations are rejected. Remaining components and
     * shapes are accepted, and anything else is refused.
     */
    public boolean acceptsObject(Object obj){
        if (WBUngroupEditor.accepts(obj)) return false;
        if (obj instanceof VisualTable) return false;
        if (frame.isShareMode()) {
            if (obj instanceof VisualMember) {
                VisualMember vm = (VisualMember) obj;
                Object v = vm.getValue("library member");
                if (v == null && vm.getLink() == null && vm.getLinkType() == null) return false;
            }
        }
        if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane) obj).getChildAt(0);
        if (obj instanceof VisualCanvas) return false;
        if (obj instanceof VisualBox) return false;
        if (obj instanceof VisualTextBox && frame.isShareMode()) return false;
        if (obj instanceof VisualGIFAnimationMember) return true;
        if (obj instanceof VisualAnimationMember) return false;
        // must be checked before VisualComponent
        if (obj instanceof HeavyweightVisualMember) return false;
        if (obj instanceof VisualNetcast) return false;
        if (obj instanceof VisualNetcastChannel) return false;
        if (obj instanceof VisualNetcastEpisode) return false;
        if (obj instanceof VisualComponent) return true;
        if (obj instanceof VisualShape) return true;
        return false;
    }
    
    /**
     * The compact SimplePanel is what callers embed; the DetailedPanel is reached through its edit
     * button.
     */
    public JPanel getPanel() {
        return simplePanel;
    }
    /**
     * Does nothing until the constructor has built both panels; the compact view is refreshed
     * before the detailed one.
     */
    public  void updatePanel(){
        if (simplePanel != null && detailedPanel != null) {
            simplePanel.updatePanel();
            detailedPanel.updatePanel();
        }
    }
}
