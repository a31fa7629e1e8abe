/*
 * Marks the adjuster's VR dialog as cancelled and hides it when Cancel is pressed.
 */
package com.t4l.qt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class QTVRAdjusterCancelListener implements ActionListener {
	final QTVRAdjuster.VRDialog dialog;

	QTVRAdjusterCancelListener(QTVRAdjuster.VRDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent event) {
		dialog.cancelled = true;
		dialog.hide();
	}
}
