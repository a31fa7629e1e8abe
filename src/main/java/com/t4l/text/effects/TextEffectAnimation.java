/*
 * Presents a text effect as an Animation. Each frame paints the optional background image, then
 * the text box with the chosen effect at a progress from 0 on the first frame to 1 on the last,
 * then the optional foreground image. Frame count and frame lengths come from duration and fps.
 * The output size is the canvas size scaled by transform, which applies to the effect only.
 */
package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

public class TextEffectAnimation implements Animation
{
	int fps = 24;
	float duration;
	VisualTextBox textBox;
	Paintable background;
	Paintable foreground;
	String effectName;
	String effectOption;
  
	public File[] getAudioFiles()
	{
		return new File[0];
	}

	public TextEffectAnimation(BufferedImage background, VisualTextBox textBox, String effectName, String effectOption, float duration)
	{
		this(background, null, textBox, effectName, effectOption, duration);
	}
	
	public TextEffectAnimation(BufferedImage background, BufferedImage foreground, VisualTextBox textBox, String effectName, String effectOption, float duration)
	{
		if (background != null)
			setBackground(new BufferedImagePaintable(background));
		if (foreground != null)
			setForeground(new BufferedImagePaintable(foreground));
		// The box and its canvas are required because the frame size comes from the canvas; either
		// being null throws NullPointerException.
		if (textBox == null)
			throw new NullPointerException();
		if (textBox.getCanvas() == null)
			throw new NullPointerException();
		this.textBox = textBox;
		this.effectName = effectName;
		this.effectOption = effectOption;
		this.duration = duration;
  }

	public void setBackground(Paintable p)
	{
		background = p;
	}

	public void setForeground(Paintable p)
	{
		foreground = p;
	}
	public boolean canAdjustFps()
	{
		return true;
	}

	public AudioTrack getAudioTrack(int index)
	{
		return null;
	}

	public int getAudioTrackCount()
	{
		return 0;
	}

	/**
	 * Adds one frame when the rounded count does not cover the duration exactly: 2 s at 24 fps
	 * gives 48, while 1.01 s gives 24.74, truncated to 24, then 25.
	 */
	public int getFrameCount()
	{
		int i = (int)(duration * fps + 0.5f);
		if ((float)i / fps == duration)
			return i;
		return i + 1;
	}

	public int getFrameLength(int which, int timescale)
	{
		if (timescale == fps) return 1;
		//find the sum up to the index
		double sum = 0.0;
		double incr = 1.0/fps;
		int intSum = 0;
		for (int a = 0; a < which; a++)
		{
			sum += incr;
			intSum += getFrameLength(a, timescale);
		}
		// Ideal end of this frame minus the units already given to earlier frames, truncated, so
		// rounding error carries forward: at 24 fps and timescale 1000, frame 0 gets 41 and frame
		// 1 gets 42.
		double duration = sum + incr - ((double)intSum/(double)timescale);
		int i = (int)(duration * timescale);
		if (i < 0) return 1;
		return i;
	}

	public int getHeight()
	{
		if (textBox.getCanvas() == null) return 1;
		return (int)(0.5 + textBox.getCanvas().getHeight() * transform.getScaleY());
	}

	public double getLength()
	{
		return duration;
	}

	String name = "Untitled";
	public String getName()
	{
		return name;
	}

	public int getPreferredTimeScale()
	{
		return fps;
	}

	public int getWidth()
	{
		if (textBox.getCanvas() == null) return 1;
		return (int)(0.5 + textBox.getCanvas().getWidth() * transform.getScaleX());
	}

	public boolean isFrameAlphaEnabled(int frame)
	{
		return true;
	}

	public boolean isRenameable()
	{
		return false;
	}

	AffineTransform transform = new AffineTransform();
	public void setTransform(AffineTransform t)
	{
		transform.setTransform(t);
	}

	public Rectangle[] paint(Graphics2D g, int frame)
	{
		paintBackground(g, frame);
		// Frame 0 maps to progress 0 and the last frame to 1.
		float progress = (float)frame / (getFrameCount() - 1);
		AffineTransform oldT = g.getTransform();
		g.transform(transform);
		TextEffectManager.paintTextEffect(g, textBox, effectName, effectOption, progress);
		g.setTransform(oldT);
		paintForeground(g, frame);
		// The whole frame is reported as changed.
		return new Rectangle[]{new Rectangle(0, 0, getWidth(), getHeight())};
	}

	public void setFps(int i)
	{
		fps = i;
	}

	public boolean setName(String s)
	{
		if (name.equals(s))
			return false;
		name = s;
		return true;
	}

	public void paintBackground(Graphics2D g, int frame)
	{
		if (background != null)
  		background.paint(g, true);
	}

	public void paintForeground(Graphics2D g, int frame)
	{
		if (foreground != null)
  		foreground.paint(g, true);
	}
}
