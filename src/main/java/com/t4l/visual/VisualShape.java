package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.Vectorizer;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A vector shape with a fill and a stroke. The shape is made of paths, each a list of points
 * joined by lines and curves, that can be open or closed. While it is being drawn, a shape takes
 * its outline from a Vectorizer that collects the points; finishing it ends that.
 */
public class VisualShape extends VisualMember implements Fillable, HasOptionalFill, HasStroke {

	public static final long serialVersionUID = 1L;

	public static final String SHAPE_KEY = "shape";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill on";
	public static final String STROKE_KEY = "stroke";
	public static final String STROKE_PAINT_KEY = "stroke paint";
	public static final String STROKE_ACTIVE_KEY = "stroke on";

	private transient Vectorizer vectorizer;

	public VisualShape() {
		this(new GeneralPath(), false);
	}

	public VisualShape(Shape s) {
		this(s, false);
	}

	/**
	 * @param closePaths whether every path of the shape is closed.
	 */
	public VisualShape(Shape s, boolean closePaths) {
		setValue(SHAPE_KEY, new GeneralPath(s));
		if (closePaths) {
			for (int i = 0; i < getPathCount(); i++)
				setPathClosed(i, true);
		}
	}

	/** Starts a shape that is drawn point by point; it takes its outline from the vectorizer. */
	public VisualShape(Vectorizer v) {
		this();
		vectorizer = v;
	}

	public VisualShape(VisualShape s) {
		assign(s);
	}

	/** Reads a shape written by outputXML. */
	public VisualShape(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		loadKeys(tag, resources);
		if (getValue(SHAPE_KEY) == null)
			setValue(SHAPE_KEY, new GeneralPath(), true);
	}

	/**
	 * Reads a box; boxes of older documents kept their rectangle under another key.
	 */
	public static VisualShape convertVisualBox(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		VisualShape s = new VisualBox(tag, resources, fm);
		Shape shape = s.getShape();
		if (shape.getBounds2D().isEmpty()) {
			Object r = s.getValue("rectangle");
			if (!(r instanceof Shape))
				r = s.getValue("bounds");
			if (r instanceof Shape)
				s.setValue(SHAPE_KEY, new GeneralPath((Shape) r), true);
		}
		s.setValue("rectangle", null, true);
		return s;
	}

	//---------------------------------------------------------------------
	// Tree
	//---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "shape";
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return false;
	}

	public DocumentNode cloneNode() {
		return new VisualShape(this);
	}

	public void assign(Object o) {
		VisualShape s = (VisualShape) o;
		assignMember(s, false);
		boolean wasLocked = isLocked();
		setLocked(false);
		setValue(SHAPE_KEY, new GeneralPath(s.getShape()));
		vectorizer = s.vectorizer;
		setLocked(wasLocked);
	}

	//---------------------------------------------------------------------
	// Drawing in progress
	//---------------------------------------------------------------------

	public Vectorizer getVectorizer() {
		return vectorizer;
	}

	public boolean isFinished() {
		return vectorizer == null;
	}

	/** Ends (or, with false, takes up again) the drawing of this shape. */
	public void finish(boolean b) {
		if (b)
			vectorizer = null;
		setDirty(true);
	}

	//---------------------------------------------------------------------
	// Shape
	//---------------------------------------------------------------------

	/** The shape in member coordinates, as drawn. */
	public Shape getShape() {
		if (vectorizer != null && vectorizer.size() > 0)
			return vectorizer.getUnvectorizedShape();
		Shape s = (Shape) getValue(SHAPE_KEY);
		return s == null ? new GeneralPath() : s;
	}

	/**
	 * @param includeTransform whether the shape is given in document coordinates, so the
	 * transform of this member is factored out.
	 */
	public void setShape(Shape s, boolean includeTransform) {
		if (isLocked())
			return;
		GeneralPath p = new GeneralPath(s);
		if (includeTransform)
			p.transform(getInverseTransform());
		setValue(SHAPE_KEY, p);
		setDirty(true);
	}

	public Shape getStrokedShape() {
		return getStroke().createStrokedShape(getShape());
	}

	/** One path of the shape: its segments (the first is the move) and whether it is closed. */
	static class Path {
		Vector types = new Vector();
		Vector coords = new Vector();
		boolean closed;

		int size() {
			return types.size();
		}

		float[] end(int i) {
			float[] c = (float[]) coords.get(i);
			int t = ((Integer) types.get(i)).intValue();
			int n = t == PathIterator.SEG_CUBICTO ? 4 : t == PathIterator.SEG_QUADTO ? 2 : 0;
			return new float[] { c[n], c[n + 1] };
		}
	}

	private Vector getPaths() {
		Vector v = new Vector();
		Path p = null;
		float[] c = new float[6];
		for (PathIterator i = getShape().getPathIterator(null); !i.isDone(); i.next()) {
			int t = i.currentSegment(c);
			if (t == PathIterator.SEG_CLOSE) {
				if (p != null)
					p.closed = true;
				continue;
			}
			if (t == PathIterator.SEG_MOVETO || p == null || p.closed) {
				if (t != PathIterator.SEG_MOVETO && p != null) {
					float[] e = p.end(0);
					p = new Path();
					p.types.add(new Integer(PathIterator.SEG_MOVETO));
					p.coords.add(e);
					v.add(p);
				} else {
					p = new Path();
					v.add(p);
				}
			}
			p.types.add(new Integer(t));
			p.coords.add(c.clone());
		}
		return v;
	}

	private void setPaths(Vector paths) {
		GeneralPath g = new GeneralPath();
		for (int a = 0; a < paths.size(); a++) {
			Path p = (Path) paths.get(a);
			for (int i = 0; i < p.size(); i++) {
				float[] c = (float[]) p.coords.get(i);
				int t = i == 0 ? PathIterator.SEG_MOVETO : ((Integer) p.types.get(i)).intValue();
				if (t == PathIterator.SEG_MOVETO)
					g.moveTo(c[0], c[1]);
				else if (t == PathIterator.SEG_LINETO)
					g.lineTo(c[0], c[1]);
				else if (t == PathIterator.SEG_QUADTO)
					g.quadTo(c[0], c[1], c[2], c[3]);
				else
					g.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
			}
			if (p.closed && p.size() > 0)
				g.closePath();
		}
		setValue(SHAPE_KEY, g);
		setDirty(true);
	}

	public int getPathCount() {
		return getPaths().size();
	}

	public int getPointCount(int path) {
		return ((Path) getPaths().get(path)).size();
	}

	public boolean isPathClosed(int path) {
		Vector v = getPaths();
		return path < v.size() && ((Path) v.get(path)).closed;
	}

	public void setPathClosed(int path, boolean b) {
		Vector v = getPaths();
		if (path >= v.size() || ((Path) v.get(path)).closed == b)
			return;
		((Path) v.get(path)).closed = b;
		setPaths(v);
	}

	/** Whether the shape is a single open line between two points. */
	public boolean isLine() {
		Vector v = getPaths();
		return v.size() == 1 && ((Path) v.get(0)).size() == 2 && !((Path) v.get(0)).closed;
	}

	/** Returns a point, in document coordinates. */
	public Point2D getPoint(int point, int path, Point2D dest) {
		float[] e = ((Path) getPaths().get(path)).end(point);
		if (dest == null)
			dest = new Point2D.Double();
		dest.setLocation(e[0], e[1]);
		return getTransform().transform(dest, dest);
	}

	/**
	 * Moves a point (given in document coordinates); the control points beside it move with it.
	 */
	public void setPoint(int point, int path, Point2D p) throws NoninvertibleTransformException {
		if (isLocked())
			return;
		Point2D q = getTransform().inverseTransform(p, null);
		Vector v = getPaths();
		Path a = (Path) v.get(path);
		float[] e = a.end(point);
		float dx = (float) (q.getX() - e[0]), dy = (float) (q.getY() - e[1]);
		float[] c = (float[]) a.coords.get(point);
		int t = ((Integer) a.types.get(point)).intValue();
		if (t == PathIterator.SEG_CUBICTO) {
			c[2] += dx;
			c[3] += dy;
		}
		int n = t == PathIterator.SEG_CUBICTO ? 4 : t == PathIterator.SEG_QUADTO ? 2 : 0;
		c[n] += dx;
		c[n + 1] += dy;
		int next = point + 1 < a.size() ? point + 1 : (a.closed ? 1 : -1);
		if (next > 0 && next < a.size() && ((Integer) a.types.get(next)).intValue() == PathIterator.SEG_CUBICTO) {
			float[] c2 = (float[]) a.coords.get(next);
			c2[0] += dx;
			c2[1] += dy;
		}
		setPaths(v);
	}

	/**
	 * Adds a point at the end of a path.
	 *
	 * @return the index of the new point.
	 */
	public int addPoint(int path, float x, float y) {
		Vector v = getPaths();
		int index = path < v.size() ? ((Path) v.get(path)).size() : 0;
		addPoint(path, index, x, y, true);
		return index;
	}

	/**
	 * Inserts a point joined by lines to its neighbours.
	 *
	 * @param documentCoordinates whether x and y are in document coordinates (else in member
	 * coordinates).
	 */
	public void addPoint(int path, int index, float x, float y, boolean documentCoordinates) {
		if (isLocked())
			return;
		Point2D p = new Point2D.Float(x, y);
		if (documentCoordinates) {
			try {
				p = getTransform().inverseTransform(p, null);
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		Vector v = getPaths();
		if (path >= v.size()) {
			v.add(new Path());
			path = v.size() - 1;
		}
		Path a = (Path) v.get(path);
		index = Math.max(0, Math.min(index, a.size()));
		a.types.insertElementAt(new Integer(index == 0 ? PathIterator.SEG_MOVETO : PathIterator.SEG_LINETO), index);
		a.coords.insertElementAt(new float[] { (float) p.getX(), (float) p.getY(), 0, 0, 0, 0 }, index);
		if (index == 0 && a.size() > 1)
			toLine(a, 1);
		setPaths(v);
	}

	private static void toLine(Path a, int i) {
		float[] e = a.end(i);
		a.types.set(i, new Integer(PathIterator.SEG_LINETO));
		a.coords.set(i, new float[] { e[0], e[1], 0, 0, 0, 0 });
	}

	/** Removes a point; a path left without points is removed. */
	public void deletePoint(int point, int path) {
		if (isLocked())
			return;
		Vector v = getPaths();
		Path a = (Path) v.get(path);
		if (point == 0 && a.size() > 1) {
			float[] e = a.end(1);
			a.coords.set(1, new float[] { e[0], e[1], 0, 0, 0, 0 });
			a.types.set(1, new Integer(PathIterator.SEG_MOVETO));
		} else if (point + 1 < a.size()) {
			toLine(a, point + 1);
		}
		a.types.remove(point);
		a.coords.remove(point);
		if (a.size() == 0)
			v.remove(path);
		setPaths(v);
	}

	public void deletePath(int path) {
		if (isLocked())
			return;
		Vector v = getPaths();
		v.remove(path);
		setPaths(v);
	}

	/**
	 * Finds the segment nearest to the point (in document coordinates).
	 *
	 * @return the path, and the index of the point that starts the segment.
	 */
	public int[] getHitInfo(Point2D p) throws NoninvertibleTransformException {
		Point2D q = getTransform().inverseTransform(p, null);
		Vector v = getPaths();
		int[] best = new int[] { 0, 0 };
		double min = Double.MAX_VALUE;
		for (int a = 0; a < v.size(); a++) {
			Path path = (Path) v.get(a);
			int n = path.closed ? path.size() : path.size() - 1;
			for (int i = 0; i < n; i++) {
				float[] e1 = path.end(i), e2 = path.end((i + 1) % path.size());
				double d = Line2D.ptSegDist(e1[0], e1[1], e2[0], e2[1], q.getX(), q.getY());
				if (d < min) {
					min = d;
					best = new int[] { a, i };
				}
			}
		}
		return best;
	}

	//---------------------------------------------------------------------
	// Fill and stroke
	//---------------------------------------------------------------------

	public Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		return p == null ? Color.white : p;
	}

	public void setFill(Paint p) {
		if (setValue(FILL_KEY, p))
			setDirty(true);
	}

	public boolean isFillActive() {
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		return b == null || b.booleanValue();
	}

	public void setFillActive(boolean b) {
		if (setValue(FILL_ACTIVE_KEY, Boolean.valueOf(b)))
			setDirty(true);
	}

	public Stroke getStroke() {
		Stroke s = (Stroke) getValue(STROKE_KEY);
		return s == null ? new BasicStroke(1) : s;
	}

	public void setStroke(Stroke s) {
		if (setValue(STROKE_KEY, s))
			setDirty(true);
	}

	public Paint getStrokePaint() {
		Paint p = (Paint) getValue(STROKE_PAINT_KEY);
		return p == null ? Color.black : p;
	}

	public void setStrokePaint(Paint p) {
		if (setValue(STROKE_PAINT_KEY, p))
			setDirty(true);
	}

	public boolean isStrokeActive() {
		Boolean b = (Boolean) getValue(STROKE_ACTIVE_KEY);
		return b == null || b.booleanValue();
	}

	public void setStrokeActive(boolean b) {
		if (setValue(STROKE_ACTIVE_KEY, Boolean.valueOf(b)))
			setDirty(true);
	}

	/** The transform applied to the points of the shape. */
	public AffineTransform getAppliedTransform() {
		return getTransform();
	}

	//---------------------------------------------------------------------
	// Geometry and painting
	//---------------------------------------------------------------------

	public Rectangle2D getBounds(boolean includeTransform, boolean includeStroke) {
		Shape s = getMemberOutline(includeStroke);
		if (includeTransform)
			s = getTransform().createTransformedShape(s);
		return s.getBounds2D();
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return getMemberOutline(includeStroke, null);
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();
		Shape s = getShape();
		if (includeStroke && isStrokeActive()) {
			Area a = new Area(s);
			a.add(new Area(getStrokedShape()));
			dest.append(a, false);
		} else {
			dest.append(s, false);
		}
		return dest;
	}

	public void paintMember(Graphics2D g, boolean restoreCompositeAfterPaint) {
		Shape s = getShape();
		// Under DST_OVER the stroke goes first, so it still ends up on top of the fill.
		if (restoreCompositeAfterPaint)
			paintStroke(g, s);
		if (isFillActive()) {
			g.setPaint(getFill());
			g.fill(s);
		}
		if (!restoreCompositeAfterPaint)
			paintStroke(g, s);
	}

	private void paintStroke(Graphics2D g, Shape s) {
		if (!isStrokeActive())
			return;
		g.setPaint(getStrokePaint());
		g.setStroke(getStroke());
		g.draw(s);
	}

	public void translateMember(double dx, double dy) {
		GeneralPath p = new GeneralPath(getShape());
		p.transform(AffineTransform.getTranslateInstance(dx, dy));
		setValue(SHAPE_KEY, p);
	}

	public void flipHorizontal(Rectangle2D r) {
		if (!isLocked())
			transform(new AffineTransform(-1, 0, 0, 1, 2 * r.getCenterX(), 0));
	}

	public void flipVertical(Rectangle2D r) {
		if (!isLocked())
			transform(new AffineTransform(1, 0, 0, -1, 0, 2 * r.getCenterY()));
	}

	//---------------------------------------------------------------------
	// Serialization
	//---------------------------------------------------------------------

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(vectorizer);
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		vectorizer = (Vectorizer) in.readObject();
		readObjectData(in);
	}
}
