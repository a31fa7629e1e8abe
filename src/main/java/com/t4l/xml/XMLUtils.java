/*
 * Converts values to and from single XML elements by testing their type in both directions. encode
 * checks the runtime class in a fixed order, so each subtype must be tested before its supertype.
 * It recurses for nested parts such as array items, map entries and a texture's image. Images and
 * URL content are not inlined: they are handed to the ResourceManager as writers, and the element
 * keeps only the returned resource name. decode works from an XMLTag, picking a branch by the
 * lowercase tag name and resolving resource names through a caller's name-to-location map; the
 * (type, body) overload first wraps the body in an XML 1.1 document and parses it with XMLParser.
 */
package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.net.URLResource;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Turns values into XML elements and back. Every value is written as one element
 * <code>&lt;type&gt;body&lt;/type&gt;</code> with no attributes, so callers can split the text
 * into type and body themselves:
 * <ul>
 * <li>null: <code>&lt;null&gt;&lt;/null&gt;</code></li>
 * <li>String: <code>&lt;string&gt;</code>; Boolean: <code>&lt;boolean&gt;</code>; Integer, Long,
 * Float, Double, Short, Byte, Character: <code>&lt;integer&gt;</code>, <code>&lt;long&gt;</code>,
 * <code>&lt;float&gt;</code>, <code>&lt;double&gt;</code>, <code>&lt;short&gt;</code>,
 * <code>&lt;byte&gt;</code>, <code>&lt;char&gt;</code>; <code>&lt;number&gt;</code> reads as a Long
 * or a Double. A DocumentNode in a tree is written as its ID in a <code>&lt;number&gt;</code>; one
 * outside any tree in full, as a <code>&lt;node&gt;</code> holding a <code>&lt;class&gt;</code>
 * element and what its outputXML writes (its resources go to the resource manager).</li>
 * <li>Color "r,g,b,a"; GradientPaint "x1,y1,color1,x2,y2,color2,cyclic"; Font "style,size,name";
 * AffineTransform (the flat matrix); Rectangle2D, RoundRectangle2D, Ellipse2D, Line2D, Point2D,
 * Dimension, Insets and BasicStroke as comma-separated numbers; any other Shape as its path.</li>
 * <li>Date (milliseconds), File (path), URL, URI, byte[] (base64), arrays of primitive numbers.</li>
 * <li>Images are stored as PNG resources and URLResources as copies of their content, through the
 * ResourceManager; the element holds the resource name.</li>
 * <li>Styled text (a Document) as RTF.</li>
 * <li>Object arrays, Vectors, Lists, Hashtables and Maps as nested elements. An array starts with
 * a <code>&lt;class&gt;</code> element naming its component type; a map lists each key followed
 * by its value.</li>
 * <li>Any other Serializable value as its serialized form in base64; only java.* and com.t4l.*
 * classes (and arrays of them or of primitives) are read back.</li>
 * </ul>
 */
public class XMLUtils {

	/**
	 * Escapes text for XML 1.1 content: markup characters, and the control characters and line
	 * separators that a parser would otherwise drop or change.
	 */
	static String escape(String s) {
		// Null yields empty text rather than an exception.
		if (s == null)
			return "";
		// The buffer is created only at the first character that needs replacing, so text with
		// nothing to escape comes back as the same String with no copying. For example, with "a<b"
		// the buffer starts at index 1 holding "a", then gets "&lt;" and then "b", giving
		// "a&lt;b".
		StringBuffer sb = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String r = null;
			// Tab and newline pass through as they are. NUL is dropped because no XML version
			// allows it, even as a reference. Other C0 controls (carriage return included), DEL,
			// the C1 range and U+2028 become hex references such as "&#xd;". Left literal, a
			// carriage return or U+2028 would become a newline under XML 1.1 line-end handling,
			// and most of the control-character references are legal only in XML 1.1.
			if (c == '<')
				r = "&lt;";
			else if (c == '>')
				r = "&gt;";
			else if (c == '&')
				r = "&amp;";
			else if (c == '"')
				r = "&quot;";
			else if (c == 0)
				r = "";
			else if ((c < 0x20 && c != '\t' && c != '\n') || (c >= 0x7f && c <= 0x9f) || c == 0x2028)
				r = "&#x" + Integer.toHexString(c) + ";";
			// A null r means the character is kept; once a buffer exists, every later kept
			// character must be copied into it as well.
			if (r != null) {
				if (sb == null)
					sb = new StringBuffer(s.substring(0, i));
				sb.append(r);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}

	/**
	 * The body is not escaped here: callers escape text bodies, and nested bodies are already
	 * complete element strings. For example, ("integer", "5") gives "<integer>5</integer>".
	 */
	private static String element(String type, String body) {
		return "<" + type + ">" + body + "</" + type + ">";
	}

	/**
	 * Encodes a value as one XML element. Resources (images, embedded files) are handed to the
	 * resource manager.
	 */
	public static String encode(Object obj, ResourceManager rm) {
		if (obj == null)
			return element("null", "");
		// A StringBuffer is written as a string, so it reads back as a String.
		if (obj instanceof String || obj instanceof StringBuffer)
			return element("string", escape(obj.toString()));
		if (obj instanceof Boolean)
			return element("boolean", obj.toString());
		if (obj instanceof Integer)
			return element("integer", obj.toString());
		if (obj instanceof Long)
			return element("long", obj.toString());
		if (obj instanceof Float)
			return element("float", obj.toString());
		if (obj instanceof Double)
			return element("double", obj.toString());
		if (obj instanceof Short)
			return element("short", obj.toString());
		if (obj instanceof Byte)
			return element("byte", obj.toString());
		// Any other Number, such as a BigDecimal, gets the generic tag, which decode reads back as
		// a Long or a Double.
		if (obj instanceof Number)
			return element("number", obj.toString());
		// The character U+0000 escapes to empty text, which decode turns into null.
		if (obj instanceof Character)
			return element("char", escape(obj.toString()));
		// A node with a parent is written only as its numeric ID, and decode returns that as a
		// Long, not as the node. Only a parentless node reaches encodeNode and is written in full.
		if (obj instanceof DocumentNode && ((DocumentNode) obj).getParent() != null)
			return element("number", Long.toString(((DocumentNode) obj).getID()));
		if (obj instanceof DocumentNode)
			return encodeNode((DocumentNode) obj, rm);
		// The shell is replaced by the value its decode returns, so the output carries that
		// value's own tag.
		if (obj instanceof XMLShell) {
			XMLShell shell = (XMLShell) obj;
			return encode(shell.decode(), rm);
		}
		if (obj instanceof Color)
			return element("color", toString((Color) obj));
		// Thirteen fields. A cyclic gradient from red at (0,0) to blue at (10,0) gives
		// "0.0,0.0,255,0,0,255,10.0,0.0,0,0,255,255,true", which decode reads back by position.
		if (obj instanceof GradientPaint) {
			GradientPaint p = (GradientPaint) obj;
			return element("gradient", p.getPoint1().getX() + "," + p.getPoint1().getY() + "," + toString(p.getColor1()) + ","
					+ p.getPoint2().getX() + "," + p.getPoint2().getY() + "," + toString(p.getColor2()) + ","
					+ p.isCyclic());
		}
		if (obj instanceof TexturePaint) {
			TexturePaint p = (TexturePaint) obj;
			// Two nested elements, the image first and the anchor rectangle second; decode relies
			// on this order when it reads child tags 0 and 1.
			return element("texture", encode(p.getImage(), rm) + encode(p.getAnchorRect(), rm));
		}
		if (obj instanceof Font) {
			Font f = (Font) obj;
			// The name comes last so that commas inside it survive, because decode splits only at
			// the first two commas; getSize2D keeps a fractional point size.
			return element("font", f.getStyle() + "," + f.getSize2D() + "," + escape(f.getName()));
		}
		if (obj instanceof AffineTransform) {
			// getMatrix fills m00, m10, m01, m11, m02, m12, the same order the
			// AffineTransform(double[]) constructor takes back.
			double[] m = new double[6];
			((AffineTransform) obj).getMatrix(m);
			return element("transform", toString(m));
		}
		// Rectangle2D, Ellipse2D and Line2D are all Shapes, so they must be tested before the
		// generic Shape test below, or they would be written as paths.
		if (obj instanceof RoundRectangle2D) {
			RoundRectangle2D r = (RoundRectangle2D) obj;
			return element("roundrect", toString(new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight(), r.getArcWidth(), r.getArcHeight() }));
		}
		if (obj instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) obj;
			return element("rectangle", toString(new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight() }));
		}
		if (obj instanceof Ellipse2D) {
			Ellipse2D r = (Ellipse2D) obj;
			return element("ellipse", toString(new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight() }));
		}
		if (obj instanceof Line2D) {
			Line2D l = (Line2D) obj;
			return element("line", toString(new double[] { l.getX1(), l.getY1(), l.getX2(), l.getY2() }));
		}
		if (obj instanceof Shape)
			return element("shape", toPathString((Shape) obj));
		if (obj instanceof Point2D) {
			Point2D p = (Point2D) obj;
			return element("point", toString(new double[] { p.getX(), p.getY() }));
		}
		if (obj instanceof Dimension) {
			Dimension d = (Dimension) obj;
			return element("dimension", d.width + "," + d.height);
		}
		if (obj instanceof Insets) {
			Insets i = (Insets) obj;
			return element("insets", i.top + "," + i.left + "," + i.bottom + "," + i.right);
		}
		// Width, end cap, line join, miter limit and dash phase, then the dash entries if there
		// are any. For example "2.0,0,0,10.0,0.0,4.0,2.0" reads back with dashes {4, 2}.
		if (obj instanceof BasicStroke) {
			BasicStroke s = (BasicStroke) obj;
			StringBuffer sb = new StringBuffer();
			sb.append(s.getLineWidth()).append(',').append(s.getEndCap()).append(',').append(s.getLineJoin()).append(',')
					.append(s.getMiterLimit()).append(',').append(s.getDashPhase());
			float[] dash = s.getDashArray();
			for (int i = 0; dash != null && i < dash.length; i++)
				sb.append(',').append(dash[i]);
			return element("stroke", sb.toString());
		}
		if (obj instanceof Date)
			return element("date", Long.toString(((Date) obj).getTime()));
		if (obj instanceof File)
			return element("file", escape(((File) obj).getPath()));
		if (obj instanceof URL)
			return element("url", escape(obj.toString()));
		if (obj instanceof URI)
			return element("uri", escape(obj.toString()));
		if (obj instanceof URLResource)
			return encodeURLResource((URLResource) obj, rm);
		// A BufferedImage is both an Image and a RenderedImage; encodeImage handles it first and
		// uses it as it is.
		if (obj instanceof Image || obj instanceof RenderedImage)
			return encodeImage(obj, rm);
		if (obj instanceof Document)
			return element("rtf", escape(toRTF((Document) obj)));
		// The basic encoder writes one unbroken line; decode uses the MIME decoder, which also
		// accepts line-wrapped input.
		if (obj instanceof byte[])
			return element("data", Base64.getEncoder().encodeToString((byte[]) obj));
		if (obj instanceof int[]) {
			int[] a = (int[]) obj;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < a.length; i++)
				sb.append(i == 0 ? "" : ",").append(a[i]);
			return element("ints", sb.toString());
		}
		if (obj instanceof long[])
			return element("longs", toString((long[]) obj));
		if (obj instanceof float[]) {
			float[] a = (float[]) obj;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < a.length; i++)
				sb.append(i == 0 ? "" : ",").append(a[i]);
			return element("floats", sb.toString());
		}
		if (obj instanceof double[])
			return element("doubles", toString((double[]) obj));
		if (obj instanceof boolean[]) {
			boolean[] a = (boolean[]) obj;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < a.length; i++)
				sb.append(i == 0 ? "" : ",").append(a[i]);
			return element("booleans", sb.toString());
		}
		// Object arrays, arrays of arrays included, come after the primitive arrays. The component
		// type's name goes first so decode can rebuild the same array type: a String[] gives a
		// <class>java.lang.String</class> child followed by one element per item.
		if (obj instanceof Object[]) {
			Object[] a = (Object[]) obj;
			StringBuffer sb = new StringBuffer();
			sb.append(element("class", escape(obj.getClass().getComponentType().getName())));
			for (int i = 0; i < a.length; i++)
				sb.append(encode(a[i], rm));
			return element("array", sb.toString());
		}
		// Vector is a List and Hashtable is a Map, so each is tested before its interface to make
		// decode rebuild the same class. Any other List reads back as an ArrayList, and any other
		// Map as a HashMap.
		if (obj instanceof Vector)
			return element("vector", encodeItems((List) obj, rm));
		if (obj instanceof List)
			return element("list", encodeItems((List) obj, rm));
		if (obj instanceof Hashtable)
			return element("hashtable", encodeEntries((Map) obj, rm));
		if (obj instanceof Map)
			return element("map", encodeEntries((Map) obj, rm));
		// Reached by any Serializable value not matched above, Date and the collections excepted,
		// since those are caught earlier.
		if (obj instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(obj);
				out.close();
				return element("serialized", Base64.getEncoder().encodeToString(bytes.toByteArray()));
			} catch (IOException e) {
				System.err.println("XMLUtils: unable to serialize a " + obj.getClass().getName() + ": " + e);
			}
		}
		// The toString text in a string element reads back as a String, not as the original type.
		System.err.println("XMLUtils: no XML form for a " + obj.getClass().getName() + "; its text is stored instead.");
		return element("string", escape(obj.toString()));
	}

	private static String encodeItems(List list, ResourceManager rm) {
		StringBuffer sb = new StringBuffer();
		// The items are joined with no separator; each is a complete element, so decode splits
		// them by child tag.
		for (int i = 0; i < list.size(); i++)
			sb.append(encode(list.get(i), rm));
		return sb.toString();
	}

	private static String encodeEntries(Map map, ResourceManager rm) {
		StringBuffer sb = new StringBuffer();
		// The map's own lock is held while iterating. A Hashtable locks its methods on itself, so
		// other threads can't change it mid-loop.
		synchronized (map) {
			Iterator i = map.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();
				// Key and value alternate, so decode pairs tags 0 and 1, 2 and 3, and so on.
				sb.append(encode(e.getKey(), rm));
				sb.append(encode(e.getValue(), rm));
			}
		}
		return sb.toString();
	}

	/** A node outside any tree, such as a page's sound, in full: its class, type and keys. */
	private static String encodeNode(DocumentNode node, ResourceManager rm) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// The node's outputXML writes into memory as UTF-8, and the text is read back with the
			// same charset. The class element comes first so that decode can load the class before
			// passing the whole node tag to its constructor.
			PrintStream out = new PrintStream(bytes, true, "UTF-8");
			node.outputXML(out, "", rm);
			return element("node", element("class", node.getClass().getName()) + bytes.toString("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to happen.
			throw new RuntimeException(e);
		}
	}

	private static String encodeImage(Object obj, ResourceManager rm) {
		final BufferedImage image;
		if (obj instanceof BufferedImage) {
			image = (BufferedImage) obj;
		} else if (obj instanceof RenderedImage) {
			RenderedImage r = (RenderedImage) obj;
			// The copy keeps the image's own color model and takes a copy of its pixel data.
			image = new BufferedImage(r.getColorModel(), r.copyData(null), r.getColorModel().isAlphaPremultiplied(), null);
		} else {
			Image i = (Image) obj;
			// getWidth(null) and getHeight(null) return -1 while an Image's size is not yet known.
			// Math.max keeps the new image at least 1 by 1 pixel, since BufferedImage throws on a
			// size of zero or less.
			image = new BufferedImage(Math.max(1, i.getWidth(null)), Math.max(1, i.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.drawImage(i, 0, 0, null);
			g.dispose();
		}
		// The image is captured by the writer and becomes PNG bytes only when outputResource is
		// called. The element stores the name that addUniqueResource returns, not the requested
		// "image.png".
		String name = rm.addUniqueResource("image.png", new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				// ImageIO.write returns false when no writer fits this image; that case becomes an
				// IOException instead of an empty resource.
				if (!ImageIO.write(image, "png", out))
					throw new IOException("No PNG writer for this image.");
			}

			public boolean isComparable() {
				return true;
			}
		});
		return element("image", escape(name));
	}

	private static String encodeURLResource(URLResource resource, ResourceManager rm) {
		final URL url = resource.getURL();
		// A URLResource without a URL is written as <null>, so it reads back as null.
		if (url == null)
			return element("null", "");
		String path = url.getPath();
		// The last path segment names the resource: a path of "/pics/My%20Pic.png" gives "My
		// Pic.png" after decoding, and a path ending in "/" falls back to "resource".
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.length() == 0)
			name = "resource";
		try {
			name = java.net.URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			// the name stays encoded
		}
		name = rm.addUniqueResource(name, new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				// The content is fetched from the URL each time outputResource runs; the stream is
				// closed in finally even when writing fails.
				InputStream in = url.openStream();
				try {
					byte[] buffer = new byte[8192];
					int k;
					while ((k = in.read(buffer)) != -1)
						out.write(buffer, 0, k);
				} finally {
					in.close();
				}
			}

			public boolean isComparable() {
				return true;
			}
		});
		return element("resource", escape(name));
	}

	private static String toRTF(Document doc) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new RTFEditorKit().write(out, doc, 0, doc.getLength());
			// ISO-8859-1 maps each byte to one char and back, so the RTF bytes survive the String,
			// and decode's getBytes with the same charset restores them exactly.
			return new String(out.toByteArray(), "ISO-8859-1");
		} catch (Exception e) {
			// Any failure from the kit becomes unchecked, so encode declares no checked
			// exceptions.
			throw new RuntimeException("Unable to write the text as RTF", e);
		}
	}

	private static String toString(Color c) {
		// Alpha is included: opaque red gives "255,0,0,255", the four values parseColor reads.
		return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
	}

	private static String toString(double[] a) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++)
			sb.append(i == 0 ? "" : ",").append(a[i]);
		return sb.toString();
	}

	/**
	 * The array as text, for example "1,2,3". parseLongArray reads it back.
	 */
	public static String toString(long[] a) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++)
			sb.append(i == 0 ? "" : ",").append(a[i]);
		return sb.toString();
	}

	/**
	 * Reads a list of whole numbers separated by commas or white space, as written by
	 * toString(long[]).
	 */
	public static long[] parseLongArray(String s) {
		// Null reads as empty text, giving long[0]. Runs of delimiters collapse, so "1, 2,,3"
		// gives {1, 2, 3}; a token that isn't a whole number throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(s == null ? "" : s, ", \t\r\n");
		long[] a = new long[st.countTokens()];
		for (int i = 0; i < a.length; i++)
			a[i] = Long.parseLong(st.nextToken().trim());
		return a;
	}

	/**
	 * Writes numbers separated by commas. With integers set they are rounded to whole numbers,
	 * otherwise each keeps a decimal point, so decodeNumberArray reads them back as int[] or
	 * float[].
	 */
	public static String encodeNumberArray(double[] a, boolean integers) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			sb.append(i == 0 ? "" : ",");
			// Math.round gives a long, so {1.6, -0.5, 2.4} gives "2,0,2". On the other branch,
			// Float.toString always writes a point or a word: 2.0 gives "2.0" and NaN gives "NaN",
			// which is how decodeNumberArray tells the two forms apart.
			if (integers)
				sb.append(Math.round(a[i]));
			else
				sb.append((float) a[i]);
		}
		return sb.toString();
	}

	/**
	 * Reads numbers written by encodeNumberArray: an int[] when none has a decimal point or an
	 * exponent, else a float[].
	 */
	public static Object decodeNumberArray(String s) {
		if (s == null)
			return null;
		StringTokenizer st = new StringTokenizer(s, ", \t\r\n");
		Vector v = new Vector();
		boolean integers = true;
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			v.add(t);
			// 'N' and 'I' catch "NaN" and "Infinity", which Float.toString writes without a point.
			if (t.indexOf('.') != -1 || t.indexOf('e') != -1 || t.indexOf('E') != -1 || t.indexOf('N') != -1 || t.indexOf('I') != -1)
				integers = false;
		}
		// Empty input leaves integers true but no tokens, so it falls through to an empty float[].
		// A whole number outside the int range makes parseInt throw NumberFormatException.
		if (integers && v.size() > 0) {
			int[] a = new int[v.size()];
			for (int i = 0; i < a.length; i++)
				a[i] = Integer.parseInt((String) v.get(i));
			return a;
		}
		float[] a = new float[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = Float.parseFloat((String) v.get(i));
		return a;
	}

	private static double[] parseNumbers(String s) {
		// Null gives an empty array, and a token that isn't a number throws NumberFormatException.
		// Callers that index d[0], d[1] and so on throw ArrayIndexOutOfBoundsException when fewer
		// numbers are given.
		if (s == null)
			return new double[0];
		StringTokenizer st = new StringTokenizer(s, ", \t\r\n");
		double[] d = new double[st.countTokens()];
		for (int i = 0; i < d.length; i++)
			d[i] = Double.parseDouble(st.nextToken());
		return d;
	}

	private static Color parseColor(double[] d, int i) {
		// Reads four values starting at index i. The casts truncate, and Color throws
		// IllegalArgumentException for any value outside 0 to 255.
		return new Color((int) d[i], (int) d[i + 1], (int) d[i + 2], (int) d[i + 3]);
	}

	private static String toPathString(Shape shape) {
		StringBuffer sb = new StringBuffer();
		PathIterator i = shape.getPathIterator(null);
		// A triangle gives, for example, "N M 0.0 0.0 L 4.0 0.0 L 0.0 3.0 Z": the winding letter
		// first, then each segment letter followed by its coordinates.
		sb.append(i.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "E" : "N");
		// Six slots fit the largest segment, a cubic with three points. n says how many slots are
		// in use, so stale values from an earlier segment are never written.
		double[] c = new double[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			int n = 0;
			switch (type) {
			case PathIterator.SEG_MOVETO:
				sb.append(" M");
				n = 2;
				break;
			case PathIterator.SEG_LINETO:
				sb.append(" L");
				n = 2;
				break;
			case PathIterator.SEG_QUADTO:
				sb.append(" Q");
				n = 4;
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append(" C");
				n = 6;
				break;
			case PathIterator.SEG_CLOSE:
				sb.append(" Z");
				break;
			}
			for (int k = 0; k < n; k++)
				sb.append(' ').append(c[k]);
			i.next();
		}
		return sb.toString();
	}

	private static Shape parsePath(String s) {
		// The default delimiters are white space, which matches the spaces toPathString writes.
		// The first token sets the winding rule, and anything other than "E" means non-zero.
		// Missing coordinates make nextToken throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(s);
		Path2D.Double path = new Path2D.Double();
		if (st.hasMoreTokens())
			path.setWindingRule(st.nextToken().equals("E") ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			if (t.equals("M"))
				path.moveTo(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
			else if (t.equals("L"))
				path.lineTo(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
			else if (t.equals("Q"))
				path.quadTo(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
						Double.parseDouble(st.nextToken()));
			else if (t.equals("C"))
				path.curveTo(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
						Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()));
			else if (t.equals("Z"))
				path.closePath();
			else
				throw new IllegalArgumentException("Unknown path segment \"" + t + "\"");
		}
		return path;
	}

	/**
	 * Decodes a value from its type and the (still escaped) body of its element, as written by
	 * encode.
	 */
	public static Object decode(String type, String text, Map resources) {
		// The body is still escaped, so it is wrapped into a complete element and parsed to undo
		// the references. The XML 1.1 declaration lets the control-character references from
		// escape be read.
		String xml = "<?xml version=\"1.1\"?>" + element(type, text == null ? "" : text);
		try {
			XMLTag root = new XMLParser(xml).getTags();
			// The parser's root has an empty name, and its first child tag is the element built
			// above.
			return decode(root.getTag(0), resources);
		} catch (IOException e) {
			// Parse failures surface as an unchecked exception with the IOException attached as
			// its cause.
			IllegalArgumentException e2 = new IllegalArgumentException("Unable to read the <" + type + "> value");
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Decodes the value that a tag holds, as written by encode. Resources are looked up by name
	 * in the given table, whose values are URLs, Files or paths. Returns null for an unknown type
	 * or a missing resource.
	 */
	public static Object decode(XMLTag tag, Map resources) {
		// The name is lowercased so that "<Integer>" also matches. Number types use the trimmed
		// copy, while string, char, file, font and rtf use the untrimmed value so that spaces at
		// the edges are kept.
		String type = tag.getName().toLowerCase();
		String value = tag.getValue();
		String text = value == null ? "" : value.trim();

		if (type.equals("null"))
			return null;
		if (type.equals("string"))
			return value == null ? "" : value;
		if (type.equals("boolean"))
			return Boolean.valueOf(text);
		// true, false, real and dict are accepted here although encode never writes them.
		if (type.equals("true"))
			return Boolean.TRUE;
		if (type.equals("false"))
			return Boolean.FALSE;
		if (type.equals("integer"))
			return Integer.valueOf(text);
		if (type.equals("long"))
			return Long.valueOf(text);
		if (type.equals("float"))
			return Float.valueOf(text);
		if (type.equals("double") || type.equals("real"))
			return Double.valueOf(text);
		if (type.equals("short"))
			return Short.valueOf(text);
		if (type.equals("byte"))
			return Byte.valueOf(text);
		if (type.equals("char"))
			return value == null || value.length() == 0 ? null : new Character(value.charAt(0));
		if (type.equals("number")) {
			// Long is tried first: "42" gives a Long, while "4.5" fails and gives the Double 4.5.
			try {
				return Long.valueOf(text);
			} catch (NumberFormatException e) {
				return Double.valueOf(text);
			}
		}
		if (type.equals("color"))
			return parseColor(parseNumbers(text), 0);
		if (type.equals("gradient")) {
			String[] s = text.split(",");
			// The final boolean is taken from the comma split, and the twelve numbers are parsed
			// from everything before the last comma.
			double[] d = parseNumbers(text.substring(0, text.lastIndexOf(',')));
			return new GradientPaint((float) d[0], (float) d[1], parseColor(d, 2), (float) d[6], (float) d[7], parseColor(d, 8),
					Boolean.valueOf(s[s.length - 1].trim()).booleanValue());
		}
		if (type.equals("texture")) {
			// Tags 0 and 1, in the order encode writes them. An image missing from the resource
			// table gives null, and so does the whole texture.
			BufferedImage image = (BufferedImage) decode(tag.getTag(0), resources);
			Rectangle2D anchor = (Rectangle2D) decode(tag.getTag(1), resources);
			if (image == null || anchor == null)
				return null;
			return new TexturePaint(image, anchor);
		}
		if (type.equals("font")) {
			String v = value == null ? "" : value;
			int a = v.indexOf(',');
			int b = v.indexOf(',', a + 1);
			int style = Integer.parseInt(v.substring(0, a).trim());
			float size = Float.parseFloat(v.substring(a + 1, b).trim());
			// "1,12.5,Serif" gives style 1, size 12.5 and name "Serif". The font is made at size 1
			// and deriveFont then applies the float size, so a fractional size is kept.
			return new Font(v.substring(b + 1), style, 1).deriveFont(size);
		}
		if (type.equals("transform"))
			return new AffineTransform(parseNumbers(text));
		if (type.equals("rectangle")) {
			double[] d = parseNumbers(text);
			return new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
		}
		if (type.equals("roundrect")) {
			double[] d = parseNumbers(text);
			return new RoundRectangle2D.Double(d[0], d[1], d[2], d[3], d[4], d[5]);
		}
		if (type.equals("ellipse")) {
			double[] d = parseNumbers(text);
			return new Ellipse2D.Double(d[0], d[1], d[2], d[3]);
		}
		if (type.equals("line")) {
			double[] d = parseNumbers(text);
			return new Line2D.Double(d[0], d[1], d[2], d[3]);
		}
		if (type.equals("shape"))
			return parsePath(text);
		if (type.equals("point")) {
			double[] d = parseNumbers(text);
			return new Point2D.Double(d[0], d[1]);
		}
		if (type.equals("dimension")) {
			double[] d = parseNumbers(text);
			return new Dimension((int) d[0], (int) d[1]);
		}
		if (type.equals("insets")) {
			double[] d = parseNumbers(text);
			return new Insets((int) d[0], (int) d[1], (int) d[2], (int) d[3]);
		}
		if (type.equals("stroke")) {
			double[] d = parseNumbers(text);
			float[] dash = null;
			// Values past the first five are the dash array; with exactly five the stroke is
			// solid.
			if (d.length > 5) {
				dash = new float[d.length - 5];
				for (int i = 0; i < dash.length; i++)
					dash[i] = (float) d[i + 5];
			}
			return new BasicStroke((float) d[0], (int) d[1], (int) d[2], (float) d[3], dash, (float) d[4]);
		}
		if (type.equals("date"))
			return new Date(Long.parseLong(text));
		if (type.equals("file"))
			return new File(value == null ? "" : value);
		if (type.equals("url")) {
			try {
				return new URL(text);
			} catch (java.net.MalformedURLException e) {
				throw new IllegalArgumentException("Bad URL \"" + text + "\"");
			}
		}
		if (type.equals("uri"))
			return URI.create(text);
		if (type.equals("image")) {
			URL url = getResource(text, resources);
			if (url == null)
				return null;
			try {
				// ImageIO.read returns null when no reader recognises the data, so that can also
				// come back as the value.
				return ImageIO.read(url);
			} catch (IOException e) {
				throw new IllegalArgumentException("Unable to read the image \"" + text + "\": " + e.getMessage());
			}
		}
		if (type.equals("resource")) {
			URL url = getResource(text, resources);
			return url == null ? null : new URLResource(url);
		}
		if (type.equals("rtf")) {
			try {
				DefaultStyledDocument doc = new DefaultStyledDocument();
				// The same charset as toRTF, so each char maps back to exactly one byte.
				new RTFEditorKit().read(new ByteArrayInputStream((value == null ? "" : value).getBytes("ISO-8859-1")), doc, 0);
				return doc;
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to read the RTF text: " + e.getMessage());
			}
		}
		if (type.equals("data"))
			return Base64.getMimeDecoder().decode(text);
		if (type.equals("ints")) {
			// Values are parsed as doubles and cast, so "1.9" becomes 1.
			double[] d = parseNumbers(text);
			int[] a = new int[d.length];
			for (int i = 0; i < a.length; i++)
				a[i] = (int) d[i];
			return a;
		}
		if (type.equals("longs"))
			return parseLongArray(text);
		if (type.equals("floats")) {
			double[] d = parseNumbers(text);
			float[] a = new float[d.length];
			for (int i = 0; i < a.length; i++)
				a[i] = (float) d[i];
			return a;
		}
		if (type.equals("doubles"))
			return parseNumbers(text);
		if (type.equals("booleans")) {
			// Only commas and spaces separate the values, and any token other than "true" (in any
			// case) reads as false.
			StringTokenizer st = new StringTokenizer(text, ", ");
			boolean[] a = new boolean[st.countTokens()];
			for (int i = 0; i < a.length; i++)
				a[i] = Boolean.valueOf(st.nextToken()).booleanValue();
			return a;
		}
		if (type.equals("array")) {
			int start = 0;
			Class componentType = Object.class;
			// The class tag is optional; without it the array is an Object[] and every child tag
			// is an item.
			if (tag.getTagCount() > 0 && tag.getTag(0).getName().equals("class")) {
				start = 1;
				try {
					// Passing false loads the class without running its static initializers.
					componentType = Class.forName(tag.getTag(0).getValue(), false, XMLUtils.class.getClassLoader());
				} catch (ClassNotFoundException e) {
					System.err.println("XMLUtils: unknown array type " + tag.getTag(0).getValue());
				}
			}
			Object[] values = new Object[tag.getTagCount() - start];
			for (int i = start; i < tag.getTagCount(); i++) {
				values[i - start] = decode(tag.getTag(i), resources);
				// An item that isn't an instance of the named type turns the result into an
				// Object[]; null items fit any reference array.
				if (values[i - start] != null && !componentType.isInstance(values[i - start]))
					componentType = Object.class;
			}
			Object a = Array.newInstance(componentType, values.length);
			for (int i = 0; i < values.length; i++)
				Array.set(a, i, values[i]);
			return a;
		}
		if (type.equals("vector")) {
			Vector v = new Vector();
			for (int i = 0; i < tag.getTagCount(); i++)
				v.add(decode(tag.getTag(i), resources));
			return v;
		}
		if (type.equals("list")) {
			List v = new ArrayList();
			for (int i = 0; i < tag.getTagCount(); i++)
				v.add(decode(tag.getTag(i), resources));
			return v;
		}
		if (type.equals("hashtable") || type.equals("map")) {
			Map m = type.equals("map") ? (Map) new HashMap() : (Map) new Hashtable();
			// Tags are read in pairs, so a trailing key with no value is ignored.
			for (int i = 0; i + 1 < tag.getTagCount(); i += 2) {
				Object k = decode(tag.getTag(i), resources);
				Object v = decode(tag.getTag(i + 1), resources);
				// Hashtable throws on null keys and values, so a null key is always skipped, and a
				// null value is skipped everywhere but in a HashMap.
				if (k != null && (v != null || m instanceof HashMap))
					m.put(k, v);
			}
			return m;
		}
		if (type.equals("dict")) {
			// a property list dictionary: <key> tags, each followed by its value
			Hashtable m = new Hashtable();
			for (int i = 0; i + 1 < tag.getTagCount(); i += 2) {
				// The key is the raw text of the key tag, whatever its name, and pairs with a null
				// value are left out.
				Object v = decode(tag.getTag(i + 1), resources);
				if (v != null)
					m.put(tag.getTag(i).getValue(), v);
			}
			return m;
		}
		if (type.equals("node")) {
			try {
				// asSubclass throws ClassCastException for a class that isn't a DocumentNode, and
				// the catch below reports it.
				Class c = Class.forName(tag.getTag(0).getValue(), false, XMLUtils.class.getClassLoader()).asSubclass(DocumentNode.class);
				// The constructor takes a Hashtable, so any other Map is copied into one and a
				// null table becomes an empty one.
				Hashtable table = resources instanceof Hashtable ? (Hashtable) resources : new Hashtable(resources == null ? new HashMap() : resources);
				// The constructor receives the whole <node> tag, its <class> child included,
				// together with the table.
				return c.getConstructor(new Class[] { XMLTag.class, Hashtable.class }).newInstance(new Object[] { tag, table });
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to read a " + tag.getTag(0).getValue() + ": " + e);
			}
		}
		if (type.equals("serialized")) {
			try {
				// The MIME decoder accepts wrapped base64 as well as the single line encode
				// writes.
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(text)));
				// only the kinds encode writes here: the JDK's java.* values and this program's own
				in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.t4l.**;!*"));
				try {
					// A class the filter rejects makes readObject throw InvalidClassException,
					// which is reported like any other read failure.
					return in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to read a serialized value: " + e);
			}
		}
		// An unknown tag name gives null, the same result as <null>.
		return null;
	}

	/** The URL of a named resource, or null if the table doesn't hold it. */
	private static URL getResource(String name, Map resources) {
		if (resources == null)
			return null;
		Object obj = resources.get(name);
		try {
			if (obj instanceof URL)
				return (URL) obj;
			if (obj instanceof File)
				return ((File) obj).toURI().toURL();
			// File and path-String values become file: URLs; any other kind of value, or a name
			// absent from the table, gives null.
			if (obj instanceof String)
				return new File((String) obj).toURI().toURL();
		} catch (java.net.MalformedURLException e) {
			return null;
		}
		return null;
	}

	/**
	 * Prints the tag and everything under it as indented XML, for diagnostics.
	 */
	public static void println(PrintStream out, XMLTag tag, String offset) {
		if (tag == null) {
			out.println(offset + "null");
			return;
		}
		// XMLTag.outputXML only passes the resource manager on to its children, so null is
		// accepted here.
		tag.outputXML(out, offset, null);
	}
}
