package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Paints one or more transitions between two images. TransitionManager registers each renderer
 * under the transitions it reports and hands every request for a transition to its renderer.
 */
public interface TransitionRenderer {

	/**
	 * Returns the transitions this renderer paints.
	 */
	public Transition[] getTransitions(boolean includeRasterTransitions);

	/**
	 * Returns how fast the transition paints: 0 is fast, 1 is slower and 2 is slowest.
	 */
	public int getEstimatedPerformance(Transition transition, TransitionOption options);

	/**
	 * Returns whether every frame of the transition is opaque.
	 */
	public boolean isOpaque(Transition transition, TransitionOption options);

	/**
	 * Called before the first frame of a run is painted.
	 */
	public void prepareTransition(Transition transition, TransitionOption options, Dimension screenSize);

	/**
	 * Paints the state between the two images at the given progress (0 to 1) and returns the
	 * area that changed.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage oldImage, BufferedImage newImage, Transition transition, TransitionOption options, float progress, boolean forceRepaintEntireScreen);

	public Rectangle paintTransition(Graphics2D g, Paintable oldImage, Paintable newImage, Transition transition, TransitionOption options, float progress, boolean forceRepaintEntireScreen);

	/**
	 * Called after the last frame of a run is painted.
	 */
	public void finishedTransition(Transition transition, TransitionOption options, Dimension screenSize);
}
