package com.t4l.transition;

import com.bric.image.transition.Transition2D;
import com.t4l.util.Strings;

/**
 * A transition painted by one Transition2D for each of its options. The option names and the
 * Transition2D instances are paired by array position.
 */
public class BricTransition extends Transition {
	Transition2D[] transitions;

	/**
	 * The estimated performance that BricTransitionRenderer reports: 0 is fast, 1 slower and 2
	 * slowest.
	 */
	int performance;

	public BricTransition(String nameKey, Transition2D transition) {
		this(0, nameKey, null, new Transition2D[] { transition });
	}

	public BricTransition(int performance, String nameKey, Transition2D transition) {
		this(performance, nameKey, null, new Transition2D[] { transition });
	}

	public BricTransition(String nameKey, String[] optionNameKeys, Transition2D[] transitions) {
		this(0, nameKey, optionNameKeys, transitions);
	}

	public BricTransition(int performance, String nameKey, String[] optionNameKeys, Transition2D[] transitions) {
		super(Strings.getDefaultStrings(), nameKey, optionNameKeys);
		if (optionNameKeys != null && optionNameKeys.length != transitions.length) {
			throw new IllegalArgumentException("There must be one Transition2D for each option (" + optionNameKeys.length + " != " + transitions.length + ").");
		}
		this.performance = performance;
		this.transitions = transitions;
	}

	/**
	 * Returns the Transition2D of the given option. A null or unknown option gives the first one.
	 */
	public Transition2D getTransition2D(TransitionOption option) {
		if (option != null) {
			for (int i = 0; i < options.length; i++) {
				if (options[i].equals(option)) {
					return transitions[i];
				}
			}
		}
		return transitions[0];
	}

	public int getPerformance() {
		return performance;
	}
}
