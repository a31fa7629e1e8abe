/*
 * Turns JMF video buffers of one fixed format into TYPE_INT_RGB BufferedImages. The constructor
 * decides once whether that format is already 32-bit int RGB. If it is not, findCodec searches
 * installed codecs for one that converts it, and construction fails when none does.
 * loadBufferedImage then checks each buffer against the format, runs it through the codec into a
 * reused output buffer when needed, and passes the int pixels and offset to
 * RGBConverter.populateImage.
 */
package com.t4l.jmf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.PlugInManager;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

public class BufferConverter
{
	private VideoFormat format;
	private final Codec converter;
	private final RGBFormat prefFormat;
	private Buffer outputBuffer;
	private final Dimension size;
	private final boolean converterNotRequired;

	public BufferConverter(VideoFormat format) throws IllegalArgumentException
	{
		this.format = format;
		size = format.getSize();
		
		// Target is one int per pixel at the source's size and frame rate; for example 320x240
		// gives a max data length of 76800 ints. Masks, line stride and endianness are -1, JMF's
		// not-specified value, so matches() accepts any of them.
		prefFormat = new RGBFormat(
				size,
				size.width * size.height,
				Format.intArray,
				format.getFrameRate(),
				32,
				-1, -1, -1, 1, -1, 0, -1);
		// On a match, frames are drawn straight from the input, so no codec is looked up and
		// outputBuffer stays null until the first frame.
		if (format.matches(prefFormat))
		{
			converterNotRequired = true;
			converter = null;
			return;
		}
		else
		{
			converterNotRequired = false;
		}

		Codec codec = findCodec(format, prefFormat);
		if (codec == null) {throw new IllegalArgumentException("Couldn't identify codec mapping \"" + format + "\" to \"" + prefFormat + "\"");}
		converter = codec;

		outputBuffer = new Buffer();
	}

	private static boolean debug = false;
	private static Codec findCodec(VideoFormat input, VideoFormat output)
	{
		// JPEG input skips the plug-in search and gets a JPEGMovieCodec directly.
		if (input.getEncoding().equalsIgnoreCase("jpeg"))
		{
			return new JPEGMovieCodec();
		}

		// The first listed codec that instantiates, accepts the input, offers an output matching
		// the target and opens is returned.
		Vector codecList = PlugInManager.getPlugInList(
				input, // default input format
				output, // default output format
				PlugInManager.CODEC);

		if ((codecList == null) || (codecList.size() == 0))
		{
			if (debug)
			{
				System.err.println("no list found for " + input);
			}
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
					// A reflection failure only skips this plug-in; the search goes on.
					codec = (Codec)codecClass.newInstance();
				}
			} catch (ClassNotFoundException e) {
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			} catch (ClassCastException e) {
			}
			if (codec == null)
			{
				if (debug)
				{
					System.err.println("could not instantiate codecName");
				}
				continue;
			}
			if (codec.setInputFormat(input) == null)
			{
				if (debug)
				{
					System.err.println("codec didn't really support input (" + codecName + ", " + input + ")");
				}
				continue;
			}
			Format outputs[] = codec.getSupportedOutputFormats(input);
			if ((outputs == null) || (outputs.length == 0))
			{
				if (debug)
				{
					System.err.println("no outputs available (" + codecName + ", " + input + ")");
				}
				continue;
			}
			if (debug)
			{
				System.err.println("input: " + input);
			}
			for (int j = 0; j < outputs.length; j++)
			{
				if (debug)
				{
					System.err.println("	" + j + ": " + outputs[j]);
				}
				if (outputs[j].matches(output))
				{
					Format out = codec.setOutputFormat(outputs[j]);
					if ((out != null) && (out.matches(output)))
					{
						try
						{
							codec.open();
						} catch (ResourceUnavailableException e)
						{
							// If opening fails, the next output format of the same codec is tried
							// before moving on.
							continue;
						}
						return codec;
					}
				}
			}
		}
		return null;
	}

	public BufferedImage createBufferedImage(Buffer buffer)
	{
		BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		loadBufferedImage(buffer, bi);
		return bi;
	}

	public void loadBufferedImage(Buffer buffer, BufferedImage bi)
	{
		if (bi.getWidth() != size.width || bi.getHeight() != size.height)
		{
			throw new IllegalArgumentException("The image provided must match the original VideoFormat's dimensions.  (" + bi.getWidth() + "x" + bi.getHeight() + "!=" + size.width + "x" + size.height + ")");
		}

		if (buffer == null) {throw new NullPointerException();}
		
		// Each buffer must match the constructor's format, since the codec was configured for that
		// input only.
		if (!buffer.getFormat().matches(format))
		{
			System.err.println("original format: " + format);
			System.err.println("buffer.getFormat(): " + buffer.getFormat());
			throw new IllegalArgumentException("The buffer provided does not match the original video format requested.");
		}

		if (buffer.getData() == null)
		{
			throw new IllegalArgumentException("This buffer contained no data.");
		}

		if (buffer.isEOM())
		{
			throw new IllegalArgumentException("This buffer marked the end of the media.");
		}
		
		if (buffer.isDiscard())
		{
			throw new IllegalArgumentException("This buffer has been discarded.");
		}
		
		int[] outputData;
		RGBFormat rgbFormat;
		
		// if the source is already RGB, use it and save some copying
		if (converterNotRequired)
		{
			outputData = (int[])buffer.getData();
			rgbFormat = (RGBFormat)buffer.getFormat();
			// outputBuffer is pointed at the caller's buffer so the offset read below comes from
			// the data actually used.
			outputBuffer = buffer;
		}

		// otherwise, let's convert the buffer
		else
		{
			// The codec writes into the same outputBuffer on every call; any result other than
			// BUFFER_PROCESSED_OK counts as failure.
			int retVal = converter.process(buffer, outputBuffer);
	        if (retVal != Codec.BUFFER_PROCESSED_OK)
	        {
	        	throw new RuntimeException("The source buffer could not be converted to RGB space");
	        }
	        
	        outputData = (int[])outputBuffer.getData();
	        rgbFormat = (RGBFormat)outputBuffer.getFormat();
		}
		
		// populate the image with the output data we have
		RGBConverter.populateImage(
				outputData,
				outputBuffer.getOffset(),
				bi,
				rgbFormat);
	}
}
