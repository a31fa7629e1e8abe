package com.t4l.transition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import junit.framework.TestCase;

public class BricTransitionTest extends TestCase {

    static BufferedImage fill(Color c) {
        BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        return bi;
    }

    public void testBlendAtItsMiddleMixesBothImages() {
        BufferedImage red = fill(Color.red);
        BufferedImage blue = fill(Color.blue);
        BufferedImage dest = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dest.createGraphics();
        TransitionManager.prepareTransition(BricTransitionRenderer.BLEND, null, new java.awt.Dimension(40, 30));
        TransitionManager.paintTransition(g, red, blue, BricTransitionRenderer.BLEND, null, 0.5f, true);
        TransitionManager.finishedTransition(BricTransitionRenderer.BLEND, null, new java.awt.Dimension(40, 30));
        g.dispose();
        Color c = new Color(dest.getRGB(20, 15), true);
        assertEquals(255, c.getAlpha());
        assertTrue("red " + c, Math.abs(c.getRed() - 128) < 8);
        assertTrue("blue " + c, Math.abs(c.getBlue() - 128) < 8);
    }

    public void testOptionPicksItsTransition2D() {
        BricTransition push = BricTransitionRenderer.PUSH;
        TransitionOption[] options = push.getOptions();
        assertEquals(4, options.length);
        assertSame(push.transitions[1], push.getTransition2D(options[1]));
        // no option means the first variant
        assertSame(push.transitions[0], push.getTransition2D(null));
    }

    public void testNoTransitionCutsToTheNewImage() {
        BufferedImage dest = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dest.createGraphics();
        new DefaultTransitions().paintTransition(g, fill(Color.red), fill(Color.blue), DefaultTransitions.NoTransition, DefaultTransitions.NoOption, 0.2f, true);
        g.dispose();
        assertEquals(Color.blue.getRGB(), dest.getRGB(5, 5));
    }
}
