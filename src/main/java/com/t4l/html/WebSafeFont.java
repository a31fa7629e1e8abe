package com.t4l.html;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashSet;
import java.util.Set;

/**
 * A font that web browsers can be counted on to show. Each has the name shown to the user, the
 * CSS font-family list written into pages (and stored as the font family of text), and the font
 * used on screen: the first face of the list installed here, else the generic Java family.
 */
public class WebSafeFont {

	static final WebSafeFont[] FONTS = {
		new WebSafeFont("Arial", new String[] { "Arial", "Helvetica" }, "sans-serif"),
		new WebSafeFont("Arial Black", new String[] { "Arial Black", "Gadget" }, "sans-serif"),
		new WebSafeFont("Comic Sans MS", new String[] { "Comic Sans MS" }, "cursive"),
		new WebSafeFont("Courier New", new String[] { "Courier New", "Courier" }, "monospace"),
		new WebSafeFont("Georgia", new String[] { "Georgia" }, "serif"),
		new WebSafeFont("Impact", new String[] { "Impact", "Charcoal" }, "sans-serif"),
		new WebSafeFont("Lucida Console", new String[] { "Lucida Console", "Monaco" }, "monospace"),
		new WebSafeFont("Tahoma", new String[] { "Tahoma", "Geneva" }, "sans-serif"),
		new WebSafeFont("Times New Roman", new String[] { "Times New Roman", "Times" }, "serif"),
		new WebSafeFont("Trebuchet MS", new String[] { "Trebuchet MS", "Helvetica" }, "sans-serif"),
		new WebSafeFont("Verdana", new String[] { "Verdana", "Geneva" }, "sans-serif")
	};

	static Set installed;

	String name;
	String[] faces;
	String generic;
	String fontFamily;
	String fontName;

	WebSafeFont(String name, String[] faces, String generic) {
		this.name = name;
		this.faces = faces;
		this.generic = generic;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < faces.length; i++) {
			sb.append(faces[i]).append(", ");
		}
		sb.append(generic);
		fontFamily = sb.toString();
	}

	/**
	 * The name shown to the user, e.g. "Arial".
	 */
	public String getName() {
		return name;
	}

	/**
	 * The CSS font-family list, e.g. "Arial, Helvetica, sans-serif".
	 */
	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * The name of the font used on screen.
	 */
	public synchronized String getFontName() {
		if (fontName == null) {
			Set set = getInstalledFamilies();
			for (int i = 0; i < faces.length && fontName == null; i++) {
				if (set.contains(faces[i].toLowerCase()))
					fontName = faces[i];
			}
			if (fontName == null) {
				if (generic.equals("serif"))
					fontName = "Serif";
				else if (generic.equals("monospace"))
					fontName = "Monospaced";
				else
					fontName = "SansSerif";
			}
		}
		return fontName;
	}

	/**
	 * The screen font at 12 points.
	 */
	public Font getFont() {
		return new Font(getFontName(), Font.PLAIN, 12);
	}

	public String toString() {
		return name;
	}

	static synchronized Set getInstalledFamilies() {
		if (installed == null) {
			installed = new HashSet();
			try {
				String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
				for (int i = 0; i < names.length; i++) {
					installed.add(names[i].toLowerCase());
				}
			} catch (Throwable t) {
				// no fonts can be listed; the generic families are used
			}
		}
		return installed;
	}

	/**
	 * The names of all web safe fonts, in the order to show them.
	 */
	public static String[] getWebSafeFontList() {
		String[] list = new String[FONTS.length];
		for (int i = 0; i < FONTS.length; i++) {
			list[i] = FONTS[i].getName();
		}
		return list;
	}

	/**
	 * Finds the web safe font with this name or font-family list (ignoring case), or null.
	 */
	public static WebSafeFont getWebSafeFont(String s) {
		if (s == null)
			return null;
		s = s.trim();
		for (int i = 0; i < FONTS.length; i++) {
			if (FONTS[i].name.equalsIgnoreCase(s) || FONTS[i].fontFamily.equalsIgnoreCase(s))
				return FONTS[i];
		}
		return null;
	}
}
