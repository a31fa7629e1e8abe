package com.t4l.awt;

import java.awt.Color;

/** An object that can cast a drop shadow. */
public interface HasDropShadow {
    public boolean isShadowActive();
    public void setShadowActive(boolean b);
    public Color getShadowColor();
    public void setShadowColor(Color c);
    public float getShadowAlpha();
    public void setShadowAlpha(float alpha);
    public float getShadowDiffusion();
    public void setShadowDiffusion(float diffusion);
    public float getShadowOffset();
    public void setShadowOffset(float offset);
    public float getShadowTheta();
    public void setShadowTheta(float theta);
    /** Discards any cached shadow so it is rebuilt at the next paint. */
    public void invalidateShadow();
}
