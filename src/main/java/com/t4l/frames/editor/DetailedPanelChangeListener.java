package com.t4l.frames.editor;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Applies the sliders and the angle panel of FRShadowEditor's live detailed panel as they move.
 * Changes made while the panel loads, and all changes in the dialog panel, are ignored. The
 * editor's event key, renewed on each press, joins one drag into one undo step.
 */
final class DetailedPanelChangeListener implements ChangeListener {

	final FRShadowEditor.DetailedPanel panel;

	DetailedPanelChangeListener(FRShadowEditor.DetailedPanel panel) {
		this.panel = panel;
	}

	public void stateChanged(final ChangeEvent e) {
		if (panel.adjustingControls > 0 || !panel.liveInteraction)
			return;

		// Deferred, so the key set by the press that started this change is already in place.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Object src = e.getSource();
				FRShadowEditor editor = panel.editor;
				if (src == panel.diffusionSlider) {
					// the slider's 0..100 is a blur of 0..25, as in load and save
					editor.setShadowDiffusion(panel.diffusionSlider.getValue() * 25.0f / 100.0f, editor.eventKey);
				} else if (src == panel.anglePanel) {
					editor.setShadowPosition(panel.anglePanel.getDisplacement() * 50.0f,
						panel.anglePanel.getAngle(), editor.eventKey);
				} else if (src == panel.transparencySlider) {
					editor.setShadowAlpha(panel.transparencySlider.getValue() / 100.0f, editor.eventKey);
				}
			}
		});
	}
}
