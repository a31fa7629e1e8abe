package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SourceInComposite;
import com.t4l.awt.paintedstroke.PaintedStroke;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.FastBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.mac.MacGraphics2D;
import com.t4l.net.AuthenticatingURL;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MergeImage;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.raster.filters.Opacity;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;

import org.apache.batik.ext.awt.image.codec.PNGEncodeParam;
import org.apache.batik.ext.awt.image.codec.PNGImageEncoder;

/**
 * The abstract base class of the visual objects placed on a canvas, such as
 * VisualShape, VisualTextBox, VisualImage and VisualTable.
 * <p>
 * Subclasses implement paintMember() and getMemberOutline(); this class
 * handles the transform, clipping, transparency, drop shadow, border, image
 * filters and the rollover/pressed mouse modes.
 */
public abstract class VisualMember extends VisualComponent implements
		HasTransparency, HasDropShadow, HTMLExporter, Flippable {
	/**
	 * The "alpha" attribute controls how transparent (or opaque) the image is.
	 */
	public static final String ALPHA_KEY = "alpha";

	/**
	 * The "transform" attribute controls any transformation (rotation, scaling,
	 * etc) that has been applied to the visual member.
	 */
	public static final String TRANSFORM_KEY = "transform";

	/**
	 * The "visible" attribute controls if the object can be "seen".
	 */
	public static final String VISIBLE_KEY = "visible";

	/**
	 * The "clipping shape" attribute stores the clipping shape applied to this
	 * member.
	 */
	public static final String CLIPPING_SHAPE_VALUE = "clipping shape";

	/**
	 * The "border" attribute stores the user's border settings for the object.
	 */
	public static final String BORDER_KEY = "border";

	/**
	 * The "border on" attribute stores if the border is visible to the user.
	 */
	public static final String BORDER_ACTIVE_KEY = "border on";

	/**
	 * The "filter" attribute stores an array of ImageFilter objects applied to
	 * the shape.
	 * 
	 * @see com.t4l.raster.filters.ImageFilter
	 */
	public static final String FILTER_KEY = "filter";

	/**
	 * The "filter active" attribute stores a Boolean value stating if the user
	 * has activated the image filter.
	 */
	public static final String FILTER_ACTIVE_KEY = "filter active";

	/**
	 * The "filtercache" key for the cached filtered image.
	 */
	public static final String FILTER_CACHED_IMAGE = "filtercache";

	/** This tag is "dirty" because its state has changed. */
	public static final String DIRTY_KEY = "dirty";

	/**
	 * The "cursor" attribute stores the cursor to show when the object is
	 * hovered over.
	 */
	static public final String CURSOR_KEY = "cursor";

	/**
	 * Transient key for the path of the file the shadow image is cached in.
	 */
	protected static final String SHADOW_IMAGE_PATH = "shadow image path";

	/**
	 * A single lock for all members, so filtered renderings are built and cached one at a time.
	 */
	private static Object cachingLock = new Object();

	public static boolean ALWAYS_ACCEPT_CHILDREN = false;

	/**
	 * When set, animation readers take precedence over image readers for files that both support.
	 */
	public static boolean SUPPORT_ANIMATIONS = false;

	/**
	 * This string key stores if the object was dragged from the library.
	 */
	public static final String LIBRARY_MEMBER = "library member";

	/**
	 * This hashtable stores extra information for drag and drop operations,
	 * such as the name and library origin of the dragged object. It is cleared
	 * once new members have been created.
	 */
	public static final Hashtable DRAG_HASHTABLE = new Hashtable();

	public VisualMember() {
		// Both values go through the setters. A translucent color here would be stripped to RGB.
		setShadowColor(Color.black);

		setShadowOffset(12.5f);
	}

	public Object[] getLinks(Class c) {
		// There is at most one link. A null class accepts any link.
		Object t = getLink();
		if (t != null && (c == null || c.isInstance(t)))
			return new Object[] { t };
		else
			return new Object[0];
	}

	/**
	 * Returns if a shadow should be rendered behind this object.
	 * 
	 * @see #setShadowActive(boolean)
	 */
	public boolean isShadowActive() {
		Boolean b = (Boolean) getValue("shadow on");
		if (b == null)
			return false;
		return b.booleanValue();
	}

	/**
	 * Sets if a shadow should be rendered behind this object.
	 * 
	 * @see #isShadowActive()
	 * @see #setShadowOffset(float)
	 * @see #setShadowColor(Color)
	 * @see #setShadowTheta(float)
	 * @see #setShadowAlpha(float)
	 * @see #setShadowDiffusion(float)
	 */
	public void setShadowActive(boolean b) {
		if (b != isShadowActive())
			setValue("shadow on", b ? Boolean.TRUE : Boolean.FALSE);
		// A disabled shadow releases its in-memory image.
		if (!b && cachedShadow != null) {
			cachedShadow.flush();
			cachedShadow = null;
		}
	}

	/**
	 * The VisualMember class has special method for dealing with "rolled over"
	 * and "pressed down" states, store them in the rolled_* and pressed_*
	 * values. When this is done, discard all changes to this value.
	 */
	@Override
	public void loadKeys(XMLTag tag, Hashtable resources) {
		// The inherited keys are loaded first. The conversions below read the values that step has
		// just stored.
		super.loadKeys(tag, resources);

		/* Read the shadow shape if/when needed */
		String shadowKey = (String) getValue("shadow");
		// The shadow resource may arrive as a URL, a File or a path. It is reduced to an absolute
		// path for uncache() to read later.
		if (shadowKey != null) {
			File file = null;
			String path = null;
			Object obj = resources.get(shadowKey);
			if (obj instanceof URL) {
				file = MiscFile.getFile((URL) obj);
			} else if (obj instanceof AuthenticatingURL) {
				file = MiscFile.getFile((AuthenticatingURL) obj);
			} else if (obj instanceof File) {
				file = (File) obj;
			} else if (obj instanceof String) {
				path = (String) obj;
			}

			if (file != null)
				path = file.getAbsolutePath();

			if (path != null) {
				setTransientValue(SHADOW_IMAGE_PATH, path);
			}
		}

		// Loading has to change values even on a locked member, so the lock is lifted and restored
		// at the end.
		boolean wasLocked = isLocked();
		setLocked(false);
		// If we have "rolled over" values, store them in the new format
		if (getValue("rolled_filter") != null) {
			// Legacy "rolled_" values are stored again under the rollover mode. A single legacy
			// filter becomes a one-element array.
			setMode(MOUSE_ROLLOVER);
			Object obj = getValue("rolled_filter");
			if (obj instanceof ImageFilter)
				setImageFilter(new ImageFilter[] { (ImageFilter) obj });
		}

		if (getValue("rolled_alpha") != null) {
			setMode(MOUSE_ROLLOVER);
			Object obj = getValue("rolled_alpha");
			if (obj instanceof Number)
				setAlpha(((Number) obj).floatValue());
		}

		// If we have "pressed down" values, store them in the new format
		if (getValue("pressed_filter") != null) {
			// Legacy "pressed_" values are stored again under the pressed mode in the same way.
			setMode(MOUSE_PRESSED);
			Object obj = getValue("pressed_filter");
			if (obj instanceof ImageFilter)
				setImageFilter(new ImageFilter[] { (ImageFilter) obj });
		}

		if (getValue("pressed_alpha") != null) {
			setMode(MOUSE_PRESSED);
			Object obj = getValue("pressed_alpha");
			if (obj instanceof Number)
				setAlpha(((Number) obj).floatValue());
		}

		// Remove the extraneous values that are no longer used
		setTransientValue("rolled_filter", null);
		setTransientValue("pressed_filter", null);
		setTransientValue("rolled_alpha", null);
		setTransientValue("pressed_alpha", null);
		// The member is left in MOUSE_NULL, whatever legacy modes were present.
		setMode(MOUSE_NULL);

		// Soft links arrive as one encoded list of object IDs. They move into softlinkIDs, and
		// outputXML writes them back.
		if (getValue("softlinks") != null) {
			String s = (String) getValue("softlinks");
			long[] slinks = XMLUtils.parseLongArray(s);
			if (slinks.length > 0) {
				for (int i = 0; i < slinks.length; i++) {
					softlinkIDs.add(new Long(slinks[i]));
				}
			}
			setValue("softlinks", null);
		}
		setLocked(wasLocked);
	}

	public abstract void assign(Object o);

	/**
	 * Copies all the properties of the argument onto the current object.
	 * 
	 * @param c
	 *            The object to copy attributes from.
	 * @param cloneChildren
	 *            Should all the children of the argument be replaced with
	 *            copies of this object's children.
	 */
	public void assignMember(VisualComponent c, boolean cloneChildren) {

		// Only another VisualMember can be assigned; any other VisualComponent is refused.
		if (! (c instanceof VisualMember))
			throw new IllegalArgumentException(
					"The argument should be a VisualMember, instead it was a "
							+ c.getClass().getName());

		/* Copy the VisualComponent attributes first */
		assignComponent(c, cloneChildren);

		// The lock is restored from the argument c, not from this object, so the result takes on
		// c's lock state.
		boolean wasLocked = c.isLocked();
		setLocked(false);

		VisualMember i = (VisualMember) c;

		// Both objects then share the on-disk shadow path. If one of them invalidates its shadow,
		// that file is deleted for both.
		setTransientValue(SHADOW_IMAGE_PATH, i
				.getTransientValue(SHADOW_IMAGE_PATH));

		Shape oldClipping = ((VisualMember) c).getClipping();
		if (oldClipping != null)
			setClipping(new GeneralPath(oldClipping), false);

		// Filtered renderings belong to the old content, so the cache table is dropped.
		setTransientValue(CACHE_FILTER_KEY, null);

		// Both objects are switched to MOUSE_NULL so the normal filter and alpha are copied first.
		// Each extra mode is then copied with both objects in it, and both modes are restored
		// afterwards.
		int mode = getMode();
		int vimode = i.getMode();
		setMode(MOUSE_NULL);
		i.setMode(MOUSE_NULL);

		// The alpha is copied only when there is a filter to copy. copyImageFilter() clones each
		// filter, so the two members never share filter objects.
		if (i.getRealImageFilter() != null) {
			setAlpha(i.getAlpha());
			setImageFilter(i.copyImageFilter());
		}

		if (i.hasMode(MOUSE_ROLLOVER)) {
			setMode(MOUSE_ROLLOVER);
			i.setMode(MOUSE_ROLLOVER);
			if (i.getRealImageFilter() != null) {
				setAlpha(i.getAlpha());
				setImageFilter(i.copyImageFilter());
			}
		}
		if (i.hasMode(MOUSE_PRESSED)) {
			setMode(MOUSE_PRESSED);
			i.setMode(MOUSE_PRESSED);
			if (i.getRealImageFilter() != null) {
				setAlpha(i.getAlpha());
				setImageFilter(i.copyImageFilter());
			}
		}

		setMode(mode);
		i.setMode(vimode);

		setLocked(wasLocked);
		return;
	}

	/**
	 * Changes the shadows color to the given argument.
	 * 
	 * @param color
	 *            The new color to render the shadows in.
	 * @see #getShadowColor()
	 * @see #setShadowOffset(float)
	 * @see #setShadowColor(Color)
	 * @see #setShadowTheta(float)
	 * @see #setShadowAlpha(float)
	 * @see #setShadowDiffusion(float)
	 */
	public void setShadowColor(Color color) {
		// The shadow color must be opaque. A translucent color is logged and reduced to its RGB
		// values; transparency is set through setShadowAlpha().
		if (color.getAlpha() < 255) {
			System.err
					.println("Illegal attempt to assign an alpha component to the color of the drop shadow.  Transparency may be assigned, but not through the setShadowColor() method.  See setShadowAlpha().");
			Thread.dumpStack();
			color = new Color(color.getRed(), color.getGreen(), color.getBlue());
		}

		// Only a color change that setValue accepts recolors the cached shadow. The SRC_IN rule
		// keeps its alpha, so the blur is not rebuilt.
		if (!color.equals(getShadowColor())) {
			if (setValue("shadow color", color)) {
				if (isShadowActive())
					paintShadowColor();
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof VisualMember))
			return false;
		if (obj == this)
			return true;

		if (!super.equals(obj))
			return false;

		return true;
	}

	private final transient Color defaultShadowColor = new Color(50, 50, 50);

	/**
	 * Gets the color to render drop shadows in.
	 * 
	 * @return The current color to render drop shadows in.
	 * @see #setShadowColor(Color)
	 * @see #getShadowOffset()
	 * @see #getShadowAlpha()
	 * @see #getShadowDiffusion()
	 * @see #getShadowTheta()
	 */
	public Color getShadowColor() {
		return (Color) getValue("shadow color", defaultShadowColor, true);
	}

	/**
	 * Changes how transparent the shadow is.
	 * 
	 * @param alpha
	 *            The alpha component of the drop shadow, between zero (the
	 *            shadow is completely transparent) and one (the drop shadow is
	 *            solid).
	 * @see #getShadowAlpha()
	 * @see #setShadowOffset(float)
	 * @see #setShadowColor(Color)
	 * @see #setShadowTheta(float)
	 * @see #setShadowDiffusion(float)
	 */
	public void setShadowAlpha(float alpha) {
		// The accepted range is 0 to 1, inclusive. A value equal to the current one stores
		// nothing.
		if (alpha < 0 || alpha > 1)
			throw new IllegalArgumentException(
					"The alpha component of a drop shadow must be between zero and one.");

		if (alpha != getShadowAlpha()) {
			setValue("shadow alpha", new Float(alpha));
		}
	}

	/**
	 * Returns the alpha component of the drop shadow color.
	 * 
	 * @see #setShadowColor(Color)
	 * @see #getShadowOffset()
	 * @see #getShadowColor()
	 * @see #getShadowDiffusion()
	 * @see #getShadowTheta()
	 */
	public float getShadowAlpha() {
		return getFloatValue("shadow alpha", 0.5f, true);
	}

	/**
	 * Changes how blurred the shadow is. A value of zero is no blurring, and
	 * the default is 10.
	 * 
	 * @param diffusion
	 *            The diffusion of the drop shadow
	 * @see #getShadowDiffusion()
	 * @see #setShadowOffset(float)
	 * @see #setShadowColor(Color)
	 * @see #setShadowTheta(float)
	 * @see #setShadowAlpha(float)
	 */
	public void setShadowDiffusion(float diffusion) {
		if (diffusion < 0)
			throw new IllegalArgumentException(
					"The diffusion component of a drop shadow must not be less than zero.");

		// A new blur changes the shadow pixels, so the cached shadow is invalidated. Offset, angle
		// and alpha are applied at paint time and do not invalidate it.
		if (diffusion != getShadowDiffusion()) {
			setValue("shadow blur", new Float(diffusion));
			invalidateShadow();
		}
	}

	private transient Object shadowLock = new Object();

	public void invalidateShadow() {
		// The lock is shared with makeShadow and paintShadow, so a shadow is never released while
		// it is being drawn or replaced.
		synchronized (shadowLock) {
			if (cachedShadow != null) {
				cachedShadow.flush();
				ImageUtilities.checkinImage(cachedShadow);
				cachedShadow = null;
			}
			// Deleting the disk copy stops uncache() from restoring a stale shadow.
			String s = (String) getTransientValue(SHADOW_IMAGE_PATH);
			if (s != null) {
				File f = new File(s);
				if (f.exists())
					f.delete();
			}

			// The flags tell the caching pass that this member and its canvas need work.
			needsToCache = true;
			VisualCanvas vc = getCanvas();
			if (vc != null) {
				vc.needsToCache = true;
			}
		}
	}

	/**
	 * Returns the drop shadow diffusion.
	 * 
	 * @see #setShadowDiffusion(float)
	 * @see #getShadowOffset()
	 * @see #getShadowColor()
	 * @see #getShadowAlpha()
	 * @see #getShadowTheta()
	 */
	public float getShadowDiffusion() {
		return getFloatValue("shadow blur", 10f, true);
	}

	/**
	 * Changes the shadows distance from the background.
	 * 
	 * @param offset
	 *            The distance from the background to make the shadow.
	 * @see #getShadowOffset()
	 * @see #setShadowColor(Color)
	 * @see #setShadowTheta(float)
	 * @see #setShadowAlpha(float)
	 * @see #setShadowDiffusion(float)
	 */
	public void setShadowOffset(float offset) {
		if (offset != getShadowOffset())
			setValue("shadow offset", new Float(offset));
	}

	/**
	 * Returns the drop shadow offset.
	 * 
	 * @see #setShadowOffset(float)
	 * @see #getShadowColor()
	 * @see #getShadowAlpha()
	 * @see #getShadowDiffusion()
	 * @see #getShadowTheta()
	 */
	public float getShadowOffset() {
		return getFloatValue("shadow offset", 25f, true);
	}

	/**
	 * Changes the angle of the shadow. The angle is given in radians and
	 * stored in degrees. The default value is 3 * PI / 4.
	 * 
	 * @param theta
	 *            The angle in radians of the drop shadow
	 * @see #getShadowTheta()
	 * @see #setShadowOffset(float)
	 * @see #setShadowColor(Color)
	 * @see #setShadowAlpha(float)
	 * @see #setShadowDiffusion(float)
	 */
	public void setShadowTheta(float theta) {
		// Radians in, degrees stored. For example, PI / 2 is stored as 90.
		if (theta != getShadowTheta())
			setValue("shadow angle",
					new Float((float) ((theta * 180f) / Math.PI)));
	}

	/**
	 * Returns the light angle in radians.
	 * 
	 * @see #setShadowTheta(float)
	 * @see #getShadowOffset()
	 * @see #getShadowColor()
	 * @see #getShadowAlpha()
	 * @see #getShadowDiffusion()
	 */
	public float getShadowTheta() {
		// With no stored angle, the default is 135 degrees, which is 3 * PI / 4 radians.
		Number f = (Number) getValue("shadow angle", null, true);
		if (f == null)
			return (float) ((135) * Math.PI / 180f);
		else
			return (float) ((f.floatValue() * Math.PI) / 180.0);
	}

	/**
	 * Changes how transparent the objects contents are. Using a value out of
	 * the range zero to one will throw an IllegalArgumentException, and
	 * providing a null value will default to one (opaque).
	 * 
	 * @param alpha
	 *            The alpha of this object, between zero (completely
	 *            transparent) and one (opaque).
	 * @throws IllegalArgumentException
	 *             The argument was a non-null value outside of the range zero
	 *             to one.
	 * @see #getAlpha()
	 * @see #setAlpha(float)
	 * @see #hasModes()
	 */
	public void setAlpha(Float alpha) {
		// A null value removes the alpha. getAlpha() then returns 1, and in a non-null mode the
		// normal-mode alpha applies again.
		if (alpha != null && (alpha < 0 || alpha > 1)) {
			throw new IllegalArgumentException("The alpha value (" + alpha
					+ ") must be between zero and one.");
		}

		setValue(ALPHA_KEY, alpha);
	}

	/**
	 * Sets the alpha value.
	 * 
	 * @param alpha
	 *            The new alpha value to use on this object
	 * @throws IllegalArgumentException
	 *             The argument was outside of the range zero to one.
	 * @see #getAlpha()
	 * @see #setAlpha(Float)
	 * @see #hasModes()
	 */
	public void setAlpha(float alpha) {
		setAlpha(new Float(alpha));
	}

	/**
	 * Gets the alpha value for this object, or one if none is set.
	 * 
	 * @return The objects alpha
	 * @see #setAlpha(Float)
	 * @see #setAlpha(float)
	 * @see #hasModes()
	 */
	public float getAlpha() {
		Number f = (Number) getValue(ALPHA_KEY);
		if (f == null)
			return 1;
		return f.floatValue();
	}

	/**
	 * Gets the outline of just this object (not the children), without the
	 * transform.
	 * 
	 * @param includeStroke
	 *            If the outline of the stroke is to be included.
	 * @see #getOutline(boolean)
	 */
	abstract public Shape getMemberOutline(boolean includeStroke);

	/**
	 * Gets the outline of this object with its transform applied.
	 * 
	 * @param includeStroke
	 *            A boolean value describing if the outline of the stroke is to
	 *            be included.
	 * @return The transformed outline of this object.
	 */
	public Shape getOutline(boolean includeStroke) {
		Shape shape = getMemberOutline(includeStroke);
		AffineTransform t = getTransform();
		// A GeneralPath returned by getMemberOutline is transformed in place. Subclasses must
		// return a fresh path, not one they keep.
		if (shape instanceof GeneralPath) {
			((GeneralPath) shape).transform(t);
			return shape;
		} else {
			return t.createTransformedShape(shape);
		}
	}

	/**
	 * This method is the same as the other overloaded getOutline() method,
	 * except that you can reuse a previously allocated GeneralPath to save time
	 * for allocations. If dest is null a new path is created.
	 * 
	 * @param includeStroke
	 *            A boolean value describing if the outline of the stroke is to
	 *            be included.
	 * @param dest
	 *            The GeneralPath to fill with the objects shape
	 * @return The path holding the transformed outline of this object
	 * @see VisualMember#getOutline(boolean)
	 */
	public GeneralPath getOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();

		getMemberOutline(includeStroke, dest);
		dest.transform(getTransform());

		return dest;
	}

	/**
	 * Writes the outline of just this object (not the children, and not
	 * considering the transform matrix) into dest.
	 * 
	 * @param includeStroke
	 *            A boolean value describing if the outline of the stroke is to
	 *            be included.
	 * @param dest
	 *            The GeneralPath to fill with the objects shape
	 * @see VisualMember#getOutline(boolean, GeneralPath)
	 * @see VisualMember#getOutline(boolean)
	 */
	abstract public GeneralPath getMemberOutline( boolean includeStroke, GeneralPath dest);

	/**
	 * Transforms this shape.
	 * 
	 * @see #getTransform()
	 * @see #getInverseTransform()
	 * @see #setTransform(AffineTransform)
	 */
	public void transform(AffineTransform t) {
		// A locked member ignores transforms silently.
		if (isLocked())
			return;

		AffineTransform temp = getTransform();
		// Pre-concatenation applies t after the existing transform, in document coordinates.
		temp.preConcatenate(t);

		// A singular transform could not be inverted later, so reject it.
		if (temp.getDeterminant() == 0.0) {
			System.err.println(getTransform() + "\n" + t + "\n" + temp);
			throw new RuntimeException(
					"Transforming the current matrix as requested makes a non-invertible transform.");
		}
		setTransform(temp);
	}

	/**
	 * Gets the clipping shape associated with this VisualShape, or null if it
	 * does not have one.
	 * 
	 * @see #setClipping(Shape)
	 * @see #setClipping(Shape, boolean)
	 */
	public Shape getClipping() {
		Object obj = getValue(CLIPPING_SHAPE_VALUE);
		Shape shape = null;

		// A clipping stored as a URL is downloaded on first use and replaced by the parsed shape.
		// After a failure the value becomes null, so the download is not retried.
		if (obj instanceof URL) { /*
					 * If clip shape is a URL, try to load it
					 * on demand
					 */
			try {
				String s = new String(MiscIO.download(
						new AuthenticatingURL((URL) obj), null));
				shape = MiscAWT.inputShape(s);
			} catch (Exception e) {
				e.printStackTrace();
			}

			setValue(CLIPPING_SHAPE_VALUE, shape);
		} else { /* Just return the clip shape */

			shape = (Shape) obj;
		}

		return shape;
	}

	/**
	 * This method is equivalent to setClipping( shape, true ).
	 * 
	 * @see #setClipping(Shape, boolean)
	 */
	public void setClipping(Shape shape) {
		setClipping(shape, true);
	}

	/**
	 * This method allows you to set the clipping associated with this visual
	 * member.
	 * 
	 * @param shape
	 *            The clipping shape. If this argument is null, the
	 *            VisualMember will no longer have any clipping to it.
	 * @param includeTransform
	 *            If true, the shape is given in document coordinates and the
	 *            transform of this member is factored out.
	 * @throws RuntimeException
	 *             The transform of this member is non-invertible.
	 */
	public void setClipping(Shape shape, boolean includeTransform) {
		// A document-space clip is mapped through the inverse transform into member space. With a
		// transform of translate(10, 0), a clip edge at x = 10 is stored at x = 0.
		if (shape != null && includeTransform) {
			AffineTransform t = getTransform();
			try {
				t = t.createInverse();
				shape = t.createTransformedShape(shape);
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		setValue(CLIPPING_SHAPE_VALUE, shape);
		// The shadow follows the clipped silhouette, so a clip change rebuilds it.
		invalidateShadow();
	}

	/**
	 * Returns a copy of the current transformation for this visual member, or
	 * the identity transform if none is set.
	 */
	public AffineTransform getTransform() {
		// This returns a copy, so callers may modify it without changing the member.
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		if (t == null) {
			return new AffineTransform();
		} else {
			return new AffineTransform(t);
		}
	}

	/**
	 * Sets the currently active transformation on this visual member.
	 * 
	 * @see #getTransform()
	 * @see #transform(AffineTransform)
	 * @see #getInverseTransform()
	 */
	public void setTransform(AffineTransform t) {
		setValue(TRANSFORM_KEY, t);
	}

	/**
	 * @return false
	 * @see #canAcceptChild(DocumentNode)
	 */
	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	/**
	 * Returns the bounds for this object, including the transform and the
	 * stroke.
	 * 
	 * @return A bounds rectangle that reflects the space taken up by this
	 *         object, relative to the containing document.
	 * @see #getOutline(boolean)
	 */
	public Rectangle2D getBounds() {
		return getBounds(true, true);
	}

	/**
	 * Returns the bounds for this object, subject to the arguments.
	 * 
	 * @see #getBounds()
	 * @see #contains(Point2D)
	 * @param includeTransform
	 *            A flag on if the objects transform should be included in the
	 *            returned object.
	 * @param includeStroke
	 *            If the stroke should be accounted for.
	 * @return A bounds rectangle that reflects the space taken up by this
	 *         object.
	 */
	abstract public Rectangle2D getBounds( boolean includeTransform, boolean includeStroke);

	/**
	 * Recolors the cached shadow in the shadow color, creating the shadow
	 * first if needed.
	 */
	private void paintShadowColor() {
		if (cachedShadow == null)
			cachedShadow = makeShadow();

		paintShadowColor(cachedShadow);
	}

	/**
	 * Paints the given image in the shadow color using a SRC_IN composite rule,
	 * keeping its alpha.
	 * 
	 * @see #paintShadowColor()
	 */
	private void paintShadowColor(BufferedImage bi) {
		SourceInComposite.compose(bi, getShadowColor());
	}

	/**
	 * Gets the height of the object's bounds, including the object's transform,
	 * rounded to an integer.
	 * 
	 * @see #getBounds()
	 * @see com.t4l.visual.VisualMember#getWidth()
	 */
	public int getHeight() {
		return (int) (getBounds(true, true).getHeight() + 0.5);
	}

	/**
	 * Gets the width of the object's bounds, including the object's transform,
	 * rounded to an integer.
	 * 
	 * @see #getBounds()
	 * @see com.t4l.visual.VisualMember#getHeight()
	 */
	public int getWidth() {
		// This rounds half up. A width of 10.5 gives 11, and 10.4 gives 10.
		return (int) (getBounds(true, true).getWidth() + 0.5);
	}

	/**
	 * Gets the height of the object's bounds, with or without the object's
	 * transform, rounded to an integer.
	 * 
	 * @see #getBounds()
	 * @see com.t4l.visual.VisualMember#getWidth()
	 */
	public int getHeight(boolean applyTransform) {
		return (int) (getBounds(applyTransform, true).getHeight() + 0.5);
	}

	/**
	 * Gets the width of the object's bounds, with or without the object's
	 * transform, rounded to an integer.
	 * 
	 * @see #getBounds()
	 * @see com.t4l.visual.VisualMember#getHeight()
	 */
	public int getWidth(boolean applyTransform) {
		return (int) (getBounds(applyTransform, true).getWidth() + 0.5);
	}

	/**
	 * Returns a blurred shadow for the object as a BufferedImage, using the
	 * current shadow diffusion, color and clipping. The image is padded by the
	 * blur kernel size on each side.
	 * 
	 * @see #getShadowDiffusion()
	 * @see #getShadowColor()
	 * @see #getShadowOffset()
	 * @see #getShadowTheta()
	 */
	/*
	 * The process is as follows: 1. create a bufferedImage to contain the
	 * result; 2. paint this object; if a filter is active, draw the filter
	 * cached image if there is one, otherwise paint the object and its
	 * children; 3. blur the shadow layer; 4. color it with the shadow color
	 * using the SRC_IN rule; 5. return the BufferedImage object.
	 */
	public BufferedImage makeShadow() {
		long t = System.currentTimeMillis();

		// The three corners of the untransformed bounds are passed through the transform. Their
		// distances give the on-screen edge lengths even under rotation. For example, a 100x50
		// member rotated 90 degrees still measures 100 by 50.
		Rectangle2D rect = getBounds(false, true);
		Point2D topleft = new Point2D.Double(rect.getX(), rect.getY());
		Point2D topright = new Point2D.Double(
				rect.getX() + rect.getWidth(), rect.getY());
		Point2D bottomleft = new Point2D.Double(rect.getX(),
				rect.getY() + rect.getHeight());

		double transformedWidth = topleft.distance(topright);
		double transformedHeight = topleft.distance(bottomleft);
		AffineTransform t2 = getTransform();
		t2.transform(topleft, topleft);
		t2.transform(topright, topright);
		t2.transform(bottomleft, bottomleft);

		transformedWidth = topleft.distance(topright);
		transformedHeight = topleft.distance(bottomleft);

		/* Setup */
		float radius = getShadowDiffusion() + 1;
		// Diffusion 10 gives a radius of 11 and a blur kernel of 11 pixels.
		int kernelSize = (int) radius;
		int maxKernelSize = 26;

		// The padding is always 2 * 26 + 1 pixels, whatever the diffusion. A 100x50 member gets a
		// 153x103 image.
		int maxWidth = (int) (transformedWidth + (2 * maxKernelSize) + 1);
		int maxHeight = (int) (transformedHeight + (2 * maxKernelSize) + 1);
		BufferedImage shadow1 = ImageUtilities.checkoutImage(maxWidth,
				maxHeight, BufferedImage.TYPE_INT_ARGB, true);
		// create an image that includes the member and padding for blurring

		Graphics2D g2 = shadow1.createGraphics();
		g2.setRenderingHints(qualityHints);

		AffineTransform transform = g2.getTransform();
		try {
			// The transformed corners are mapped onto the image, inset by kernelSize on each side.
			// This leaves a margin that the blur can spread into.
			transform.preConcatenate(AffineTransformUtils.createTransform(
					topleft, topright, bottomleft, new Point2D.Double(
							kernelSize, kernelSize), new Point2D.Double(shadow1
							.getWidth()
							- kernelSize, kernelSize), new Point2D.Double(
							kernelSize, shadow1.getHeight() - kernelSize)));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		// The member transform comes last, so paintMember can draw in its own untransformed
		// coordinates.
		transform.concatenate(t2); // include the member transformations
		g2.setTransform(transform);

		g2.setComposite(AlphaComposite.SrcOver);
		// A null clipping leaves the clip unset. Otherwise, the shadow takes the member's clipped
		// silhouette.
		g2.setClip(getClipping());

		/*
		 * Paint the member to a shadow image, taking into account image filters
		 * for shadow creation, including transparency
		 */
		final Graphics2D g3 = g2;
		final AffineTransform ftransform = transform;
		final int fKernelSize = kernelSize;
		final int fShadowWidth = shadow1.getWidth();
		final int fShadowHeight = shadow1.getHeight();
		Runnable paintingRunnable = new Runnable() {
			public void run() {
				// With an active filter, the filtered rendering is used for the silhouette. This
				// way the filter's transparency shows in the shadow too.
				if (getImageFilter() != null && isFilterActive()) {
					BufferedImage bi = getFilterCachedImage(ftransform);
					recycledPath = getOutline(true, recycledPath);
					MiscAWT.getBounds(recycledPath, ftransform, null)
							.getBounds();
					if (bi != null) {
						g3.setTransform(new AffineTransform());
						g3.drawImage(bi, fKernelSize, fKernelSize, fShadowWidth
								- fKernelSize, fShadowHeight - fKernelSize, 0,
								0, bi.getWidth(), bi.getHeight(), null);
						g3.setTransform(ftransform);
					} else {
						paintMember(g3, false);
						paintMemberChildren(g3, false);
					}
				} else { // paint the member
					paintMember(g3, false);
					paintMemberChildren(g3, false);
				}
			}
		};
		paintingRunnable.run();

		g3.dispose();
		g2.dispose();

		/* Next, blur the shadow */
		BufferedImage shadow2 = ImageUtilities.checkoutImage(shadow1.getWidth(),
				shadow1.getHeight(), shadow1.getType(), true);
		// shadow1 and shadow2 come from the ImageUtilities pool. shadow1 goes back to the pool
		// below, and shadow2 becomes the caller's image.
		shadow2 = FastBlur.shadowBlur(shadow1, shadow2, kernelSize);

		/* Finally, paint the result */
		synchronized (shadowLock) {
			// The blurred mask is recolored to the shadow color, keeping its alpha. Any older
			// cachedShadow is released under the same lock that paintShadow holds.
			paintShadowColor(shadow2);

			if (cachedShadow != null) {
				cachedShadow.flush();
				ImageUtilities.checkinImage(cachedShadow);
				cachedShadow = null;
			}
		}
		ImageUtilities.checkinImage(shadow1);
		return shadow2;
	}

	private transient BufferedImage cachedShadow = null;

	transient private GeneralPath recycledPath;

	transient BufferedImage cachedImage;

	/**
	 * Writes the cached shadow to a file and releases the cached shadow and
	 * filtered images before calling <code>super.cache()</code>.
	 * 
	 * @see com.t4l.visual.VisualComponent#cache()
	 */
	public void cache() {
		/* Store the cached shadow in a file */
		if (cachedShadow != null) {
			// The shadow is written to disk before its memory is released. uncache() can then
			// restore it without a rebuild.
			try {
				File file = cache(cachedShadow, "shadow", SHADOW_IMAGE_PATH);
				setTransientValue(SHADOW_IMAGE_PATH, file.getAbsolutePath(),
						true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			cachedShadow.flush();
			ImageUtilities.checkinImage(cachedShadow);
			cachedShadow = null;
		}
		if (cachedImage != null) {
			cachedImage.flush();
			ImageUtilities.checkinImage(cachedImage);
			cachedImage = null;
		}

		super.cache();
	}

	public void uncache() {
		// The shadow is reloaded from disk only when there is no image in memory. A failed read
		// leaves it null, and paintShadow then builds it again.
		if (cachedShadow == null
				&& getTransientValue(SHADOW_IMAGE_PATH) != null) {
			try {
				cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
			} catch (IOException e) {
			}
		}
		super.uncache();
	}

	public DocumentNode cloneNode() {
		return null;
	}

	public String getXMLObjectType() {
		return null;
	}

	public void flipHorizontal(Rectangle2D r) {
	}

	public void flipVertical(Rectangle2D r) {
	}

	/**
	 * Paints the drop shadow of this object, if it is active, creating the
	 * shadow image first if needed. A null argument only creates the shadow.
	 */
	public synchronized void paintShadow(Graphics2D g) {
		// An inactive shadow paints nothing and does not create the cached image. A null graphics
		// argument only builds cachedShadow.
		if (!isShadowActive())
			return;
		// The shadow changes the composite and the transform, so it works on a copy. The copy is
		// disposed at the end.
		if (g != null) // get a graphics copy
			g = (Graphics2D) g.create();

		synchronized (shadowLock) {
			Rectangle2D rect = getBounds(false, true);
			Point2D topleft = new Point2D.Double(rect.getX(), rect.getY());
			Point2D topright = new Point2D.Double(
					rect.getX() + rect.getWidth(), rect.getY());
			Point2D bottomleft = new Point2D.Double(rect.getX(), rect.getY()
					+ rect.getHeight());
			AffineTransform t = getTransform();
			t.transform(topleft, topleft);
			t.transform(topright, topright);
			t.transform(bottomleft, bottomleft);
			float radius = getShadowDiffusion() + 1;
			// Diffusion 10 gives a radius of 11 and a kernelSize of (int)(5.5) + 1 = 6.
			int kernelSize = (int) (radius * 0.5) + 1;

			double[] d3 = new double[6];
			double[] d21 = new double[6];
			try {
				t.createInverse().getMatrix(d3);
				t.getMatrix(d21);
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}

			try {

				if (cachedShadow == null) {
					cachedShadow = makeShadow(); // Create the shadow layer
				}
				if (g != null) {

					// The offset direction is theta minus 90 degrees. At the default of 135
					// degrees, this gives 45 degrees. The constructor's offset of 12.5 then moves
					// the shadow by about (8.8, 8.8), down and to the right in screen coordinates.
					float xOffset = (float) (getShadowOffset() * Math.cos(getShadowTheta()
							- Math.PI / 2));
					float yOffset = (float) (getShadowOffset() * Math.sin(getShadowTheta()
							- Math.PI / 2));
					Point2D p = new Point2D.Float();
					p.setLocation(rect.getX(), rect.getY()); // prepare to
																// transform
																// the image
																// location
					try {
						getTransform().createInverse().transform(p, p);
					} catch (NoninvertibleTransformException e) {
						ErrorManager.println(e);
					}
					rect.setRect(p.getX() - (d3[0] + d3[2]) * kernelSize, p
							.getY()
							- (d3[1] + d3[3]) * kernelSize, cachedShadow
							.getWidth(), cachedShadow.getHeight());

					Composite oldComposite = null;
					// The shadow alpha multiplies an existing AlphaComposite alpha. For example,
					// 0.8 times 0.5 gives 0.4. With any other composite, SRC_OVER at the shadow
					// alpha replaces it.
					if (getShadowAlpha() < 1) {
						oldComposite = g.getComposite();
						if (oldComposite instanceof AlphaComposite) {
							AlphaComposite a = (AlphaComposite) oldComposite;
							float alpha = a.getAlpha();
							g.setComposite(AlphaComposite.getInstance(a
									.getRule(), alpha * getShadowAlpha()));
						} else {
							System.err
									.println("VisualMember warning:\nAsked to render drop shadow in a "
											+ oldComposite.getClass()
													.getName()
											+ ".  I wasn't sure how to do this, and in order to correctly render the transparency I had to set my own composite...");

							g.setComposite(AlphaComposite.getInstance(
									AlphaComposite.SRC_OVER, getShadowAlpha()));
						}
					}

					// The member transform is undone first, then the shadow offset is applied.
					// Finally, the inset corners of the shadow image are mapped back onto the
					// transformed corners of the bounds.
					AffineTransform tempT = new AffineTransform(
							g.getTransform());
					tempT.concatenate(getTransform().createInverse());
					tempT.translate(xOffset, yOffset);
					tempT
							.concatenate(AffineTransformUtils
									.createTransform(
											new Point2D.Double(rect.getX()
													+ kernelSize, rect.getY()
													+ kernelSize),
											new Point2D.Double(rect.getX()
													+ rect.getWidth()
													- kernelSize, rect.getY()
													+ kernelSize),
											new Point2D.Double(rect.getX()
													+ kernelSize, rect.getY()
													+ rect.getHeight()
													- kernelSize), topleft,
											topright, bottomleft));

					g.setTransform(tempT);
					drawImage(g, cachedShadow, rect, null);
				}

			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		if (g != null) {
			g.dispose();
		} // dispose the graphics
	}

	public void setVisible(boolean b) {
		setValue(VISIBLE_KEY, b ? Boolean.TRUE : Boolean.FALSE);
	}

	public boolean isVisible() {
		Boolean b = (Boolean) getValue(VISIBLE_KEY);
		if (b == null) {
			return true;
		}

		return b.booleanValue();
	}

	public void paint(Graphics g, boolean topleft) {
		paint(g, topleft, true, false);
	}

	public boolean paintClipping(Graphics2D g, Shape clippedShape) {
		return false;
	}
	

	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
	}

	public void paint(Graphics g, boolean topleft, boolean includeChildren) {
		paint(g, topleft, includeChildren, false);
	}

	/**
	 * Paints the object in it's current state, including its shadow, border,
	 * clipping, transparency and image filters.
	 * <p>
	 * Only SRC_OVER, CLEAR and DST_OVER alpha composites are supported when
	 * this object is transparent. With DST_OVER the children are painted
	 * before this object and the shadow is painted last.
	 * 
	 * @param topleft
	 *            If true, the object is painted with the top left of its bounds
	 *            at the origin.
	 */
	public void paint(Graphics g, boolean topleft, boolean includeChildren,
			final boolean previewMode) {
		// Preview mode paints the member even when it is hidden or fully transparent, and it skips
		// the shadow.
		if (!previewMode && !isVisible())
			return;

		long t = System.currentTimeMillis();
		Graphics2D g1 = MacGraphics2D.create((Graphics2D) g);

		Rectangle r = getBounds(true, true).getBounds();
		int tx = r.x, ty = r.y;
		if (topleft) {
			tx = 0;
			ty = 0;
		}

		// Culling by hitClip only happens directly on a canvas. Inside a group, the bounds of a
		// child are not in the coordinates of the graphics clip.
		if (getParent() instanceof VisualCanvas && !g1.hitClip(tx, ty, r.width, r.height)) {
			g1.dispose();
			return;
		}

		// When the render-objects hint asks for selected objects only, unselected members draw
		// nothing.
		if (g1.getRenderingHint(KEY_RENDER_OBJECTS) != null
				&& g1.getRenderingHint(KEY_RENDER_OBJECTS).equals(
						VALUE_RENDER_SELECTED_OBJECTS) && !isSelected()) {
			g1.dispose();
			return;
		}

		if (g1.getRenderingHint(KEY_INCLUDE_CONTROLS) == null) {
			g1
					.setRenderingHint(KEY_INCLUDE_CONTROLS,
							VALUE_INCLUDE_CONTROLS_FALSE);
		}

		// An alpha below 0.0001 is treated as invisible, so the object is not painted at all.
		if (!previewMode && getAlpha() < 0.0001f) {
			/* 0.0001f because of float precission limitations */
			g1.dispose();
			return;
		}

		boolean sourceOver = true;
		// Setup alpha, if required. An alpha composite from the argument will
		// be multiplied with this.
		Composite oldComposite = g1.getComposite();
		// The member alpha is multiplied into any AlphaComposite already set. For example, a
		// member alpha of 0.5 under a composite with alpha 0.6 paints at 0.3.
		float effectiveAlpha = getAlpha();
		if (effectiveAlpha < 1 && !previewMode) {
			int renderRule = AlphaComposite.SRC_OVER;
			if (oldComposite instanceof AlphaComposite) {
				/* Copy the old alpha composite attributes */
				AlphaComposite ac = (AlphaComposite) oldComposite;
				// Rule 1 is AlphaComposite.CLEAR and rule 4 is AlphaComposite.DST_OVER. Only these
				// and SRC_OVER can carry the member's alpha. Any other rule, or a composite that
				// is not an AlphaComposite, throws an exception after the graphics copy has been
				// disposed.
				if (ac.getRule() != AlphaComposite.SRC_OVER
						&& ac.getRule() != 1 && ac.getRule() != 4) {
					g1.dispose();
					throw new RuntimeException(
							"When asked to paint, the VisualMember \""
									+ this
									+ "\" was provided an AlphaComposite that was not a SRC_OVER composite.  The default method only supports SRC_OVER composites; you need to either provide a SRC_OVER composite or override the paint() method.");
				}
				effectiveAlpha *= ac.getAlpha();
				renderRule = ac.getRule();
			} else {
				if (oldComposite != null) {
					g1.dispose();
					throw new RuntimeException(
							"When asked to paint, the VisualMember \""
									+ this
									+ "\" was provided a \""
									+ oldComposite.getClass().getName()
									+ ".  The default method only supports AlphaComposite.SRC_OVER composites; you need to either provide this composite or override the paint() method.");
				}
			}

			g1.setComposite(AlphaComposite.getInstance(renderRule,
					effectiveAlpha));
		}

		// Under DST_OVER, new drawing goes behind existing pixels. The children, the member and
		// the shadow are then painted in reverse order.
		if (oldComposite instanceof AlphaComposite) {
			AlphaComposite a = (AlphaComposite) oldComposite;
			if (a.getRule() == AlphaComposite.DST_OVER) {
				sourceOver = false;
			}
		}

		// Setup any shadow, if it is requested and activated
		AffineTransform myTransform = new AffineTransform(g1.getTransform());
		// The untransformed graphics transform is kept. The filtered image is placed in device
		// space using this transform.
		AffineTransform oldTransform = (AffineTransform) myTransform.clone();
		if (topleft) {
			Rectangle2D r2 = getBounds(true, true);
			myTransform.translate(-r2.getX(), -r2.getY());
		}
		// The order is the graphics transform, then the optional shift that puts the bounds'
		// top-left at the origin, then the member's own transform.
		myTransform.concatenate(getTransform());

		Shape shape = getClipping();
		g1.setTransform(myTransform);
		// The shadow is painted before the clipping is applied, so the member's clipping shape
		// never cuts the shadow.
		if (!previewMode && isShadowActive() && sourceOver) {
			paintShadow(g1); // Rendering the shadow (its always beneath the
								// object)
		}
		paintBorder(g1, true); // Rendering any border.

		// Setup the clipping area, if any, and stash away old data
		Shape oldClip = g1.getClip();
		// paintClipping() lets subclasses handle the clip themselves. It returns false by default,
		// which means a plain g1.clip().
		if (shape != null && !paintClipping(g1, shape)) {
			g1.clip(shape);
		}

		// If an image filter is used, draw the cached filtered image instead
		// of painting the member
		if (getImageFilter() != null && isFilterUsed()) {
			// The cached image is already in device pixels and already contains the children. It
			// is drawn under an identity transform at the device bounds of the outline, and then
			// the member transform is restored.
			BufferedImage bi = getFilterCachedImage(myTransform);
			recycledPath = getOutline(true, recycledPath);
			Rectangle targetRect = MiscAWT.getBounds(recycledPath,
					oldTransform, null).getBounds();
			if (bi != null) {
				g1.setTransform(new AffineTransform());
				drawImage(g1, bi, targetRect, null);
				g1.setTransform(myTransform);
			}

			// Otherwise paint the member and its children; with DST_OVER the
			// children go first
		} else if (sourceOver) {
			paintMember(g1, !sourceOver); // Now, render this object
			if (includeChildren) {
				paintMemberChildren(g1,previewMode);
			}
		} else {
			if (includeChildren) {
				paintMemberChildren(g1,previewMode);
			}
			paintMember(g1, !sourceOver); // Now, render this object
		}

		// With DST_OVER the shadow is painted last so it ends up beneath the
		// object
		if (!previewMode && isShadowActive() && !sourceOver) {
			// The shadow is painted outside the clip, restored here, because clipping was applied
			// before the member was painted.
			g1.setClip(oldClip);
			paintShadow(g1);
		}

		// Render the border after the object
		paintBorder(g1, false); // Rendering any border.

		// Cleanup
		g1.dispose();
		return;
	}

	protected void paintMemberChildren(Graphics g1,boolean previewMode) {
		if (isUsingDestOverComposite(g1)) {
			for (int a = getChildCount() - 1; a >= 0; a--) {
				Object obj = getChildAt(a);
				// Paint the object
				Graphics2D g2 = (Graphics2D) g1.create();				
				((VisualMember) obj).paint(g2, false, true,previewMode);
				g2.dispose();
			}
		} else {
			for (int a = 0; a < getChildCount(); a++) {
				Object obj = getChildAt(a);
				// Paint the object
				Graphics2D g2 = (Graphics2D) g1.create();
				((VisualMember) obj).paint(g2, false, true,previewMode);
				g2.dispose();
			}
		}
	}

	abstract public void paintMember(Graphics2D g,
			boolean restoreCompositeAfterPaint);

	/**
	 * Returns whether painting this object can be cached.
	 * 
	 * @see #cache()
	 */
	public boolean isPaintCacheable(boolean previewMode) {
		return true;
	}

	/**
	 * Gets the objects rotation angle in degrees.
	 */
	public float getRotation() {
		AffineTransform transform = getTransform();
		float theta = (float) Math.toDegrees(AffineTransformUtils
				.getRotationAngle(transform));
		return theta;
	}

	/**
	 * Clips the proposed new bounds to the bounds of the canvas and returns
	 * them.
	 * 
	 * @param oldBounds
	 *            The old bounds, that describe the bounds <i>before</i> the
	 *            transform was applied.
	 * @param newBounds
	 *            The new bounds, which are modified in place.
	 * @return The new bounds, restricted to the canvas.
	 */
	public Rectangle2D getScalingTransform(Rectangle2D oldBounds,
			Rectangle2D newBounds) {
		Rectangle2D b = getBounds();

		double x1 = newBounds.getX();
		double y1 = newBounds.getY();
		double x2 = newBounds.getX() + newBounds.getWidth();
		double y2 = newBounds.getY() + newBounds.getHeight();
		// This needs the member to be on a canvas. The bounds are clamped to 0..width by
		// 0..height. For example, x from -5 to 50 becomes 0 to 50.
		double cw = getCanvas().getWidth(), ch = getCanvas().getHeight();

		if (x1 < 0) {
			x1 = 0;
		}
		if (y1 < 0) {
			y1 = 0;
		}

		if (x2 > cw) {
			x2 = cw;
		}
		if (y2 > ch) {
			y2 = ch;
		}
		newBounds.setFrame(x1, y1, x2 - x1, y2 - y1);

		return newBounds;
	}

	/**
	 * Translate the object by the given distance. The distance is converted
	 * into the objects untransformed coordinates, then the fill, stroke,
	 * clipping and member shape are translated.
	 * <p>
	 * This method cannot modify anything if the lock is set.
	 * 
	 * @param dx
	 *            The horizontal distance to shift the shape.
	 * @param dy
	 *            The vertical distance to shift the shape.
	 * @see #removeTransform()
	 */
	public void translate(double dx, double dy) {
		if (isLocked())
			return;
		if (dx == 0 && dy == 0)
			return;

		// A move is a distance, not a position. Only the linear part of the inverse is applied,
		// and the translation entries d[4] and d[5] are ignored. Under scale(2, 2), a document
		// move of 10 becomes 5 in member space.
		double[] d = new double[6];
		AffineTransform transform;
		try {
			transform = getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getLocalizedMessage());
		}

		transform.getMatrix(d);
		double x = dx;
		double y = dy;
		dx = (x * d[0] + y * d[2]);
		dy = (x * d[1] + y * d[3]);

		/*
		 * Appearance translate of fill, stroke, and clipping
		 */
		translateFill(dx, dy);
		// Fill, stroke and clipping move with the member, so they stay aligned with the shape.
		translateStroke(dx, dy);

		translateClipping(dx, dy);

		/* Now run the (transform-free) member translate method */
		translateMember(dx, dy);
		/* Clear the thumbnails, if there were any */
		VisualCanvas vc = getCanvas();
		if (vc != null)
			vc.clearThumbnails();
	}

	protected void translateClipping(double dx, double dy) {
		Shape shape = getClipping();
		if (shape != null) {
			shape = MiscAWT.translate(shape, dx, dy);
			setClipping(shape, false);
		}
	}

	/* Run a transformation on the clipping shape */
	protected void transformClipping(AffineTransform t) {
		Shape shape = getClipping();
		shape = t.createTransformedShape(shape);
		setClipping(shape, false);
	}

	public boolean canAcceptChild(DocumentNode n) {
		return true;
	}

	public boolean contains(Point2D p) {
		return contains(p, false);
	}

	public boolean contains(Point2D p, boolean ignoreVisibility) {
		if (!ignoreVisibility && !this.isVisible())
			return false;

		// The clip is in member space, so the point is mapped back through the transform before
		// testing. A point outside the clip misses, even if the shape covers it.
		Shape shape = getClipping();
		if (shape != null) { /* Test to see if it's inside the clipping */
			try {
				Point2D p2 = getTransform().inverseTransform(p, null);
				if (!shape.contains(p2)) {
					return false;
				}
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
			}
		}

		return super.contains(p);
	}

	/**
	 * Returns true if the r argument contains parts of the object.
	 */
	public boolean intersects(Rectangle2D r) {
		Shape clip = getClipping();
		if (clip != null) {
			if (!getTransform().createTransformedShape(clip).intersects(r))
				return false;
		}
		return getOutline(true).intersects(r);
	}

	protected void translateStroke(double dx, double dy) {

		/*
		 * For objects with stroke, make the stroke paint location move
		 * accordingly
		 */
		if (this instanceof HasStroke) {
			HasStroke s = (HasStroke) this;
			s.setStrokePaint(MiscAWT.translate(s.getStrokePaint(), dx, dy));
		}
	}

	/**
	 * The VisualMember class supports all flavors.
	 */
	public static boolean accepts(DataFlavor[] flavors) {
		return true;
	}

	/**
	 * VisualMember objects can be scaled proportionally, maintaining their
	 * aspect ratio.
	 * 
	 * @return True
	 */
	public boolean scalesProportionally() {
		return true;
	}

	/**
	 * This method will return the VisualMembers read from the given file.
	 *
	 */
	public static VisualMember[] createVisualMember(File file, FeedbackMonitor monitor) throws Exception {
	   return createVisualMember(file, monitor,null);
	}

	public static VisualMember[] createVisualMember(File file, FeedbackMonitor fm, ApplicationFrame appFrame) throws Exception {
		// Without a monitor, a modal feedback dialog may be shown through the frame, and that must
		// not happen on the event dispatch thread.
		if (fm == null && appFrame != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}

		ApplicationFrame af = appFrame;

		int l = (int) file.length();
		FeedbackMonitor fmTemp = null;
		if (appFrame != null) {
			// Only files over 300 * 1024 = 307200 bytes get a temporary monitor. The finally block
			// closes it on every exit path.
			if (fm == null && l > 300 * 1024) {
				fmTemp = appFrame.showFeedbackMonitor(Strings.getDefaultStrings().get("importingFilesMessage1"), Strings
						.getDefaultStrings().get("importingFilesTitle"));
				fmTemp.setMaximum(l);
				if (fmTemp.isCancelled()) {
					throw new UserCancelledException();
				}
				fmTemp.setNote(Strings.getDefaultStrings().get("importingFilesMessage2", ""));
				fmTemp.setProgress(0);
				fmTemp.setIndeterminate(true);
				fm = fmTemp;
			}
		}

		VisualMember[] ret = null;
		Exception observedException = null;
		try {
			String type = MiscIO.getFileType(file, true);
			// Animations are tried before images only when SUPPORT_ANIMATIONS is set. Otherwise a
			// file that both can read becomes an image.
			if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsFile(file)) {
				Repaintable r = null;
				if (appFrame != null)
					r = appFrame.getRepaintableDelegate();

				VisualMember m = VisualAnimationMember.createMember(file, r, fm);
				if (m != null)
					ret = new VisualMember[] { m };
			} else if (ImageUtilities.supportsReadingFileType(type)) {
				try {
					ret = new VisualMember[] { new VisualImage(file, fm) };
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			} else if (VisualAnimationMember.supportsFile(file)) {
				Repaintable r = null;
				if (appFrame != null)
					r = appFrame.getRepaintableDelegate();

				VisualMember m = VisualAnimationMember.createMember(file, r, fm);
				if (m != null)
					ret = new VisualMember[] { m };
			} else if (type.equals("rtf")) {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				FileInputStream in = new FileInputStream(file);
				try {
					MiscAWT.getRTFEditorKit().read(in, doc, 0);
				} finally {
					in.close();
				}

				ret = new VisualMember[] { new VisualTextBox(doc) };
			} else if (type.equals("swf")) {
				return new VisualMember[] { new VisualSWFMember(file) };
			} else if (type.equals("txt") || type.equals("text")) {
				ret = new VisualMember[] { new VisualTextBox(MiscIO.readFile(file).toString(), false) };
			} else if (type.equals("zip") || type.equals("jar")) {
				// Archives are refused by name before the XML zip reader tries them.
				throw new UnsupportedFileException("Sorry, can't read file: " + file.getName(), file.getName());
			} else {
				try {
					// Any other type is read as a document archive. The preview entry is skipped.
					XMLZipReader r = new XMLZipReader(file, null, true, new String[]{ "preview" }, true,fm);
					r.read();

					long time = System.currentTimeMillis();
					VisualComponent[] c = createVisualComponent(r.getMainTag(), r.resourceMap, false, fm);
					time = System.currentTimeMillis() - time;
					if (time > 1000 * 60 * 2) { // If it took more than 2
												// minutes
						double t = time / (1000 * 60.0);
						System.out.println("Loading a file took " + t + " min (" + file.getAbsolutePath() + ")");
					}

					if (c != null) {
						VisualMember[] m = new VisualMember[c.length];
						for (int a = 0; a < c.length; a++) {
							// A group read from a file that passes the button file filter is
							// flagged as a button.
							if (c[a] instanceof VisualGroup && Tech4Learning.getButtonFileFilter().accept(file.getParentFile(), file.getName())) {
								c[a].setValue("button", Boolean.TRUE);
							}
							// A whole canvas is cached and then flattened into a single member.
							if (c[a] instanceof VisualCanvas) {
								((VisualCanvas) c[a]).cache();
								m[a] = ((VisualCanvas) c[a]).convertToVisualMember(true);
							} else if (c[a] instanceof VisualMember) {
								m[a] = (VisualMember) c[a];
							} else {
								throw new RuntimeException("I saw a \"" + c[a].getClass().getName() + " and I was expecting a visual member...");
							}
						}
						// Entries the conversion left null are dropped. For example, [a, null, b]
						// becomes [a, b]. If every entry is null, ret is empty and the file is
						// reported as unreadable.
						ret = withoutNulls(m);
					} else {
						return null;
					}
				} catch (Exception e) {
					// The failure is held until the monitor is finished. It is then reported only
					// if no member was produced.
					observedException = e;
				}
			}
		} catch (UserCancelledException uce) {
			throw uce;
		} finally {
			if (fmTemp != null)
				fmTemp.finish();
		}

		// A cancellation wins over any result or error.
		if (fm != null && fm.isCancelled()) {
			throw new UserCancelledException();
		} else if (ret == null || ret.length <= 0) {

			// A locked file keeps its own exception type so callers can tell it apart. Every other
			// failure becomes an UnsupportedFileException.
			if (observedException instanceof FileLockedException) {
				throw (FileLockedException) observedException;
			}

			if (observedException != null) {
				ErrorManager.println(observedException);
			}

			System.err.println("file: " + file.getAbsolutePath());
			System.err.println("canRead(): " + file.canRead());
			System.err.println(MiscIO.getFileType(file, true));
			throw new UnsupportedFileException("Unable to read file: \"" + file + "\"", file.getName());
		} else {
			// Use the localized file name as the name when it differs from
			// the real file name.
			String localizedName = MiscIO.getLocalizedFilename(file);
			// A localized name is only used when it differs from the real file name.
			if (localizedName.equals(file.getName())) {
				localizedName = null;
			}

			// Values from a drag, such as the name and the library flag, override the file name.
			// They are cleared below, after use, so they never apply to the next import.
			String dname = (String) DRAG_HASHTABLE.get("name");
			String library = (String) DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i = 0; i < ret.length; i++) {
				boolean isLocked = ret[i].isLocked();
				// The lock is lifted so a locked member can still be named and tagged. It is
				// restored afterwards.
				ret[i].setLocked(false);

				if (localizedName != null) {
					ret[i].setName(localizedName);
				}

				ret[i].setTransientValue("source", file);
				if (dname != null) {
					ret[i].setName(dname);
				}

				if (library != null) {
					ret[i].setValue(LIBRARY_MEMBER, "true", true);
				}
				ret[i].setLocked(isLocked);
			}

			DRAG_HASHTABLE.clear();
			return ret;
		}
	}

	/**
	 * Returns the non-null entries of m in their order; the array is empty if every entry is null.
	 */
	private static VisualMember[] withoutNulls(VisualMember[] m) {
		int nc = 0;
		for (int a = 0; a < m.length; a++)
			if (m[a] != null)
				nc += 1;
		VisualMember[] ret = new VisualMember[nc];
		nc = 0;
		for (int a = 0; a < m.length; a++)
			if (m[a] != null)
				ret[nc++] = m[a];
		return ret;
	}

	/**
	 * This method will return the VisualMembers read from the given URL.
	 *
	 */
	public static VisualMember[] createVisualMember(AuthenticatingURL url, FeedbackMonitor fm) throws Exception {
		return createVisualMember(url, fm, null);
	}

	public static VisualMember[] createVisualMember(AuthenticatingURL url, FeedbackMonitor fm, ApplicationFrame af)
			throws Exception {
		// This follows the same rule as the File version: a modal dialog may be needed, so a call
		// without a monitor from the event thread is refused.
		if (fm == null && af != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}

		VisualMember[] ret = null;
		String type = MiscIO.getFileType(url, true);

		if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsReadingFileType(type)) {
			Repaintable r = null;
			if (af != null)
				r = af.getRepaintableDelegate();

			VisualMember m = VisualAnimationMember.createMember(url, r, fm);
			if (m != null)
				ret = new VisualMember[] { m };
		} else if (ImageUtilities.supportsReadingFileType(type)) {

			String s = url.toString();
			// The image is downloaded to a temporary file named after the last path segment of the
			// URL, without its suffix. The member takes that name.
			String fileName = (s.substring(s.lastIndexOf("/") + 1));
			fileName = MiscIO.getFileNameWithoutSuffix(fileName);
			File file = FileManager.createTempFile(null, fileName, type, true);
			MiscIO.downloadURL(url, file, fm);

			// A download cancelled midway leaves no member. The partial file is not read.
			if (fm != null && fm.isCancelled()) {
				throw new UserCancelledException();
			}

			VisualMember m = new VisualImage(file, null);
			m.setName(fileName);
			ret = new VisualMember[] { m };
		} else if (VisualAnimationMember.supportsReadingFileType(type)) {
			Repaintable r = null;
			if (af != null)
				r = af.getRepaintableDelegate();

			VisualMember m = VisualAnimationMember.createMember(url, r, fm);
			if (m != null)
				ret = new VisualMember[] { m };
		} else if (type.equals("rtf")) {
			DefaultStyledDocument doc = new DefaultStyledDocument();
			InputStream in = url.openStream();

			try {
				MiscAWT.getRTFEditorKit().read(in, doc, 0);
			} finally {
				in.close();
			}
			ret = new VisualMember[] { new VisualTextBox(doc) };
		} else if (type.equals("txt") || type.equals("text")) {
			ret = new VisualMember[] { new VisualTextBox(MiscIO.readFile(url).toString(), false) };
		} else if (type.equals("zip") || type.equals("jar")) {
			throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
		} else {
			try {
				XMLZipReader r = new XMLZipReader(url, -1L, null, new String[]{ "preview" }, fm);
				r.read();
				VisualComponent[] c = createVisualComponent(r.getMainTag(), r.resourceMap, false, fm);

				if (c != null) {
					VisualMember[] m = new VisualMember[c.length];
					for (int a = 0; a < c.length; a++) {
						if (c[a] instanceof VisualCanvas) {
							m[a] = ((VisualCanvas) c[a]).convertToVisualMember(true);
						} else if (c[a] instanceof VisualMember) {
							m[a] = (VisualMember) c[a];
						} else {
							throw new RuntimeException("I saw a \"" + c[a].getClass().getName() + " and I was expecting a visual member...");
						}
					}
					ret = withoutNulls(m);
				} else {
					return null;
				}
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}

		// Naming from the drag table follows the same rules as the File version, and the table is
		// cleared here too.
		if (ret != null && ret.length > 0) {
			String name = (String) DRAG_HASHTABLE.get("name");
			String library = (String) DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i = 0; i < ret.length; i++) {
				if (name != null) {
					ret[i].setName(name);
				}

				if (library != null) {
					ret[i].setValue(LIBRARY_MEMBER, "true", true);
				}
			}

			DRAG_HASHTABLE.clear();
			return ret;
		} else {
			if (fm != null && fm.isCancelled()) {
				throw new UserCancelledException();
			} else {
				throw new UnsupportedFileException("Sorry, can't read file: " + url.toString(), url.getFile());
			}
		}
	}

	/**
	 * This method will return the visual members created from each of the
	 * objects provided.
	 *
	 */
	public static VisualMember[] createVisualMember(Object[] obj, FeedbackMonitor fm) throws Exception {
		return createVisualMember(obj, fm, null);
	}

	public static VisualMember[] createVisualMember(Object[] obj, FeedbackMonitor fm, ApplicationFrame af) throws Exception {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (fm != null && fm.isCancelled()) {
				throw new UserCancelledException();
			}
			// Null entries are skipped. A cancel between entries stops the whole batch.
			if (obj[i] == null)
				continue;
			VisualMember[] m = createVisualMember(obj[i], fm, af);
			for (int a = 0; m != null && a < m.length; a++) {
				v.add(m[a]);
			}
		}

		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	/**
	 * This method will return the visual members created from the object
	 * provided, which can be an array or a List of File, URL, Image,
	 * AttributedString or other supported objects.
	 *
	 */
	public static VisualMember[] createVisualMember(Object obj, FeedbackMonitor fm) throws Exception {
		return createVisualMember(obj, fm, null);
	}

	public static VisualMember[] createVisualMember(Object obj, FeedbackMonitor fm, ApplicationFrame af) throws Exception {
		if (fm == null && af != null && SwingUtilities.isEventDispatchThread()) {
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}

		// Single-element arrays are unwrapped as many times as needed. For example, [[file]]
		// becomes file. Longer arrays become a Vector and go to the List branch.
		while (obj instanceof Object[]) {
			Object[] t = (Object[]) obj;
			if (t.length == 1) { // Extract the object if there is only one
									// object
				obj = t[0];
				continue;
			} else { // Otherwise, create a vector from it.
				Vector v = new Vector(t.length);
				for (int a = 0; a < t.length; a++) {
					v.add(t[a]);
				}
				obj = v;
			}
		}

		if (obj == null) {
			throw new NullPointerException("There was no data provided to make a new object.");
		}
		if (obj instanceof List) {
			List list = (List) obj;
			Vector vector = new Vector();

			for (int a = 0; a < list.size(); a++) {
				if (fm != null && fm.isCancelled()) {
					throw new UserCancelledException();
				}
				VisualMember[] m;
				if (list.get(a) instanceof File) {
					final File file = (File) list.get(a);

					m = createVisualMember(file, fm, af);
				} else {
					m = createVisualMember(list.get(a), fm, af);
				}

				for (int b = 0; b < m.length; b++) {
					vector.add(m[b]);
				}
			}

			return (VisualMember[]) vector.toArray(new VisualMember[vector.size()]);
		} else if (obj instanceof File && ! ((File) obj).isDirectory()) {
			// A directory is not a File that can be read. It falls through to the final branch and
			// throws an exception.
			return createVisualMember((File) obj, fm, af);
		} else if (obj instanceof VisualMember) {
			return new VisualMember[] { (VisualMember) obj };
		} else if (obj instanceof Image) {
			BufferedImage bi = ImageUtilities.createBufferedImage(((Image) obj));
			VisualImage i = new VisualImage(bi);
			return new VisualMember[] { i };
		} else if (obj instanceof AttributedString) {
			Paragraph p = new Paragraph((AttributedString) obj);
			VisualTextBox t = new VisualTextBox(p.createDocument(false));
			t.setTransientValue("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[] { t };
		} else if (obj instanceof Paragraph) {
			Paragraph p = (Paragraph) obj;
			VisualTextBox t = new VisualTextBox(p.createDocument(false));
			t.setTransientValue("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[] { t };
		} else if (obj instanceof URL) {
			return createVisualMember(new AuthenticatingURL((URL) obj), fm, af);
		} else if (obj instanceof AuthenticatingURL) {
			return createVisualMember(((AuthenticatingURL) obj), fm, af);
		} else if (obj instanceof String) {
			// If it can be converted to a URL with a suffix ImageUtilities
			// supports, assume that's what it is and download it.
			String s = (String) obj;
			// A string whose suffix names a readable image type is tried as an image URL. Any
			// failure, or a null image, makes it plain text instead.
			try {
				String suffix = MiscIO.getSuffix(s);
				if (ImageUtilities.supportsReadingFileType(suffix)) {
					URL url = new URL(s);
					BufferedImage bi = ImageUtilities.createBufferedImage(url);
					if (bi != null) {
						return new VisualMember[] { new VisualImage(bi) };
					}
				}
			} catch (Exception e) { // Otherwise treat it as plain text
			}
			VisualTextBox t = new VisualTextBox(s, false);
			return new VisualMember[] { t };
		} else {
			// The class name is printed before the exception so the unsupported type shows in the
			// log.
			System.err.println(obj.getClass().getName());
			throw new UnsupportedFileException("Unable to create object");
		}
	}

	/**
	 * This method will create a VisualMember from an XML tag.
	 */
	public static VisualMember createVisualMember(XMLTag tag, Hashtable resourceTable, FeedbackMonitor fm) {
		XMLTag type = tag.getTag("type");
		if (type == null) {
			throw new IllegalArgumentException(
					"The XML object provided didn't declare what object type it is.");
		}

		String t = type.getValue().toLowerCase();
		// Progress is only updated on a determinate monitor, using the tag's offset in the
		// document, and never past the maximum.
		if (fm != null && !fm.isIndeterminate()) {
			int k = XMLTag.getOffsetFromRoot(tag);
			if (k < fm.getMaximum()) {
				fm.setProgress(k);
			}
		}

		// Every member read from XML passes through filter() to convert older filter settings.
		if (t.equals("shape")) {
			return filter(new VisualShape(tag, resourceTable, fm));
		} else if (t.equals("table")) {
			return filter(new VisualTable(tag, resourceTable, fm));
		} else if (t.equals("image")) {
			return filter(new VisualImage(tag, resourceTable, fm));
		} else if (t.equals("text")) {
			return filter(new VisualTextBox(tag, resourceTable, fm));
		} else if (t.equals("group")) {
			return filter(VisualGroup.read(tag, resourceTable, fm));
		} else if (t.equals("netcast")) {
			return filter(new VisualNetcast(tag, resourceTable, fm));
		} else if (t.equals("animation")) {
			return filter(VisualAnimationMember.read(tag, resourceTable, fm));
		} else if (t.equals("box")) {
			return filter(VisualShape.convertVisualBox(tag, resourceTable, fm));
		} else if (t.equals("scroll")) {
			return filter(VisualScrollPane.read(tag, resourceTable, fm));
			
		} else if (t.equals("netcast_channel")) {
			return filter(new VisualNetcastChannel(tag, resourceTable, fm));
		} else if (t.equals("netcast_episode")) {
			return filter(new VisualNetcastEpisode(tag, resourceTable, fm));

		} else if (t.equals("swf")) {
			return filter(new VisualSWFMember(tag, resourceTable, fm));
		} else {
			throw new IllegalArgumentException("The XML object provided an unsupported type: \""
					+ t
					+ "\".  I don't know how to interpret this object.");
		}

	}

	/*
	 * Converts older filters of each mode into the supported ones: opacity
	 * filters become the alpha value, others become MultiFilters.
	 */
	static private VisualMember filter(VisualMember m) {
		// Older documents stored filters that are no longer rendered directly. Each mode is
		// visited, and its filters are rewritten in place.
		int[] modes = new int[] { MOUSE_NULL, MOUSE_ROLLOVER, MOUSE_PRESSED };
		for (int a = 0; a < modes.length; a++) {
			m.setMode(modes[a]);
			ImageFilter[] f = m.getImageFilter();
			if (f == null || f.length <= 0)
				continue;

			int ctr = 0;
			float opacity = 1;
			for (int b = 0; b < f.length; b++) {
				// Opacity filters are removed from the list, and their amounts multiply into the
				// mode's alpha. For example, amounts of 0.5 and 0.8 give an alpha of 0.4.
				if (f[b] instanceof Opacity) {
					opacity *= ((Opacity) f[b]).getAmount();
					f[b] = null;
				} else {
					// Negative and MergeImage are baked in: the member is painted once at its
					// untransformed size, filtered, and kept as the image of a MultiFilter. Later
					// edits to the member are not reflected in that image.
					if (f[b] instanceof Negative
							|| f[b] instanceof MergeImage) {
						/*
						 * Render the member to a bitmap, apply the filter to it
						 * and keep the result as the image of a MultiFilter
						 */
						Rectangle r = m.getBounds(false, true).getBounds();
						BufferedImage bi = new BufferedImage(
								(int) (r.getWidth() + 1),
								(int) (r.getHeight() + 1),
								BufferedImage.TYPE_INT_ARGB);

						Graphics2D g = bi.createGraphics();
						g.translate(-r.x, -r.y); // Translate to (0,0) so we
													// render the object in the
													// bufferedImage
						m.paintMember(g, false);
						g.dispose();
						f[b].filter(bi); // Apply the filter
						MultiFilter mf = new MultiFilter();
						mf.setImage(bi);
						f[b] = mf;
					} else if (f[b] instanceof BrightnessContrast) {
						/*
						 * Map the stored 0 to 1 values to the -1 to 1 range
						 * of MultiFilter
						 */
						BrightnessContrast bc = (BrightnessContrast) f[b];
						// A stored value of 0.75 becomes 0.75 * 2 - 1 = 0.5. A value of 0.5
						// becomes 0, which means no change.
						f[b] = new MultiFilter(0, bc.getBrightness() * 2 - 1, bc
								.getContrast() * 2 - 1, 0, 0);
					} else if (f[b] instanceof HSLAdjust) {
						/*
						 * Convert to the equivalent MultiFilter
						 */
						HSLAdjust h = (HSLAdjust) f[b];
						f[b] = new MultiFilter(0, h.getLig(), 0, h.getHue(), h
								.getSat());
					}
					// Filters of other types are kept unchanged and counted.
					ctr += 1;
				}
			}

			// This compacts out the null slots left by the Opacity filters. If none remain,
			// setImageFilter stores null.
			ImageFilter[] f2 = new ImageFilter[ctr];
			ctr = 0;
			for (int b = 0; b < f.length; b++) {
				if (f[b] != null)
					f2[ctr++] = f[b];
			}
			m.setImageFilter(f2);
			// The alpha is written only when Opacity filters lowered it. An existing alpha is
			// otherwise left as it was.
			if (opacity < 1) {
				m.setAlpha(opacity);
			}
		}
		m.setMode(MOUSE_NULL);

		// A non-empty HTML alt text from older files becomes the member's name.
		if (m.getValue("html.alttag") != null) {
			String alt = (String) m.getValue("html.alttag");
			if (alt.length() > 0)
				m.setName(alt);
		}
		return m;
	}

	/**
	 * Returns whether the given XML object type is one of the basic supported
	 * types.
	 */
	public static boolean supportsXMLType(String type) {
		type = type.toLowerCase();
		if (!type.equals("shape") && !type.equals("table")
				&& !type.equals("group") && !type.equals("image")
				&& !type.equals("text") && !type.equals("box") && !type.equals("scroll"))

			return false;
		else
			return true;
	}

	protected void translateFill(double dx, double dy) {

		/*
		 * For objects with fill, make the fill shape location move accordingly
		 */
		if (this instanceof Fillable) {
			Fillable f = (Fillable) this;
			f.setFill(MiscAWT.translate(f.getFill(), dx, dy));
		}
	}

	public abstract void translateMember(double dx, double dy);

	/**
	 * Default HTML export, which renders the object to an image resource and
	 * writes a positioned div with an img tag. Rollover and pressed states are
	 * exported as additional images swapped by mouse events.
	 */
	public void exportHTML(BufferedWriter writer, String offset,
			ResourceManager rm, StyleSheetManager style, Dimension canvasSize)
			throws IOException {
		/* we must output shadow before rendering the object */
		if (isShadowActive()) {
			// The shadow's div is written before the object's div, so in the page it stacks
			// beneath the object.
			exportHTMLShadow(writer, offset, rm, style, canvasSize);
		}

		// A plain rendering is needed, with alpha 1, no shadow and no filters, because each mode's
		// alpha and filters are applied later by ModeMemberWriter. All of these values are
		// restored straight after the paint.
		boolean wasCached = isCached();
		boolean wasLocked = isLocked();
		boolean hasShadow = isShadowActive();
		float alpha = getAlpha();
		ImageFilter[] f = getImageFilter();

		setLocked(false);
		setAlpha(1);
		setShadowActive(false);
		setImageFilter(null);

		Rectangle2D memberBounds = MiscAWT
				.getBounds(new Object[] { this }, false);
		// PNG is chosen when the rendering has transparent pixels or the member alpha is below 1;
		// otherwise JPG.
		BufferedImage image = MiscAWT.paint(new Object[] { this }, null,
				false, false, false, true);

		/* Decide if we need transparency or not */
		String prefferedFileType = (ImageUtilities
				.isPartiallyTransparent(image) || alpha < 1) ? "png" : "jpg";

		// Return state
		setDirty(true);
		setImageFilter(f);
		setAlpha(alpha);
		setShadowActive(hasShadow);

		setLocked(wasLocked);
		if (wasCached) {
			cache();
		}

		// This requires a canvas. dx and dy measure how much of the member lies outside it: the
		// negative position when the member sticks out on the left or top, otherwise the width or
		// height lost at the far edge.
		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		Rectangle2D b = new Rectangle2D.Double();
		Rectangle2D.intersect(c, memberBounds, b);
		double dx = memberBounds.getX() < 0 ? memberBounds.getX() : memberBounds
				.getWidth()
				- b.getWidth();
		double dy = memberBounds.getY() < 0 ? memberBounds.getY() : memberBounds
				.getHeight()
				- b.getHeight();
		b = MiscAWT.round(b);

		int w = (int) (b.getWidth() * (canvasSize.width / c.getWidth()) - Math
				.abs(dx));
		int h = (int) (b.getHeight() * (canvasSize.height / c.getHeight()) - Math
				.abs(dy));
		int x = (int) (dx > 0 ? 0 : dx);
		int y = (int) (dy > 0 ? 0 : dy);

		final String lf = "\r\n";
		ResourceWriter resourceWriter = new ModeMemberWriter(image, x,
				y, w, h, prefferedFileType, MOUSE_NULL);

		// Find out if we have to export multiple states
		boolean hasStates = false;
		boolean hasRollOver = false;
		boolean hasMouseDown = false;
		String rollName = nameExtension("image", MOUSE_ROLLOVER,
				prefferedFileType);
		String pressedName = nameExtension("image", MOUSE_PRESSED,
				prefferedFileType);

		setMode(MOUSE_NULL);
		boolean normalModeHasFilter = (getImageFilter() != null);

		// A rollover image is also needed when the normal mode has a filter and rollover has none.
		// Otherwise the filter would stay visible on hover instead of disappearing.
		setMode(MOUSE_ROLLOVER);
		if (getImageFilter() != null
				|| (normalModeHasFilter && getImageFilter() == null)) {
			hasRollOver = true;
			hasStates = true;

			ResourceWriter rollWriter = new ModeMemberWriter(image, x,
					y, w, h, prefferedFileType, MOUSE_ROLLOVER);

			rollName = rm.addUniqueResource(rollName, rollWriter);
		}

		// Whenever there is a rollover image, a pressed image is written too, so mouse-down never
		// shows a stale state.
		setMode(MOUSE_PRESSED);
		if (getImageFilter() != null
				|| (normalModeHasFilter && getImageFilter() == null)
				|| hasRollOver) {
			hasMouseDown = true;
			hasStates = true;

			ResourceWriter pressedWriter = new ModeMemberWriter(image, x, y,
					w, h, prefferedFileType, MOUSE_PRESSED);

			pressedName = rm.addUniqueResource(pressedName, pressedWriter);
		}

		// Return state
		setMode(MOUSE_NULL);

		// Rectangle of where the image should be placed
		Rectangle2D r = new Rectangle2D.Double();
		Rectangle2D.intersect(c, memberBounds, r);
		r = MiscAWT.round(r);

		// Get the name of the object
		String tName = getName();
		if (tName == null || tName == "") {
			tName = "visualimage";
		}

		String objName = nameExtension("image", MOUSE_NULL, prefferedFileType);

		String sourceName = rm.addUniqueResource(objName, resourceWriter);
		// Default alt tag: the resource name without its 6 character prefix
		String altTag = sourceName.substring(6);
		if (getName() != null) {
			altTag = getName();
		}

		if (altTag.equals(sourceName)) {
			altTag = sourceName.substring(6);
		}

		altTag = HTMLUtils.encode(altTag);

		// Check to see if we are in a table
		VisualTable parentTable = getParentTable(this);
		boolean inTable = (parentTable != null);

		// Build the css class for the object
		String tableClass = "";
		if (inTable)
			tableClass = "class=\"table" +
					parentTable.getID() + "\"";

		// Build the css color for the object
		String bgcss = "";
		Color ccolor = (Color) getValue("cell background");
		if (ccolor != null)
			bgcss = " background-color:#" +
					MiscAWT.RGBtoHex(ccolor) + ";";

		// Find out the actual size and position of the object
		int nwidth = (int) (r.getWidth() * (canvasSize.width / c.getWidth()));
		int nheight = (int) (r.getHeight() * (canvasSize.height / c.getHeight()));
		r.setFrame(r.getX(), r.getY(), nwidth, nheight);

		String ptop = HTMLUtils.formatDouble((100.0 * (r.getY() / c
				.getHeight())), inTable);
		String pleft = HTMLUtils.formatDouble((100.0 * (r.getX() / c
				.getWidth())), inTable);
		String pwidth = HTMLUtils.formatDouble((100.0 * (r.getWidth() / c
				.getWidth())), inTable);
		String pheight = HTMLUtils.formatDouble((100.0 * (r.getHeight() / c
				.getHeight())), inTable);

		// If the object is not in a table, the object is positioned relative
		// to the canvas
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		if (inTable) { // In a table, the positioning is done relative to the
						// cell in which it is set
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(this,
					true);
			// In a table, the div takes its position from the transient cell values. These are
			// filled in before export, which would otherwise fail when casting null.
			ptop = ((Integer) getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) getTransientValue("table.cell.width"))
					.toString();
			pheight = ((Integer) getTransientValue("table.cell.height"))
					.toString();

			styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds
					.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds
					.getHeight()), inTable);

			// Get the alignment applied to the current object.
			float hAlign = 0.5f;
			// Alignment divides the free space in the cell. An object 40% of the cell height with
			// vAlign 0.5 gets a top of 0.5 * 60 = 30%.
			float vAlign = 0.5f;
			if (getValue("tableVAlign") != null)
				vAlign = ((Number) getValue("tableVAlign")).floatValue();
			if (getValue("tableHAlign") != null)
				hAlign = ((Number) getValue("tableHAlign")).floatValue();

			/*
			 * Place the object within the free space of the cell according to
			 * the alignment; 0.5 centers it
			 */
			styleTop = HTMLUtils.formatDouble((vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds
					.getHeight()))), true);
			styleLeft = HTMLUtils.formatDouble((hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds
					.getWidth()))), true);

		}

		// write the IMG tag to the HTML file
		if (!hasStates) {
			writer.write(lf);
			writer
					.write(offset
							+ "<div id=\"image." + getID()
							+ "\" " + tableClass +
									" style=\"" + bgcss +
									"position:absolute; top:" + ptop
							+ "%; left:" + pleft +
									"%; width:" + pwidth +
									"%; height:" + pheight +
									"%;\">");
			writer.write(lf);

			writer.write(offset + "\t");

			Object link = getLink();
			String linkType = getLinkType();
			if (link != null) {
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if (anchor != null)
					writer.write(anchor);
			}

			writer.write("<img id=\""
					+ getID() + "\" name=\""
					+ sourceName + "\" src=\"" + sourceName
					+ "\" alt=\"" + altTag +
							"\" style=\"position:absolute;width:" +
							styleWidth + "%;height:" +
							styleHeight + "%;top:" + styleTop
					+ "%;left:" + styleLeft + "%;\"  "
					+ "border=\"0\">");

			if (link != null)
				writer.write("</a>");

			writer.write(lf);
			writer.write(offset + "</div>"
					+ lf);

			// if the object has different states then add necessary html code
		} else {
			// Missing states fall back. Rollover without its own image uses the normal image, and
			// pressed without one uses the rollover image.
			if (!hasRollOver)
				rollName = sourceName;

			if (!hasMouseDown)
				pressedName = rollName;

			writer.write(lf);
			writer.write(offset
					+ "<div id=\"image." + getID() + "\" "
					+ tableClass + " style=\"" + bgcss
					+ "position:absolute; top:" + ptop +
							"%; left:" + pleft + "%; width:"
					+ pwidth + "%; height:" + pheight
					+ "%;\" " + "onmouseout=swapImage('onmouseout','" + getID()
					+ "','" + sourceName + "') " +
									"onmouseover=swapImage('onmouseover','" + getID() + "','"
					+ rollName + "') " +
							"onmousedown=swapImage('onmousedown','" + getID() + "','" +
							pressedName + "') " +
							"onmouseup=swapImage('onmouseup','" + getID() + "','" + rollName
					+ "') " + ">");
			writer.write(lf);

			writer.write(offset + "\t");
			Object link = getLink();
			String linkType = getLinkType();
			if (link != null) {
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if (anchor != null)
					writer.write(anchor);
			}
			writer.write("<img id=\""
					+ getID() + "\" name=\""
					+ sourceName + "\" src=\"" + sourceName
					+ "\" alt=\"" + altTag +
							"\" style=\"position:absolute;width:" +
							styleWidth + "%;height:" +
							styleHeight + "%;top:" + styleTop
					+ "%;left:" + styleLeft + "%;"
					+ "\" border=\"0\">");

			if (link != null)
				writer.write("</a>");

			writer.write(lf);
			writer.write(offset + "</div>"
					+ lf);
		}
		return;
	}

	/**
	 * Exports the drop shadow as an image placed in its own div.
	 * 
	 * @return The name of the shadow resource, or null if there is no shadow.
	 */
	public String exportHTMLShadow(BufferedWriter writer, String offset,
			ResourceManager rm, StyleSheetManager style, Dimension canvasSize)
			throws IOException {
		if (!isShadowActive())
			return null;

		final String lf = "\r\n";

		// The resource writer runs later, and unlocks the member again on its own. This unlock
		// only covers the HTML written here.
		boolean wasLocked = isLocked();
		setLocked(false);

		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		// The shadow's own bounds include the offset and the blur padding. dx and dy follow the
		// same rule as in exportHTML.
		Rectangle2D shadowBounds = getShadowBounds();
		Rectangle2D r = new Rectangle2D.Double();
		Rectangle2D.intersect(c, shadowBounds, r);

		final double dx = shadowBounds.getX() < 0 ? shadowBounds.getX()
				: (shadowBounds.getWidth() - r.getWidth());
		final double dy = shadowBounds.getY() < 0 ? shadowBounds.getY()
				: (shadowBounds.getHeight() - r.getHeight());

		ResourceWriter resourceWriter = new EncodedResourceWriter() {
			public void encodeResource(OutputStream out) throws IOException {
				boolean wasLocked = isLocked();
				setLocked(false);
				int w = (int) (shadowBounds.getWidth() - Math.abs(dx));
				int h = (int) (shadowBounds.getHeight() - Math.abs(dy));
				double xoffset = shadowBounds.getX()
						- (dx > 0 ? 0 : dx);
				double yoffset = shadowBounds.getY()
						- (dy > 0 ? 0 : dy);

				// The shadow is drawn at twice the size for anti-aliasing. For example, a 126x76
				// shadow is rendered into a 252x152 PNG.
				int resamplingFactor = 2; // for anti-aliasing
				BufferedImage resampled = ImageUtilities.createBufferedImage(
						resamplingFactor * w, resamplingFactor * h,
						BufferedImage.TYPE_INT_ARGB, true);

				Graphics2D g = resampled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_ENABLE);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);

				g.scale(resamplingFactor, resamplingFactor);
				// The origin moves to the shadow's top-left, then the member transform applies, as
				// paintShadow expects.
				g.translate(-xoffset, -yoffset);
				g.transform(getTransform()); // modify the transform to apply the
												// member to the graphics
												// context

				paintShadow(g);

				g.dispose();
				ImageUtilities.writePNG(resampled, out);
				resampled.flush();
				setLocked(wasLocked);
			}

			public boolean isComparable() {
				return true;
			}
		};

		// / Find a name for the image
		String tName = getName();
		if (tName == null || tName == "") {
			tName = "visualimage";
		}

		String sourceName = rm.addUniqueResource("shadow.png", resourceWriter);

		String altTag = HTMLUtils.encode(tName + " Shadow");

		// / Check to see if we are in a table
		VisualTable parentTable = getParentTable(this);
		boolean inTable = (parentTable != null);

		// / Build the css class for the object
		String tableClass = "";
		if (inTable)
			tableClass = "class=\"table" +
					parentTable.getID() + "\"";

		// / Build the css color for the object
		String bgcss = "";
		Color ccolor = (Color) getValue("cell background");
		if (ccolor != null)
			bgcss = " background-color:#" +
					MiscAWT.RGBtoHex(ccolor) + ";";

		// / Find out the actual size and position of the object
		int nwidth = (int) (r.getWidth() * (canvasSize.width / c.getWidth()));
		int nheight = (int) (r.getHeight() * (canvasSize.height / c.getHeight()));
		r.setFrame(r.getX(), r.getY(), nwidth, nheight);

		String ptop = HTMLUtils.formatDouble((100.0 * (r.getY() / c
				.getHeight())), inTable);
		String pleft = HTMLUtils.formatDouble((100.0 * (r.getX() / c
				.getWidth())), inTable);
		String pwidth = HTMLUtils.formatDouble((100.0 * (r.getWidth() / c
				.getWidth())), inTable);
		String pheight = HTMLUtils.formatDouble((100.0 * (r.getHeight() / c
				.getHeight())), inTable);

		// / If the object is not in a table, the object is positioned
		// relative to the canvas
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		if (inTable) { // In a table, the positioning is done relative to the
						// cell in which it is set
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(this,
					true);
			ptop = ((Integer) getTransientValue("table.cell.top"))
					.toString();
			pleft = ((Integer) getTransientValue("table.cell.left"))
					.toString();
			pwidth = ((Integer) getTransientValue("table.cell.width"))
					.toString();
			pheight = ((Integer) getTransientValue("table.cell.height"))
					.toString();

			styleWidth = HTMLUtils.formatDouble(100.0 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0 * (r.getHeight() / cellBounds.getHeight()), inTable);

			// Get the alignment applied to the current object.
			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if (getValue("tableVAlign") != null)
				vAlign = ((Number) getValue("tableVAlign")).floatValue();
			if (getValue("tableHAlign") != null)
				hAlign = ((Number) getValue("tableHAlign")).floatValue();

			/*
			 * Place the shadow within the free space of the cell according to
			 * the alignment; 0.5 centers it
			 */
			styleTop = HTMLUtils.formatDouble((vAlign * (100.0 - 100.0 * (r.getHeight() / cellBounds.getHeight()))), true);
			styleLeft = HTMLUtils.formatDouble((hAlign * (100.0 - 100.0 * (r.getWidth() / cellBounds.getWidth()))), true);

		}

		// / Export the shadow as a DIV container
		writer.write(lf);
		writer.write(offset + "<div id=\"image."
				+ getID() + ".shadow\" " + tableClass + " style=\"" + bgcss
				+ "position:absolute; top:" + ptop + 		"%; left:" + pleft + "%; width:"
				+ pwidth + "%; height:" + pheight + "%;\">");
		writer.write(lf);

		// write the IMG tag to the HTML file
		writer.write(offset + "\t<img id=\"" + getID()
				+ ".shadow\" name=\"" + sourceName + "\" src=\"" + sourceName
				+ "\" alt=\"" + altTag + "\" style=\"position:absolute;width:" + styleWidth
				+ "%;height:" + styleHeight + "%;top:" + styleTop
				+ "%;left:" + styleLeft + "%;\"  " + "border=\"0\">");

		writer.write(lf);
		writer.write(offset + "</div>");
		setLocked(wasLocked);
		return sourceName;

	}

	private Rectangle2D getShadowBounds() {
		// The shadow is switched off so the bounds measured are the member's own. It is switched
		// back on before returning.
		boolean hasShadow = isShadowActive();
		setShadowActive(false);
		Rectangle2D rect = MiscAWT.getBounds(new Object[] { this }, true);
		setShadowActive(hasShadow);
		// A 100x50 member gives 126x76, shifted by the shadow offset.
		float xOffset = (float) (getShadowOffset() * Math.cos(getShadowTheta()
				- Math.PI / 2));
		float yOffset = (float) (getShadowOffset() * Math.sin(getShadowTheta()
				- Math.PI / 2));
		Point2D p = new Point2D.Float(xOffset, yOffset);
		// Offset by the shadow and pad by 13 on each side for the blur
		rect.setRect(rect.getX() - 13.0 + p.getX(),
				rect.getY() - 13.0 + p.getY(),
				rect.getWidth() + 26.0, rect.getHeight()
						+ 26.0);
		return rect;
	}

	// / get the parent table for this object

	public VisualTable getParentTable(DocumentNode m) {
		// The argument itself is skipped only when it is this member, so a table asking for its
		// own parent table gets the enclosing one.
		if (m instanceof VisualTable && m != this) {
			return (VisualTable) m;
		}

		if (m == null) {
			return null;
		} else {
			return getParentTable(m.getParent());
		}
	}

	/**
	 * Returns the parent group as a VisualGroup, if any. Returns null if the
	 * object is not nested in any group.
	 */
	public VisualGroup getParentGroup(DocumentNode m) {
		if (m instanceof VisualGroup && m != this) {
			return (VisualGroup) m;
		}

		if (m == null) {
			return null;
		} else {
			return getParentGroup(m.getParent());
		}
	}

	private String nameExtension(String name, int id, String ext) {
		/*
		 * Get the name of the object, forcing it to lower case
		 */
		if (getName() != null)
			name = getName().toLowerCase();

		// The name is reduced to a file stem. "r" is appended for rollover and "p" for pressed,
		// and dots and spaces are removed so the result is usable as a resource name.
		name = MiscIO.getFileNameWithoutSuffix(name);

		/*
		 * Append to the name the extension in case its a non-null state
		 */
		if (id != MOUSE_NULL) {
			if (id == MOUSE_ROLLOVER) {
				name = name + "r";
			} else if (id == MOUSE_PRESSED) {
				name = name + "p";
			} else {
				name = name + "_mode";
			}
		}

		name = MiscIO.replaceText(name, ".", "", true); // Remove all '.'s
		name = MiscIO.replaceText(name, " ", "", true); // Remove all spaces

		/*
		 * Use png if the given mode is transparent
		 */

		int oldMode = getMode();
		// The mode is switched so that mode's own alpha decides PNG or the given type. The
		// caller's mode is restored.
		if (oldMode != id) {
			setMode(id);
		}

		float alpha = getAlpha();
		String outputType = (alpha < 1) ? "png" : ext;
		setMode(oldMode);

		return name + "." + outputType;
	}

	/**
	 * Writes the rollover and pressed filter and alpha values, the soft links
	 * and the shadow image along with the inherited XML output.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		final int currentMode = getMode();

		setMode(MOUSE_NULL);
		// Modes are written in the legacy "rolled_" and "pressed_" keys that loadKeys converts
		// back. Only the first filter of each mode is written.
		if (hashTables != null) {
			Integer i = new Integer(MOUSE_ROLLOVER);
			if (hashTables.containsKey(i)) {
				setMode(MOUSE_ROLLOVER);
				ImageFilter[] f = getImageFilter();
				if (f != null && f.length > 0) {
					out.println(offset +
							"<key>rolled_filter</key>");
					out.println(offset +
							XMLUtils.encode(f[0], rm));
				}

				out.println(offset +
						"<key>rolled_alpha</key>");
				out.println(offset +
						XMLUtils.encode(new Float(getAlpha()), rm));
			}

			i = new Integer(MOUSE_PRESSED);
			if (hashTables.containsKey(i)) {
				setMode(MOUSE_PRESSED);
				ImageFilter[] f = getRealImageFilter();
				if (f != null && f.length > 0) {
					out.println(offset +
							"<key>pressed_filter</key>");
					out.println(offset +
							XMLUtils.encode(f[0], rm));
				}

				out.println(offset +
						"<key>pressed_alpha</key>");
				out.println(offset +
						XMLUtils.encode(new Float(getAlpha()), rm));
			}

		}
		setMode(currentMode); // Revert back to former mode

		// The soft links are stored as a value before super.outputXML runs, so they end up in the
		// output.
		long[] slinks = new long[softlinkIDs.size()];
		if (slinks.length > 0) {
			for (int i = 0; i < softlinkIDs.size(); i++) {
				Long l = (Long) softlinkIDs.get(i);
				slinks[i] = l.longValue();
			}
			setValue("softlinks", XMLUtils.toString(slinks));
		}

		super.outputXML(out, offset, rm);

		/* Output the shadow only if there is one */
		if (isShadowActive()) {
			// The shadow is written as a grayscale PNG by the resource manager, possibly after
			// this method has returned.
			ResourceWriter shadowWriter = new ResourceWriter() {

				public boolean isComparable() {

					return true;
				}

				public void outputResource(OutputStream out) throws IOException {
					PNGImageEncoder e = new PNGImageEncoder(out,
							new PNGEncodeParam.Gray());

					// The shadow is created if needed. After encoding, the image goes back to the
					// pool, so the next paint rebuilds it.
					if (cachedShadow == null) {
						cachedShadow = makeShadow();
					}
					if (cachedShadow == null) {
						throw new NullPointerException("Shadow cache was null.");
					}

					e.encode(cachedShadow);
					ImageUtilities.checkinImage(cachedShadow);
					cachedShadow = null;
				}

			};
			out.println(offset +
					"<key>shadow</key>");
			String name = rm.addUniqueResource("shadow.png", shadowWriter);
			out.println(offset +
					"<string>" + name + "</string>");
		}
		return;
	}

	/**
	 * Tests if the mouse event id impacts this component, based of the
	 * arguments passed in, and updates the mode.
	 * <p>
	 * If the mouse did not impact this component, this method turns off any
	 * hover modes (setMode(MOUSE_NULL)).
	 * 
	 * @return If anything changed
	 */
	public boolean setMouse(Point2D p, int id, boolean useRectangularBounds) {
		// A member without modes passes the mouse to its children. Children are tried from the top
		// of the stack down, and the first one that changes wins.
		if (!hasModes()) {
			boolean b1 = setMode(MOUSE_NULL);
			Point2D p2 = getInverseTransform().transform(p, null);

			for (int a = getChildCount() - 1; a >= 0; a--) {
				VisualMember m = (VisualMember) getChildAt(a);
				if (m.setMouse(p2, id, useRectangularBounds))
					return true;
			}
			return b1;
		}

		// With rectangular bounds, any point in the bounding box counts as a hit. Otherwise the
		// clip and the outline decide.
		if ((!useRectangularBounds && !contains(p))
				|| (useRectangularBounds && !getBounds().contains(p))) {

			// The mouse is not over this object, so turn off roll over.
			return setMode(MOUSE_NULL);
		} else {
			// A press selects the pressed mode. A release or a move selects rollover, and any
			// other event clears the mode.
			if (id == MouseEvent.MOUSE_PRESSED) {
				return setMode(MOUSE_PRESSED);
			} else if (id == MouseEvent.MOUSE_RELEASED) {
				return setMode(MOUSE_ROLLOVER);
			} else if (id == MouseEvent.MOUSE_MOVED) {
				return setMode(MOUSE_ROLLOVER);
			} else {
				return setMode(MOUSE_NULL);
			}
		}
	}

	/**
	 * True if the shear components of the transform are (nearly) zero, false
	 * otherwise.
	 */
	public boolean hasRectangularBounds() {
		AffineTransform t = getTransform();
		// Shear under 0.0001 in both directions counts as none.
		if (Math.abs(t.getShearX()) < 0.0001
				&& Math.abs(t.getShearY()) < 0.0001)
			return true;
		return false;
	}

	/**
	 * This returns true if the entire transform is equivalent to a translation.
	 * 
	 * @return True if the transform is a translation, false if it has any
	 *         scaling, reflection, or rotation components.
	 */
	public boolean isTranslationTransform() {
		double[] d = new double[6];
		getTransform().getMatrix(d);
		// The linear part must be within 0.0001 of the identity. Any translation is allowed.
		if (Math.abs(d[0] - 1) < 0.0001 && Math.abs(d[1]) < 0.0001
				&& Math.abs(d[2]) < 0.0001 && Math.abs(d[3] - 1) < 0.0001)
			return true;
		else
			return false;
	}

	/**
	 * Replaces the transform with one that keeps the transformed width, height
	 * and center of the untransformed bounds but has no rotation or shear.
	 * 
	 * @see #translate(double, double)
	 */
	public void removeTransform() {
		// The on-screen edge lengths and center are kept, while rotation and shear are dropped. A
		// 100x50 member rotated 45 degrees becomes an upright 100x50 member at the same center.
		Rectangle2D untransformedBounds = getBounds(false, true);

		// The three points of the 'old' rectangle
		Point2D oldP1 = new Point2D.Double(untransformedBounds.getX(),
				untransformedBounds.getY());
		Point2D oldP2 = new Point2D.Double(untransformedBounds.getX()
				+ untransformedBounds.getWidth(), untransformedBounds.getY());
		Point2D oldP3 = new Point2D.Double(untransformedBounds.getX(),
				untransformedBounds.getY() + untransformedBounds.getHeight());

		// Apply the transform's effects to those three points
		AffineTransform t = getTransform();
		Point2D newP1 = t.transform(oldP1, null);
		Point2D newP2 = t.transform(oldP2, null);
		Point2D newP3 = t.transform(oldP3, null);

		double width = newP1.distance(newP2);
		double height = newP1.distance(newP3);

		Point2D center = new Point2D.Double(untransformedBounds.getCenterX(),
				untransformedBounds.getCenterY());
		center = t.transform(center, center);

		newP1 = new Point2D.Double(center.getX() - width / 2, center.getY()
				- height / 2);
		newP2 = new Point2D.Double(center.getX() + width / 2, center.getY()
				- height / 2);
		newP3 = new Point2D.Double(center.getX() - width / 2, center.getY()
				+ height / 2);

		// The new transform maps the three untransformed corners onto an axis-aligned rectangle of
		// the same size.
		setTransform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3,
				newP1, newP2, newP3));
	}

	/**
	 * Gets the canvas this object is in (through any of its parents), or null
	 * if it is not in a VisualCanvas.
	 */
	public VisualCanvas getCanvas() {
		DocumentNode p = getParent();
		while (p != null) {
			if (!(p instanceof VisualCanvas)) {
				p = p.getParent();
			} else {
				break;
			}
		}
		if (p == null) {
			return null;
		} else {
			return (VisualCanvas) p;
		}
	}

	/**
	 * Returns the link of this component.
	 * <p>
	 * Next, previous, first and last links are resolved to the canvas in the
	 * canvas group of this member's canvas; back and forward links return the
	 * link type itself. Returns null if there is no link type, canvas or
	 * canvas group.
	 */
	public Object getLink() {
		String linkType = getLinkType();
		if (linkType == null)
			return null;

		// Every link, not only navigation links, needs the member to be on a canvas in a canvas
		// group; otherwise the result is null.
		VisualCanvas canvase = getCanvas();
		if (canvase == null)
			return null;

		VisualCanvasGroup group = canvase.getCanvasGroup();
		if (group == null)
			return null;

		if (linkType.equals(Links.LINK_NEXT)) {
			return group.getNextCanvas(canvase);
		} else if (linkType.equals(Links.LINK_PREVIOUS)) {
			return group.getPreviousCanvas(canvase);
		} else if (linkType.equals(Links.LINK_FIRST)) {
			return group.getFirstCanvas();
		} else if (linkType.equals(Links.LINK_LAST)) {
			return group.getLastCanvas();
		} else if (linkType.equals(Links.LINK_BACK)) {
			return linkType;
		} else if (linkType.equals(Links.LINK_FORWARD)) {
			return linkType;
		} else {
			Object link = super.getLink();
			if (link == null)
				return null;

			return link;
		}
	}

	/**
	 * Sets the cursor to use when this object is hovered over.
	 * <p>
	 * If the argument is a Cursor object, its type constant is stored;
	 * otherwise this method is equivalent to setValue( CURSOR_KEY, cursor ).
	 * 
	 * @param cursor
	 *            The cursor to use when this object is hovered over
	 */
	public void setCursor(Object cursor) {
		if (cursor instanceof Cursor) {
			setValue(CURSOR_KEY, new Integer(((Cursor) cursor).getType()));
		} else {
			setValue(CURSOR_KEY, cursor);
		}
	}

	/**
	 * Gets the cursor to use when this object is hovered over. If no cursor is
	 * stored, the links cursor is returned for linked objects and the default
	 * cursor otherwise. A stored Integer is converted to the predefined cursor
	 * of that type, falling back on the default cursor if it is invalid.
	 */
	public Cursor getCursor(Point2D p) {
		Object c = getValue(CURSOR_KEY);
		if (c == null) {
			String linkType = getLinkType();
			if (linkType != null)
				return Links.getLinksCursor();
			else
				return Cursor.getDefaultCursor();
		} else if (c instanceof Cursor) {
			return (Cursor) c;
		} else {
			try {
				// An integer that is not a valid cursor type falls back on the default cursor
				// instead of throwing.
				return Cursor.getPredefinedCursor(((Integer) c).intValue());
			} catch (IllegalArgumentException e) {
				return Cursor.getDefaultCursor();
			}
		}
	}

	/**
	 * Returns the image filters of the current mode.
	 */
	public ImageFilter[] getImageFilter() {
		return getRealImageFilter();
	}

	/**
	 * Returns the image filters stored for this object in the current mode. A
	 * single stored ImageFilter is converted into an array.
	 * 
	 * @return The image filters for this object, or null if none is assigned.
	 */
	public ImageFilter[] getRealImageFilter() {
		if (getValue(FILTER_KEY) != null) {
			// A single stored filter is replaced by a one-element array, ignoring the lock, so
			// callers always get an array.
			if (getValue(FILTER_KEY) instanceof ImageFilter) {
				setValue(FILTER_KEY, new ImageFilter[] { (ImageFilter) getValue(FILTER_KEY) },
						true);
			}
			return (ImageFilter[]) getValue(FILTER_KEY);
		}
		return null;
	}

	/**
	 * Tests to see if the image filter is supposed to be active for this image.
	 * 
	 * @return True if this images filter (if set) is active, false if the
	 *         filter is inactive.
	 * @see #setFilterActive(boolean)
	 * @see #getRealImageFilter()
	 */
	public boolean isFilterActive() {
		Boolean b = (Boolean) getValue(FILTER_ACTIVE_KEY);
		if (b == null)
			return true;
		return b.booleanValue();
	}

	private boolean isFilterUsed() {
		if (!isFilterActive())
			return false;
		ImageFilter[] f = getImageFilter();
		if (f == null)
			return false;
		for (int a = 0; a < f.length; a++) {
			if (f[a] != null && f[a].isUsed())
				return true;
		}
		return false;
	}

	/**
	 * Sets if the filter for this shape is being "used" by the object or not,
	 * so that an inactive filter can still be there, just not be used to render
	 * the object.
	 */
	public boolean setFilterActive(boolean b) {
		return setValue(FILTER_ACTIVE_KEY, Boolean.valueOf(b));
	}

	/**
	 * Returns the global image filter of the document, or null if there is
	 * none.
	 */
	public ImageFilter[] getRootImageFilter() {
		ImageFilter i = (ImageFilter) getDocument().getValue(
				ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		if (i != null)
			return new ImageFilter[] { i };
		else
			return null;
	}

	/**
	 * Returns a copy of the stored ImageFilter[], cloning each filter.
	 * 
	 * @return A copy of the filters, or null if no filter is assigned.
	 */
	public ImageFilter[] copyImageFilter() {
		ImageFilter[] org = getRealImageFilter();
		if (org == null)
			return null;

		ImageFilter[] n = new ImageFilter[org.length];
		for (int i = 0; i < n.length; i++) {
			try {
				// A filter that cannot be cloned leaves a null slot in the copy.
				n[i] = (ImageFilter) org[i].clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		return n;
	}

	/**
	 * Sets the image filters of the current mode. An empty array is stored as
	 * null.
	 * 
	 * @see #getRealImageFilter()
	 */
	public void setImageFilter(ImageFilter[] f) {
		// An empty array is stored as null, so "no filter" has only one form.
		if (f != null) {
			if(f.length == 0){
			    f = null;
			}
		}
		setValue(FILTER_KEY, f, true);
		// Marking the member dirty clears the cached filter renderings and the shadow. This
		// happens only when the filter is removed or at least one filter has an effect.
		if (f == null || isUsed(f))
			setDirty(true);
	}

	private boolean isUsed(ImageFilter[] f) {
		for (int i = 0; i < f.length; i++) {
			// Any filter that is not a MultiFilter counts as having an effect. A MultiFilter
			// counts only if its own isUsed() says so.
			if (! (f[i] instanceof MultiFilter))
				return true;
			if (((MultiFilter) f[i]).isUsed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns if this object has been modified and needs to be recached.
	 */
	public boolean isDirty() {
		if (getValue(DIRTY_KEY) != null)
			return ((Boolean) getValue(DIRTY_KEY)).booleanValue();
		else
			return false;
	}

	/**
	 * Marks this object as modified; when the argument is true the shadow and
	 * filter caches are cleared and the parent is marked as well.
	 */
	public void setDirty(boolean b) {
		setTransientValue(DIRTY_KEY, Boolean.valueOf(b), true);
		needsToCache = true;
		if (b) {
			// Clearing the caches makes the next paint rebuild the shadow and the filtered
			// renderings.
			invalidateShadow();

			// Clear any cached filters
			Hashtable cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
			if (cachedTable != null) {
				cachedTable.clear();
			}

			// A parent's cached rendering includes this child, so each VisualMember ancestor is
			// marked dirty too.
			if (getParent() instanceof VisualMember) {
				VisualMember m = (VisualMember) getParent();
				m.setDirty(true);
			}
		}
	}

	transient int cachedImageMode = -1;

	transient int cachedFlipMode = -1;

	transient float cachedRotation = 0;

	String CACHE_FILTER_KEY = "cache.filter.table";

	private static final int NO_FLIPS = 0, FLIP_HORIZONTAL = 1,
			FLIP_VERTICAL = 2, FLIP_BOTH = 3;

	/**
	 * Returns this member rendered with its filters applied at the size given
	 * by the transform, reusing cached renderings where possible.
	 */
	private synchronized BufferedImage getFilterCachedImage(AffineTransform g) {
		// check if a cache of the filtered image exists. If not, create one
		synchronized (cachingLock) {
			// The filter cache table is kept as a transient value under CACHE_FILTER_KEY, which is
			// a shared key. One table therefore holds the renderings of all modes, told apart by
			// the mode field of each key.
			Hashtable cachedTable = (Hashtable) getTransientValue(CACHE_FILTER_KEY);
			if (cachedTable == null)
				cachedTable = new Hashtable();

			AffineTransform at = new AffineTransform(g);
			Shape s = getMemberOutline(true);
			Rectangle2D rect = MiscAWT.getBounds(s, at, null).getBounds();
			Rectangle r2 = rect.getBounds();
			int w = r2.width;
			int h = r2.height;
			float rotation = (float) Math.toDegrees(AffineTransformUtils
					.getRotationAngle(at));
			// The flip state is read from the signs of the scale components, with a tolerance of
			// 0.001. A mirrored rendering never reuses an unmirrored cached one.
			int flipMode;

			/* Get state information */
			if (at.getScaleX() < -0.001) {
				if (at.getScaleY() < -0.001) {
					flipMode = FLIP_BOTH;
				} else {
					flipMode = FLIP_HORIZONTAL;
				}
			} else {
				if (at.getScaleY() < -0.001) {
					flipMode = FLIP_VERTICAL;
				} else {
					flipMode = NO_FLIPS;
				}
			}

			// A zero-width or zero-height rendering creates nothing, and the method returns null.
			// Callers then paint the member directly.
			if (w > 0 && h > 0) { // if the image has a non null dimension

				// Check the hashtable... Clear it if we're dirty
				if (isDirty()) { // check if the object has been modified
					// A dirty member discards every cached rendering. This includes renderings of
					// other sizes and modes, since the content they show is stale.
					cachedTable.clear();
				} else if (cachedImage != null && cachedFlipMode == flipMode
						&& cachedImageMode == mode
						&& cachedImage.getWidth() == w
						&& cachedImage.getHeight() == h
						&& cachedRotation == rotation) {
					return cachedImage;
				}

				// Loop through previously cached images. If the image
				// requested already exists,
				// open it up and return.
				Enumeration kenum = cachedTable.keys();
				// CachedImageKey does not override equals or hashCode. A key only matches itself,
				// so the table is scanned and compared field by field instead of looked up.
				while (kenum.hasMoreElements()) {
					CachedImageKey key = (CachedImageKey) kenum.nextElement();
					if (key.mode == mode && key.w == w && key.h == h
							&& key.r == rotation && key.flipMode == flipMode) {
						if (cachedImage != null
								&& (cachedImage.getWidth() != w || cachedImage
										.getHeight() != h)) {
							ImageUtilities.checkinImage(cachedImage);
							cachedImage = null;
						}
						try {
							cachedImage = MiscAWT.uncache(cachedImage,
									(File) cachedTable.get(key), null);
							cachedImageMode = mode;
							cachedFlipMode = flipMode;
							cachedRotation = rotation;
							return cachedImage;
						} catch (Exception e) {
							System.err
									.println("Error uncaching filtered image although found a match.");
							e.printStackTrace();
						}
					}
				}

				// If the image requested does not exist, look for a larger
				// (or nearly equal) cached image that can be resized
				kenum = cachedTable.keys();
				// As a fallback, a cached rendering with the same mode, rotation and flip is
				// rescaled. It must be at least as large as the request, or within 2 pixels on
				// both sides. For a 100x50 request, both a 120x60 and a 99x49 rendering qualify.
				while (kenum.hasMoreElements()) {
					CachedImageKey key = (CachedImageKey) kenum.nextElement();
					if (key.mode == mode
							&& key.r == rotation
							&& key.flipMode == flipMode
							&& ((key.w >= w && key.h >= h) || (Math
									.abs(key.w - w) <= 2 && Math.abs(key.h - h) <= 2))) {
						BufferedImage largerImage = null;
						if (cachedImage != null && cachedImage.getWidth() == key.w &&
										cachedImage.getHeight() == key.h) { // check first if the cached image pointer points to the larger image
							largerImage = cachedImage;
						} else {
							largerImage = ImageUtilities.checkoutImage(key.w, key.h);
							try {
								largerImage = MiscAWT.uncache(largerImage, (File) cachedTable.get(key), null);
							} catch (Exception e) {
								System.err.println("Error uncaching larger filtered image.");
								break;
							}
						}
						// The rescaled result is added to the table under its own size, so the
						// next request at this size finds an exact match.
						BufferedImage previousImage = cachedImage;
						cachedImage = ImageUtilities.checkoutImage(w, h);
						Graphics2D g2 = cachedImage.createGraphics();
						g2.drawImage(largerImage, 0, 0, w, h, 0, 0, largerImage
								.getWidth(), largerImage.getHeight(), null);
						g2.dispose();
						ImageUtilities.checkinImage(largerImage);
						if (previousImage != null && previousImage != largerImage)
							ImageUtilities.checkinImage(previousImage);
						// Caching the new image
						CachedImageKey cik = new CachedImageKey(getID(), w, h,
								rotation, flipMode, mode);
						try {
							cachedTable.put(cik, MiscAWT.cache(cachedImage));
							setTransientValue(CACHE_FILTER_KEY, cachedTable,
									true);
						} catch (Exception e) {
							System.err
									.println("Error caching filtered image: "
											+ cik.toString());
						}
						cachedImageMode = mode;
						cachedFlipMode = flipMode;
						cachedRotation = rotation;
						return cachedImage;
					}
				}

				// If neither the requested image nor a larger one can be used,
				// render the image and cache it
				try {
					// The previous cachedImage is reused when it already has the right size;
					// otherwise it goes back to the pool first.
					if (cachedImage == null) {
						cachedImage = ImageUtilities.checkoutImage(w, h);
					} else {
						if (cachedImage.getWidth() != w || cachedImage.getHeight()!=h) {
							ImageUtilities.checkinImage(cachedImage);
							cachedImage = ImageUtilities.checkoutImage(w, h);
						}
					}
					BufferedImage cachedImagePtr = cachedImage;
					Graphics2D g2 = cachedImagePtr.createGraphics();

					// Paint the image
					g2.setComposite(AlphaComposite.Clear);
					// Pooled images can hold pixels from earlier use, so the image is cleared to
					// transparent before painting.
					g2.fillRect(0, 0, cachedImage.getWidth(), cachedImage
							.getHeight());
					g2.setComposite(AlphaComposite.SrcOver);
					// The origin is moved to the top-left of the transformed outline's bounds, so
					// the member fills the image from (0,0).
					g2.translate(-r2.getX(), -r2.getY());
					g2.transform(at);
					g2.setRenderingHints(qualityHints);

					paintMember(g2, false);
					paintMemberChildren(g2, false);
					g2.dispose();
					// The filters run on the rendering of the member and all of its children.
					// Children are not painted again when this image is drawn.
					cachedImagePtr = filterMember(cachedImagePtr);
					cachedImage = cachedImagePtr;

					// Caching the image
					CachedImageKey cik = new CachedImageKey(getID(), w, h,
							rotation, flipMode, mode);

					cachedTable.put(cik, MiscAWT.cache(cachedImagePtr));
					setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
				} catch (Exception e) {
					System.err.println("Error caching filtered image: "
							+ getID());
					return null;
				}

				setDirty(false);
				cachedImageMode = mode;
				cachedFlipMode = flipMode;
				cachedRotation = rotation;
				return cachedImage;

			} // end if: the image has a non null dimension

		}
		return null;
	}

	/**
	 * Identifies one cached filtered rendering by object ID, pixel size, rotation in degrees, flip
	 * state and mouse mode.
	 */
	class CachedImageKey implements Serializable {
		long id;

		int w;

		int h;

		int mode;

		float r;

		int flipMode;

		CachedImageKey(long id, int w, int h, float r, int flipMode, int mode) {
			this.id = id;
			this.w = w;
			this.flipMode = flipMode;
			this.h = h;
			this.r = r;
			this.mode = mode;
			return;
		}

		public String toString() {
			return id + "." + w
					+ "." + h + "." + mode;
		}
	}

	public BufferedImage filterMember(BufferedImage bi) {
		try {
			/* Apply the indicated filters */
			ImageFilter[] filters = getImageFilter();
			if (filters == null)
				return bi;

			// The filters change the image in place, one after another, in array order.
			for (int i = 0; i < filters.length; i++) {
				filters[i].filter(bi);
			}

			/* Remember the filters that were applied */
			lastFilters = filters.clone();
			return bi;
		} finally {
		}
	}

	private final class ModeMemberWriter extends EncodedResourceWriter {
		private final int w, y;

		private final BufferedImage image;

		private final int h;

		private final int x;

		private final String preferredFileType;

		private final int mode;

		private ModeMemberWriter(BufferedImage image, int x, int y, int w,
				int h, String prefferedFileType, int mode) {
			this.w = w;
			this.y = y;
			this.image = image;
			this.h = h;
			this.x = x;
			this.preferredFileType = prefferedFileType;
			this.mode = mode;
		}

		/**
		 * The writer selects its mode to read that mode's alpha and filters, then restores the
		 * caller's mode at the end.
		 */
		public void encodeResource(OutputStream out) throws IOException {

			int lastMode = getMode();
			setMode(mode);

			float alpha = getAlpha();

			int resamplingFactor = 2; // for anti-aliasing
			BufferedImage resampled = ImageUtilities.createBufferedImage(
					resamplingFactor * w, resamplingFactor * h,
					BufferedImage.TYPE_INT_ARGB, true);

			Graphics2D g = resampled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_ENABLE);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);

			// The plain rendering is drawn at twice the size with that mode's alpha. The mode's
			// filters are then applied to the enlarged image.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			g.scale(resamplingFactor, resamplingFactor);
			g.drawImage(image, x, y, null);
			g.dispose();

			resampled = filterMember(resampled);

			// Any mode alpha below 1 forces PNG to keep the transparency.
			String outputType = (alpha < 1) ? "png" : preferredFileType;
			ImageUtilities.writeImage(resampled, out, outputType, null);

			resampled.flush();
			ImageUtilities.checkinImage(resampled);

			setMode(lastMode);
		}

		public boolean isComparable() {
			return true;
		}
	}

	private ImageFilter[] lastFilters = null;

	/** The mouse is <b>not</b> hovering over the component. */
	public static final int MOUSE_NULL = 0;

	/** The mouse is <b>over</b> the component (but not down). */
	public static final int MOUSE_ROLLOVER = 1;

	/** The mouse is <b>over</b> and <b>down</b> on the component. */
	public static final int MOUSE_PRESSED = 2;

	int mode = MOUSE_NULL;

	Vector sacredProperties = buildSacredProperties();

	Hashtable hashTables;

	/** Builds the keys that are shared by all modes. */
	public Vector buildSacredProperties() {
		// These keys are shared by every mode and never go into the per-mode tables.
		Vector v = new Vector();
		v.add("link");
		v.add("locked");
		v.add(TRANSFORM_KEY);
		v.add("bounds");
		v.add("name");
		v.add("originalFileName");
		v.add(CLIPPING_SHAPE_VALUE);
		v.add(CACHE_FILTER_KEY);
		return v;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Sets the mouse mode. When setting MOUSE_NULL, the children are reset as
	 * well.
	 * 
	 * @return If anything was modified
	 */
	public boolean setMode(int mode) {
		boolean b = false; // There are changes

		// Returning to MOUSE_NULL also resets every child, recursively. The result is true if this
		// member or any descendant changed mode.
		if (mode == MOUSE_NULL) {
			for (int a = 0; a < getChildCount(); a++) {
				VisualMember m = (VisualMember) getChildAt(a);
				if (m.setMode(mode))
					b = true;
			}
		}

		/* there is nothing to do unless we've changed */
		if (this.mode == mode)
			return b;

		// cache() runs before the mode switch. It releases the cached shadow and filtered images,
		// which were built for the old mode's filters and alpha.
		cache();
		this.mode = mode;
		return true;
	}

	public boolean hasModes() {
		if (hasMode(MOUSE_ROLLOVER) || hasMode(MOUSE_PRESSED)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasMode(int m) {
		// MOUSE_NULL always exists. Another mode exists only if its table holds at least one value
		// that differs from the normal mode.
		if (m == MOUSE_NULL) {
			return true;
		} else if (hashTables != null) { // if one of the properties has been
											// changed
			Integer modeKey = new Integer(m);
			// A table that exists but holds only values equal to the normal ones does not count as
			// a mode. For example, a rollover alpha of 0.5 over a normal alpha of 0.5 does not
			// make a rollover mode.
			Hashtable t2 = (Hashtable) hashTables.get(modeKey);
			if (t2 == null)
				return false; // no changed

			// If any of the changed properties differs from the normal mode,
			// the mode has content.
			for (Enumeration e = t2.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				Object v1 = super.getValue(key);
				Object v2 = t2.get(key);

				/* an unset normal value counts, except for an alpha of one */
				if (v1 == null
						&& (!key.equals(ALPHA_KEY) || !v2
								.equals(new Float(1f)))) {
					// An override with no normal value behind it counts as a change. The one
					// exception is an alpha of 1, because that equals the default getAlpha()
					// returns.
					return true;
				} else if (v1 == null)
					continue;

				if (v1 == v2) {
					continue;
				} else if (v1.equals(v2)) {
					continue;
				} else { // At this point, the values differ
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method removes attributes that are set to their default values, and
	 * thus can be thrown out. The following are removed:<br>
	 * <ul>
	 * <li>Transform, if the IDENTITY matrix
	 * <li>Shadow Offset, if the default value
	 * <li>Shadow Angle, if the default value
	 * <li>Shadow Diffusion, if the default value
	 * <li>Shadow Alpha, if the default value
	 * <li>Shadow Color, if the default value
	 * <li>Shadow on, if the shadow is not active
	 * <li>Visibility, if the default value
	 * <li>Alpha, if the default value
	 * <li>Locked, if not locked
	 * </ul>
	 * 
	 */
	@Override
	public void trimProperties() {
		// Values equal to the getter defaults are removed so they are not saved. The constructor's
		// offset of 12.5 and black color differ from the getter defaults of 25 and gray, so they
		// are kept.
		super.trimProperties();

		// remove the transform if it is the identity matrix
		if (getTransform().isIdentity())
			setValue(TRANSFORM_KEY, null, true);

		// Discard shadow attributes that have their default values
		if (getShadowOffset() == 25f)
			setValue("shadow offset", null, true);
		// This compares against 135 degrees computed the same way as the getter's default, so
		// equal floats match.
		if (getShadowTheta() == (float) ((135) * Math.PI / 180f))
			setValue("shadow angle", null, true);
		if (getShadowDiffusion() == 10f)
			setValue("shadow blur", null, true);
		if (getShadowAlpha() == 0.5f)
			setValue("shadow alpha", null, true);
		if (getShadowColor().equals(defaultShadowColor))
			setValue("shadow color", null, true);
		if (!isShadowActive())
			setValue("shadow on", null, true);

		if (isVisible())
			setValue(VISIBLE_KEY, null, true);
		if (getAlpha() == 1)
			setValue(ALPHA_KEY, null, true);
		if (!isLocked())
			setValue("locked", null, true);

		return;
	}

	/** Gets the inverse transform matrix to be used on this object. */
	public AffineTransform getInverseTransform() {
		// A transform that cannot be inverted throws a RuntimeException rather than returning
		// null.
		AffineTransform t = (AffineTransform) getValue(TRANSFORM_KEY);
		if (t == null) {
			return new AffineTransform();
		} else {
			try {
				return t.createInverse();
			} catch (NoninvertibleTransformException e) {
				System.err
						.println("The following error is odd, but not impossible, since we check transform when they're stored to make sure they're invertible.  But transforms are mutable, so it's possible someone transformed an AffineTransform since it put in this object.");
				throw new RuntimeException(
						"The current transform was non-invertible: " + t);
			}
		}
	}

	/**
	 * Sets a value. In the rollover and pressed modes, values other than the
	 * shared keys are stored in a separate table for that mode. A transform
	 * with a determinant of zero is rejected.
	 */
	public boolean setValue(String key, Object obj, boolean ignoreLock) {
		// Values are split by mouse mode. In MOUSE_NULL, and for the shared keys in
		// sacredProperties in any mode, the value goes to the inherited store. In MOUSE_ROLLOVER
		// or MOUSE_PRESSED, every other key goes into a per-mode Hashtable in hashTables, keyed by
		// the Integer mode. The caller must therefore select the mode before setting mode-specific
		// values such as alpha or filters.
		if (key.equals("untransformed member outline")
				&& !(obj instanceof GeneralPath) && obj != null) {
			Thread.dumpStack();
		}

		// A transform is checked here, whatever path it comes through, so any stored transform can
		// be inverted later. For example, scale(0, 1) has a determinant of zero and is refused.
		if (key.equals(TRANSFORM_KEY)) {
			AffineTransform t = (AffineTransform) obj;
			if (t != null && t.getDeterminant() == 0) {
				throw new RuntimeException(
						"This transform has a determinant of zero; this makes it noninvertible: "
								+ t);
			}
		}

		if (mode == MOUSE_NULL) {
			return super.setValue(key, obj, ignoreLock);
		} else if (sacredProperties.contains(key)) {
			return super.setValue(key, obj, ignoreLock);
		} else {
			// if hashtables is empty, create one
			if (hashTables == null) {
				hashTables = new Hashtable();

			}

			// if the current mode has not been used, create one for it
			Integer i = new Integer(mode);
			if (!hashTables.containsKey(i)) {
				hashTables.put(i, new Hashtable());
			}

			if (! (hashTables.get(i) instanceof Hashtable)) {
				hashTables.put(i, new Hashtable());
			}

			Hashtable t = (Hashtable) hashTables.get(i);
			// Setting null in a non-null mode removes the override rather than storing null.
			// getValue then falls back on the normal-mode value for that key.
			if (obj == null) {
				t.remove(key);
			} else {
				t.put(key, obj);
			}
			return true;
		}
	}

	public Object getValue(String key) {
		// Superclass constructors can call getValue before this class's field initializers have
		// run, so sacredProperties may still be null at this point.
		if (sacredProperties == null) { // may be called before the field
										// is initialized
			sacredProperties = buildSacredProperties();
		}

		if (mode == MOUSE_NULL || sacredProperties.contains(key)) {
			return super.getValue(key);
		} else {

			// if hashtables is empty, create one
			if (hashTables == null) {
				hashTables = new Hashtable();
			}

			Integer i = new Integer(mode);
			if (hashTables.containsKey(i)) {
				Object obj = hashTables.get(i);
				// A mode table read from XML can arrive wrapped in one or more XMLShell layers.
				// These are unwrapped before the table is read as a Hashtable.
				while (obj instanceof XMLShell) {
					obj = ((XMLShell) obj).getTable();
				}
				Hashtable t = (Hashtable) obj;
				Object o = t.get(key);
				if (o != null)
					return o;

				/*
				 * A mode without its own filter has no filter
				 */
				if (FILTER_KEY.equals(key))
					return null;

				/* other values fall back on the normal mode */
				return super.getValue(key);
			} else {
				// A mode with no filter of its own shows no filter at all; it does not inherit the
				// normal-mode filter. Every other key falls back on the normal-mode value.
				if (FILTER_KEY.equals(key))
					return null;

				return super.getValue(key);
			}
		}
	}

	/** Prints the objects softlinked peers */
	public void println() {
		String s = "{";
		for (int a = 0; a < softlinkIDs.size(); a++) {
			VisualMember m = getSoftlinkMember(a);
			s += m.getParent().getIndex(m) + " ";
		}
		s += "}";

		System.out.println(getParent().getIndex(this) + ": " + s);
	}

	/** Returns true if this object is nested inside a button group. */
	public boolean isInsideButton() {
		// The search stops at the first parent that is not a VisualMember, such as a canvas.
		for (DocumentNode n = getParent(); n instanceof VisualMember; n = n
				.getParent()) {
			if (n instanceof VisualGroup && ((VisualGroup) n).isButton())
				return true;
		}
		return false;
	}

	transient Vector softlinkIDs = new Vector();

	/**
	 * This method returns the member with the soft link ID at the given index,
	 * looked up in this document.
	 * 
	 * @return The VisualMember indicated at the index, or null if the index is
	 *         out of range.
	 */
	private VisualMember getSoftlinkMember(int index) {
		if (index >= softlinkIDs.size())
			return null;

		Long l = (Long) softlinkIDs.get(index);
		return (VisualMember) getDocument().getObjectID(l.longValue());
	}

	/**
	 * This method is used to see if the soft link IDs contain the given ID.
	 */
	private boolean softlinkContains(long id) {
		for (int i = 0; i < softlinkIDs.size(); i++) {
			long l = ((Long) softlinkIDs.get(i)).longValue();
			if (l == id)
				return true;
		}
		return false;
	}

	/**
	 * Adds the other object as a link association. This is bi-directional--the
	 * remote link is also expanded to contain this item.
	 */
	public void addSoftlink(VisualMember m) {
		// Linking to itself or to null is ignored, as is a repeat link.
		if (m == this)
			return;
		if (m == null)
			return;

		long mid = m.getID();
		if (softlinkContains(mid))
			return;

		// The other member first leaves its old link set, so each member belongs to only one set.
		m.unSoftlinkAll(); // remove the other object's existing links first
		softlinkIDs.add(new Long(mid));

		// Now, go through the list of objects and make sure they have
		// the same links
		for (int i = 0; i < softlinkIDs.size(); i++) {
			// Every member in the set has its list rebuilt as this member plus all the others
			// except itself. A with links [B, C] gives B [A, C] and C [A, B]. Each ID must resolve
			// in this document.
			VisualMember m2 = getSoftlinkMember(i);
			m2.softlinkIDs.clear();
			m2.softlinkIDs.add(new Long(getID()));
			for (int a = 0; a < softlinkIDs.size(); a++) {
				long lid = (Long) softlinkIDs.get(a);
				if (lid != m2.getID()) {
					m2.softlinkIDs.add(new Long(lid));
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void printSoftLinks() {
		System.err.println("ID: " + getID());
		String l = "[";
		for (int i = 0; i < softlinkIDs.size(); i++) {
			l += softlinkIDs.get(i) + ",";
		}
		l += "]";
		System.err.println("\t" + l);
	}

	/** Removes the other object as a link association. Bi-directional. */
	public void removeSoftlink(VisualMember m) {
		if (m == this)
			return;
		if (m == null)
			return;

		long mid = m.getID();
		if (softlinkContains(mid) == false)
			return;

		for (int i = 0; i < softlinkIDs.size(); i++) {
			Long l = (Long) softlinkIDs.get(i);
			if (l.longValue() == mid) {
				softlinkIDs.remove(i);
				break;
			}
		}

		// The removal is mirrored on the other side. The mirrored call returns early because this
		// member's ID is already gone from there.
		m.removeSoftlink(this);
	}

	/**
	 * This removes all links that are being made to this object (and makes sure
	 * those connections are symmetric).
	 */
	public void unSoftlinkAll() {
		while (softlinkIDs.size() > 0) {
			VisualMember m = getSoftlinkMember(0);
			// IDs that no longer resolve in the document are dropped without any mirror call.
			if (m == null) {
				softlinkIDs.remove(0);
				continue;
			}
			long mid = m.getID();

			for (int i = 0; i < softlinkIDs.size(); i++) {
				Long l = (Long) softlinkIDs.get(i);
				if (l.longValue() == mid) {
					softlinkIDs.remove(i);
					break;
				}
			}

			m.removeSoftlink(this);
		}
	}

	public boolean isSoftlinkedTo(VisualMember m) {
		if (m == null)
			return false;
		if (m == this)
			return false;

		long mid = m.getID();
		for (int i = 0; i < softlinkIDs.size(); i++) {
			Long l = (Long) softlinkIDs.get(i);
			if (l.longValue() == mid)
				return true;
		}
		return false;
	}

	/**
	 * This method will return the objects provided together with all the
	 * objects in the same document that are soft-linked to them.
	 */
	public static VisualMember[] getLinkedObjects(VisualMember[] obj) {
		Vector v = new Vector();
		for (int a = 0; a < obj.length; a++) {
			if (v.contains(obj[a]) == false)
				v.add(obj[a]);

			if (obj[a] instanceof VisualMember) {
				Object[] m = obj[a].getSoftLinks();
				for (int b = 0; b < m.length; b++) {
					// Only linked members from the same document as the source are added, and
					// duplicates are skipped.
					if (v.contains(m[b]) == false && m[b] instanceof VisualMember
							&& ((VisualMember) m[b]).getDocument() == obj[a].getDocument())
						v.add(m[b]);
				}
			}
		}
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	public VisualMember[] getSoftLinks() {
		VisualMember[] links = new VisualMember[softlinkIDs.size()];
		for (int i = 0; i < links.length; i++) {
			links[i] = getSoftlinkMember(i);
		}

		return links;
	}

	/** Outputs the soft links and mode data to a stream */
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		// The write order must match readObjectData. It is the link IDs, the normal filter, a
		// rollover flag with its filter and alpha, a pressed flag with its filter and alpha, and
		// then the inherited data.
		long[] sl = new long[softlinkIDs.size()];
		for (int i = 0; i < softlinkIDs.size(); i++) {
			sl[i] = ((Long) softlinkIDs.get(i)).longValue();
		}
		out.writeObject(sl);

		// Each mode is selected in turn to read its values, and the caller's mode is restored
		// before the inherited data is written.
		int mode = getMode();
		setMode(MOUSE_NULL);

		{
			out.writeObject(getRealImageFilter());
			boolean hasMouseRolloverMode = hasMode(MOUSE_ROLLOVER);
			out.writeBoolean(hasMouseRolloverMode);
			if (hasMouseRolloverMode) {
				setMode(MOUSE_ROLLOVER);
				out.writeObject(getRealImageFilter());
				out.writeFloat(getAlpha());
			}

			boolean hasMousePressedMode = hasMode(MOUSE_PRESSED);
			out.writeBoolean(hasMousePressedMode);
			if (hasMousePressedMode) {
				setMode(MOUSE_PRESSED);
				out.writeObject(getRealImageFilter());
				out.writeFloat(getAlpha());
			}
		}
		setMode(mode);
		super.writeObjectData(out);
	}

	/** Reads the soft links and mode data */
	protected void readObjectData(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// readObjectData can run before the field initializers, so softlinkIDs and shadowLock may
		// still be null.
		if (softlinkIDs == null) {
			softlinkIDs = new Vector();
		}
		if (shadowLock == null) {
			shadowLock = new Object();
		}
		softlinkIDs.clear();
		long[] sl = (long[]) in.readObject();
		if (sl != null) {
			for (int i = 0; i < sl.length; i++) {
				softlinkIDs.add(new Long(sl[i]));
			}
		}

		// Values are restored in the order writeObjectData wrote them, with each mode selected
		// before its filter and alpha are set.
		int mode = getMode();
		setMode(MOUSE_NULL);
		{
			setImageFilter((ImageFilter[]) in.readObject());
			boolean hasMouseRolloverMode = in.readBoolean();
			if (hasMouseRolloverMode) {
				setMode(MOUSE_ROLLOVER);
				setImageFilter((ImageFilter[]) in.readObject());
				setAlpha(in.readFloat());
			}

			boolean hasMousePressedMode = in.readBoolean();
			if (hasMousePressedMode) {
				setMode(MOUSE_PRESSED);
				setImageFilter((ImageFilter[]) in.readObject());
				setAlpha(in.readFloat());
			}
		}
		setMode(mode);
		super.readObjectData(in);
	}

	/**
	 * Returns if the border of this object is to be rendered.
	 * 
	 * @see #setBorderActive(boolean)
	 * @see #setBorder(PaintedStroke)
	 * @see #getBorder()
	 */
	public boolean isBorderActive() {
		Boolean b = (Boolean) getValue(BORDER_ACTIVE_KEY);
		if (b == null) {
			return false;
		}

		return b.booleanValue();
	}

	/**
	 * Sets if the border of this object, defined by setBorder(), is to be
	 * rendered.
	 * 
	 * @see #isBorderActive()
	 * @see #setBorder(PaintedStroke)
	 * @see #getBorder()
	 */
	public void setBorderActive(boolean b) {
		if (b != isBorderActive()) {
			setValue(BORDER_ACTIVE_KEY, new Boolean(b));
		}
	}

	/**
	 * Sets the border for use on the object. If isBorderActive() is true, this
	 * is used to stroke this object.
	 * 
	 * @see #isBorderActive()
	 * @see #setBorderActive(boolean)
	 * @see #getBorder()
	 */
	public void setBorder(PaintedStroke stroke) {
		if (stroke != getBorder()) {
			setValue(BORDER_KEY, stroke);
		}
	}

	/**
	 * Gets the border used by the object.
	 * 
	 * @see #isBorderActive()
	 * @see #setBorderActive(boolean)
	 * @see #setBorder(PaintedStroke)
	 */
	public PaintedStroke getBorder() {
		return (PaintedStroke) getValue(BORDER_KEY);
	}

	/**
	 * Renders the border around the bounds of the object, using the graphics
	 * context provided, if the border is active and not null.
	 * 
	 * @param below
	 *            Whether this is the pass beneath the object or the pass above
	 *            it.
	 */
	public void paintBorder(Graphics2D g, boolean below) {
		if (!isBorderActive())
			return;

		PaintedStroke b = getBorder();
		if (b == null)
			return;

		// The border draws on a copy with plain SRC_OVER, so the member's alpha does not fade it.
		g = (Graphics2D) g.create();
		g.setComposite(AlphaComposite.SrcOver);
		b.paintStoke(g, getBounds(false, true), below);
		g.dispose();
	}

	public static void assignInterestingAttributes(VisualMember m1,
			VisualMember m2, boolean proportional) {

		// The lock is taken from m1 at the end; m2 is unlocked only while its attributes change.
		boolean m1Locked = m1.isLocked();
		m2.setLocked(false);

		m2.setShadowActive(m1.isShadowActive());
		m2.setShadowAlpha(m1.getShadowAlpha());
		m2.setShadowColor(m1.getShadowColor());
		m2.setShadowOffset(m1.getShadowOffset());
		m2.setShadowTheta(m1.getShadowTheta());

		// In proportional mode, m2's untransformed bounds are scaled uniformly to fit inside m1's,
		// centered. For example, 50x50 into 200x100 gives min(4, 2) = 2, a 100x100 box centered in
		// m1.
		if (proportional) {

			// Get the old transform
			AffineTransform ot;
			if (m1 instanceof VisualShape) {
				ot = ((VisualShape) m1).getAppliedTransform();
			} else if (m1 instanceof VisualGroup) {
				VisualGroup g = (VisualGroup) m1;
				if (g.isButton() || g.isUngroupable()) {
					ot = g.getAppliedTransform();
				} else {
					ot = m1.getTransform();
				}
			} else {
				ot = m1.getTransform();
			}

			// Get the new transform
			AffineTransform ot2;
			if (m2 instanceof VisualShape) {
				ot2 = ((VisualShape) m2).getAppliedTransform();
			} else if (m2 instanceof VisualGroup) {
				VisualGroup g = (VisualGroup) m2;
				if (g.isButton() || g.isUngroupable()) {
					ot2 = g.getAppliedTransform();
				} else {
					ot2 = m2.getTransform();
				}
			} else {
				ot2 = m2.getTransform();
			}

			// Get the old untransformed bounds
			Rectangle2D b = m1.getBounds(false, false);

			// Get the new untransformed bounds
			Rectangle2D r = m2.getBounds(false, false);

			double cx = b.getCenterX();
			double cy = b.getCenterY();

			double sx = b.getWidth() / r.getWidth();
			double sy = b.getHeight() / r.getHeight();
			double scale = Math.min(sx, sy);

			double sw = r.getWidth() * scale;
			double sh = r.getHeight() * scale;

			b.setRect(cx - sw / 2, cy - sh / 2, sw, sh);

			// Apply the old transform
			Point2D p1 = ot
					.transform(new Point2D.Double(b.getMinX(), b.getMinY()),
							null);
			Point2D p2 = ot
					.transform(new Point2D.Double(b.getMinX(), b.getMaxY()),
							null);
			Point2D p3 = ot
					.transform(new Point2D.Double(b.getMaxX(), b.getMaxY()),
							null);

			// Apply the new transform there
			Point2D d1 = ot2.transform(new Point2D.Double(r.getMinX(), r
					.getMinY()), null);
			Point2D d2 = ot2.transform(new Point2D.Double(r.getMinX(), r
					.getMaxY()), null);
			Point2D d3 = ot2.transform(new Point2D.Double(r.getMaxX(), r
					.getMaxY()), null);

			// Create a transform between these points, and apply it
			AffineTransform nt = AffineTransformUtils.createTransform(d1, d2,
					d3, p1, p2, p3);
			// The new transform maps m2's current on-screen corners onto the corners where m1's
			// box appears. It is applied on top of m2's transform.
			m2.transform(nt);

		} else {

			// Get the old transform
			AffineTransform ot;
			if (m1 instanceof VisualShape) {
				ot = ((VisualShape) m1).getAppliedTransform();
			} else if (m1 instanceof VisualGroup) {
				VisualGroup g = (VisualGroup) m1;
				if (g.isButton() || g.isUngroupable()) {
					ot = g.getAppliedTransform();
				} else {
					ot = m1.getTransform();
				}
			} else {
				ot = m1.getTransform();
			}

			// Get the new transform
			AffineTransform ot2;
			if (m2 instanceof VisualShape) {
				ot2 = ((VisualShape) m2).getAppliedTransform();
			} else if (m2 instanceof VisualGroup) {
				VisualGroup g = (VisualGroup) m2;
				if (g.isButton() || g.isUngroupable()) {
					ot2 = g.getAppliedTransform();
				} else {
					ot2 = m2.getTransform();
				}
			} else {
				ot2 = m2.getTransform();
			}

			// Get the old untransformed bounds
			Rectangle2D b = m1.getBounds(false, false);

			// Get the new untransformed bounds
			Rectangle2D r = m2.getBounds(false, false);

			// Apply the old transform
			Point2D p1 = ot
					.transform(new Point2D.Double(b.getMinX(), b.getMinY()),
							null);
			Point2D p2 = ot
					.transform(new Point2D.Double(b.getMinX(), b.getMaxY()),
							null);
			Point2D p3 = ot
					.transform(new Point2D.Double(b.getMaxX(), b.getMaxY()),
							null);

			// Apply the new transform there
			Point2D d1 = ot2.transform(new Point2D.Double(r.getMinX(), r
					.getMinY()), null);
			Point2D d2 = ot2.transform(new Point2D.Double(r.getMinX(), r
					.getMaxY()), null);
			Point2D d3 = ot2.transform(new Point2D.Double(r.getMaxX(), r
					.getMaxY()), null);

			// Create a transform between these points, and apply it
			AffineTransform nt = AffineTransformUtils.createTransform(d1, d2,
					d3, p1, p2, p3);
			m2.transform(nt);

		}

		m2.setLink(m1.getLink());
		m2.setLinkType(m1.getLinkType());
		// Scroll panes keep their own clipping.
		if (! (m2 instanceof VisualScrollPane))
		    m2.setClipping(m1.getClipping());

		m2.setLocked(m1Locked);
	}
}
