package com.t4l.text.effects;

import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.util.Vector;

/** Lists the text effects of all the renderers, and paints an effect with the renderer it belongs to. */
public class TextEffectManager
{
	private static final Vector renderers = new Vector();

	static
	{
		renderers.add(new BasicTextEffects());
	}

	/** Returns the names of all the effects, in the order of their renderers. */
	public static String[] getNames()
	{
		Vector v = new Vector();
		for (int i = 0; i < renderers.size(); i++)
		{
			String[] names = ((TextEffectRenderer) renderers.get(i)).getNames();
			for (int j = 0; j < names.length; j++)
				v.add(names[j]);
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** Returns the options of the effect, or an empty array if it has none or is unknown. */
	public static String[] getOptions(String name)
	{
		TextEffectRenderer r = getRenderer(name);
		if (r == null)
			return new String[0];
		return r.getOptions(name);
	}

	/** Returns the renderer of the effect, or null if no renderer has it. */
	private static TextEffectRenderer getRenderer(String name)
	{
		for (int i = 0; i < renderers.size(); i++)
		{
			TextEffectRenderer r = (TextEffectRenderer) renderers.get(i);
			String[] names = r.getNames();
			for (int j = 0; j < names.length; j++)
			{
				if (names[j] != null && names[j].equals(name))
					return r;
			}
		}
		return null;
	}

	/** Paints the text box with the effect at the given progress (0 to 1). A null or unknown
	 * name is painted by the first renderer, which treats it as its default effect.
	 */
	public static void paintTextEffect(Graphics2D g, VisualTextBox textBox, String name, String options, float progress)
	{
		TextEffectRenderer r = getRenderer(name);
		if (r == null)
			r = (TextEffectRenderer) renderers.get(0);
		r.paintTextEffect(g, textBox, name, options, progress);
	}
}
