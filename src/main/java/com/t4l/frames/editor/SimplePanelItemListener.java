package com.t4l.frames.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Turns the shadow on or off from the check box of FRShadowEditor's compact panel. Changes made
 * while the panel loads are ignored.
 */
final class SimplePanelItemListener implements ItemListener {

	final FRShadowEditor.SimplePanel panel;

	SimplePanelItemListener(FRShadowEditor.SimplePanel panel) {
		this.panel = panel;
	}

	public void itemStateChanged(ItemEvent e) {
		if (panel.adjustingControls)
			return;
		panel.editor.setShadowActive(panel.shadowButton.isSelected());
	}
}
