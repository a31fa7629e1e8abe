/*
 * Gives a TransitionAnimation the same two fixed images for every frame and no audio files. The
 * frame size is taken from the first image alone, so the first image must not be null.
 */
package com.t4l.transition;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A transition from one fixed image to another, at the size of the first image.
 */
public class BasicTransitionAnimation extends TransitionAnimation {
    BufferedImage bi1;
    BufferedImage bi2;

    public BasicTransitionAnimation( BufferedImage bi1, BufferedImage bi2, String transitionName, String transitionOption, float transitionDuration, float endDelay ) {
        // The size is read from bi1 before the super call finishes, so a null bi1 fails here.
        super( new Dimension( bi1.getWidth(), bi1.getHeight() ), transitionName, transitionOption, transitionDuration, endDelay );
        this.bi1 = bi1;
        this.bi2 = bi2;
    }

    public BasicTransitionAnimation( BufferedImage bi1, BufferedImage bi2, Transition transition, TransitionOption transitionOption, float transitionDuration, float endDelay ) {
        super( new Dimension( bi1.getWidth(), bi1.getHeight() ), transition, transitionOption, transitionDuration, endDelay );
        this.bi1 = bi1;
        this.bi2 = bi2;
    }

    /**
     * The frame number is ignored, so every frame blends the same pair of images.
     */
    public BufferedImage getImage1( int frame ) {
        return bi1;
    }

    public BufferedImage getImage2( int frame ) {
        return bi2;
    }

    /**
     * Returns an empty array rather than null, so callers can loop over it without a check.
     */
    public File[] getAudioFiles() {
        return new File[0];
    }
}
