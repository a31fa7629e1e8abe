package com.t4l.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * A BufferedImage where shared Object properties can be safely added and
 * removed from, without affecting other BufferedImages, can provide a more
 * predictable substitute to the null property.... this subclassed constructor
 * could be used on a per toolkit basis.
 * </p>
 */
public class MutableBufferedImage extends BufferedImage
{
    /**
     * Constructs a MutableBufferedImage of one of the predefined image types.
     * 
     * @param width
     *            width of the created image
     * @param height
     *            height of the created image
     * @param imageType
     *            image type of the created image
     * @throws IllegalArgumentException
     *             if width or height are less than or equal to zero
     */
    public MutableBufferedImage(int width, int height, int imageType)
    {
        super(width, height, imageType);
    }

    /**
     * Constructs a MutableBufferedImage of one of the predefined image types
     * using the given IndexColorModel.
     * 
     * @param width
     *            width of the created image
     * @param height
     *            height of the created image
     * @param imageType
     *            image type of the created image
     * @param cm
     *            IndexColorModel of the created image
     * @throws IllegalArgumentException
     *             if width or height are less than or equal to zero
     */
    public MutableBufferedImage(int width, int height, int imageType,
                                IndexColorModel cm)
    {
        super(width, height, imageType, cm);
    }

    /**
     * Constructs a <CODE>MutableBufferedImage</CODE> that is stored in memory and
     * described by the specified ColorModel and WritableRaster.
     * 
     * @param colorModel
     *            a ColorModel
     * @param raster
     *            a WritableRaster
     * @param isRasterPremultiplied
     *            indicates if the data in the raster has the alpha already
     *            multiplied into the color channels
     * @param properties
     *            a Hashtable of String/Object pairs
     */
    public MutableBufferedImage(ColorModel colorModel, WritableRaster raster,
                                boolean isRasterPremultiplied,
                                Hashtable properties)
    {
        super(colorModel, raster, isRasterPremultiplied, properties);
    }

    Hashtable  innerProperties = null;

    public Object getProperty(String name)
    {
        if (innerProperties != null)
        {
            Object inner = innerProperties.get(name);
            if (inner != null)
            {
                return inner;
            }
        }

        {
            Object value = super.getProperty(name);

            // the superclass reports an undefined property as a plain
            // java.lang.Object instance; that is returned as null here
            if (value != null)
            {
                Class valueClass = value.getClass();
                if (valueClass == Object.class)
                {
                    value = null;
                }
            }
            return value;
        }

    }

    public String[] getPropertyNames()
    {
        String[] names = super.getPropertyNames();
        if (innerProperties == null)
        {
            return names;
        }

        Vector list = new Vector();
        {
            if (names != null)
            {
                int     i = 0;
                for (i = 0; i < names.length; i++)
                {
                    list.add(names[i]);
                }
            }
            Enumeration enumeration = innerProperties.keys();
            String      key;
            while (enumeration.hasMoreElements())
            {
                key = ((String) enumeration.nextElement());
                if (!list.contains(key))
                {
                    list.add(key);
                }
            }
        }

        return (String[]) list.toArray(new String[list.size()]);
    }

    public void setProperty(String name, Object property)
    {
        if (innerProperties == null)
        {
            innerProperties = new Hashtable();
        }
        if (property == null)
        {
            innerProperties.remove(name);
        } else
        {
            innerProperties.put(name, property);
        }
    }
}
