package com.t4l.frames.editor;

import com.t4l.awt.MiscAWT;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Handles the on/off buttons and the global check box of FRShadowEditor's detailed panel. The
 * other controls follow the on button at once, even while the panel loads; the shadow itself is
 * changed only by the user, and only in the live panel (the dialog panel saves on OK).
 */
final class DetailedPanelItemListener implements ItemListener {

	final FRShadowEditor.DetailedPanel panel;

	DetailedPanelItemListener(FRShadowEditor.DetailedPanel panel) {
		this.panel = panel;
	}

	public void itemStateChanged(ItemEvent e) {
		boolean enabled = panel.onButton.isSelected();
		MiscAWT.setEnabled(panel, enabled, new Component[] { panel.onButton, panel.offButton, panel.onLabel });

		if (panel.adjustingControls > 0 || !panel.liveInteraction)
			return;

		FRShadowEditor editor = panel.editor;
		// The on and off buttons share a ButtonGroup, so only the on button's events are acted
		// on; that covers both directions once.
		if (e.getSource() == panel.onButton) {
			editor.setShadowActive(enabled);
		} else if (e.getSource() == panel.globalCheckbox) {
			editor.setShadow(panel.globalCheckbox.isSelected(), true,
				editor.getShadowAlpha(), editor.getShadowDiffusion(), editor.getShadowColor(),
				editor.getShadowTheta(), editor.getShadowOffset(), null);
		}
	}
}
