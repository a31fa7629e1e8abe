/*
 * Hides the inherited flip editor in capture mode and otherwise uses the inherited visibility
 * test.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.frames.FRWindow;

public class FRFlipEditor extends BasicFlipEditor {

	private FRWindow frame;
	public FRFlipEditor(FRWindow f) {
		super(f);
		frame = f;
	}

	public boolean shouldShow() {
		if (frame.isCaptureMode())
			return false;

		return super.shouldShow();
	}
}
