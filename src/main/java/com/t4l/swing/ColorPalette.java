package com.t4l.swing;

import java.awt.Color;

import javax.swing.event.ChangeListener;

/**
 * Something the user picks a colour from. Change listeners hear each new
 * colour.
 */
public interface ColorPalette {

	public Color getColor();

	public void setColor(Color c);

	public void addChangeListener(ChangeListener l);

	public void removeChangeListener(ChangeListener l);
}
