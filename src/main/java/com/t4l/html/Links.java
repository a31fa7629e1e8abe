package com.t4l.html;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Cursor;
import java.io.File;
import java.net.URL;

/**
 * The link types of visual objects, and how a link is shown, played back and named.
 * <p>
 * A link is a page (a canvas, or a canvas ID as a Long), one of the navigation types below
 * stored as its own value, a web address, a mailto address, a javascript link or a File.
 */
public class Links {

	public static final String LINK_NEXT = "link.next";
	public static final String LINK_PREVIOUS = "link.previous";
	public static final String LINK_FIRST = "link.first";
	public static final String LINK_LAST = "link.last";
	public static final String LINK_BACK = "link.back";
	public static final String LINK_FORWARD = "link.forward";
	public static final String LINK_ANOTHERPAGE = "link.anotherpage";
	public static final String LINK_URL = "link.url";
	public static final String LINK_FILE = "link.file";
	public static final String LINK_MAILTO = "link.mailto";
	public static final String LINK_JAVASCRIPT = "link.javascript";

	/**
	 * Key of the canvas group value (a Boolean, true when unset) that tells whether links change
	 * colour when hovered and pressed.
	 */
	public static final String HYPERLINK_COLOR_STATES = "html.hyperlink.colorstates";

	/**
	 * True for the types whose target is worked out from the page the link is on.
	 */
	public static boolean isNavigationLinkType(String type) {
		if (type == null)
			return false;
		return type.equals(LINK_NEXT) || type.equals(LINK_PREVIOUS) || type.equals(LINK_FIRST)
			|| type.equals(LINK_LAST) || type.equals(LINK_BACK) || type.equals(LINK_FORWARD);
	}

	/**
	 * Returns the link type of a link value, or null for no link.
	 */
	public static String getLinkType(Object link) {
		if (link == null)
			return null;
		if (link instanceof HTMLExporter || link instanceof Long)
			return LINK_ANOTHERPAGE;
		if (link instanceof File)
			return LINK_FILE;
		if (link instanceof URL)
			return LINK_URL;
		String s = link.toString().trim();
		if (s.length() == 0)
			return null;
		if (isNavigationLinkType(s))
			return s;
		String lower = s.toLowerCase();
		if (lower.startsWith("mailto:"))
			return LINK_MAILTO;
		if (lower.startsWith("javascript:"))
			return LINK_JAVASCRIPT;
		// A bare address such as "name@host.com" is an e-mail link.
		if (s.indexOf('@') > 0 && s.indexOf('/') == -1 && s.indexOf(':') == -1)
			return LINK_MAILTO;
		return LINK_URL;
	}

	/**
	 * The text that the link editors show for a link.
	 */
	public static String getUserReadableName(String type, Object link) {
		Strings strings = Strings.getDefaultStrings();
		if (type == null || link == null)
			return strings.get("linkEditorLinkNone");
		if (type.equals(LINK_NEXT))
			return strings.get("linkEditorLinkNext");
		if (type.equals(LINK_PREVIOUS))
			return strings.get("linkEditorLinkPrev");
		if (type.equals(LINK_FIRST))
			return strings.get("linkEditorLinkFirst");
		if (type.equals(LINK_LAST))
			return strings.get("linkEditorLinkLast");
		if (link instanceof HTMLExporter)
			return ((HTMLExporter) link).getName();
		if (link instanceof File)
			return ((File) link).getName();
		String s = link.toString();
		if (type.equals(LINK_MAILTO) && s.toLowerCase().startsWith("mailto:"))
			s = s.substring(7);
		return s;
	}

	static Cursor linksCursor;

	/**
	 * The cursor shown over a linked object.
	 */
	public static Cursor getLinksCursor() {
		if (linksCursor == null)
			linksCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		return linksCursor;
	}

	/**
	 * Makes a web link openable: an address without a scheme, such as "www.host.com", gets
	 * "http://".
	 */
	public static String formatPlaybackLink(String link, VisualCanvasPanel panel) {
		if (link == null)
			return null;
		link = link.trim();
		if (link.indexOf("://") == -1 && !link.toLowerCase().startsWith("mailto:")
				&& !link.toLowerCase().startsWith("javascript:")) {
			link = "http://" + link;
		}
		return link;
	}

	/**
	 * Scripts only run in the published page. During playback a script that opens or goes to an
	 * address (window.open('...'), location='...') opens that address in the browser.
	 */
	public static void playbackJavascriptLink(String link, ApplicationFrame frame) {
		String url = findScriptAddress(link);
		if (url == null) {
			System.err.println("Links: the javascript link \"" + link + "\" runs only in the published site.");
			return;
		}
		if (!OSTricks.openURL(formatPlaybackLink(url, null))) {
			System.err.println("Couldn't open URL: " + url);
		}
	}

	/**
	 * The first quoted string of a script that calls open or sets location/href, or null.
	 */
	static String findScriptAddress(String script) {
		if (script == null)
			return null;
		String s = script.trim();
		String lower = s.toLowerCase();
		if (lower.indexOf("open(") == -1 && lower.indexOf("location") == -1 && lower.indexOf("href") == -1)
			return null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				int end = s.indexOf(c, i + 1);
				if (end > i + 1)
					return s.substring(i + 1, end);
				return null;
			}
		}
		return null;
	}
}
