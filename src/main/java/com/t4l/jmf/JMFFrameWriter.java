/*
 * Probes which JMF codec chains can start from 32-bit int RGB frames of a given size. The
 * constructor builds that input format with an unspecified frame rate and calls findCodec.
 * findCodec asks PlugInManager for each codec accepting the format, instantiates and configures
 * it, and recurses into each distinct video output it offers. With debug on, each step is printed,
 * indented one tab per level of depth.
 */
package com.t4l.jmf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.media.Codec;
import javax.media.Format;
import javax.media.PlugInManager;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

public class JMFFrameWriter {
	File file;
	Dimension size;
	
	public JMFFrameWriter(File f, Dimension size) {
		this.file = f;
		// Copies the size so later changes to the caller's Dimension do not affect this writer.
		this.size = new Dimension(size.width, size.height);
		
		RGBFormat input = new RGBFormat(
				size,
				size.width * size.height,
				Format.intArray,
				-1f,
				-1,
				-1, -1, -1, 1, -1, 0, -1);
		findCodec(input, "");
	}
	
	private static boolean debug = true;
	/** Formats on the chain currently being walked, so a format is not entered twice in one chain. */
	private static final Vector path = new Vector();
	public static Codec findCodec(VideoFormat input, String offset)
	{
		Vector codecList = PlugInManager.getPlugInList(
				input, // default input format
				null, // default output format
				PlugInManager.CODEC);

		if ((codecList == null) || (codecList.size() == 0))
		{
			if (debug) {System.err.println(offset + "no list found for " + input);}
			return null;
		}
		for (int i = 0; i < codecList.size(); i++)
		{
			String codecName = (String) codecList.elementAt(i);
			Class codecClass = null;
			Codec codec = null;
			try
			{
				codecClass = Class.forName(codecName);
				if (codecClass != null)
				{
					codec = (Codec)codecClass.newInstance();
				}
			} catch (ClassNotFoundException e) {
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			} catch (ClassCastException e) {
			}
			if (codec == null)
			{
				if (debug) {System.err.println(offset + "could not instantiate " + codecName);}
				continue;
			}
			if (codec.setInputFormat(input) == null)
			{
				if (debug) {System.err.println(offset + "codec didn't really support input (" + codecName + ", " + input + ")");}
				continue;
			}
			Format outputs[] = codec.getSupportedOutputFormats(input);
			if ((outputs == null) || (outputs.length == 0))
			{
				if (debug) {System.err.println(offset + "no outputs available (" + codecName + ", " + input + ")");}
				continue;
			}
			if (debug) {System.err.println("input: " + input);}
			for (int j = 0; j < outputs.length; j++)
			{
				if (debug) {System.err.println(offset + "	" + j + ": " + outputs[j]);}
				// Recurses only into video outputs that differ from this input and are not the
				// input of an enclosing call; for a chain A to B to A, the call for B finds A in
				// path and stops.
				if (outputs[j] instanceof VideoFormat && !outputs[j].equals(input) && !path.contains(outputs[j]))
				{
					// Pushed before the recursive call and popped in finally, so path holds
					// exactly the current chain even if a nested call throws.
					path.addElement(input);
					try {
						findCodec((VideoFormat)outputs[j], offset + '\t');
					} finally {
						path.removeElementAt(path.size() - 1);
					}
				}
			}
		}
		return null;
	}
	
	public void write(BufferedImage bi) {
		
	}
	
	public void close() {
		
	}
}
