/*
 * Provides an opacity slider for the leading selection. The slider runs from 0 to 100 and maps to
 * alpha as value/100. Moving it writes the alpha straight to the leading object when that object
 * implements HasTransparency, then asks the document manager to refresh. updatePanel copies the
 * object's alpha back to the slider under the adjustingControls guard, so this sync does not write
 * back. Groups that the ungroup editor accepts are refused here.
 */
package com.t4l.wb.editor;

import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TransparencyEditor;
import com.t4l.i18n.Localizable;
import com.t4l.swing.BetterSlider;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBTransparencyEditor extends TransparencyEditor {
	DocumentManager docManager;
	SelectionModel selectionModel;
    JLabel label = new JLabel();
	/**
	 * Last mouse press or key press on the slider; a key release sets it to null, a mouse release
	 * leaves it set.
	 */
	Object eventKey;

	public WBTransparencyEditor(ApplicationFrame f) {
		super(f.getSelectionModel(), f.getDocumentManager());
		docManager = f.getDocumentManager();
		selectionModel = f.getSelectionModel();
	}

	@Override
	public boolean acceptsObject(Object obj) {
		// Objects the ungroup editor accepts are refused even when the base transparency editor
		// would take them.
		if (WBUngroupEditor.accepts(obj)) return false;
		return super.acceptsObject(obj);
	}

    /**
     * Pressing the mouse or a key on the slider starts a new eventKey; a key release ends it.
     */
    MouseListener eventKeyMouseListener = new MouseListener() {
		public void mouseClicked(MouseEvent e) { }
		public void mouseEntered(MouseEvent e) { }
		public void mouseExited(MouseEvent e) { }
		public void mousePressed(MouseEvent e) {
			eventKey = e;
		}
		public void mouseReleased(MouseEvent e) { }
    };

    KeyListener eventKeyKeyListener = new KeyListener() {
		public void keyTyped(KeyEvent e) { }
		public void keyPressed(KeyEvent e) {
			eventKey = e;
		}
		public void keyReleased(KeyEvent e) {
			eventKey = null;
		}
    };

    /**
     * Lays out the owner's shared label in column 0 and the slider in column 1, where the slider
     * stretches to fill the row.
     */
    static class SimplePanel extends JPanel implements Localizable {
    	boolean adjustingControls;
    	JSlider slider;
    	ChangeListener changeListener;
    	final WBTransparencyEditor owner;

    	public void updateLocale(Locale l) {
			owner.label.setText(Strings.getDefaultStrings().getString("OPACITY_LABEL"));
    	}

		public SimplePanel(WBTransparencyEditor editor) {
			super(new GridBagLayout());
			this.owner = editor;
			adjustingControls = false;
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Set while updatePanel moves the slider in code; without this check that sync
					// would write the same alpha back and trigger a second refresh.
					if (adjustingControls) return;
					Object leading = owner.selectionModel.getLeadingSelection();
					if (leading != null && leading instanceof HasTransparency) {
						int val = slider.getValue();
						// For example, slider value 37 gives alpha 0.37.
						float newAlpha = val/100f;
						((HasTransparency)leading).setAlpha(newAlpha);
						owner.docManager.updateUI();
					}
				}
			};
			editor.label.setText(Strings.getDefaultStrings().getString("OPACITY_LABEL"));
	    	GridBagConstraints c = new GridBagConstraints();
	    	c.fill = GridBagConstraints.NONE;
	    	c.gridx = 0;
	    	c.gridy = 0;
	    	c.weightx = 0.0;
	    	c.weighty = 1.0;
	    	c.insets = normalInsets;
			add(editor.label, c);
	    	c.insets = new Insets(0, 5, 0, 0);
	        c.gridx++;
	    	c.fill = GridBagConstraints.BOTH;
	    	slider = new BetterSlider(0, 100);
 	    	slider.addMouseListener(editor.eventKeyMouseListener);
 	   		slider.addKeyListener(editor.eventKeyKeyListener);
	    	// The preferred width is forced down to 40 so the slider asks for little space, while
	    	// weightx 1.0 lets it grow into whatever room the row has.
	    	Dimension d = slider.getPreferredSize();
	    	d.width = 40;
	    	slider.setPreferredSize(d);
	    	c.weightx = 1.0;
	    	add(slider, c);
	    	slider.addChangeListener(changeListener);
		}

		public void updatePanel() {
			adjustingControls = true;
			Object leading = owner.selectionModel.getLeadingSelection();
			// When the leading object has no transparency, the slider keeps its previous value.
			if (leading != null && leading instanceof HasTransparency) {
				float alpha = ((HasTransparency)leading).getAlpha();
				// Rounds to the nearest step: alpha 0.374 gives 37.4 + 0.5 = 37.9, truncated to
				// 37, while 0.375 gives 38.
				slider.setValue((int)(alpha*100f+0.5));
			}
			adjustingControls = false;
		}
    }

	/**
	 * Field initializers run in textual order, so label and both listeners already exist here.
	 * selectionModel and docManager are not yet set, because the constructor body assigns them
	 * afterwards; the panel reads them only later, from its listener and updatePanel.
	 */
	SimplePanel simplePanel = new SimplePanel(this);

	@Override
	public JPanel getPanel() {
		return simplePanel;
	}

	@Override
	public void updatePanel() {
		simplePanel.updatePanel();
	}

}
