package com.t4l.image.svg;

import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * SVG names and the parsing of SVG values (lengths, colors, style properties) for the SVG element
 * handlers.
 */
public class SVGUtils {
	public static final String SVG_LINEAR_GRADIENT = "linearGradient";
	public static final String SVG_RADIAL_GRADIENT = "radialGradient";
	public static final String SVG_ATTRIB_STOP = "stop";
	public static final String SVG_ATTRIB_STOP_COLOR = "stop-color";
	public static final String SVG_ATTRIB_STOP_OPACITY = "stop-opacity";
	public static final String SVG_ATTRIB_X1 = "x1";
	public static final String SVG_ATTRIB_Y1 = "y1";
	public static final String SVG_ATTRIB_X2 = "x2";
	public static final String SVG_ATTRIB_Y2 = "y2";
	public static final String SVG_ATTRIB_CX = "cx";
	public static final String SVG_ATTRIB_CY = "cy";
	public static final String SVG_ATTRIB_R = "r";
	public static final String SVG_ATTRIB_XLINK = "xlink:href";
	public static final String SVG_ATTRIB_STYLE = "style";

	/** Pixels per inch for absolute units, as SVG 1.1 user agents commonly take it. */
	static final double PIXELS_PER_INCH = 90;

	private static Hashtable namedColors = new Hashtable();
	static {
		String[] names = { "black", "000000", "silver", "c0c0c0", "gray", "808080", "grey", "808080", "white", "ffffff",
				"maroon", "800000", "red", "ff0000", "purple", "800080", "fuchsia", "ff00ff", "magenta", "ff00ff",
				"green", "008000", "lime", "00ff00", "olive", "808000", "yellow", "ffff00", "navy", "000080",
				"blue", "0000ff", "teal", "008080", "aqua", "00ffff", "cyan", "00ffff", "orange", "ffa500",
				"brown", "a52a2a", "pink", "ffc0cb", "gold", "ffd700", "darkgray", "a9a9a9", "lightgray", "d3d3d3" };
		for (int i = 0; i < names.length; i += 2)
			namedColors.put(names[i], new Color(Integer.parseInt(names[i + 1], 16)));
	}

	/**
	 * Returns the value of a property of the tag: its attribute of that name, or else the entry
	 * of that name in its style attribute. When the tag has neither, the parent tag (if any) is
	 * asked the same way. Returns null when neither has it.
	 */
	public static String getValueFromTag(XMLTag tag, XMLTag parent, String name) {
		String value = getOwnValue(tag, name);
		if (value == null && parent != null)
			value = getOwnValue(parent, name);
		return value;
	}

	private static String getOwnValue(XMLTag tag, String name) {
		if (tag == null)
			return null;
		XMLAttribute attribute = tag.getAttribute(name);
		if (attribute != null && attribute.getAttribute() != null)
			return attribute.getAttribute().trim();
		XMLAttribute style = tag.getAttribute(SVG_ATTRIB_STYLE);
		if (style == null || style.getAttribute() == null)
			return null;
		StringTokenizer tokens = new StringTokenizer(style.getAttribute(), ";");
		while (tokens.hasMoreTokens()) {
			String entry = tokens.nextToken();
			int colon = entry.indexOf(':');
			if (colon > 0 && entry.substring(0, colon).trim().equals(name))
				return entry.substring(colon + 1).trim();
		}
		return null;
	}

	/**
	 * Parses a number such as "12", a length such as "12px", "3pt", "1in", "2cm",
	 * "10mm" or "1pc" into pixels, or a percentage such as "50%". A percentage is a fraction (0.5)
	 * unless an axis is given with bounds: then it is a position within the bounds along that
	 * axis. Returns Double.MIN_VALUE for a missing or unreadable value.
	 *
	 * @param horizontal Boolean.TRUE for the x axis, Boolean.FALSE for y, or null for none.
	 */
	public static double parseUnit(String value, Rectangle2D bounds, Boolean horizontal) {
		if (value == null)
			return Double.MIN_VALUE;
		String s = value.trim().toLowerCase();
		try {
			if (s.endsWith("%")) {
				double fraction = Double.parseDouble(s.substring(0, s.length() - 1).trim()) / 100;
				if (bounds == null || horizontal == null)
					return fraction;
				if (horizontal.booleanValue())
					return bounds.getX() + fraction * bounds.getWidth();
				return bounds.getY() + fraction * bounds.getHeight();
			}
			double factor = 1;
			if (s.endsWith("px")) {
				s = s.substring(0, s.length() - 2);
			} else if (s.endsWith("pt")) {
				factor = PIXELS_PER_INCH / 72;
				s = s.substring(0, s.length() - 2);
			} else if (s.endsWith("pc")) {
				factor = PIXELS_PER_INCH / 6;
				s = s.substring(0, s.length() - 2);
			} else if (s.endsWith("in")) {
				factor = PIXELS_PER_INCH;
				s = s.substring(0, s.length() - 2);
			} else if (s.endsWith("cm")) {
				factor = PIXELS_PER_INCH / 2.54;
				s = s.substring(0, s.length() - 2);
			} else if (s.endsWith("mm")) {
				factor = PIXELS_PER_INCH / 25.4;
				s = s.substring(0, s.length() - 2);
			}
			return Double.parseDouble(s.trim()) * factor;
		} catch (NumberFormatException e) {
			return Double.MIN_VALUE;
		}
	}

	/**
	 * Parses "#rgb", "#rrggbb", "rgb(r, g, b)" (numbers or percentages) or a basic color name.
	 * Returns defaultColor for anything else, including "none".
	 */
	public static Color parseColor(String value, Color defaultColor) {
		if (value == null)
			return defaultColor;
		String s = value.trim().toLowerCase();
		try {
			if (s.startsWith("#")) {
				String hex = s.substring(1);
				if (hex.length() == 3) {
					hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
				}
				if (hex.length() == 6)
					return new Color(Integer.parseInt(hex, 16));
				return defaultColor;
			}
			if (s.startsWith("rgb(") && s.endsWith(")")) {
				StringTokenizer tokens = new StringTokenizer(s.substring(4, s.length() - 1), ",");
				int[] c = new int[3];
				for (int i = 0; i < 3; i++) {
					String t = tokens.nextToken().trim();
					double v = t.endsWith("%") ? Double.parseDouble(t.substring(0, t.length() - 1)) * 255 / 100
							: Double.parseDouble(t);
					c[i] = (int) Math.max(0, Math.min(255, Math.round(v)));
				}
				return new Color(c[0], c[1], c[2]);
			}
		} catch (RuntimeException e) {
			return defaultColor;
		}
		Color named = (Color) namedColors.get(s);
		return named == null ? defaultColor : named;
	}

	/**
	 * Returns the color with its alpha multiplied by the opacity (0 to 1).
	 */
	public static Color setOpacity(Color c, double opacity) {
		opacity = Math.max(0, Math.min(1, opacity));
		int alpha = (int) Math.round(c.getAlpha() * opacity);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}
}
