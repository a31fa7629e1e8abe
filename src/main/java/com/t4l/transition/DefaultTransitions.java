/*
 * Renders the single "none" transition as a cut. Every paint draws only the new image, whatever
 * the progress, and reports the new image's full bounds as the changed area. The prepare and
 * finish steps keep no state, so the renderer can be shared between runs. NoOption is the shared
 * option for transitions that have none.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * The "none" transition: a cut that shows the new image at once. NoOption stands for a
 * transition that has no options.
 */
public class DefaultTransitions implements TransitionRenderer {
	public static final Transition NoTransition = new Transition(Strings.getDefaultStrings(), "none", null);
	public static final TransitionOption NoOption = new TransitionOption(Strings.getDefaultStrings(), "TransitionsOptionsNone");

	public Transition[] getTransitions(boolean includeRasterTransitions) {
		return new Transition[] { NoTransition };
	}

	/**
	 * 0 is the fastest value on the renderer's 0-to-2 scale.
	 */
	public int getEstimatedPerformance(Transition transition, TransitionOption options) {
		return 0;
	}

	public boolean isOpaque(Transition transition, TransitionOption options) {
		return true;
	}

	public void prepareTransition(Transition transition, TransitionOption options, Dimension screenSize) {
	}

	/**
	 * The old image and the progress are ignored. Even at progress 0 the whole new image is drawn.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage oldImage, BufferedImage newImage, Transition transition, TransitionOption options, float progress, boolean forceRepaintEntireScreen) {
		g.drawImage(newImage, 0, 0, null);
		return new Rectangle(0, 0, newImage.getWidth(), newImage.getHeight());
	}

	public Rectangle paintTransition(Graphics2D g, Paintable oldImage, Paintable newImage, Transition transition, TransitionOption options, float progress, boolean forceRepaintEntireScreen) {
		// Painting through a copy keeps any transform or clip that the Paintable sets from
		// reaching the caller's g. The copy is then disposed.
		Graphics2D g2 = (Graphics2D) g.create();
		newImage.paint(g2, true);
		g2.dispose();
		return new Rectangle(0, 0, newImage.getWidth(), newImage.getHeight());
	}

	public void finishedTransition(Transition transition, TransitionOption options, Dimension screenSize) {
	}
}
