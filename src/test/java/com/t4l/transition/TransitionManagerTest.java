package com.t4l.transition;

import junit.framework.TestCase;

public class TransitionManagerTest extends TestCase {

    /** A transition name that no renderer offers, as an older document may hold, is not opaque. */
    public void testUnknownTransitionNameIsNotOpaque() {
        assertFalse(TransitionManager.Legacy.isOpaque("No Such Transition", "bricTransitions.options.in"));
    }
}
