/*
 * Provides the text bubble controls for an editor of selected document nodes, through a compact
 * panel and a detailed panel. The compact panel has a checkbox, three shape buttons and an edit
 * button. The detailed panel is built the first time the edit button is pressed and adds on/off
 * radios, a list of premade bubbles, a stroke slider and flip buttons. Both panels store their
 * controls in fields of the editor, and every button routes to the one shared actionListener,
 * which turns clicks into calls on the inherited bubble methods. The adjustingValues counter is
 * state shared by all listeners. It is raised while a panel is refreshed from the selection, so
 * that changes made in code do not fire back as edits.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BasicTextBubbleEditor extends TextBubbleEditor {
    /**
     * Builds and refreshes the detailed panel. Its constructor creates the radios and flip buttons
     * in the editor's fields, so those fields stay null until the edit button has been pressed
     * once.
     */
    static class DetailedPanel extends SaveablePanel implements Localizable {
        LocalizedLabel flipLabel;

        JList list;

        DefaultListModel model;

        LocalizedLabel onLabel;

        ResourceLabelListCellRenderer resourceLabelListCellRenderer;

        JScrollPane scrollingList;

        LocalizedLabel strokeLabel;

        LocalizedFloatSlider strokeWidth;

        LocalizedLabel typeLabel;
        final BasicTextBubbleEditor editor;

        /**
         * Builds every control first, then lays them out in five grid rows: the on/off row, the
         * type label, the bubble list, the stroke row and the flip row. Listeners are attached
         * last, and the list is filled at the very end.
         */
        public DetailedPanel(BasicTextBubbleEditor editor) {
            this.editor = editor;

            setLayout(new GridBagLayout());
            editor.onButton = new LocalizedRadioButton(Strings
                    .getDefaultStrings(), "PxTextBubbleEditor.On");
            editor.onButton.setFont(BasicTextBubbleEditor.preferedFont);

            editor.offButton = new LocalizedRadioButton(Strings
                    .getDefaultStrings(), "PxTextBubbleEditor.Off");
            editor.offButton.setFont(BasicTextBubbleEditor.preferedFont);

            onLabel = new LocalizedLabel(Strings.getDefaultStrings(),
                                         "PxTextBubbleEditor.LabelColon");
            onLabel.setFont(BasicTextBubbleEditor.preferedFont);

            // Grouping the two radios makes them exclusive, so selecting one in load() deselects
            // the other.
            ButtonGroup group = new ButtonGroup();
            group.add(editor.onButton);
            group.add(editor.offButton);

            typeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
                                           "PxTextBubbleEditor.Label");
            typeLabel.setFont(BasicTextBubbleEditor.preferedFont);

            strokeLabel = new LocalizedLabel(Strings.getDefaultStrings(),
                                             "PxTextBubbleEditor.StrokeWidth");
            strokeLabel.setFont(BasicTextBubbleEditor.preferedFont);

            flipLabel = new LocalizedLabel(Strings.getDefaultStrings(),
                                           "PxFlipRotateEditor.Flip");
            flipLabel.setFont(BasicTextBubbleEditor.preferedFont);

            ImageIcon flipHIcon = ImageUtilities.getIcon(ImageBlender.class
                    .getResource("resources/flip_horizontal.png"));
            ImageIcon flipVIcon = ImageUtilities.getIcon(ImageBlender.class
                    .getResource("resources/flip_vertical.png"));

            editor.horizontalButton = new LocalizedButton(flipHIcon);
            editor.horizontalButton.setFont(BasicTextBubbleEditor.preferedFont);
            editor.horizontalButton.setToolTipText(Strings.getDefaultStrings(),
                                                   "FlippableEditor.HorizontalTip");
            editor.verticalButton = new LocalizedButton(flipVIcon);
            editor.verticalButton.setFont(BasicTextBubbleEditor.preferedFont);
            editor.verticalButton.setToolTipText(Strings.getDefaultStrings(),
                                                 "FlippableEditor.VerticalTip");
            editor.horizontalButton.setOpaque(false);
            editor.verticalButton.setOpaque(false);
            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
            weeToolbar.add(editor.horizontalButton);
            weeToolbar.add(editor.verticalButton);
            MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);

            // With a visible row count of -1 and HORIZONTAL_WRAP, the list fits as many cells on a
            // row as its width allows and wraps the rest downward. This matches the scroll pane
            // below, which never scrolls horizontally.
            model = new DefaultListModel();
            list = new FixedJList(model);
            list.setBackground(Color.white);
            list.setOpaque(true);
            resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.Columns(
                    2);
            resourceLabelListCellRenderer.setPaintDecorations(false);
            resourceLabelListCellRenderer.setPaintUnselectedFrame(false);
            list.setCellRenderer(resourceLabelListCellRenderer);
            list.setVisibleRowCount(-1);
            list.setValueIsAdjusting(true);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
            // Acts only on the final selection event, and only when a row holds a FileLabel with a
            // URL. That URL is applied through setTextBubble with fromDetailedPanel true. The
            // counter goes up before the adjusting check and down after it, so every call that
            // gets past the guard leaves the counter where it found it.
            list.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (editor.adjustingValues > 0)
                        return;
                    editor.adjustingValues++;
                    if (!e.getValueIsAdjusting()) {
                        JList list = (JList) e.getSource();
                        int i = list.getSelectedIndex();
                        if (i >= 0) {
                            Object obj = list.getSelectedValue();
                            if (obj instanceof FileLabel) {
                                FileLabel fl = (FileLabel) obj;
                                if (fl.getURL() != null) {
                                    URL src = fl.getURL();
                                    editor.setTextBubble(src, true);
                                }
                            }
                        }
                    }
                    editor.adjustingValues--;
                }
            });
            // Preferred, minimum and maximum heights are all pinned to 200 and each keeps its own
            // width. This keeps the list at a fixed height whatever the layout offers.
            scrollingList = new JScrollPane(list,
                                            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            BasicTextBubbleEditor.scrollListSelectionToVisible(scrollingList);
            scrollingList.validate();
            Dimension size = scrollingList.getPreferredSize();
            scrollingList.setPreferredSize(new Dimension(size.width, 200));
            size = scrollingList.getMinimumSize();
            scrollingList.setMinimumSize(new Dimension(size.width, 200));
            size = scrollingList.getMaximumSize();
            scrollingList.setMaximumSize(new Dimension(size.width, 200));
            scrollingList.validate();

            // The slider runs from 1 to 25. On each change, the value goes to setStrokeWidth
            // together with the current eventKey. The guard skips changes made while load() sets
            // the value.
            strokeWidth = new LocalizedFloatSlider(1f, 25f,
                                                   "PxTextBubbleEditor.StrokeWidthTip");
            strokeWidth.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingValues > 0)
                        return;
                    editor.adjustingValues++;
                    editor.setStrokeWidth(strokeWidth.getFloatValue(),
                                          editor.eventKey);
                    editor.adjustingValues--;
                }
            });
            // Only the preferred width is forced to 100. The slider's own preferred height is
            // kept.
            Dimension sliderSize = strokeWidth.getPreferredSize();
            sliderSize.width = 100;
            strokeWidth.setPreferredSize(sliderSize);

            setOpaque(false);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.NONE;

            // The first row holds the label and the two radios with no extra width. A trailing
            // empty panel takes weightx 1 and fills horizontally, so it absorbs the spare space
            // and keeps the radios pressed to the left.
            JPanel row1 = new JPanel(new GridBagLayout());
            constraints.weightx = 0;
            row1.add(onLabel, constraints);
            constraints.gridx++;
            constraints.insets = BasicTextBubbleEditor.normalInsets;
            row1.add(editor.onButton, constraints);
            constraints.gridx++;
            row1.add(editor.offButton, constraints);
            constraints.gridx++;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1;
            row1.add(new JPanel(), constraints);

            // Every constraint field that the row-building code changed is reset here before the
            // outer grid is used. The same constraints object is shared by both grids.
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = BasicTextBubbleEditor.normalInsets;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.gridwidth = 2;
            constraints.anchor = GridBagConstraints.WEST;
            add(row1, constraints);
            constraints.gridy++;
            add(typeLabel, constraints);

            // Only the list row gets weightx and weighty of 1 with BOTH fill, so it takes all the
            // extra space in the panel.
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = BasicTextBubbleEditor.normalInsets;
            constraints.gridy++;
            constraints.weighty = 1;
            constraints.weightx = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            add(scrollingList, constraints);

            // From here on, each row has two columns: a label anchored EAST in column 0, and a
            // control anchored WEST in column 1.
            constraints.gridwidth = 1;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.gridx = 0;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.gridy++;
            constraints.fill = GridBagConstraints.NONE;
            add(strokeLabel, constraints);
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            add(strokeWidth, constraints);

            constraints.anchor = GridBagConstraints.EAST;
            constraints.gridx = 0;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.gridy++;
            constraints.fill = GridBagConstraints.NONE;
            add(flipLabel, constraints);
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.WEST;
            add(weeToolbar, constraints);

            // All four buttons go to the same editor listener, which tells them apart by source
            // identity.
            editor.onButton.addActionListener(editor.actionListener);
            editor.offButton.addActionListener(editor.actionListener);
            editor.horizontalButton.addActionListener(editor.actionListener);
            editor.verticalButton.addActionListener(editor.actionListener);

            // the flip buttons are drawn without borders
            editor.horizontalButton.setBorderPainted(false);
            editor.verticalButton.setBorderPainted(false);
            populateList();
        }

        /**
         * Always reports no pending edits, because the listeners apply each change straight to the
         * editor.
         */
        public boolean isDirty() {
            return false;
        }

        /**
         * Sets the controls from the current selection while the counter is raised, so that they
         * fire no edits. The finally block lowers the counter even if a step throws. The list
         * selection is cleared first, so no row stays highlighted when no premade bubble matches.
         */
        public void load() throws Exception {
            editor.adjustingValues++;
            try {
                list.clearSelection();
                DocumentNode[] nodes = editor.getSelectedNodes();
                if (nodes == null || nodes.length == 0) {
                    // no selection
                    editor.offButton.setSelected(true);
                    editor.onButton.setSelected(false);
                } else {
                    // In the loop, the stroke is read from the first node whose shape is found.
                    // The bubble value is compared by toString across nodes, and null values are
                    // skipped. For example, values A, null, A leave allMatch true with curShape A.
                    // Values A, B break at B with allMatch false, but curShape still A, so the
                    // controls stay enabled while no list row is selected.
                    float strokeValue = -1;
                    String curShape = null;
                    boolean allMatch = true;
                    for (int i = 0; i < nodes.length; i++) {
                        Object val = nodes[i]
                                .getValue(BasicTextBubbleEditor.TEXT_BUBBLE_KEY);
                        if (strokeValue < 0) {
                            HasStroke s = editor.getShape((VisualMember) nodes[i]);
                            if (s != null)
                                strokeValue = SetStrokeAction.getStrokeWidth(s
                                        .getStroke());
                        }
                        if (val != null) {
                            if (curShape != null
                                    && !curShape.equals(val.toString())) {
                                allMatch = false;
                                break;
                            }
                            curShape = val.toString();
                        }
                    }
                    // A row is picked only if its URL string equals curShape exactly, and only the
                    // first such row is selected and scrolled into view.
                    if (allMatch) {
                        int size = model.getSize();
                        for (int i = 0; i < size; i++) {
                            FileLabel fl = (FileLabel) model.get(i);
                            if (fl.getURL() != null) {
                                String s = fl.getURL().toString();
                                if (s.equals(curShape)) {
                                    list.setSelectedIndex(i);
                                    list.scrollRectToVisible(list
                                            .getCellBounds(i, i));
                                    break;
                                }
                            }
                        }
                    }
                    // Raises the stroke to the slider's minimum of 1. This covers the -1 start
                    // value, which is left when no node's shape was found.
                    if (strokeValue < 1)
                        strokeValue = 1;
                    strokeWidth.setFloatValue(strokeValue);
                    // The bubble counts as on whenever any node has a bubble value. That single
                    // test drives the slider, the flip buttons and both radios.
                    strokeWidth.setEnabled(curShape != null);
                    editor.horizontalButton.setEnabled(curShape != null);
                    editor.verticalButton.setEnabled(curShape != null);
                    editor.offButton.setSelected(curShape == null);
                    editor.onButton.setSelected(curShape != null);
                }
            } finally {
                editor.adjustingValues--;
            }
        }

        /**
         * Fills the list with the premade bubble shapes found in the resources/bubbles folder.
         */
        private void populateList() {
            // The added counter keeps model indices contiguous when a resource is missing. For
            // example, if arrow.button is not found, burst.button goes in at index 2.
            int added = 0;
            model.removeAllElements();
            String base = "resources/bubbles/";
            String[] premade = new String[] { "cloud.button", "circle.button",
                    "arrow.button", "burst.button", "square.button",
                    "circle_talk.button" };
            for (int i = 0; i < premade.length; i++) {
                String cur = premade[i];
                // Tech4Learning's getResource resolves the relative bubble paths.
                URL url = Tech4Learning.class.getResource(base + cur);
                if (url != null) {
                    FileLabel label = new FileLabel(url, null, false);
                    label.updateIcon();
                    // The tooltip key is built from the file name. For cloud.button this gives
                    // PxTextBubbleEditor.cloud.button.Tooltip, the same key the compact panel's
                    // cloud button uses.
                    label.setToolTipText(Strings.getDefaultStrings().get(
                                                                         "PxTextBubbleEditor." + cur + ".Tooltip"));
                    model.add(added++, label);
                }
            }
        }

        /**
         * Returns false because there is never anything to write back; edits were already applied
         * by the listeners.
         */
        public boolean save() throws Exception {
            return false;
        }

        public void updateLocale(Locale l) {
        }
    }

    /**
     * The compact panel shown by getPanel. Its constructor creates the checkbox, the three shape
     * buttons and the edit button in the editor's fields.
     */
    static class SimplePanel extends JPanel implements Localizable {
        final BasicTextBubbleEditor editor;

        public SimplePanel(BasicTextBubbleEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            // The inset handed to each ToolbarButton is 4 on a Mac and 1 elsewhere.
            int inset = 1;
            if (OSTricks.usingMac) {
                inset = 4;
            }
            editor.checkbox = new LocalizedCheckBox(Strings.getDefaultStrings(),
                                                    "PxTextBubbleEditor.Title");
            editor.checkbox.setFont(BasicTextBubbleEditor.preferedFont);

            editor.squareButton = new ToolbarButton("resources/panelTextRect.png",
                                                    null, Strings
                                                    .getDefaultStrings().get(
                                                                             "PxTextBubbleEditor.square.button.Tooltip"),
                                                    inset, false, true);
            editor.cloudButton = new ToolbarButton("resources/panelTextCloud.png",
                                                   null, Strings
                                                   .getDefaultStrings().get(
                                                                            "PxTextBubbleEditor.cloud.button.Tooltip"),
                                                   inset, false, true);
            editor.circleButton = new ToolbarButton("resources/panelTextCircle.png",
                                                    null, Strings
                                                    .getDefaultStrings().get(
                                                                             "PxTextBubbleEditor.circle.button.Tooltip"),
                                                    inset, false, true);
            // The shape buttons do not take focus when clicked.
            editor.squareButton.setRequestFocusEnabled(false);
            editor.cloudButton.setRequestFocusEnabled(false);
            editor.circleButton.setRequestFocusEnabled(false);
            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);
            toolbar.add(editor.squareButton);
            toolbar.add(editor.cloudButton);
            toolbar.add(editor.circleButton);

            editor.editButton = new LocalizedButton(
                                                    new LocalizedString.Basic(Strings.getDefaultStrings(),
                                                                              "PxTextBubbleEditor.Edit"));
            editor.editButton
                    .setToolTipText(new LocalizedString.Basic(Strings
                            .getDefaultStrings(),
                                                              "PxTextBubbleEditor.EditTooltip"));
            editor.editButton.setFont(BasicTextBubbleEditor.preferedFont);
            // On a Mac, the edit button is drawn with PadButtonUI and no border.
            if (OSTricks.usingMac) {
                editor.editButton.setUI(new PadButtonUI());
                editor.editButton.setBorder(null);
            }

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.insets = BasicTextBubbleEditor.normalInsets;

            // The toolbar in the middle gets weightx 1 and is anchored WEST. This pushes the edit
            // button to the far right and keeps the checkbox on the left.
            add(editor.checkbox, constraints);
            constraints.gridx++;
            constraints.weightx = 1;
            constraints.anchor = GridBagConstraints.WEST;
            add(toolbar, constraints);
            constraints.gridx++;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.weightx = 0;
            constraints.fill = GridBagConstraints.NONE;
            add(editor.editButton, constraints);

            editor.checkbox.addActionListener(editor.actionListener);
            editor.squareButton.addActionListener(editor.actionListener);
            editor.cloudButton.addActionListener(editor.actionListener);
            editor.circleButton.addActionListener(editor.actionListener);
            editor.editButton.addActionListener(editor.actionListener);
        }

        public void updateLocale(Locale l) {
        }

        /**
         * Raises the counter while it sets the toggles, and lowers it on both return paths. With
         * nothing selected, the three shape buttons are cleared and the checkbox is left as it
         * was.
         */
        public void updatePanel() {
            editor.adjustingValues++;
            DocumentNode[] nodes = editor.getSelectedNodes();
            if (nodes == null || nodes.length == 0) {
                // no selection
                editor.squareButton.setSelected(false);
                editor.circleButton.setSelected(false);
                editor.cloudButton.setSelected(false);
                editor.adjustingValues--;
                return;
            }
            // Counts how many nodes use each shape URL. A button is shown selected only when its
            // count equals the node count. For example, with square, square, cloud, allSquare is 2
            // of 3, so no button is selected, while the checkbox is on because at least one node
            // has a bubble.
            int allSquare = 0;
            int allCircle = 0;
            int allCloud = 0;
            boolean hasshape = false;
            for (int i = 0; i < nodes.length; i++) {
                Object val = nodes[i]
                        .getValue(BasicTextBubbleEditor.TEXT_BUBBLE_KEY);
                if (val != null) {
                    hasshape = true;
                    if (val.equals(editor.squareURL))
                        allSquare++;
                    if (val.equals(editor.circleURL))
                        allCircle++;
                    if (val.equals(editor.cloudURL))
                        allCloud++;
                }
            }
            editor.checkbox.setSelected(hasshape);
            editor.squareButton.setSelected(allSquare == nodes.length);
            editor.circleButton.setSelected(allCircle == nodes.length);
            editor.cloudButton.setSelected(allCloud == nodes.length);
            editor.adjustingValues--;
            return;
        }
    }

    /**
     * Dispatches each click by source identity. Raising the counter for the whole dispatch makes
     * nested events during the edit return at once. The checkbox passes its own state, and the
     * radios force on or off. The checkbox and the shape buttons pass fromDetailedPanel false,
     * while the radios pass true.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (adjustingValues > 0)
                return;
            adjustingValues++;
            Object src = e.getSource();
            if (src == editButton) {
                // The event's timestamp becomes the key that the slider passes with every stroke
                // change it makes from now on.
                eventKey = new Long(e.getWhen());
                showDetailedPanel();
            } else if (src == squareButton) {
                setTextBubble(squareURL, false);
            } else if (src == circleButton) {
                setTextBubble(circleURL, false);
            } else if (src == cloudButton) {
                setTextBubble(cloudURL, false);
            } else if (src == checkbox) {
                setTextBubbleState(checkbox.isSelected(), false);
            } else if (src == onButton) {
                setTextBubbleState(true, true);
            } else if (src == offButton) {
                setTextBubbleState(false, true);
            } else if (src == horizontalButton) {
                flipHorizontal();
            } else if (src == verticalButton) {
                flipVertical();
            }
            adjustingValues--;
        }
    };

    /**
     * Acts as a nesting count rather than a flag, so nested raise-and-lower pairs restore the
     * outer level. Any value above zero makes every listener return at once.
     */
    int adjustingValues = 0;

    LocalizedCheckBox checkbox;

    ToolbarButton circleButton;

    ToolbarButton cloudButton;

    DetailedPanel detailedPanel;

    LocalizedButton editButton;

    /**
     * Renewed when the edit button is pressed and after each bubble picked in the detailed panel.
     * It is passed to setStrokeWidth with every slider change.
     */
    Object eventKey;

    LocalizedButton horizontalButton;

    LocalizedRadioButton offButton;

    LocalizedRadioButton onButton;

    SimplePanel simplePanel;

    ToolbarButton squareButton;

    LocalizedButton verticalButton;

    public BasicTextBubbleEditor(ApplicationFrame frame, EditingPanel ep) {
        super(frame, ep);
    }

    /**
     * Builds the compact panel on the first call and returns that same instance on later calls.
     */
    public JPanel getPanel() {
        if (simplePanel == null)
            simplePanel = new SimplePanel(this);
        return simplePanel;
    }

    /**
     * After a successful change from the detailed panel, a new key is stamped and the detailed
     * panel is shown again. That panel must already exist at that point, since only its controls
     * pass true.
     */
    protected Action setTextBubble(URL src, boolean fromDetailedPanel) {
        Action returnValue = super.setTextBubble(src, fromDetailedPanel);
        if (returnValue != null && fromDetailedPanel) {
            eventKey = new Long(System.currentTimeMillis());
            frame.getEditingPanel().showPanel(detailedPanel,
                                              "text.bubble",
                                              Strings.getDefaultStrings().get(
                                                                              "PxTextBubbleEditor.Title"));
        }
        return returnValue;
    }

    /**
     * The panel is built, registered and loaded only once. A failure in its first load is ignored
     * and the panel is still shown. Later calls only show it again, and the refresh is left to
     * updatePanel.
     */
    private void showDetailedPanel() {
        if (detailedPanel == null) {
            detailedPanel = new DetailedPanel(this);
            ep.registerPanel(detailedPanel, "text.bubbles", Strings
                    .getDefaultStrings(), "PxTextBubbleEditor.Title", Strings
                    .getDefaultStrings().get("PxTextBubbleEditor.Title"));
            try {
                detailedPanel.load();
            }
            catch (Exception e) {
            }
        }
        frame.getEditingPanel().showPanel(detailedPanel, "text.bubble",
                                          Strings.getDefaultStrings().get(
                                                                          "PxTextBubbleEditor.Title"));
    }

    /**
     * This uses the shape buttons created by the compact panel, so getPanel must have run before
     * any locale change reaches this method.
     */
    public void updateEditorLocale(Locale l) {
        super.updateEditorLocale(l);
        squareButton.setToolTipText(Strings.getDefaultStrings().get(
                                                                    "PxTextBubbleEditor.square.button.Tooltip"));
        cloudButton.setToolTipText(Strings.getDefaultStrings().get(
                                                                   "PxTextBubbleEditor.cloud.button.Tooltip"));
        circleButton.setToolTipText(Strings.getDefaultStrings().get(
                                                                    "PxTextBubbleEditor.circle.button.Tooltip"));
    }

    /**
     * Refreshes each panel only if it has been built. A failure while loading the detailed panel
     * is ignored, so the compact panel's refresh still stands.
     */
    public void updatePanel() {
        if (simplePanel != null)
            simplePanel.updatePanel();
        if (detailedPanel != null)
            try {
                detailedPanel.load();
            }
            catch (Exception e) {
            }
    }
}
