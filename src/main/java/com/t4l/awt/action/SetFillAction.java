package com.t4l.awt.action;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Changes the fill of Fillable objects: the paint itself, or one property of a color or gradient
 * fill (its colors, their opacity, linear or circular, cyclic, solid or gradient), or whether the
 * fill is on (for HasOptionalFill objects).
 */
public class SetFillAction extends Action
{
	/** Makes a gradient circular (true) or linear (false). */
	public static final int TYPE_SET_CIRCULAR = 0;
	/** Makes a linear gradient repeat (true) or not (false). */
	public static final int TYPE_SET_CYCLIC = 1;
	/** Makes the fill a plain color (FILL_TYPE_COLOR) or a gradient (FILL_TYPE_GRADIENT). */
	public static final int TYPE_SET_FILL_TYPE = 2;
	/** Sets the paint. */
	public static final int TYPE_SET_PAINT = 3;
	/** Turns the fill on or off. */
	public static final int TYPE_SET_ACTIVE = 4;
	/** Sets the number of colors of a gradient. */
	public static final int TYPE_SET_NUMBER_OF_COLORS = 5;
	/** Sets one color of the fill. */
	public static final int TYPE_SET_COLOR = 6;
	/** Sets the opacity of one color of the fill. */
	public static final int TYPE_SET_OPACITY = 7;

	public static final int FILL_TYPE_COLOR = 0;
	public static final int FILL_TYPE_GRADIENT = 1;

	public final int type;
	Paint newPaint;
	boolean newBoolean;
	int newInt;
	int colorIndex;
	Color newColor;
	float newOpacity;
	Object eventKey;
	Hashtable originals;

	/** Sets the paint of the objects. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] objects, Paint p, Object eventKey)
		throws LockedException
	{
		super(docEditor, objects);
		type = TYPE_SET_PAINT;
		newPaint = p;
		this.eventKey = eventKey;
	}

	/** @param type TYPE_SET_CIRCULAR, TYPE_SET_CYCLIC or TYPE_SET_ACTIVE. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] objects, int type, boolean b)
		throws LockedException
	{
		super(docEditor, objects);
		if (type != TYPE_SET_CIRCULAR && type != TYPE_SET_CYCLIC && type != TYPE_SET_ACTIVE)
			throw new IllegalArgumentException("Unsupported type (" + type + ") for a boolean value.");
		this.type = type;
		newBoolean = b;
	}

	/** @param type TYPE_SET_FILL_TYPE (with FILL_TYPE_COLOR or FILL_TYPE_GRADIENT) or TYPE_SET_NUMBER_OF_COLORS. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] objects, int type, int value, Object eventKey)
		throws LockedException
	{
		super(docEditor, objects);
		if (type != TYPE_SET_FILL_TYPE && type != TYPE_SET_NUMBER_OF_COLORS)
			throw new IllegalArgumentException("Unsupported type (" + type + ") for an int value.");
		this.type = type;
		newInt = value;
		this.eventKey = eventKey;
	}

	/** Sets color number colorIndex of the fill (0 is the first color). */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] objects, int colorIndex, Color c, Object eventKey)
		throws LockedException
	{
		super(docEditor, objects);
		type = TYPE_SET_COLOR;
		this.colorIndex = colorIndex;
		newColor = c;
		this.eventKey = eventKey;
	}

	/** Sets the opacity (0 to 1) of color number colorIndex of the fill. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] objects, int colorIndex, float opacity, Object eventKey)
		throws LockedException
	{
		super(docEditor, objects);
		type = TYPE_SET_OPACITY;
		this.colorIndex = colorIndex;
		newOpacity = opacity;
		this.eventKey = eventKey;
	}

	/**
	 * Merges with an earlier action of the same type and event key, keeping the earlier records so
	 * that one undo goes back before both.
	 */
	protected boolean concatenateAfter(Action action)
	{
		SetFillAction other = (SetFillAction) action;
		if (other.type != type || other.colorIndex != colorIndex) return false;
		if (other.eventKey == null || eventKey == null || !other.eventKey.equals(eventKey)) return false;
		originals = other.originals;
		return true;
	}

	protected boolean isConsideringTree()
	{
		return true;
	}

	protected void doWork()
	{
		DocumentNode[] obj = getChangedObjects();
		if (originals == null)
		{
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++)
			{
				Object record;
				if (obj[i] instanceof HasMultipleFills && obj[i] instanceof Assignable)
					record = obj[i].cloneNode();
				else
					record = new Entry(obj[i]);
				originals.put(new Long(obj[i].getID()), record);
			}
		}
		for (int i = 0; i < obj.length; i++)
		{
			if (type == TYPE_SET_ACTIVE)
			{
				if (obj[i] instanceof HasOptionalFill)
					((HasOptionalFill) obj[i]).setFillActive(newBoolean);
				continue;
			}
			if (!(obj[i] instanceof Fillable)) continue;
			Fillable f = (Fillable) obj[i];
			Paint p = getNewPaint(f.getFill(), getBounds(obj[i]));
			if (p != null) f.setFill(p);
			// Giving an optional fill a new paint turns it on.
			if (type == TYPE_SET_PAINT && obj[i] instanceof HasOptionalFill)
				((HasOptionalFill) obj[i]).setFillActive(true);
		}
	}

	protected void undoWork()
	{
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
		{
			Object record = originals.get(new Long(obj[i].getID()));
			if (record instanceof Entry)
				((Entry) record).restore(obj[i]);
			else if (record != null)
				((Assignable) obj[i]).assign(record);
		}
	}

	/** The fill state of one object. */
	static class Entry
	{
		Paint fill;
		Boolean active;

		Entry(Object obj)
		{
			if (obj instanceof Fillable) fill = ((Fillable) obj).getFill();
			if (obj instanceof HasOptionalFill) active = Boolean.valueOf(((HasOptionalFill) obj).isFillActive());
		}

		void restore(Object obj)
		{
			if (obj instanceof Fillable && fill != null) ((Fillable) obj).setFill(fill);
			if (obj instanceof HasOptionalFill && active != null) ((HasOptionalFill) obj).setFillActive(active.booleanValue());
		}
	}

	private static Rectangle2D getBounds(Object obj)
	{
		if (obj instanceof HasBounds)
		{
			Rectangle2D r = ((HasBounds) obj).getBounds();
			if (r != null) return r;
		}
		return new Rectangle2D.Float(0, 0, 100, 100);
	}

	/** Returns the fill that this action gives an object whose fill is old, or null to leave it. */
	Paint getNewPaint(Paint old, Rectangle2D bounds)
	{
		if (type == TYPE_SET_PAINT) return newPaint;
		if (old instanceof TexturePaint || old instanceof IsTexturePaint)
		{
			// Only a new color or a switch to color or gradient replaces a texture.
			if (!(type == TYPE_SET_COLOR || type == TYPE_SET_FILL_TYPE)) return null;
			old = Color.gray;
		}
		Color[] colors = getColors(old);
		boolean circular = isCircular(old);
		boolean cyclic = isCyclic(old);
		Point2D[] points = getPoints(old, bounds, circular);
		switch (type)
		{
			case TYPE_SET_CIRCULAR:
				if (colors.length < 2) return null;
				if (circular != newBoolean) points = getDefaultPoints(bounds, newBoolean);
				circular = newBoolean;
				break;
			case TYPE_SET_CYCLIC:
				cyclic = newBoolean;
				break;
			case TYPE_SET_FILL_TYPE:
				if (newInt == FILL_TYPE_COLOR)
					colors = new Color[] { colors[0] };
				else if (colors.length < 2)
					colors = new Color[] { colors[0], Color.white };
				break;
			case TYPE_SET_NUMBER_OF_COLORS:
				colors = setNumberOfColors(colors, Math.max(1, newInt));
				break;
			case TYPE_SET_COLOR:
				if (colorIndex < 0) return null;
				if (colorIndex >= colors.length) colors = setNumberOfColors(colors, colorIndex + 1);
				colors[colorIndex] = newColor;
				break;
			case TYPE_SET_OPACITY:
				if (colorIndex < 0 || colorIndex >= colors.length) return null;
				Color c = colors[colorIndex];
				colors[colorIndex] = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255 * Math.max(0, Math.min(1, newOpacity))));
				break;
		}
		return createPaint(colors, points, circular, cyclic);
	}

	/** Adds colors (copies of the last one) or drops colors from the end. */
	private static Color[] setNumberOfColors(Color[] colors, int n)
	{
		Color[] c = new Color[n];
		for (int i = 0; i < n; i++)
			c[i] = i < colors.length ? colors[i] : colors[colors.length - 1];
		return c;
	}

	static Color[] getColors(Paint p)
	{
		if (p instanceof Color) return new Color[] { (Color) p };
		if (p instanceof GradientPaint)
			return new Color[] { ((GradientPaint) p).getColor1(), ((GradientPaint) p).getColor2() };
		if (p instanceof MultipleGradientPaint) return ((MultipleGradientPaint) p).getColors().clone();
		if (p instanceof CircularGradientPaintExt) return ((CircularGradientPaintExt) p).getColors();
		return new Color[] { Color.black };
	}

	static boolean isCircular(Paint p)
	{
		return p instanceof CircularGradientPaintExt || p instanceof RadialGradientPaint;
	}

	static boolean isCyclic(Paint p)
	{
		if (p instanceof GradientPaint) return ((GradientPaint) p).isCyclic();
		if (p instanceof MultipleGradientPaint)
			return ((MultipleGradientPaint) p).getCycleMethod() != MultipleGradientPaint.CycleMethod.NO_CYCLE;
		return false;
	}

	/** Returns the start and end of a linear gradient, or the center and an outer point of a circular one. */
	private static Point2D[] getPoints(Paint p, Rectangle2D bounds, boolean circular)
	{
		if (p instanceof GradientPaint)
			return new Point2D[] { ((GradientPaint) p).getPoint1(), ((GradientPaint) p).getPoint2() };
		if (p instanceof LinearGradientPaint)
			return new Point2D[] { ((LinearGradientPaint) p).getStartPoint(), ((LinearGradientPaint) p).getEndPoint() };
		if (p instanceof CircularGradientPaintExt)
			return new Point2D[] { ((CircularGradientPaintExt) p).getCenterPoint(), ((CircularGradientPaintExt) p).getOuterPoint() };
		if (p instanceof RadialGradientPaint)
		{
			Point2D c = ((RadialGradientPaint) p).getCenterPoint();
			return new Point2D[] { c, new Point2D.Double(c.getX() + ((RadialGradientPaint) p).getRadius(), c.getY()) };
		}
		return getDefaultPoints(bounds, circular);
	}

	/** A linear gradient runs from the left to the right of the bounds; a circular one from the center to the nearest side. */
	private static Point2D[] getDefaultPoints(Rectangle2D r, boolean circular)
	{
		if (circular)
			return new Point2D[] { new Point2D.Double(r.getCenterX(), r.getCenterY()),
				new Point2D.Double(r.getCenterX() + Math.max(1, Math.min(r.getWidth(), r.getHeight()) / 2), r.getCenterY()) };
		return new Point2D[] { new Point2D.Double(r.getMinX(), r.getCenterY()), new Point2D.Double(Math.max(r.getMaxX(), r.getMinX() + 1), r.getCenterY()) };
	}

	private static Paint createPaint(Color[] colors, Point2D[] points, boolean circular, boolean cyclic)
	{
		if (colors.length == 1) return colors[0];
		float[] positions = new float[colors.length - 1];
		float[] fractions = new float[colors.length];
		for (int i = 1; i < colors.length; i++)
		{
			positions[i - 1] = ((float) i) / (colors.length - 1);
			fractions[i] = positions[i - 1];
		}
		if (circular) return new CircularGradientPaintExt(points[1], points[0], colors, positions);
		if (colors.length == 2)
			return new GradientPaint(points[0], colors[0], points[1], colors[1], cyclic);
		return new LinearGradientPaint(points[0], points[1], fractions, colors,
			cyclic ? MultipleGradientPaint.CycleMethod.REFLECT : MultipleGradientPaint.CycleMethod.NO_CYCLE);
	}

	/**
	 * Returns a texture paint of an image file, or null if the user cancels or the image cannot be
	 * read.
	 * @param file the image, or null to ask the user for one.
	 * @param oldPaint the current fill; a texture keeps its position when no bounds are given.
	 * @param bounds the bounds of the object to fill, or null.
	 * @param stretchToBounds whether the image is stretched over the bounds (otherwise it tiles at
	 * its own size from their top left corner).
	 */
	public static Paint getTexturePaint(File file, Paint oldPaint, Rectangle2D bounds, JFrame frame, boolean stretchToBounds)
	{
		if (file == null)
		{
			file = MiscFileDialog.openFileDialog(null, frame, Tech4Learning.getGraphicImageFileFilter(),
				Strings.getDefaultStrings().get("FILL_SELECT_FILE"), Strings.getDefaultStrings().get("SupportedImageFiles"));
			if (file == null) return null;
		}
		BufferedImage image = ImageUtilities.createBufferedImage(file);
		if (image == null) return null;
		Rectangle2D anchor;
		if (stretchToBounds && bounds != null && bounds.getWidth() > 0 && bounds.getHeight() > 0)
		{
			anchor = (Rectangle2D) bounds.clone();
		}
		else
		{
			double x = 0, y = 0;
			if (bounds != null)
			{
				x = bounds.getX();
				y = bounds.getY();
			}
			else if (oldPaint instanceof TexturePaint)
			{
				x = ((TexturePaint) oldPaint).getAnchorRect().getX();
				y = ((TexturePaint) oldPaint).getAnchorRect().getY();
			}
			anchor = new Rectangle2D.Double(x, y, image.getWidth(), image.getHeight());
		}
		return new CachingTexturePaint(image, anchor);
	}
}
