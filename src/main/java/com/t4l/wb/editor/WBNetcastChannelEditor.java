/*
 * Builds the Swing controls for editing a netcast channel's metadata and adding episodes to it.
 * There are two views: a compact panel with the name, the link and the episode buttons, and a
 * detailed form that a DisplaysPanels shows on request. Typing in any field goes through one
 * shared DocumentListener into the inherited setters. updatePanel goes the other way, copying the
 * selected channel into every field. The adjustingControls counter is shared by both directions,
 * so a refresh is not echoed back as edits. Both nested panels create the editor's text fields and
 * buttons, so they must be constructed before updatePanel or the listener touch those fields.
 */
package com.t4l.wb.editor;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.NetcastChannelEditor;
import com.t4l.i18n.Localizable;
import com.t4l.io.MiscFileDialog;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.TextContextualMenu;
import com.t4l.util.Strings;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * WB version of the netcast channel editor
 */
public class WBNetcastChannelEditor extends NetcastChannelEditor {
    /**
     * Column count given to every text field. A small value keeps each field's preferred width
     * low, so the GridBag HORIZONTAL fill decides how wide the field actually is.
     */
    protected static int MINIMUM_TEXT_FIELD_COLUMNS = 5;

    ApplicationFrame frame;
    SelectionModel selectionModel;
    SimplePanel simplePanel;
    DetailedPanel detailedPanel;

    DisplaysPanels displayer;
    /**
     * Holds the time in milliseconds of the latest mouse or key press on the details button, boxed
     * as a Long.
     */
    Object eventKey;
    /**
     * Guard counter. While it is above zero, the document listener and the button listener ignore
     * events. It is a counter rather than a boolean so nested sections keep the guard up. For
     * example, the details action raises it to 1, editor.updatePanel raises it to 2 and drops it
     * back to 1, and the guard still holds until the action's own decrement.
     */
    int adjustingControls = 0;
    JButton details;
    JButton addEpisode;
    JButton recordEpisode;
    JTextField simpleNameBox;
    JTextField detailedNameBox;
    JTextField authorBox;
    JTextField copyrightBox;
    JTextArea descriptionBox;
    JTextField simpleLinkBox;
    JTextField detailedLinkBox;
    JTextField emailBox;
    JTextField pubDateBox;
    JLabel simpleLinkAlert;
    JLabel detailedLinkAlert;

    /**
     * Warning icon shown beside both link labels when the selected channel has no link.
     */
    ImageIcon alertIcon = Tech4Learning.getIcon("wb/resources/iconWarning.png");

    /**
     * One listener serves all nine text fields and picks the matching setter by comparing document
     * identity.
     */
    DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            // Insert and remove events are funnelled into changedUpdate. Typing into a plain
            // document arrives through these two methods, while changedUpdate itself only reports
            // attribute changes.
            changedUpdate(e);
        }

        public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        public void changedUpdate(DocumentEvent e) {
            // Returns early while fields are being filled programmatically. Without this,
            // JTextComponent.setText would fire a remove and then an insert. Loading a channel
            // named "Art" would then call setName with "" and again with "Art".
            if (adjustingControls > 0) return;
            Object src = e.getDocument();
            if (src == simpleNameBox.getDocument()) {
                // Mirrors the simple name into the detailed box. That setText re-enters this
                // listener for detailedNameBox, so setName is reached from both branches for one
                // keystroke. The link boxes are not mirrored here; they only match again after
                // updatePanel.
                detailedNameBox.setText(simpleNameBox.getText());
                setName(simpleNameBox.getText());
            }
            else if (src == detailedNameBox.getDocument()) {
                setName(detailedNameBox.getText());
            }
            else if (src == authorBox.getDocument()) {
                setAuthor(authorBox.getText());
            }
            else if (src == copyrightBox.getDocument()) {
                setCopyright(copyrightBox.getText());
            }
            else if (src == descriptionBox.getDocument()) {
                setDescription(descriptionBox.getText());
            }
            else if (src == simpleLinkBox.getDocument()) {
                setNetcastLink(simpleLinkBox.getText());
            }
            else if (src == detailedLinkBox.getDocument()) {
                setNetcastLink(detailedLinkBox.getText());
            }
            else if (src == emailBox.getDocument()) {
                setEmail(emailBox.getText());
            }
            else if (src == pubDateBox.getDocument()) {    
                setPubdate(pubDateBox.getText());
            }                                                                
        }
    };

    /**
     * Records the press time on the details button; it is attached only to that button.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            eventKey = new Long(e.getWhen());
        }
    };

    KeyListener eventKeyKeyListener = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            eventKey = new Long(e.getWhen());
        }
    };
             
    /**
     * Compact view returned by getPanel. Its constructor creates the editor's simple name and link
     * boxes, the link alert label and the three buttons, and stores them in the editor's fields.
     */
    static class SimplePanel extends JPanel implements Localizable {
        JLabel nameLabel;
        JLabel linkLabel;
        /**
         * A single listener handles the details, add-episode and record-episode buttons and tells
         * them apart by event source.
         */
        ActionListener actionListner;
        final WBNetcastChannelEditor editor;

        /**
         * Raises and lowers the shared guard with nothing in between, so it changes neither the
         * controls nor the counter.
         */
        public void updatePanel()
        {
            editor.adjustingControls++;
            editor.adjustingControls--;
        }

        /**
         * Sets the locale on the shared default Strings table, which affects every later lookup
         * through it, then rereads each label and tooltip. This includes the editor's three
         * buttons, which this panel owns.
         */
        public void updateLocale(Locale locale) {
            Strings.getDefaultStrings().setLocale(locale);
            editor.simpleNameBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorNameTooltip"));
            nameLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorName"));
            linkLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorLink"));
            editor.simpleLinkBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorLinkTooltip"));
            editor.details.setText(Strings.getDefaultStrings().get("netcastChannelEditorDetails"));
            editor.details.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorDetailsTooltip"));
            editor.addEpisode.setText(Strings.getDefaultStrings().get("netcastChannelEditorAddEpisodeButton"));
            editor.addEpisode.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorAddEpisodeTooltip"));
            editor.recordEpisode.setText(Strings.getDefaultStrings().get("netcastChannelEditorRecordEpisodeButton"));
            editor.recordEpisode.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorRecordEpisodeTooltip"));            
            editor.simpleLinkAlert.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorMissingLinkTooltip"));
        }

        public SimplePanel(WBNetcastChannelEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            // Each branch must leave adjustingControls at the value it had on entry. The early
            // returns decrement before leaving, and the last line handles the normal path.
            actionListner = new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // Clicks arriving during a refresh are dropped. The counter is then raised so
                    // any field writes made while handling this click are not pushed back through
                    // the setters.
                    if (editor.adjustingControls > 0) return;
                    editor.adjustingControls++;
                    Object src = e.getSource();
                    if (src == editor.details) {
                        // Refreshes every field from the current selection before the detailed
                        // form appears, so it opens showing the channel's current values.
                        editor.updatePanel();
                        updatePanel();
                        // Shows the form under "netcasteditor", the same key the editor
                        // constructor registered it with.
                        editor.displayer.showPanel(editor.detailedPanel, "netcasteditor",
                                                                          Strings.getDefaultStrings().get("netcastChannelEditor"));
                    }
                    else if (src == editor.addEpisode) {
                        VisualNetcastChannel channel = editor.getChannel();
                        if (channel == null) {
                            // Restores the counter before leaving when no channel is available;
                            // otherwise every later event would be ignored.
                            editor.adjustingControls--;
                            return;
                        }

                        // open Add episode dialog
                        File f = MiscFileDialog.openFileDialog(null,
                                                                                          editor.docManager.getRootFrame(),
                                                                                          null,
                                                                                          Strings.getDefaultStrings().get("netcastChannelEditorFileDialogTitle"),
                                                                                          Strings.getDefaultStrings().get("netcastChannelEditorSupportedFiles"));
                        // A null file means the dialog returned no choice, and nothing is added.
                        if (f != null) {
                            // While the static showediTunesWarning flag is false, a file rejected
                            // by the podcast filter triggers a warning. The episode is still
                            // created and added after the warning is closed.
                            if (showediTunesWarning == false && Tech4Learning.getPodcastFileFilter().accept(f) == false) {
                                MessageDialog.showWarningDialog(editor.docManager.getRootFrame(),
                                                            Strings.getDefaultStrings().get("netcastChannelEditorITunesUnavailable", f.getName()),
                                                            "iTunes.podast.warning");
                            }
                            try {
                                // Any exception while building or adding the episode is printed to
                                // standard error and otherwise dropped, so execution still reaches
                                // the final decrement.
                                VisualNetcastEpisode ep = new VisualNetcastEpisode(f);
                                editor.addEpisode(channel, ep);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    else if (src == editor.recordEpisode) {
                        VisualNetcastChannel channel = editor.getChannel();
                        if (channel == null) {
                            // Same counter rebalancing as in the add-episode branch.
                            editor.adjustingControls--;
                            return;
                        }

                        // A null recording skips the whole add.
                        AudioEntry recording = AudioUtilities.record(editor.frame);

                        if (recording != null) {
                            // Name and looping are set on the entry before any resampling.
                            recording.setName(Strings.getDefaultStrings().get("soundEditorRecrodedSoundLabel"));
                            recording.setLooping(false);

                            // resample to m4a when QuickTime is available
                            String format = AudioUtilities.VALUE_M4A_DEFAULT;
                            // Converts to the default m4a format only when QuickTime for Java
                            // reports it is working. Otherwise the recorded file is used as is and
                            // may fail the podcast filter below.
                            if (QTMiddleMan.isQTJavaWorking()) {
                                MiscQT.resampleAudioEntry(recording, format);
                            }
                            // The file is read after the resample call, so the file checked and
                            // added is whatever the entry holds once resampling is done.
                            File f = recording.getFile();

                            if (showediTunesWarning == false && Tech4Learning.getPodcastFileFilter().accept(f) == false) {
                                MessageDialog.showWarningDialog(editor.docManager.getRootFrame(),
                                                            Strings.getDefaultStrings().get("netcastChannelEditorITunesUnavailable", f.getName()),
                                                            "iTunes.podast.warning");
                            }

                            try {
                                VisualNetcastEpisode ep = new VisualNetcastEpisode(f);
                                editor.addEpisode(channel, ep);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Matches the increment at the top of this handler.
                    editor.adjustingControls--;
                }
            };
        
            // The editor's name field is created here, so editor.simpleNameBox is null until this
            // constructor runs.
            editor.simpleNameBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            editor.simpleNameBox.setFont(Editor.preferedFont);
            TextContextualMenu menu = new TextContextualMenu(editor.simpleNameBox);
            editor.simpleNameBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorNameTooltip"));
            // From here on, typing in this box reaches the editor through the shared listener.
            editor.simpleNameBox.getDocument().addDocumentListener(editor.documentListener);

            nameLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorName"));
            nameLabel.setFont(preferedFont);

            linkLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorLink"));
            editor.simpleLinkBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            editor.simpleLinkBox.setFont(Editor.preferedFont);
            menu = new TextContextualMenu(editor.simpleLinkBox);
            editor.simpleLinkBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorLinkTooltip"));
            editor.simpleLinkBox.getDocument().addDocumentListener(editor.documentListener);

            // Alert label; its visibility is set by the editor's updatePanel according to whether
            // the channel has a link.
            editor.simpleLinkAlert = new JLabel(editor.alertIcon);
            editor.simpleLinkAlert.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorMissingLinkTooltip"));
            // Places the alert icon to the left of the link label on one row.
            JPanel linkPanel = new JPanel();
            linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.LINE_AXIS));
            linkPanel.add(editor.simpleLinkAlert);
            linkPanel.add(linkLabel);

            editor.details = new JButton(Strings.getDefaultStrings().get("netcastChannelEditorDetails"));
            editor.details.setFont(preferedFont);
            editor.details.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorDetailsTooltip"));
            // On Mac the details button gets the PadButtonUI look.
            if (OSTricks.usingMac) {
                editor.details.setUI(new PadButtonUI());
            }
            // Only the details button records press times into eventKey.
            editor.details.addKeyListener(editor.eventKeyKeyListener);
            editor.details.addMouseListener(editor.eventKeyMouseListener);
            editor.details.addActionListener(actionListner);

            editor.addEpisode = new JButton(Strings.getDefaultStrings().get("netcastChannelEditorAddEpisodeButton"));
            editor.addEpisode.setFont(preferedFont);
            editor.addEpisode.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorAddEpisodeTooltip"));
            editor.addEpisode.addActionListener(actionListner);

            editor.recordEpisode = new JButton(Strings.getDefaultStrings().get("netcastChannelEditorRecordEpisodeButton"));
            editor.recordEpisode.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorRecordEpisodeTooltip"));
            editor.recordEpisode.addActionListener(actionListner);
            editor.recordEpisode.setFont(preferedFont);

            // Single-column grid with one component per row, stepped by gridy. Labels use NONE
            // fill anchored WEST, and fields use HORIZONTAL fill with weightx 1.0 so they take the
            // panel width. Rows: 0 name label, 1 name box, 2 link row, 3 link box, 4 details
            // button, 5 episode buttons.
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = normalInsets;

            add(nameLabel, c);
            // weightx stays at 1.0 for every later row, since nothing resets it.
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.gridy++;
            add(editor.simpleNameBox, c);

            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            add(linkPanel, c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy++;
            add(editor.simpleLinkBox, c);
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            // The details button sits at the right edge of its row.
            c.anchor = GridBagConstraints.EAST;
            add(editor.details, c);
            // Add and record buttons share one centered row.
            JPanel weePanel = new JPanel();
            weePanel.setLayout(new BoxLayout(weePanel, BoxLayout.LINE_AXIS));
            weePanel.add(editor.addEpisode);
            weePanel.add(editor.recordEpisode);
            c.gridy++;
            c.anchor = GridBagConstraints.CENTER;
            add(weePanel, c);

            // linkLabel gets its font only here; nameLabel is set a second time.
            linkLabel.setFont(preferedFont);
            nameLabel.setFont(preferedFont);
        }

    }


    /**
     * Static, so one value is shared by every editor instance. While it is false, each added or
     * recorded file that the podcast filter rejects shows the warning.
     */
    static boolean showediTunesWarning = false;

    static class DetailedPanel extends SaveablePanel implements Localizable {
        JLabel nameLabel;
        JLabel authorLabel;
        JLabel copyrightLabel;
        JLabel descriptionLabel;
        JLabel linkLabel;
        JLabel emailLabel;
        JLabel pubDateLabel;
        final WBNetcastChannelEditor editor;

        public DetailedPanel(WBNetcastChannelEditor editor) {
            this.editor = editor;
            setLayout(new GridBagLayout());
            nameLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorName"));
            authorLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorAuthor"));
            copyrightLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorCopyright"));
            descriptionLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorDescription"));
            linkLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorLink"));
            emailLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorEmail"));
            pubDateLabel = new JLabel(Strings.getDefaultStrings().get("netcastChannelEditorPubDate"));

            editor.detailedNameBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            editor.detailedNameBox.setFont(Editor.preferedFont);
            TextContextualMenu menu = new TextContextualMenu(editor.detailedNameBox);
            editor.detailedNameBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorNameTooltip"));
            // Same listener as the simple panel. Edits here reach the setters directly, and the
            // name is not copied back to the simple box.
            editor.detailedNameBox.getDocument().addDocumentListener(editor.documentListener);

            editor.authorBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            editor.authorBox.setFont(Editor.preferedFont);
            menu = new TextContextualMenu(editor.authorBox);
            editor.authorBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorAuthorTooltip"));
            editor.authorBox.getDocument().addDocumentListener(editor.documentListener);

            editor.copyrightBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            editor.copyrightBox.setFont(Editor.preferedFont);
            menu = new TextContextualMenu(editor.copyrightBox);
            editor.copyrightBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorCopyrightTooltip"));
            editor.copyrightBox.getDocument().addDocumentListener(editor.documentListener);

            // Description area with five rows and word wrapping. Its font is set again below from
            // detailedNameBox, which carries the same preferred font.
            editor.descriptionBox = new JTextArea();
            editor.descriptionBox.setFont(Editor.preferedFont);
            menu = new TextContextualMenu(editor.descriptionBox);
            editor.descriptionBox.setRows(5);
            editor.descriptionBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorDescriptionTooltip"));
            editor.descriptionBox.getDocument().addDocumentListener(editor.documentListener);
            editor.descriptionBox.setLineWrap(true);
            editor.descriptionBox.setWrapStyleWord(true);
            editor.descriptionBox.setFont(editor.detailedNameBox.getFont());

            // The vertical scrollbar is always shown and the horizontal one never. With line wrap
            // on, long text wraps instead of scrolling sideways.
            JScrollPane scrollPane = new JScrollPane(editor.descriptionBox,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            // Forces a 5-pixel preferred width while keeping the computed height, so the
            // description never widens the form. The BOTH fill below gives it its real size.
            scrollPane.setPreferredSize(new Dimension(5,scrollPane.getPreferredSize().height));

            editor.detailedLinkBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            editor.detailedLinkBox.setFont(Editor.preferedFont);
            menu = new TextContextualMenu(editor.detailedLinkBox);
            editor.detailedLinkBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorLinkTooltip"));
            editor.detailedLinkBox.getDocument().addDocumentListener(editor.documentListener);

            // Second alert label; updatePanel keeps its visibility in step with the simple panel's
            // label.
            editor.detailedLinkAlert = new JLabel(editor.alertIcon);
            editor.detailedLinkAlert.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorMissingLinkTooltip"));
            JPanel linkPanel = new JPanel();
            linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.LINE_AXIS));
            linkPanel.add(editor.detailedLinkAlert);
            linkPanel.add(linkLabel);

            editor.emailBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            editor.emailBox.setFont(Editor.preferedFont);
            menu = new TextContextualMenu(editor.emailBox);
            editor.emailBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorEmailTooltip"));
            editor.emailBox.getDocument().addDocumentListener(editor.documentListener);

            editor.pubDateBox = new JTextField(MINIMUM_TEXT_FIELD_COLUMNS);
            editor.pubDateBox.setFont(Editor.preferedFont);
            menu = new TextContextualMenu(editor.pubDateBox);
            editor.pubDateBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorPubDateTooltip"));
            editor.pubDateBox.getDocument().addDocumentListener(editor.documentListener);

            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(normalInsets.top - 1,
                    normalInsets.left,
                    normalInsets.bottom - 1,
                    normalInsets.right);

            add(nameLabel, c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy++;
            add(editor.detailedNameBox, c);
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            add(linkPanel, c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy++;
            add(editor.detailedLinkBox, c);
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            add(authorLabel, c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy++;
            add(editor.authorBox, c);
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            add(emailLabel, c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy++;
            add(editor.emailBox, c);
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            add(copyrightLabel, c);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy++;
            add(editor.copyrightBox, c);
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            add(descriptionLabel, c);
            // Only the last row gets BOTH fill and weighty 1.0, so all spare height goes to the
            // description.
            c.fill = GridBagConstraints.BOTH;
            c.gridy++;
            c.weighty=1.0;
            add(scrollPane, c);

            authorLabel.setFont(preferedFont);
            copyrightLabel.setFont(preferedFont);
            descriptionLabel.setFont(preferedFont);
            emailLabel.setFont(preferedFont);
            linkLabel.setFont(preferedFont);
            nameLabel.setFont(preferedFont);
            pubDateLabel.setFont(preferedFont);
        }

        /**
         * Also refreshes the simple name box's tooltip, because both name fields share the same
         * text key.
         */
        public void updateLocale(Locale locale) {
            Strings.getDefaultStrings().setLocale(locale);
            editor.simpleNameBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorNameTooltip"));
            editor.detailedNameBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorNameTooltip"));
            editor.authorBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorAuthorTooltip"));
            editor.copyrightBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorCopyrightTooltip"));
            editor.descriptionBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorDescriptionTooltip"));
            editor.detailedLinkBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorLinkTooltip"));
            editor.emailBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorEmailTooltip"));
            editor.pubDateBox.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorPubDateTooltip"));
            nameLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorName"));
            authorLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorAuthor"));
            copyrightLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorCopyright"));
            descriptionLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorDescription"));
            linkLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorLink"));
            emailLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorEmail"));
            pubDateLabel.setText(Strings.getDefaultStrings().get("netcastChannelEditorPubDate"));
            editor.detailedLinkAlert.setToolTipText(Strings.getDefaultStrings().get("netcastChannelEditorMissingLinkTooltip"));
        }

        /**
         * Does nothing; the fields are filled by the editor's updatePanel instead.
         */
        @Override
        public void load() throws Exception {
        }

        @Override
        public boolean isDirty() {
            // edits are sent to the document as they are typed
            return false;
        }

        @Override
        public boolean save() throws Exception {
            editor.updatePanel();
            return false;
        }
    }

    /**
     * Construction order matters. SimplePanel must run first, because the detailed panel's text
     * events reach the listener, which reads simple-panel fields. The displayer is stored after
     * both panels exist; the button listener reads it only when clicked.
     */
    public WBNetcastChannelEditor(ApplicationFrame frame, DisplaysPanels displayer) {
        // The selection model and document manager both come from the frame and are handed to the
        // inherited editor.
        super(frame.getSelectionModel(), frame.getDocumentManager());
        this.frame = frame;
        this.selectionModel = frame.getSelectionModel();
        simplePanel = new SimplePanel(this);
        detailedPanel = new DetailedPanel(this);
        this.displayer = displayer;
        

        // Registers the detailed form under "netcasteditor", the key the details button later asks
        // the displayer to show. It passes the Strings table and title key along with the resolved
        // title.
        displayer.registerPanel( detailedPanel,
                                                  "netcasteditor",
                                                  Strings.getDefaultStrings(),
                                                  "netcastChannelEditor",
                                                  Strings.getDefaultStrings().get("netcastChannelEditor"));

       }

    /**
     * Hosts embed the compact view; the detailed form is reached only through the details button.
     */
    public JPanel getPanel() {
        return simplePanel;
    }

    /**
     * Copies the leading selection into the fields. A selected channel is used directly, a
     * selected netcast contributes its channel, and anything else leaves the field text untouched
     * and hides both alerts.
     */
    public void updatePanel() {
        super.updatePanel();
        // Raises the guard so the setText calls below do not reach the setters. The catch swallows
        // every Exception, so the decrement after it is reached on failure as well. Called from
        // the details action, the counter goes 1 to 2 and back to 1.
        adjustingControls++;
        try {
            Object obj = selectionModel.getLeadingSelection();
            VisualNetcastChannel channel = null;
            if (obj instanceof VisualNetcastChannel) {
                channel = (VisualNetcastChannel) obj;
            } else if (obj instanceof VisualNetcast) {
                channel = ((VisualNetcast) obj).getChannel();
            }
            if (channel != null) {
                updateText(simpleNameBox, channel.getName());
                updateText(detailedNameBox, channel.getName());
                updateText(authorBox, channel.getAuthor());
                updateText(copyrightBox, channel.getCopyright());
                updateText(descriptionBox, channel.getDescription());
                updateText(simpleLinkBox, channel.getNetcastLink());
                updateText(detailedLinkBox, channel.getNetcastLink());
                updateText(emailBox, channel.getEmail());
                updateText(pubDateBox, channel.getPubDate());
                // a missing link is flagged with the alert icon
                String link = channel.getNetcastLink();
                // A null or empty link counts as missing. A link of " " has length 1, so no alert
                // is shown for it.
                boolean linkMissing = (link == null || link.length() == 0 );
                simpleLinkAlert.setVisible(linkMissing);
                detailedLinkAlert.setVisible(linkMissing);
            } else {
                simpleLinkAlert.setVisible(false);
                detailedLinkAlert.setVisible(false);
            }
        } catch (Exception e) {
        }
        adjustingControls--; 
    }

    /**
     * Writes text into a field only when it differs. Equal text is left alone, which avoids the
     * remove and insert events and caret jump that setText would cause. For example, a field
     * holding "Math" with channel name "Math" is untouched. A null value clears the field.
     */
    protected void updateText(JTextComponent textComponent, String text) {
        if (text == null) {
            textComponent.setText(null);
            return;
        }
        if( text.equals(textComponent.getText()) == false ){
            textComponent.setText(text);
        }
    }
}
