package com.t4l.text.effects;

import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;

/** Paints text boxes with animated effects. An effect is named by a display string, and may
 * have options (also display strings).
 */
public interface TextEffectRenderer
{
	/** Returns the names of the effects this renderer paints. */
	public String[] getNames();

	/** Returns the options of an effect, or an empty array. */
	public String[] getOptions(String name);

	/** Paints the text box with the effect at the given progress, from 0 (start) to 1 (end). */
	public void paintTextEffect(Graphics2D g, VisualTextBox textBox, String name, String options, float progress);
}
