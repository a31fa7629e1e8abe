/*
 * Stand-in (small working replacement). Replaces com.bric.image.transition.Transition, the
 * interface of an image transition: it paints the state between two frames at a progress from 0
 * (frame A) to 1 (frame B).
 */
package com.bric.image.transition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface Transition {
    public void paint(Graphics2D g, BufferedImage frameA, BufferedImage frameB, float progress);
}
