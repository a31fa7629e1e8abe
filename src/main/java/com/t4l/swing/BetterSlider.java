/*
 * A JSlider in which each constructor installs one extra mouse listener. On an enabled left press,
 * that listener asks the BasicSliderUI to turn the press position into a slider value and sets
 * that value directly.
 */
package com.t4l.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A JSlider whose thumb jumps to the point where the track is clicked,
 * instead of stepping towards it a block at a time.
 */
public class BetterSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	public BetterSlider() {
		super();
		installJumpListener();
	}

	public BetterSlider(BoundedRangeModel brm) {
		super(brm);
		installJumpListener();
	}

	public BetterSlider(int orientation) {
		super(orientation);
		installJumpListener();
	}

	public BetterSlider(int min, int max) {
		super(min, max);
		installJumpListener();
	}

	public BetterSlider(int min, int max, int value) {
		super(min, max, value);
		installJumpListener();
	}

	public BetterSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
		installJumpListener();
	}

	private void installJumpListener() {
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled() || !SwingUtilities.isLeftMouseButton(e)) return;
				// Only BasicSliderUI offers valueForXPosition and valueForYPosition, so sliders
				// with other UIs keep their usual click behaviour.
				if (!(getUI() instanceof BasicSliderUI)) return;
				BasicSliderUI ui = (BasicSliderUI)getUI();
				// x is read for horizontal sliders and y for vertical ones; the UI maps that pixel
				// along the track to a slider value.
				int value = (getOrientation() == HORIZONTAL) ? ui.valueForXPosition(e.getX())
						: ui.valueForYPosition(e.getY());
				setValue(value);
			}
		});
	}
}
