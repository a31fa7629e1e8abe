/*
 * Turns bold, italic and underline toggles into the editor's matching setters, applied to all font
 * holders, and treats any other source as the font combo box. Events raised while adjustingValues
 * is true, as during updatePanel, are ignored.
 */
package com.t4l.editor.gui;

import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SimplePanelItemListener implements ItemListener {

	final BasicFontEditor.SimplePanel panel;
	SimplePanelItemListener(BasicFontEditor.SimplePanel panel) {
		this.panel = panel;
	}

	public void itemStateChanged(ItemEvent e) {
		if (panel.editor.adjustingValues)
			return;
		if (e.getSource() == panel.boldButton) {
			boolean b = panel.boldButton.isSelected();
			panel.editor.setFontBold(panel.editor.getHasFonts(), b);
		}
		else if (e.getSource() == panel.italicButton){
			boolean b = panel.italicButton.isSelected();
			panel.editor.setFontItalic(panel.editor.getHasFonts(), b);
		}
		else if (e.getSource() == panel.underlineButton){
			boolean b = panel.underlineButton
					.isSelected();
			panel.editor.setFontUnderline(panel.editor.getHasFonts(),
					b);
		}
		else{
			// Restyles the combo box in the chosen family, applies that family with the current
			// eventKey, then gives focus back to the canvas content panel when one exists.
			panel.editor.setComboBoxFont(panel.comboBox);
			String s = panel.comboBox.getSelectedItem().toString();
			panel.editor.setFontFamily(panel.editor.getHasFonts(), s,
					panel.editor.eventKey);
			VisualCanvasPanel vcp = panel.editor.f
					.getVisualCanvasPanel();
			if (vcp != null)
				vcp.getContentPanel().requestFocus();
		}
	}
}
