/*
 * Builds a Swing panel that edits a PageCurl filter with two sliders from 0 to 1 for amount and
 * size, a combo box of background colors, and four exclusive toggle buttons for the curled corner.
 * Slider moves go through a ChangeListener, while button clicks and combo choices go through an
 * ActionListener. Both listeners write into the filter and pass a ChangeEvent to the editor's
 * fireChangeListener only when the value differs. Two lookup methods translate between background
 * keys and Color constants in both directions. updatePanel refreshes every control from the filter
 * while holding the shared adjustingControls flag, so those refreshes are not taken as user edits.
 */
package com.t4l.raster.filters.editors;

import com.t4l.OSTricks;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedFloatSlider;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.mac.SquareButtonUI;
import com.t4l.plaf.windows.RoundedXPButtonUI;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.PageCurl;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PageCurlEditor extends ImageFilterEditor {

    /**
     * These are resource keys; the localized labels, sliders and tooltips below take the keys
     * rather than display text.
     */
    String AMOUNTLABEL_KEY = "PageCurl.Amount";
    String AMOUNT_TIP_KEY = "PageCurl.AmountTip";

    String SIZELABEL_KEY = "PageCurl.Size";
    String SIZE_TIP_KEY = "PageCurl.SizeTip";
    
    String CORNERLABEL_KEY = "PageCurl.Corner";
    /**
     * Tooltip keys for the corner buttons, which set corner numbers 1 (upper left), 2 (upper
     * right), 3 (lower left) and 4 (lower right).
     */
    String UL_TIP_KEY = "PageCurl.UpperLeft";
    String UR_TIP_KEY = "PageCurl.UpperRight";
    String LL_TIP_KEY = "PageCurl.LowerLeft";
    String LR_TIP_KEY = "PageCurl.LowerRight";

    String BACKGROUND_KEY = "PageCurl.Background";
    String TRANSPARENT_KEY = "PageCurl.Transparent";
    String WHITE_KEY = "PageCurl.White";
    String BLACK_KEY = "PageCurl.Black";
    String GRAY_KEY = "PageCurl.Gray";
    String LIGHTGRAY_KEY = "PageCurl.LightGray";
    String DARKGRAY_KEY = "PageCurl.DarkGray";
    String RED_KEY = "PageCurl.Red";
    String BLUE_KEY = "PageCurl.Blue";
    String GREEN_KEY = "PageCurl.Green";
    String YELLOW_KEY = "PageCurl.Yellow";
    String ORANGE_KEY = "PageCurl.Orange";
    String PINK_KEY = "PageCurl.Pink";
    String CYAN_KEY = "PageCurl.Cyan";
    String MAGENTA_KEY = "PageCurl.Magenta";

    /**
     * The array order fixes the combo-box indices, with index 0 as the transparent entry. The
     * array holds the same String objects as the fields above, which lets simpleStringToColor
     * compare by identity. It must stay declared after those fields.
     */
    String [] bgList = {TRANSPARENT_KEY, WHITE_KEY, BLACK_KEY, GRAY_KEY,
        LIGHTGRAY_KEY, DARKGRAY_KEY, RED_KEY, BLUE_KEY, GREEN_KEY, YELLOW_KEY,
        ORANGE_KEY, PINK_KEY, CYAN_KEY, MAGENTA_KEY};

    PageCurl filter;
    SimplePanel simplePanel;

    public PageCurlEditor(PageCurl filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel(this);
    }

    /**
     * Set while updatePanel or a listener is working, so listener callbacks during that time are
     * ignored.
     */
    boolean adjustingControls = false;

    static class SimplePanel extends JPanel {

        // UI
        LocalizedFloatSlider effectAmount;
        LocalizedFloatSlider effectsizeAmount;
        LocalizedComboBox optionsBox;
        LocalizedToggleButton ulButton;
        LocalizedToggleButton llButton;
        LocalizedToggleButton urButton;
        LocalizedToggleButton lrButton;

        ActionListener actionListener;
        ChangeListener changeListener;
        final PageCurlEditor editor;

        public void updatePanel() {
            editor.adjustingControls = true;

            effectAmount.setFloatValue(editor.filter.getAmount());
            effectsizeAmount.setFloatValue(editor.filter.getSize());
            // Each button is set from the filter's corner number, using the same numbering as the
            // action listener.
            int c = editor.filter.getCorner();
            ulButton.setSelected(c == 1);
            urButton.setSelected(c == 2);
            llButton.setSelected(c == 3);
            lrButton.setSelected(c == 4);
            // The filter's color is turned back into its key for the combo box. Any color that is
            // not one of the listed Color constants shows as the transparent entry.
            optionsBox.setSelectedItem(
                    editor.simpleColorToString(editor.filter.getColor()));

            editor.adjustingControls = false;
        }


        public SimplePanel(final PageCurlEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Drops events raised by updatePanel and nested events from this handler.
                    if (editor.adjustingControls) return;
                    editor.adjustingControls = true;

                    Object src = e.getSource();
                    boolean fireChanges = false;

                    // Clicking the corner that is already chosen finds it equal, so the corner is
                    // set again but no event fires.
                    if (src == ulButton) {
                        if (editor.filter.getCorner() != 1) {
                            fireChanges = true;
                        }
                        editor.filter.setCorner(1);
                    }
                    else if (src == urButton) {
                        if (editor.filter.getCorner() != 2) {
                            fireChanges = true;
                        }
                        editor.filter.setCorner(2);
                    }
                    else if (src == llButton) {
                        if (editor.filter.getCorner() != 3) {
                            fireChanges = true;
                        }
                        editor.filter.setCorner(3);
                    }
                    else if (src == lrButton) {
                        if (editor.filter.getCorner() != 4) {
                            fireChanges = true;
                        }
                        editor.filter.setCorner(4);
                    }
                    else if (src == optionsBox) {
                        // An index of -1 (nothing selected) or anything past the list becomes 0,
                        // the transparent entry, whose color is null.
                        int selected = optionsBox.getSelectedIndex();
                        if (selected < 0 || selected >=
                                editor.bgList.length) {
                            selected = 0;
                        }
                        Color selColor = editor.simpleStringToColor(
                            editor.bgList[selected]);
                        // Compared by reference: choosing Red when getColor returns that same
                        // Color.red instance fires nothing, and so does choosing transparent while
                        // the color is null.
                        if (editor.filter.getColor() != selColor) {
                            fireChanges = true;
                        }

                        editor.filter.setColor(selColor);
                    }

                    // The event's source is this anonymous listener object.
                    if (fireChanges) editor.fireChangeListener(
                        new ChangeEvent(this));

                    editor.adjustingControls = false;
                }
            };

            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (editor.adjustingControls) return;
                    editor.adjustingControls = true;
                    
                    Object src = e.getSource();
                    boolean fireChanges = false;

                    if (src == effectAmount) {
                        // The old amount is read before the setter. An unchanged value still calls
                        // the setter but leaves fireChanges false.
                        if (editor.filter.getAmount() !=
                                effectAmount.getFloatValue()) {
                            fireChanges = true;
                        }
                        editor.filter.setAmount(
                                effectAmount.getFloatValue());
                    }
                    else if (src == effectsizeAmount) {
                        if (editor.filter.getSize() !=
                                effectsizeAmount.getFloatValue()) {
                            fireChanges = true;
                        }
                        editor.filter.setSize(
                                effectsizeAmount.getFloatValue());
                    }

                    if (fireChanges) editor.fireChangeListener(new ChangeEvent(this));

                    editor.adjustingControls = false;
                }
            };

            JLabel label = new LocalizedLabel(editor.AMOUNTLABEL_KEY);
            // Non-opaque labels paint no background of their own behind the text.
            label.setOpaque(false);

            JLabel sizelabel = new LocalizedLabel(editor.SIZELABEL_KEY);
            sizelabel.setOpaque(false);

            JLabel cornerlabel = new LocalizedLabel(editor.CORNERLABEL_KEY);
            cornerlabel.setOpaque(false);

            JLabel bglabel = new LocalizedLabel(editor.BACKGROUND_KEY);
            bglabel.setOpaque(false);

            // The handler indexes bgList with this box's selected index, so the box is built from
            // the same array.
            optionsBox = new LocalizedComboBox(Strings.getDefaultStrings(),
                editor.BACKGROUND_KEY, editor.bgList);
            // Selected before the listener is attached, so this default does not run the handler
            // and overwrite the filter's color.
            optionsBox.setSelectedIndex(0);
            optionsBox.addActionListener(actionListener);

            effectAmount = new LocalizedFloatSlider(0.0f, 1.0f,
                editor.AMOUNT_TIP_KEY);
            effectAmount.addChangeListener(changeListener);

            effectsizeAmount = new LocalizedFloatSlider(0.0f, 1.0f,
                editor.SIZE_TIP_KEY);
            effectsizeAmount.addChangeListener(changeListener);

            // Zero rows with four columns puts the four buttons in one row, in the order they are
            // added below.
            JPanel edgecontrols = new JPanel(new GridLayout(0, 4));

            ulButton = new LocalizedToggleButton(ImageUtilities.getIcon(
                PageCurl.class.getResource("resources/pagecurl_ul.png")));
            ulButton.addActionListener(actionListener);
            // Upper left starts selected; this default, like the combo's, holds only until
            // updatePanel copies the filter's state.
            ulButton.setSelected(true);
            ulButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                    editor.UL_TIP_KEY));

            llButton = new LocalizedToggleButton(ImageUtilities.getIcon(
                PageCurl.class.getResource("resources/pagecurl_ll.png")));
            llButton.addActionListener(actionListener);
            llButton.setSelected(false);
            llButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                    editor.LL_TIP_KEY));

            urButton = new LocalizedToggleButton(ImageUtilities.getIcon(
                PageCurl.class.getResource("resources/pagecurl_ur.png")));
            urButton.addActionListener(actionListener);
            urButton.setSelected(false);
            urButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                    editor.UR_TIP_KEY));

            lrButton = new LocalizedToggleButton(ImageUtilities.getIcon(
                PageCurl.class.getResource("resources/pagecurl_lr.png")));
            lrButton.addActionListener(actionListener);
            lrButton.setSelected(false);
            lrButton.setToolTipText(new LocalizedString.Basic(Strings.getDefaultStrings(),
                    editor.LR_TIP_KEY));

            // The group keeps at most one corner button selected, so choosing one clears the
            // others.
            ButtonGroup group = new ButtonGroup();
            group.add(ulButton);
            group.add(llButton);
            group.add(urButton);
            group.add(lrButton);

            // Only the button look depends on the platform; every button uses the same action
            // handler.
            if (OSTricks.usingMac) {
                ulButton.setUI(new SquareButtonUI(ulButton, false, false));
                llButton.setUI(new SquareButtonUI(llButton, false, false));
                urButton.setUI(new SquareButtonUI(urButton, false, false));
                lrButton.setUI(new SquareButtonUI(lrButton, false, false));
            }
            else {
                ulButton.setUI(new RoundedXPButtonUI());
                llButton.setUI(new RoundedXPButtonUI());
                urButton.setUI(new RoundedXPButtonUI());
                lrButton.setUI(new RoundedXPButtonUI());
            }

            edgecontrols.add(ulButton);
            edgecontrols.add(llButton);
            edgecontrols.add(urButton);
            edgecontrols.add(lrButton);
            
            // Two columns: the four labels are stacked in column 0 first, then their controls fill
            // the same rows of column 1.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0f;
            c.weighty = 0.0f;
            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = PageCurlEditor.normalInsets;

            this.add(label, c);
            c.gridy++;
            this.add(sizelabel, c);
            c.gridy++;
            this.add(bglabel, c);
            c.gridy++;
            this.add(cornerlabel, c);

            c.gridy = 0;
            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0f;

            this.add(effectAmount, c);
            c.gridy++;
            this.add(effectsizeAmount, c);
            c.gridy++;
            this.add(optionsBox, c);
            c.gridy++;
            // The corner row keeps its preferred size instead of stretching across the column, and
            // is left-aligned by the WEST anchor.
            c.fill = GridBagConstraints.NONE;
            this.add(edgecontrols, c);

            c.gridy++;
            c.gridx = 0;
            c.weightx = 1.0f;
            c.weighty = 1.0f;
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            
            // This filler spans both columns and takes all spare height, so the rows stay at the
            // top.
            this.add(new JPanel(), c);
        }
    }

    public JPanel getPanel() {
        return simplePanel;
    }

    public void updatePanel() {
        simplePanel.updatePanel();
    }

    public void setImageFilter(ImageFilter filter) {
        if (filter instanceof PageCurl) {
            // Only the filter is swapped, and the panel shows the old values until updatePanel
            // runs. A null argument throws NullPointerException at getName.
            this.filter = (PageCurl) filter;
            super.filter = filter;
        }
        else {
            throw new IllegalArgumentException(
                "Trying to set an unknown ImageFilter: " + filter.getName());
        }

    }
    //translates a background key to its color; keys are compared by identity
    final Color simpleStringToColor(String sel) {
        // Matching by reference holds for entries of bgList and for equal string literals, which
        // Java interns. An equal string built at runtime falls through to the final null, the same
        // result as transparent.
        if (sel == TRANSPARENT_KEY) return null;
        if (sel == WHITE_KEY) return Color.white;
        if (sel == BLACK_KEY) return Color.black;
        if (sel == GRAY_KEY) return Color.gray;
        if (sel == LIGHTGRAY_KEY) return Color.lightGray;
        if (sel == DARKGRAY_KEY) return Color.darkGray;
        if (sel == RED_KEY) return Color.red;
        if (sel == BLUE_KEY) return Color.blue;
        if (sel == GREEN_KEY) return Color.green;
        if (sel == YELLOW_KEY) return Color.yellow;
        if (sel == ORANGE_KEY) return Color.orange;
        if (sel == PINK_KEY) return Color.pink;
        if (sel == CYAN_KEY) return Color.cyan;
        if (sel == MAGENTA_KEY) return Color.magenta;
        return null;
    }

    //and the other way around
    private String simpleColorToString(Color sel) {
        // Besides null, any Color that is not one of these exact constant instances, such as new
        // Color(255, 0, 0), maps back to the transparent key.
        if (sel == null) return TRANSPARENT_KEY;
        if (sel == Color.white) return WHITE_KEY;
        if (sel == Color.black) return BLACK_KEY;
        if (sel == Color.gray) return GRAY_KEY;
        if (sel == Color.lightGray) return LIGHTGRAY_KEY;
        if (sel == Color.darkGray) return DARKGRAY_KEY;
        if (sel == Color.red) return RED_KEY;
        if (sel == Color.blue) return BLUE_KEY;
        if (sel == Color.green) return GREEN_KEY;
        if (sel == Color.yellow) return YELLOW_KEY;
        if (sel == Color.orange) return ORANGE_KEY;
        if (sel == Color.pink) return PINK_KEY;
        if (sel == Color.cyan) return CYAN_KEY;
        if (sel == Color.magenta) return MAGENTA_KEY;
        return TRANSPARENT_KEY;
    }
}
