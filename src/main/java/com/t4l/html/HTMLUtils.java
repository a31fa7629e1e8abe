package com.t4l.html;

import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.tree.DocumentNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Text helpers for writing and reading HTML, and the page names of a published site.
 */
public class HTMLUtils {

	/**
	 * Key of a page's stored file name, e.g. "index.html". When it is unset the name is worked
	 * out by getPrefferedHTMLName.
	 */
	public static final String KEY_PUBLISHNAME = "html.publishname";

	/**
	 * Keys of the site information (canvas group values) written as meta tags in every page.
	 * Custom tags are stored as METATAG_CUSTOM_KEY + "." + tag name.
	 */
	public static final String METATAG_TITLE_KEY = "html.metatag.title";
	public static final String METATAG_LOCATION_KEY = "html.metatag.location";
	public static final String METATAG_CREATOR_KEY = "html.metatag.creator";
	public static final String METATAG_DESCRIPTION_KEY = "html.metatag.description";
	public static final String METATAG_KEYWORDS_KEY = "html.metatag.keywords";
	public static final String METATAG_CUSTOM_KEY = "html.metatag.custom";

	static final String INDEX_NAME = "index";
	static final String HTML_SUFFIX = ".html";

	/**
	 * Formats a number for CSS with at most 2 decimals and a '.' separator whatever the locale:
	 * 12.5 gives "12.5", 100.0 gives "100".
	 */
	public static String formatDouble(double d) {
		return formatDouble(d, false);
	}

	/**
	 * @param precise true for up to 4 decimals (positions inside a table cell), false for 2
	 */
	public static String formatDouble(double d, boolean precise) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			d = 0;
		DecimalFormat format = new DecimalFormat(precise ? "0.####" : "0.##", new DecimalFormatSymbols(Locale.US));
		String s = format.format(d);
		if (s.equals("-0"))
			s = "0";
		return s;
	}

	/**
	 * Escapes text for use in HTML content and attribute values: &amp;, &lt;, &gt; and &quot;,
	 * and characters beyond ASCII as numeric references.
	 */
	public static String encode(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c > 126) {
				int cp = s.codePointAt(i);
				if (Character.charCount(cp) == 2)
					i++;
				sb.append("&#").append(cp).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Turns character references (&amp;amp;, &amp;#233;, &amp;#xE9;, ...) back into characters.
	 * With decodeURL, %XX escapes (UTF-8 bytes) are decoded as well, as in the file URLs of
	 * iTunes libraries: "/My%20Music" gives "/My Music".
	 */
	public static String decode(String s, boolean decodeURL) {
		if (s == null)
			return null;
		if (decodeURL)
			s = decodePercent(s);
		if (s.indexOf('&') == -1)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = (c == '&') ? s.indexOf(';', i) : -1;
			if (semi != -1 && semi - i <= 10) {
				String ref = s.substring(i + 1, semi);
				String value = decodeReference(ref);
				if (value != null) {
					sb.append(value);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static String decodeReference(String ref) {
		try {
			if (ref.startsWith("#x") || ref.startsWith("#X")) {
				return new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
			} else if (ref.startsWith("#")) {
				return new String(Character.toChars(Integer.parseInt(ref.substring(1))));
			}
		} catch (Exception e) {
			return null;
		}
		if (ref.equals("amp"))
			return "&";
		if (ref.equals("lt"))
			return "<";
		if (ref.equals("gt"))
			return ">";
		if (ref.equals("quot"))
			return "\"";
		if (ref.equals("apos"))
			return "'";
		if (ref.equals("nbsp"))
			return "\u00a0";
		if (ref.equals("copy"))
			return "\u00a9";
		if (ref.equals("reg"))
			return "\u00ae";
		return null;
	}

	private static String decodePercent(String s) {
		if (s.indexOf('%') == -1)
			return s;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()
					&& Character.digit(s.charAt(i + 1), 16) != -1 && Character.digit(s.charAt(i + 2), 16) != -1) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			flushBytes(bytes, sb);
			sb.append(c);
			i++;
		}
		flushBytes(bytes, sb);
		return sb.toString();
	}

	private static void flushBytes(ByteArrayOutputStream bytes, StringBuffer sb) {
		if (bytes.size() == 0)
			return;
		try {
			sb.append(bytes.toString("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			sb.append(bytes.toString());
		}
		bytes.reset();
	}

	/**
	 * The plain text of an HTML fragment: tags are removed, &lt;br&gt; and block ends become
	 * line breaks, runs of blanks become one space, and character references are decoded.
	 */
	public static String HTMLtoText(String html) {
		if (html == null)
			return null;
		StringBuffer sb = new StringBuffer(html.length());
		int i = 0;
		boolean lastWasSpace = false;
		while (i < html.length()) {
			char c = html.charAt(i);
			if (c == '<') {
				int end = html.indexOf('>', i);
				if (end == -1)
					break;
				String tag = html.substring(i + 1, end).trim().toLowerCase();
				if ((tag.startsWith("head") && (tag.length() == 4 || !Character.isLetterOrDigit(tag.charAt(4))))
						|| tag.startsWith("script") || tag.startsWith("style")) {
					// Skips the whole element, e.g. <head>...</head>.
					String name = tag.startsWith("head") ? "head" : (tag.startsWith("script") ? "script" : "style");
					int close = html.toLowerCase().indexOf("</" + name, end);
					if (close != -1) {
						end = html.indexOf('>', close);
						if (end == -1)
							break;
					}
				} else if (tag.startsWith("br") || tag.startsWith("/p") || tag.startsWith("/div")
						|| tag.startsWith("/li") || tag.startsWith("/tr") || tag.startsWith("/h")) {
					int len = sb.length();
					while (len > 0 && sb.charAt(len - 1) == ' ')
						sb.setLength(--len);
					sb.append('\n');
					lastWasSpace = true;
				}
				i = end + 1;
				continue;
			}
			if (Character.isWhitespace(c)) {
				if (!lastWasSpace)
					sb.append(' ');
				lastWasSpace = true;
			} else {
				sb.append(c);
				lastWasSpace = false;
			}
			i++;
		}
		return decode(sb.toString().trim(), false);
	}

	/**
	 * Makes a name safe as a web file or folder name: blanks become '_' and every character
	 * other than letters, digits, '.', '-' and '_' is dropped. "My Site!" gives "My_Site".
	 */
	public static String strip(String name) {
		if (name == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < 128 && (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_')) {
				sb.append(c);
			} else if (Character.isWhitespace(c)) {
				sb.append('_');
			}
		}
		return sb.toString();
	}

	/**
	 * The file name of a published page. A stored KEY_PUBLISHNAME wins. Otherwise the first page
	 * of its group is "index.html" and any other page takes its stripped, lower-case name, with a
	 * number added when an earlier page of the group has the same name: "about.html",
	 * "about2.html".
	 */
	public static String getPrefferedHTMLName(HTMLExporter page) {
		if (page instanceof DocumentNode) {
			DocumentNode node = (DocumentNode) page;
			Object stored = node.getValue(KEY_PUBLISHNAME);
			if (stored != null && stored.toString().length() > 0)
				return stored.toString();
			DocumentNode parent = node.getParent();
			if (parent == null)
				return INDEX_NAME + HTML_SUFFIX;
			int index = parent.getIndex(node);
			if (index <= 0)
				return INDEX_NAME + HTML_SUFFIX;
			String base = getBaseName(page);
			int count = 0;
			for (int i = 0; i < index; i++) {
				Object sibling = parent.getChildAt(i);
				String other = (i == 0) ? INDEX_NAME : (sibling instanceof HTMLExporter ? getBaseName((HTMLExporter) sibling) : null);
				if (base.equals(other))
					count++;
			}
			if (count > 0)
				return base + (count + 1) + HTML_SUFFIX;
			return base + HTML_SUFFIX;
		}
		return getBaseName(page) + HTML_SUFFIX;
	}

	private static String getBaseName(HTMLExporter page) {
		String name = strip(page.getName()).toLowerCase();
		while (name.startsWith("."))
			name = name.substring(1);
		if (name.endsWith(HTML_SUFFIX))
			name = name.substring(0, name.length() - HTML_SUFFIX.length());
		if (name.length() == 0)
			name = "page";
		return name;
	}

	/**
	 * The opening anchor tag for a link, or null when the link cannot be shown in a web page.
	 * Pages link to their published file name, files are added to the site as resources.
	 */
	public static String formatLinking(Object link, String linkType, ResourceManager rm) {
		if (link == null)
			return null;
		if (linkType == null)
			linkType = Links.getLinkType(link);
		String href;
		if (link instanceof HTMLExporter) {
			href = getPrefferedHTMLName((HTMLExporter) link);
		} else if (Links.LINK_BACK.equals(linkType) || Links.LINK_BACK.equals(link)) {
			href = "javascript:history.back()";
		} else if (Links.LINK_FORWARD.equals(linkType) || Links.LINK_FORWARD.equals(link)) {
			href = "javascript:history.forward()";
		} else if (link instanceof File) {
			File file = (File) link;
			if (rm == null)
				return null;
			href = rm.addUniqueResource(file.getName(), new FileResourceWriter(file));
		} else if (link instanceof URL) {
			href = link.toString();
		} else if (link instanceof String) {
			String s = ((String) link).trim();
			if (s.length() == 0 || Links.isNavigationLinkType(s))
				return null;
			if (Links.LINK_MAILTO.equals(linkType)) {
				href = s.toLowerCase().startsWith("mailto:") ? s : "mailto:" + s;
			} else if (Links.LINK_JAVASCRIPT.equals(linkType)) {
				href = s.toLowerCase().startsWith("javascript:") ? s : "javascript:" + s;
			} else if (Links.LINK_FILE.equals(linkType)) {
				return formatLinking(new File(s), linkType, rm);
			} else {
				href = Links.formatPlaybackLink(s, null);
			}
		} else {
			return null;
		}
		return "<a href=\"" + encode(href) + "\">";
	}
}
