package com.t4l.animation.export;

import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Lets a transition of any TransitionRenderer be used where a com.bric transition is expected.
 * Each paint is a complete run of the transition through TransitionManager.
 */
public class BricTransitionWrapper implements com.bric.image.transition.Transition {
	Transition transition;
	TransitionOption option;

	public BricTransitionWrapper(Transition transition, TransitionOption option) {
		this.transition = transition;
		this.option = option;
	}

	public void paint(Graphics2D g, BufferedImage frameA, BufferedImage frameB, float progress) {
		Dimension d = new Dimension(frameA.getWidth(), frameA.getHeight());
		TransitionManager.prepareTransition(transition, option, d);
		try {
			TransitionManager.paintTransition(g, frameA, frameB, transition, option, progress, true);
		} finally {
			TransitionManager.finishedTransition(transition, option, d);
		}
	}
}
