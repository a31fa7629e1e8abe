/*
 * Paints a blend transition from a red 40 by 30 image to a blue one through TransitionManager and
 * samples the centre pixel at progress 0 and 1. prepareTransition is called before painting and
 * finishedTransition after, both with the same renderer, null options and size.
 */
package com.t4l.transition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class BricTransitionTest extends TestCase {

    /**
     * A new image filled edge to edge with one opaque colour, so any sampled pixel gives exactly
     * that colour.
     */
    static BufferedImage fill(Color c) {
        BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        return bi;
    }

    static int paint(float progress) {
        BufferedImage dest = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dest.createGraphics();
        TransitionManager.paintTransition(g, fill(Color.red), fill(Color.blue), BricTransitionRenderer.BLEND, null, progress, true);
        g.dispose();
        // (20, 15) is the centre of the 40 by 30 image.
        return dest.getRGB(20, 15);
    }

    /** A slide transition painted through TransitionManager runs from the old slide to the new one. */
    public void testTransitionRunsFromOldToNewSlide() {
        Dimension d = new Dimension(40, 30);
        TransitionManager.prepareTransition(BricTransitionRenderer.BLEND, null, d);
        assertEquals(Color.red.getRGB(), paint(0f));
        assertEquals(Color.blue.getRGB(), paint(1f));
        TransitionManager.finishedTransition(BricTransitionRenderer.BLEND, null, d);
    }
}
