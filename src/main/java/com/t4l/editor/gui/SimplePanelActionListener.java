/*
 * Dispatches clicks on the larger and smaller size buttons to increaseFontSize and
 * decreaseFontSize, holding adjustingValues true during the call so the slider's change listener
 * ignores any slider update made meanwhile.
 */
package com.t4l.editor.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SimplePanelActionListener implements ActionListener{
	
	final BasicFontEditor.SimplePanel panel;
	SimplePanelActionListener(BasicFontEditor.SimplePanel panel){
		this.panel = panel;
	}
	public void actionPerformed(ActionEvent e) {
		panel.editor.adjustingValues = true;
		if (e.getSource() == panel.embiggenButton)
			panel.editor.increaseFontSize();
		else if (e.getSource() == panel.emsmallenButton)
			panel.editor.decreaseFontSize();
		panel.editor.adjustingValues = false;
	}
}
