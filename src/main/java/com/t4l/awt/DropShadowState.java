package com.t4l.awt;

import java.awt.Color;
import java.io.Serializable;

/** A snapshot of the drop shadow settings of an object, that can be applied back to it. */
public class DropShadowState implements Serializable {
    private static final long serialVersionUID = 1L;

    float transparency, diffusion, angle, displacement;
    Color color;
    boolean active;

    public DropShadowState(HasDropShadow s) {
        this(s.getShadowAlpha(), s.getShadowDiffusion(), s.getShadowColor(), s.getShadowTheta(), s.getShadowOffset(), s.isShadowActive());
    }

    /**
     * @param transparency the shadow alpha.
     * @param angle the direction of the shadow, in radians.
     * @param displacement the distance of the shadow from the object.
     */
    public DropShadowState(float transparency, float diffusion, Color color, float angle, float displacement, boolean active) {
        this.transparency = transparency;
        this.diffusion = diffusion;
        this.color = color;
        this.angle = angle;
        this.displacement = displacement;
        this.active = active;
    }

    public float getTransparency() { return transparency; }
    public float getDiffusion() { return diffusion; }
    public Color getColor() { return color; }
    public float getAngle() { return angle; }
    public float getDisplacement() { return displacement; }
    public boolean isActive() { return active; }

    /** Applies this state to the object. */
    public void set(HasDropShadow s) {
        s.setShadowAlpha(transparency);
        s.setShadowDiffusion(diffusion);
        s.setShadowColor(color);
        s.setShadowTheta(angle);
        s.setShadowOffset(displacement);
        s.setShadowActive(active);
        s.invalidateShadow();
    }
}
