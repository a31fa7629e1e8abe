package com.t4l.html;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Collects the CSS of one published page. Exporters register style declarations and get back a
 * class name to use; the writer puts getStyleSheet() into the page head. reset() starts a new
 * page.
 */
public class StyleSheetManager {

	static final String lf = "\r\n";

	/** declaration block to class name, in the order first added */
	Hashtable classes = new Hashtable();
	Vector declarations = new Vector();
	boolean hyperlinkColorStates = true;

	/**
	 * Clears the styles of the previous page.
	 */
	public void reset() {
		classes.clear();
		declarations.clear();
		hyperlinkColorStates = true;
	}

	/**
	 * Whether links show the browser's visited, hover and active colours (true), or keep their
	 * own colour in every state (false).
	 */
	public void setHyperlinkColorStates(boolean b) {
		hyperlinkColorStates = b;
	}

	public boolean isHyperlinkColorStates() {
		return hyperlinkColorStates;
	}

	/**
	 * Returns the class name for a declaration block such as "font-family: Arial; color:
	 * #FF0000;". The same block always gets the same class on a page.
	 */
	public String getStyleClass(String declaration) {
		String key = declaration.trim();
		String name = (String) classes.get(key);
		if (name == null) {
			name = "style" + (declarations.size() + 1);
			classes.put(key, name);
			declarations.add(key);
		}
		return name;
	}

	/**
	 * The text of the page's style sheet.
	 */
	public String getStyleSheet() {
		StringBuffer sb = new StringBuffer();
		sb.append("body { margin: 0px; padding: 0px; }").append(lf);
		sb.append("img { border: 0px; }").append(lf);
		if (!hyperlinkColorStates) {
			sb.append("a:link, a:visited, a:hover, a:active { color: inherit; }").append(lf);
		}
		for (int i = 0; i < declarations.size(); i++) {
			String key = (String) declarations.get(i);
			sb.append(".").append(classes.get(key)).append(" { ").append(key).append(" }").append(lf);
		}
		return sb.toString();
	}
}
