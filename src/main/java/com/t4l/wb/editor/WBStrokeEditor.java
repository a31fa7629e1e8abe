/*
 * Edits an object's stroke through a compact panel with an on/off checkbox, a colour well and a
 * width slider, and adds an extract-stroke item to the object menu. SimplePanel.load copies the
 * editor's current stroke into the controls, and the controls' listeners write changes back
 * through the editor. The adjustingControls flag keeps those listeners quiet while load sets the
 * controls. Width and paint edits carry eventKey, which mouse presses on the slider or well
 * replace. In share mode the width row and the menu item are left out, and tables and groups are
 * never accepted.
 */
package com.t4l.wb.editor;

import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.StrokeEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ColorWell;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualTable;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class WBStrokeEditor extends StrokeEditor {
    DisplaysPanels displayer;
    /**
     * Holds the last MouseEvent pressed on the slider or colour well and is passed as the key of
     * each width or paint edit; it stays null until the first press.
     */
    Object eventKey;

    DocumentManager docManager;
    SelectionModel selectionModel;
    
   
    /**
     * Pressing the colour well or slider starts a new eventKey, so the edits of one drag form one
     * undo step.
     */
    MouseListener eventKeyMouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent me) {
            eventKey = me;
        }
    };

    @SuppressWarnings("serial")
    public static class SimplePanel extends JPanel  implements Localizable { 
        /**
         * True only while load() is writing values into the controls, so the change and action
         * listeners ignore those programmatic updates instead of writing them back.
         */
        boolean adjustingControls;
        JCheckBox checkbox;
        JLabel sliderLabel;
        ColorWell colorWell;
        FloatSlider slider;
   
        ChangeListener changeListener;
        ActionListener actionListener;
        final WBStrokeEditor strokeEditor;

        public void load() {
            adjustingControls = true;
            boolean active;

            active = strokeEditor.isStrokeActive();

            checkbox.setSelected(active);
            // The panel's controls are enabled or disabled to match whether the stroke is on, and
            // the checkbox itself is passed in separately.
            MiscAWT.setEnabled(this, active, new Component[] { checkbox });

            Paint p = strokeEditor.getStrokePaint();
            // Each load resets the slider's preferred width to 50, replacing the 40 set in the
            // constructor.
            Dimension d = slider.getPreferredSize();
            d.width = 50;
            slider.setPreferredSize(d);

            // Only a plain Color can be shown in the well; any other Paint hides the well rather
            // than showing a wrong colour.
            if (p instanceof java.awt.Color) {
                colorWell.setColor((Color) p);
                colorWell.setVisible(true);
                
            } else {
                colorWell.setVisible(false);
            }

            float width = strokeEditor.getStrokeWidth();
            slider.setFloatValueSafely(width);
            adjustingControls = false;
            
          
    
      
        }
        
        public void updateLocale(Locale l) {
        	// Reaches into the owning editor's extract menu item, so localizing the panel also
        	// retitles that menu item.
        	strokeEditor.extractStroke.setText(Strings.getDefaultStrings().get("STROKE_EXTRACT_MENU"));
        	
        	//Update GUI items from Strings.java
        	checkbox.setText(Strings.getDefaultStrings().get("STROKE_LABEL"));
        	
        	sliderLabel.setText(Strings.getDefaultStrings().get("STROKE_WIDTH_LABEL"));
          
        }

        @SuppressWarnings("deprecation")
        public SimplePanel(WBStrokeEditor editor) {
            super(new GridBagLayout());

            strokeEditor = editor;
            adjustingControls = false;

            checkbox = new JCheckBox(Strings.getDefaultStrings().get("STROKE_LABEL"));
            sliderLabel = new JLabel(Strings.getDefaultStrings().get("STROKE_WIDTH_LABEL"));
            colorWell = new ColorWell(Color.black);
            // The slider's range is 0.2 to 20, so stroke widths set through it stay within those
            // bounds.
            slider = new FloatSlider(0.2f, 20f);

            changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if (adjustingControls) {
                        return;
                    }
                    float width = slider.getFloatValue();
                    // Each slider change writes the width at once, keyed by the current eventKey
                    // so a whole drag counts as one edit.
                    strokeEditor.setStrokeWidth(width, strokeEditor.eventKey);
                }
            };

            actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (adjustingControls) {
                        return;
                    }

                    // Both the checkbox and the colour well end up here, so a colour pick also
                    // re-applies the checkbox state.
                    boolean strokeActive = checkbox.isSelected();
                    strokeEditor.setStrokeActive(strokeActive);

                    // Paint is written only while the stroke is on; with the checkbox cleared,
                    // only the inactive flag is sent.
                    if (strokeActive == true) {
                        Paint newPaint = colorWell.getColor();
                        strokeEditor.setStrokePaint(newPaint, strokeEditor.eventKey);

                    }

                    // Reloading re-reads the editor, so the enabled state and well visibility
                    // follow whatever the editor now reports.
                    load();
                }
            };

            checkbox.setFont(preferedFont);
            sliderLabel.setFont(preferedFont);
            colorWell.addMouseListener(editor.eventKeyMouseListener);
            slider.addMouseListener(editor.eventKeyMouseListener);

            GridBagConstraints c = new GridBagConstraints();

            c.anchor = GridBagConstraints.WEST;
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets = normalInsets;
            c.gridwidth = GridBagConstraints.REMAINDER;
            // The first row ends up with zero insets, no horizontal weight and the full width of
            // the grid.
            c.insets = new Insets(0, 0, 0, 0);
            c.weightx = 0.0;
            // A nested panel holds the checkbox and colour well side by side on the first row.
            JPanel row1 = new JPanel(new GridBagLayout());
            add(row1, c);

            // Share mode replaces the width label and slider with one empty panel spanning two
            // columns, so the row still takes space but offers no width control.
            if (!((WebBlenderFrame) editor.frame).isShareMode()) {
                c.gridwidth = 1;
                c.gridy++;
                c.gridx = 0;
                c.anchor = GridBagConstraints.WEST;
                c.insets = indentInsets;
                add(sliderLabel, c);

                c.gridx++;

                c.anchor = GridBagConstraints.WEST;
                c.fill = GridBagConstraints.HORIZONTAL;

                c.gridwidth = 1;
                c.insets = normalInsets;
                c.weightx = 1;
                add(slider, c);
            } else {
                c.gridwidth = 2;
                c.gridy++;
                c.gridx = 0;
                c.anchor = GridBagConstraints.WEST;
                c.insets = indentInsets;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.weightx = 1;

                add(new JPanel(), c);
            }

            // Listeners are attached only after every component exists, so nothing fires while the
            // layout is still being built.
            slider.addChangeListener(changeListener);
            colorWell.addActionListener(actionListener);
            checkbox.addActionListener(actionListener);

            Dimension d = slider.getPreferredSize();
            d.width = 40;
            slider.setPreferredSize(d);

            // The constraints are reset here because they are now used for row1's own grid, where
            // the checkbox and well sit in columns 0 and 1.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.weighty = 0.0;
            c.insets = normalInsets;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.gridwidth = 1;
            row1.add(checkbox, c);
            c.gridx++;
            row1.add(colorWell, c);
       

        }
    }

    ActionListener menuItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();

            // Only the extract item is handled; events from any other source do nothing.
            if (src == extractStroke) {
                extractStroke();
            }
        }
    };

    SimplePanel simplePanel;
    /**
     * Created at field initialization, before the constructor body, which attaches
     * menuItemListener to it; SimplePanel.updateLocale also sets its text.
     */
    LocalizedMenuItem extractStroke = new LocalizedMenuItem(Strings.getDefaultStrings(),"STROKE_EXTRACT_MENU");
    
    ApplicationFrame frame;

    public WBStrokeEditor(ApplicationFrame f, DisplaysPanels displayer) {
        super(f.getSelectionModel(), f.getDocumentManager(), displayer);

        frame = f;
        selectionModel = f.getSelectionModel();
        this.displayer = displayer;
        docManager = f.getDocumentManager();
       
        extractStroke.addActionListener(menuItemListener);
        // Built last because SimplePanel's constructor reads editor.frame and the eventKey
        // listener, which must already be set.
        simplePanel = new SimplePanel(this);

    }
    

    /**
     * Add a corresponding menu item.
     */
    public void updateObjectMenu(JMenu objectMenu) {
        // The extract item is added only when the editor would show and the frame is not in share
        // mode.
        if (shouldShow() && (!((WebBlenderFrame) frame).isShareMode())) {
            objectMenu.add(extractStroke);
        }    	
    }
    
    
       /**
     * Important to localize the menu items in the editor.
     * @param l
     */
    public void updateEditorLocale(Locale l) {
        extractStroke.updateLocale(l); 
      
    } 
    

    public boolean acceptsObject(Object obj) {
       
        // Tables are refused before the superclass check, so table borders are never edited by
        // this editor.
        if (obj instanceof VisualTable) {
            return false;
        }

        //Group no stroke border for localize selection.
        if (obj instanceof VisualGroup) {
            return false;
        }
        
        return super.acceptsObject(obj);
    }

    public void updatePanel() {
        // updatePanel returns early until the constructor has built simplePanel.
        if (simplePanel == null) {
            return;
        }

        simplePanel.load();

        // A leading selection that implements HasMultipleStrokes counts as a group. For example, a
        // single shape with an active stroke enables extraction, while a group or an inactive
        // stroke disables it.
        boolean isGroup = (selectionModel.getLeadingSelection() instanceof HasMultipleStrokes);

        extractStroke.setEnabled(isStrokeActive() && (!isGroup));
    }

    public JPanel getPanel() {
        return (simplePanel);
    }

}
