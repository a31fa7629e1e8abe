/*
 * Renders animated text effects for a VisualTextBox, with effect and option labels read from the
 * default localized strings. Callers get labels from getNames and getOptions, then call
 * paintTextEffect once per frame with a progress value. Typewriter paints an altered copy of the
 * box, while fade, zoom and scroll change the Graphics2D composite or transform around one paint
 * of the box. getLayouts wraps attributed text to a width, paragraph by paragraph.
 */
package com.t4l.text.effects;

import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Vector;

import javax.swing.SwingConstants;

public class BasicTextEffects implements TextEffectRenderer, SwingConstants
{
	/**
	 * Labels are resolved again for each instance, and all matching below uses equals against
	 * them, so callers must pass exactly the strings from getNames and getOptions.
	 */
	String FADE = Strings.getDefaultStrings().get("TextEffects.Fade");
	String TYPEWRITER = Strings.getDefaultStrings().get("TextEffects.Typewriter");
	String SCROLL = Strings.getDefaultStrings().get("TextEffects.Scroll");
	String ZOOM = Strings.getDefaultStrings().get("TextEffects.Zoom");
	String[] names = {FADE, TYPEWRITER, SCROLL, ZOOM};

	String UP = Strings.getDefaultStrings().get("TextEffects.Up");
	String DOWN = Strings.getDefaultStrings().get("TextEffects.Down");
	String LEFT = Strings.getDefaultStrings().get("TextEffects.Left");
	String RIGHT = Strings.getDefaultStrings().get("TextEffects.Right");
	String[] directions = {UP, DOWN, LEFT, RIGHT};
	
	String FADE_IN = Strings.getDefaultStrings().get("TextEffects.FadeIn");
	String FADE_OUT = Strings.getDefaultStrings().get("TextEffects.FadeOut");
	String IN = Strings.getDefaultStrings().get("TextEffects.In");
	String OUT = Strings.getDefaultStrings().get("TextEffects.Out");
	String IN_AND_OUT = Strings.getDefaultStrings().get("TextEffects.InAndOut");
	String[] zoomOptions = {FADE_IN, FADE_OUT, IN, OUT};
	String[] fadeOptions = {IN, OUT, IN_AND_OUT};

	public String[] getNames()
	{
		return names;
	}

	/**
	 * Typewriter and unknown labels get an empty array; the arrays returned are the instance's own
	 * fields.
	 */
	public String[] getOptions(String name)
	{
		if (name.equals(SCROLL))
			return directions;
		else if (name.equals(ZOOM))
			return zoomOptions;
		else if (name.equals(FADE))
			return fadeOptions;
		return new String[0];
	}

	private void paintTypeWriter(Graphics2D g, VisualTextBox tb, float progress)
	{
		tb = (VisualTextBox)tb.cloneNode();//work on a copy so the original box is left unchanged
		// Rounds to the nearest character count: with 10 characters and progress 0.46, 4.6 + 0.5
		// truncates to 5. The clamp handles progress above 1.
		int i = (int)(tb.getTextLength() * progress + 0.5f);
		if (i > tb.getTextLength())
			i = tb.getTextLength();
		// The selection covers the characters not yet reached at this progress.
		tb.setSelection(i, tb.getTextLength());
		tb.setFill(new Color(0, 0, 0, 0));
		tb.setEditing(false);
		
		tb.paint(g, false);
	}

	public void paintTextEffect(Graphics2D g, VisualTextBox textBox, String name, String options, float progress)
	{
		if (TYPEWRITER.equals(name))
		{
			paintTypeWriter(g, textBox, progress);
			return;
		}
		Dimension size;
		if (textBox.getCanvas() != null)
			size = new Dimension(textBox.getCanvas().getWidth(), textBox.getCanvas().getHeight());
		else
			size = new Dimension(textBox.getWidth(), textBox.getHeight());
		Rectangle bounds = textBox.getBounds().getBounds();
		// Both are restored after painting so the effect does not carry over to later drawing on
		// g.
		Composite oldComposite = g.getComposite();
		AffineTransform oldTransform = g.getTransform();
		if (name == null || name.equals(FADE))
		{
			if (options == null)
				options = OUT;
			if (options.equals(OUT))
			{
				progress = 1 - progress;
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
			}
			else if (options.equals(IN_AND_OUT))
			{
				// Half a sine period gives alpha 0 at both ends and 1 at progress 0.5.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)Math.sin(progress * Math.PI)));
			}
			else
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
		}
		else if (name.equals(ZOOM) && (options.equals(FADE_IN) || options.equals(FADE_OUT)))
		{
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
		}
		else if (name.equals(SCROLL))
		{
			// The offset shrinks linearly to zero, so the box starts just outside one edge and
			// ends in place: for RIGHT with bounds.x 100, width 50 and progress 0.2, the shift is
			// -0.8 * 150 = -120.
			AffineTransform transform = new AffineTransform();
			if (options.equals(RIGHT))
				transform.translate(-(1 - progress) * (bounds.x + bounds.width), 0);
			else if (options.equals(LEFT))
				transform.translate((1 - progress) * (size.width - bounds.x), 0);
			else if (options.equals(DOWN))
				transform.translate(0, -(1 - progress) * (bounds.y + bounds.height));
			else//UP
				transform.translate(0, (1 - progress) * (size.height - bounds.y));
			AffineTransform t = new AffineTransform(oldTransform);
			// preConcatenate applies the shift after the existing transform, in device space.
			t.preConcatenate(transform);
			g.setTransform(t);
		}
		if (ZOOM.equals(name))
		{
			AffineTransform transform = new AffineTransform();
			// Translate to the centre, scale, translate back, so scaling is about the bounds'
			// centre; concatenate applies it in the box's user space.
			transform.translate(bounds.x + bounds.width/2, bounds.y + bounds.height/2);
			float ratio;
			// In options grow from 0.1 to 1.0, the others shrink from 1.5 to 1.0; at progress 0.5
			// that is 0.55 and 1.25.
			if (options.equals(FADE_IN) || options.equals(IN))
				ratio = (float)(0.1 + progress * 0.9);
			else
				ratio = (float)(1.5 - progress * 0.5);
			transform.scale(ratio, ratio);
			transform.translate(-(bounds.x + bounds.width/2), -(bounds.y + bounds.height/2));
			AffineTransform t = new AffineTransform(oldTransform);
			t.concatenate(transform);
			g.setTransform(t);
		}
		textBox.paint(g, false);
		g.setComposite(oldComposite);
		g.setTransform(oldTransform);
	}
		
	/**
	 * Returns every wrapped line of every paragraph in text order, with no marker between
	 * paragraphs; empty text gives an empty array.
	 */
	public TextLayout[] getLayouts(Graphics2D g, AttributedString attrString, float width)
	{
	    FontRenderContext frc = g.getFontRenderContext();
        AttributedCharacterIterator aci = attrString.getIterator();

        if (aci.getEndIndex() == 0) return new TextLayout[0];
        
        StringBuffer sb = new StringBuffer();
        Vector paragraphs = new Vector();
        int paragraphStart = 0;
        
        while (aci.getIndex() < aci.getEndIndex()) {
            char c = aci.current();
            if (c=='\n' || c == '\r') {
                int i = aci.getIndex();
				// A break at a paragraph's start means an empty paragraph, so a single space
				// carrying the break's attributes is laid out instead, keeping a blank line. A
				// \r\n pair therefore yields an extra blank line, since the \n opens the paragraph
				// the \r started.
				if (i == paragraphStart)
					paragraphs.add(new AttributedString(" ", aci.getAttributes()));
				else
	                paragraphs.add(new AttributedString(aci, paragraphStart, aci.getIndex()));
                // Building the substring moves the shared iterator, so its index is reset to the
                // break before stepping past it.
                aci.setIndex(i);
                paragraphStart = aci.getIndex() + 1;
            }
            sb.append(c);
            aci.next();
        }
        if (paragraphStart != aci.getIndex()) {
            paragraphs.add(new AttributedString(aci, paragraphStart, aci.getIndex()));
        }
        
       	Vector v = new Vector();
       	
        for (int p = 0; p < paragraphs.size(); p++) {
			AttributedString s = (AttributedString)paragraphs.get(p);
			LineBreakMeasurer lbm = new LineBreakMeasurer(s.getIterator(), frc);
			boolean done = false;
            while (!done)
            {
				// With requireNextWord false, a word wider than width is broken across lines, and
				// null is returned only at the end of this paragraph.
				TextLayout tl = lbm.nextLayout(width, Integer.MAX_VALUE, false);
                if (tl == null)
                	done = true;
                else
                	v.add(tl);
			}
		}
        
        return (TextLayout[])v.toArray(new TextLayout[v.size()]);
	}
    
    /**
     * Drops attributes and wraps the characters in double quotes, so text ab becomes "ab".
     */
    public static String toString(AttributedString s)
    {
    	StringBuffer b = new StringBuffer();
    	AttributedCharacterIterator i = s.getIterator();
    	for (char c = i.first(); c != CharacterIterator.DONE; c = i.next())
    		b.append(c);
    	return "\"" + b.toString() + "\"";
    }
}
