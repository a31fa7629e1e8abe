/*
 * Wraps a JComboBox of strings, with an optional JLabel, so it can be laid out in a GridBagLayout
 * panel and watched through item listeners. Selection changes reach the combo box's own
 * ItemListener, which forwards each ItemEvent to every listener registered through addListener.
 * addToPanel places the label and box into a caller's panel in the next row or column, and
 * getPanel builds a standalone panel the same way. The nested renderer class is a JLabel that
 * colours list cells by selection state.
 */
package com.t4l.editor.widgets;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class PulldownMenuWidget implements Widgets {
    public static int INT_SLIDER = 0;
    public static int FLOAT_SLIDER = 1;

    java.util.Vector listeners = new java.util.Vector();
    int type;
    String label;
    String[] items;
    JLabel jlabel;
    JComboBox comboBox;

    /**
     * A null items array becomes an empty one, so the combo box starts with no entries instead of
     * failing on construction.
     */
    public PulldownMenuWidget(String label,String[] items) {
        this.label = label;
        if (items == null) items = new String[0];
        this.items = items;
        jlabel = new JLabel(label);
        comboBox = new JComboBox(items);
        comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                fireListener(e);
            }
        });
    }
    /**
     * Moves c to the next cell before adding. For X_AXIS, gridx goes up by one and gridy resets to
     * 0; otherwise gridx resets to 0 and gridy goes up by one. With a label, the label takes that
     * cell and the combo box the cell to its right, stretching horizontally; without one, the box
     * spans two columns. Afterwards the layout fields are restored from the clone, but gridx and
     * gridy stay advanced, so repeated calls with the same c stack widgets in order.
     */
    public void addToPanel(JPanel panel,GridBagConstraints c,int orientation) {
        // GridBagConstraints.clone gives the clone its own Insets, so the change to c.insets.left
        // below can be undone by putting the clone's insets back.
        GridBagConstraints cln = (GridBagConstraints) c.clone();
        if (orientation==BoxLayout.X_AXIS) {
            c.gridx++;
            c.gridy = 0;
        } else {
            c.gridx = 0;
            c.gridy++;
        }

        c.fill = GridBagConstraints.NONE;
        c.gridwidth  = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.WEST;

        if (label!=null) {
            panel.add(jlabel, c);
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            // Six pixels of left inset separate the combo box from its label.
            c.insets.left = 6;
            c.weightx = 1.0;
            c.gridx++;
            panel.add(comboBox, c);
        } else {
            c.anchor =GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridheight = 1;
            c.gridwidth = 2;
            c.ipadx = 0;
            c.ipady = 0;
            c.weightx = 1.0;
            c.weighty = 0.0;
            panel.add(comboBox, c);
        }

        c.insets    = cln.insets;
        c.fill      = cln.fill;
        c.gridwidth = cln.gridwidth;
        c.gridheight= cln.gridheight;
        c.weightx   = cln.weightx;
        c.weighty   = cln.weighty;
        c.anchor    = cln.anchor;

        cln         = null;
    }
    /**
     * Starting from cell (0,0) with Y_AXIS, addToPanel moves to row 1. The label lands at (0,1)
     * and the combo box at (1,1), or the box alone spans columns 0 and 1 when there is no label.
     */
    public JPanel getPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx   = 0.0;
        c.weighty   = 0.0;
        c.gridwidth = 1;
        c.gridheight= 1;

        addToPanel(panel, c, BoxLayout.Y_AXIS);
        return panel;

    }
    public Object getSelectedItem() {
       return comboBox.getSelectedItem();
    }

    public void setSelectedItem(Object o) {
        comboBox.setSelectedItem(o);
    }
    /**
     * Listeners are held as Objects, but fireListener casts each one to ItemListener, so anything
     * else added here throws ClassCastException on the next selection change.
     */
    public void addListener(Object l) {
        listeners.add(l);
    }
    public void removeListener(Object l) {
        if (listeners==null) return;
        listeners.remove(l);
    }
    /**
     * Expects an ItemEvent. Listeners are called in the order they were added, on whatever thread
     * delivered the combo box's event.
     */
    public void fireListener(Object l) {
        if (listeners==null) return;
        for (int i=0; i < listeners.size(); i++) {
            ((java.awt.event.ItemListener)listeners.elementAt(i)).itemStateChanged((ItemEvent)l);
        }

    }
    /**
     * Hides or shows both the label and the box together.
     */
    public void setVisible(boolean b) {
        jlabel.setVisible(b);
        comboBox.setVisible(b);

    }

    /**
     * deriveFont with a float changes only the point size, keeping the current face and style.
     */
    public void setListFontSize(float s) {


        comboBox.setFont(comboBox.getFont().deriveFont(s));
    }
    /**
     * Switches between the list's selection colours and its normal colours for each cell; it is
     * made opaque so the background colour it sets is actually painted.
     */
    static class ComboBoxRenderer extends JLabel implements  ListCellRenderer {
        final PulldownMenuWidget owner;
        public ComboBoxRenderer(PulldownMenuWidget owner) {
            this.owner = owner;

            setOpaque(true);
            setHorizontalAlignment(CENTER);
            setVerticalAlignment(CENTER);
        }

        public Component getListCellRendererComponent(
                                           JList list,
                                           Object value,
                                           int index,
                                           boolean isSelected,
                                           boolean cellHasFocus) {
            ((Integer)value).intValue();

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            return this;
        }

        //Set an italic font and the given text.
        protected void setUhOhText(String uhOhText, Font normalFont) {
            // The italic font is derived from the first normalFont passed in and reused on later
            // calls, even if a different normalFont is given then.
            if (uhOhFont==null) { //lazily create this font
                uhOhFont = normalFont.deriveFont(Font.ITALIC);
            }
            setFont(uhOhFont);
            setText(uhOhText);
        }

        private Font uhOhFont;
    }
    public JComboBox getComboBox() {
        return comboBox;
    }
    public Font getFont() {
        return comboBox.getFont();
    }
    public void setFont(Font font) {
        comboBox.setFont(font);
    }
    public void setSelectedIndex(int i) {
        comboBox.setSelectedIndex(i);
    }
}
