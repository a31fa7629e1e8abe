package com.t4l.html;

import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The base of the writers that publish pages as a web site (to a folder, a ZIP file or a remote
 * server). A subclass has every page export itself into a body, wraps it with writePage, and
 * then writes the resources that the pages collected in rm.
 */
public abstract class AbstractHTMLWriter {

	/**
	 * Stands in the resource table for a name that is reserved but has no content to write.
	 */
	public static final Object placeHolder = new Object();

	static final String lf = "\r\n";

	protected HTMLResourceManager rm = new HTMLResourceManager();
	protected StyleSheetManager style = new StyleSheetManager();
	protected FeedbackMonitor feedbackMonitor;
	protected Vector nonFatalErrors = new Vector();

	/**
	 * Publishes the pages. Returns true when the site was written.
	 */
	public abstract boolean write(HTMLExporter[] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception;

	/**
	 * False when there is nowhere to write to (for example a cancelled destination dialog).
	 */
	public abstract boolean isWriting();

	/**
	 * The address of the first page written, or null when it cannot be viewed locally.
	 */
	public abstract URL getIndexURL();

	/**
	 * Writes out the resources collected in rm.
	 */
	public abstract void flushResources() throws Exception;

	/**
	 * Records an error that did not stop publishing, such as a missing resource.
	 */
	protected void addNonFatalError(String message, Exception e) {
		nonFatalErrors.add(message);
		System.err.println("HTMLWriter: " + message);
		if (e != null)
			e.printStackTrace();
	}

	public String[] getNonFatalErrors() {
		return (String[]) nonFatalErrors.toArray(new String[nonFatalErrors.size()]);
	}

	/**
	 * A comment put at the top of every page; by default the mark that lets a browser run the
	 * page's scripts when the page is opened from a disk.
	 */
	protected String getSavedFromString() {
		return "<!-- saved from url=(0014)about:internet -->";
	}

	/**
	 * Writes a whole page: the head with the title, the site's meta tags, the page's style sheet
	 * and scripts, and the body that the page exported into html/htmlString.
	 */
	protected void writePage(BufferedWriter out, BufferedWriter html, StringWriter htmlString, HTMLExporter page, ResourceManager rm) throws IOException {
		html.flush();
		String body = htmlString.toString();

		Hashtable site = getSiteValues(page);
		String pageName = page.getName();
		String siteTitle = (String) site.get(HTMLUtils.METATAG_TITLE_KEY);
		String title = pageName;
		if (siteTitle != null && siteTitle.length() > 0) {
			title = (pageName == null || pageName.length() == 0) ? siteTitle : siteTitle + " - " + pageName;
		}
		if (title == null)
			title = "";

		String savedFrom = getSavedFromString();
		out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + lf);
		if (savedFrom != null && savedFrom.length() > 0)
			out.write(savedFrom + lf);
		out.write("<html>" + lf);
		out.write("<head>" + lf);
		out.write("\t<title>" + HTMLUtils.encode(title) + "</title>" + lf);
		writeMeta(out, "title", siteTitle);
		writeMeta(out, "location", (String) site.get(HTMLUtils.METATAG_LOCATION_KEY));
		writeMeta(out, "author", (String) site.get(HTMLUtils.METATAG_CREATOR_KEY));
		writeMeta(out, "description", (String) site.get(HTMLUtils.METATAG_DESCRIPTION_KEY));
		writeMeta(out, "keywords", (String) site.get(HTMLUtils.METATAG_KEYWORDS_KEY));
		Enumeration e = site.keys();
		String customPrefix = HTMLUtils.METATAG_CUSTOM_KEY + ".";
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith(customPrefix) && key.length() > customPrefix.length()) {
				Object value = site.get(key);
				writeMeta(out, key.substring(customPrefix.length()), value == null ? null : value.toString());
			}
		}
		out.write("\t<style type=\"text/css\">" + lf);
		out.write("<!--" + lf);
		out.write(style.getStyleSheet());
		out.write("-->" + lf);
		out.write("\t</style>" + lf);
		out.write("\t<script type=\"text/javascript\">" + lf);
		out.write("\t<!--" + lf);
		out.write("\tfunction swapImage(eventName, id, source) {" + lf);
		out.write("\t\tvar image = document.getElementById(id);" + lf);
		out.write("\t\tif (image) image.src = source;" + lf);
		out.write("\t}" + lf);
		out.write("\t// -->" + lf);
		out.write("\t</script>" + lf);
		out.write("</head>" + lf);
		out.write("<body>" + lf);
		out.write(body);
		out.write(lf + "</body>" + lf);
		out.write("</html>" + lf);
		out.flush();
	}

	private void writeMeta(BufferedWriter out, String name, String content) throws IOException {
		if (content == null || content.length() == 0)
			return;
		out.write("\t<meta name=\"" + HTMLUtils.encode(name) + "\" content=\"" + HTMLUtils.encode(content) + "\">" + lf);
	}

	/**
	 * The site information kept by the page's group (the page itself when it has no parent).
	 */
	private Hashtable getSiteValues(HTMLExporter page) {
		Hashtable table = new Hashtable();
		if (!(page instanceof DocumentNode))
			return table;
		DocumentNode node = (DocumentNode) page;
		if (node.getParent() != null)
			node = node.getParent();
		String[] keys = { HTMLUtils.METATAG_TITLE_KEY, HTMLUtils.METATAG_LOCATION_KEY, HTMLUtils.METATAG_CREATOR_KEY,
				HTMLUtils.METATAG_DESCRIPTION_KEY, HTMLUtils.METATAG_KEYWORDS_KEY };
		for (int i = 0; i < keys.length; i++) {
			Object value = node.getValue(keys[i]);
			if (value != null)
				table.put(keys[i], value.toString());
		}
		Hashtable custom = node.getFamily(HTMLUtils.METATAG_CUSTOM_KEY);
		if (custom != null)
			table.putAll(custom);
		return table;
	}
}
