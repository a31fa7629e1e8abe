package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.util.Observable;

/**
 * Holds a colour (any Paint) and tells its observers when it changes.
 * <P>Observers are told only of a real change, so a palette and a well
 * that write back the colour they are told of do not loop.
 * <P>The event key names the user gesture (for example the mouse press)
 * that the next changes belong to; it is handed to the observers as the
 * argument of their update.
 */
public class ColorObservable extends Observable {

    /**
     * Carries colours picked on screen (such as by the eyedropper) to
     * whoever is listening at the moment.
     */
    public static final ColorObservable immediate = new ColorObservable();

    Paint color;
    Long eventKey;

    public ColorObservable() {
        this(Color.black);
    }

    public ColorObservable(Paint color) {
        this.color = color;
    }

    public synchronized Paint getColor() {
        return color;
    }

    public void setColor(Paint c) {
        Long key;
        synchronized (this) {
            if (c == color || (c != null && c.equals(color)))
                return;
            color = c;
            key = eventKey;
            setChanged();
        }
        notifyObservers(key);
    }

    public synchronized void setEventKey(Long key) {
        eventKey = key;
    }
}
