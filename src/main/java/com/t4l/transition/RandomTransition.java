/*
 * Offers one "Random" entry that stands in for a randomly chosen real transition. Each
 * prepareTransition picks a transition from TransitionManager, excluding "Random" and the previous
 * pick's name, plus a random option if it has any. Painting, opacity and finishing are then
 * forwarded to TransitionManager with that pick. The pick lives in instance fields, while
 * lastUsedName is static and shared by all instances. Painting prepares on its own if nothing has
 * been picked yet, but isOpaque throws until a pick exists.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class RandomTransition implements com.t4l.transition.TransitionRenderer {
	public static final String RANDOM_NAME = "Random";

	public boolean isOpaque(Transition transition, TransitionOption options) {
		// The arguments are ignored. The answer depends on the current pick, so this must follow
		// prepareTransition or a paint call.
		if(currentTransition==null) {
			throw new RuntimeException("This method should not be called before prepareTransition()");
		}
		return TransitionManager.isOpaque(currentTransition, currentOptions);
	}

	Transition randomTransition;
	Transition currentTransition;
	TransitionOption currentOptions;
	/**
	 * Static, so all instances share it: a new pick avoids whatever name any instance chose last.
	 */
	public static String lastUsedName = null;
	public static String lastUsedOption = null;
	
	public RandomTransition() {
		randomTransition = new Transition(Strings.getDefaultStrings(), RANDOM_NAME, null);
	}

	public Transition[] getTransitions(boolean util) {
		return new Transition[] { randomTransition };
	}
	
	public int getEstimatedPerformance(Transition transition, TransitionOption options) {
		return 0;
	}
	
	public String[] getOptions(String transitionName) {
		return new String[0];
	}
	
	/**
	 * Ignores the transition and options passed in. If nothing has been picked yet, it prepares
	 * using the old image's size as the screen size.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage oldImage,BufferedImage newImage, Transition transition, TransitionOption options, float progress, boolean forceRepaintEntireScreen) {
		if(currentTransition==null) {
			prepareTransition( randomTransition, null, new Dimension( oldImage.getWidth(), oldImage.getHeight() ) );
		}
		return TransitionManager.paintTransition(g, oldImage, newImage, currentTransition, currentOptions, progress, forceRepaintEntireScreen);
	}
	
	public Rectangle paintTransition(Graphics2D g, Paintable oldImage,Paintable newImage, Transition transition, TransitionOption options, float progress, boolean forceRepaintEntireScreen) {
		if(currentTransition==null) {
			prepareTransition( randomTransition, null, new Dimension( oldImage.getWidth(), oldImage.getHeight() ) );
		}
		return TransitionManager.paintTransition(g, oldImage, newImage, currentTransition, currentOptions, progress, forceRepaintEntireScreen);
	}
	
	/**
	 * Each call makes a fresh pick, so preparing again switches to a different transition.
	 */
	public void prepareTransition(Transition transition, TransitionOption options, Dimension screenSize) {
		pickNewTransition();
		TransitionManager.prepareTransition(currentTransition, currentOptions, screenSize);
	}
	
	public static Transition getRandomTransition() {
		Transition[] trans = TransitionManager.getTransitions(false, false, new int[1]);
		// Math.random() is below 1, so the index stays within range. With 40 entries, a draw of
		// 0.99 gives index 39.
		int index = (int)(trans.length*Math.random());
		// Keeps drawing until it finds an entry that is non-null, is not "Random" itself, and does
		// not match the last pick's name, comparing names without regard to case.
		while(trans[index]==null || trans[index].getName().equalsIgnoreCase(RANDOM_NAME) || trans[index].getName().equalsIgnoreCase(lastUsedName)) {
			index = (int)(trans.length*Math.random());
		}
		return trans[index];
	}
	
	private void pickNewTransition() {
		currentTransition = getRandomTransition();
		TransitionOption[] options = currentTransition.getOptions();
		// A transition with no options gets null options, which is what gets forwarded to
		// TransitionManager.
		if(options.length>0) {
			int index = (int)(options.length*Math.random());
			currentOptions = options[index];
		} else {
			currentOptions = null;
		}
		// Recorded so the next pick, from this or any other instance, skips this name.
		lastUsedName = currentTransition.getName();
	}
	
	public void finishedTransition(Transition transition, TransitionOption options, Dimension screenSize) {
		// Forwards the current pick. The pick is not cleared here; the next prepareTransition
		// replaces it.
		TransitionManager.finishedTransition(currentTransition, currentOptions, screenSize);
	}
}
