package com.t4l.awt;

import java.awt.Paint;
import java.awt.Stroke;

/** An object whose outline is drawn with a stroke. */
public interface HasStroke {
    public Stroke getStroke();
    public void setStroke(Stroke s);
    public Paint getStrokePaint();
    public void setStrokePaint(Paint p);
    public boolean isStrokeActive();
    public void setStrokeActive(boolean b);
}
