package com.t4l.awt;

/** An object painted with an overall opacity from 0 (invisible) to 1 (opaque). */
public interface HasTransparency {
    public float getAlpha();
    public void setAlpha(float alpha);
    public void setAlpha(Float alpha);
}
