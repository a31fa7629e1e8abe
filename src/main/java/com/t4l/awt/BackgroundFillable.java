package com.t4l.awt;

import java.awt.Color;

/** An object with a background color that can be switched on and off. */
public interface BackgroundFillable {
    public Color getBackgroundFill();
    public void setBackgroundFill(Color c);
    public boolean isBackgroundFillActive();
    public void setBackgroundFillActive(boolean b);
}
