/*
 * When OK is pressed, copies the VR dialog's choices into its adjuster, saves them as roaming
 * preferences, and then hides the dialog.
 */
package com.t4l.qt;

import com.t4l.prefs.PreferenceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class QTVRAdjusterOkListener implements ActionListener {
	final QTVRAdjuster.VRDialog dialog;

	QTVRAdjusterOkListener(QTVRAdjuster.VRDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent event) {
		try {
			// The loop count is parsed from the combo box text; a value that does not parse is
			// ignored and the previous loopCount is kept.
			dialog.adjuster.loopCount = new Integer(dialog.loopCount.getSelectedItem().toString());
		} catch (Exception e) {
		}
		dialog.adjuster.fps = dialog.fpsSlider.getValue();
		dialog.adjuster.startingAngle = dialog.angleSlider.getValue();
		// The period slider value is multiplied by 60 both for the adjuster and for the stored
		// preference; e.g. slider 2 gives 120.
		dialog.adjuster.period = (dialog.periodSlider.getValue() * 60);
		if (dialog.rightButton.isSelected()) {
			// A right-hand direction maps to multiplier -1, otherwise 1; the raw selection is also
			// saved below.
			dialog.adjuster.multiplier = -1;
		} else {
			dialog.adjuster.multiplier = 1;
		}
		
		PreferenceManager.roaming.setBoolean("com.qt.QTVRAdjuster.directionIsRight", dialog.rightButton.isSelected());
		PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.periodValue", dialog.periodSlider.getValue() * 60);
		PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.angleValue", dialog.angleSlider.getValue());
		PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.fpsValue", dialog.fpsSlider.getValue());
		dialog.hide();
	}
}
