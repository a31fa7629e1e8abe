package com.t4l.visual.netcast;

import com.t4l.UserCancelledException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.awt.MiscAWT;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;

/**
 * A netcast (podcast) player on a page. Its child is a VisualScrollPane that holds the
 * VisualNetcastChannel, whose children are the VisualNetcastEpisodes. The netcast shows the
 * channel's name above the list of episodes and, if asked, the subscription links below it.
 * <p>
 * When the site is published, the episodes' files are published with the page, the page lists
 * them as links, and the feed (RSS 2.0 with the iTunes tags) is written as a resource of its own.
 */
public class VisualNetcast extends VisualMember implements Fillable, BackgroundFillable, HasFont {

	public static final String BOUNDS_KEY = "bounds";
	public static final String SUBSCRIPTION_LINKS_KEY = "subscription links";
	/** The color of the text. */
	public static final String FILL_KEY = "fill";
	public static final String BACKGROUND_FILL_KEY = "background fill";
	public static final String BACKGROUND_FILL_ACTIVE_KEY = "background fill active";

	static final int DEFAULT_WIDTH = 300, DEFAULT_HEIGHT = 250;

	/** The space around the list of episodes. */
	static final int MARGIN = 6;

	public VisualNetcast() {
		super();
		setRect(new Rectangle2D.Float(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT));
		setFill(Color.black);
		setBackgroundFill(Color.white);
		setBackgroundFillActive(true);
		VisualNetcastChannel channel = new VisualNetcastChannel();
		VisualScrollPane scroll = VisualScrollPane.create(channel, false, false, null);
		scroll.setVerticalScrollBarVisible(true);
		add(scroll);
		layout();
	}

	public VisualNetcast(VisualNetcast n) {
		super();
		assignMember(n, true);
		layout();
	}

	/**
	 * Reads a "netcast" with its scroll pane, channel and episodes.
	 */
	public VisualNetcast(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		super();
		if (fm != null && fm.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
		boolean locked = isLocked();
		setLocked(false);
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag child = tag.getTag(i);
			if (child.getName().equalsIgnoreCase("child")) {
				VisualMember m = VisualMember.createVisualMember(child, resources, fm);
				if (m instanceof VisualScrollPane)
					add(m);
			}
		}
		setLocked(locked);
		layout();
	}

	// ---------------------------------------------------------------------
	// Structure
	// ---------------------------------------------------------------------

	public VisualScrollPane getScrollPane() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualScrollPane)
				return (VisualScrollPane) getChildAt(i);
		}
		return null;
	}

	public VisualNetcastChannel getChannel() {
		VisualScrollPane scroll = getScrollPane();
		if (scroll == null)
			return null;
		for (int i = 0; i < scroll.getChildCount(); i++) {
			if (scroll.getChildAt(i) instanceof VisualNetcastChannel)
				return (VisualNetcastChannel) scroll.getChildAt(i);
		}
		return null;
	}

	/**
	 * Adds the episode at the end of the channel.
	 */
	public void add(VisualNetcastEpisode e) {
		getChannel().add(e);
		layout();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof VisualScrollPane;
	}

	/** Subscription links are shown unless they were turned off. */
	public boolean isSubscriptionLinksVisible() {
		Object obj = getValue(SUBSCRIPTION_LINKS_KEY);
		if (obj instanceof Boolean)
			return ((Boolean) obj).booleanValue();
		return true;
	}

	public void setSubscriptionLinksVisible(boolean b) {
		if (b != isSubscriptionLinksVisible()) {
			setValue(SUBSCRIPTION_LINKS_KEY, b ? Boolean.TRUE : Boolean.FALSE);
			layout();
		}
	}

	// ---------------------------------------------------------------------
	// Colors and font
	// ---------------------------------------------------------------------

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
	}

	public Color getBackgroundFill() {
		return (Color) getValue(BACKGROUND_FILL_KEY);
	}

	public void setBackgroundFill(Color c) {
		setValue(BACKGROUND_FILL_KEY, c);
	}

	public boolean isBackgroundFillActive() {
		Object obj = getValue(BACKGROUND_FILL_ACTIVE_KEY);
		return obj instanceof Boolean && ((Boolean) obj).booleanValue();
	}

	public void setBackgroundFillActive(boolean b) {
		setValue(BACKGROUND_FILL_ACTIVE_KEY, b ? Boolean.TRUE : Boolean.FALSE);
	}

	/** The font of the channel. */
	public Font getFont() {
		VisualNetcastChannel c = getChannel();
		return c != null ? c.getFont() : VisualNetcastChannel.DEFAULT_FONT;
	}

	public AttributeSet getAttributes() {
		return getChannel().getAttributes();
	}

	public void setAttributes(AttributeSet set) {
		getChannel().setAttributes(set);
		layout();
	}

	public void setFontName(String name) {
		getChannel().setFontName(name);
		layout();
	}

	public void setFontSize(float size) {
		getChannel().setFontSize(size);
		layout();
	}

	public void setFontBold(boolean b) {
		getChannel().setFontBold(b);
		layout();
	}

	public void setFontItalic(boolean b) {
		getChannel().setFontItalic(b);
	}

	public void setFontUnderline(boolean b) {
		getChannel().setFontUnderline(b);
	}

	public boolean isFontUnderline() {
		return getChannel().isFontUnderline();
	}

	// ---------------------------------------------------------------------
	// Layout
	// ---------------------------------------------------------------------

	protected Rectangle2D getRect() {
		Shape s = (Shape) getValue(BOUNDS_KEY);
		if (s == null)
			return new Rectangle2D.Float(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
		return s.getBounds2D();
	}

	protected void setRect(Rectangle2D r) {
		setValue(BOUNDS_KEY, new Rectangle2D.Float((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight()));
	}

	double getTitleHeight() {
		return Math.ceil(getFont().getSize2D() * 1.3 * 1.6) + MARGIN;
	}

	double getLinksHeight() {
		if (!isSubscriptionLinksVisible())
			return 0;
		return Math.ceil(getFont().getSize2D() * 1.6) + MARGIN;
	}

	/**
	 * The area of the list of episodes: below the title, above the links, inside the margins.
	 */
	Rectangle2D getListArea() {
		Rectangle2D r = getRect();
		double top = getTitleHeight();
		double bottom = getLinksHeight() + MARGIN;
		return new Rectangle2D.Double(r.getX() + MARGIN, r.getY() + top, Math.max(0, r.getWidth() - 2 * MARGIN), Math.max(0,
				r.getHeight() - top - bottom));
	}

	/**
	 * Places the scroll pane over the list area; the scroll pane then lays out the channel's rows
	 * in its viewport.
	 */
	public void layout() {
		Rectangle2D list = getListArea();
		VisualScrollPane scroll = getScrollPane();
		if (scroll == null)
			return;
		if (!list.equals(scroll.getBounds(false, false))) {
			boolean scrollLocked = scroll.isLocked();
			scroll.setLocked(false);
			scroll.setBounds(list);
			scroll.setLocked(scrollLocked);
		} else {
			// The pane stays; the rows follow the channel's font and episodes.
			VisualNetcastChannel channel = getChannel();
			if (channel != null)
				channel.resizeToScrollingPane(scroll.getViewport());
		}
	}

	public Rectangle2D getBounds(boolean includeTransform, boolean includeStroke) {
		Rectangle2D r = getRect();
		if (includeTransform)
			return getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return getRect();
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		dest.reset();
		dest.append(getRect(), false);
		return dest;
	}

	public void translateMember(double dx, double dy) {
		Rectangle2D r = getRect();
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setRect(r);
		layout();
	}

	// ---------------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------------

	/** The names of the two kinds of subscription link (product names, not translated). */
	static final String RSS_LINK = "RSS", ITUNES_LINK = "iTunes";

	/**
	 * The background, the channel's name as the title and the subscription links. The scroll
	 * pane with the episodes is painted over it as the child.
	 */
	public void paintMember(Graphics2D g, boolean destOverSource) {
		layout();
		Rectangle2D r = getRect();
		if (isBackgroundFillActive() && getBackgroundFill() != null) {
			g.setColor(getBackgroundFill());
			g.fill(r);
		}
		Paint text = getFill() != null ? getFill() : Color.black;
		Font font = getFont();
		Shape oldClip = g.getClip();
		g.clip(r);
		g.setPaint(text);

		VisualNetcastChannel channel = getChannel();
		String title = channel != null ? channel.getName() : null;
		if (title != null) {
			Font titleFont = font.deriveFont(Font.BOLD, font.getSize2D() * 1.3f);
			g.setFont(titleFont);
			FontMetrics fm = g.getFontMetrics();
			int y = (int) (r.getY() + (getTitleHeight() + fm.getAscent() - fm.getDescent()) / 2);
			g.drawString(title, (int) (r.getX() + MARGIN), y);
		}

		if (isSubscriptionLinksVisible()) {
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			double h = getLinksHeight();
			int y = (int) (r.getMaxY() - MARGIN - (h - fm.getAscent() + fm.getDescent()) / 2);
			String links = RSS_LINK + "   " + ITUNES_LINK;
			g.drawString(links, (int) (r.getX() + MARGIN), y);
		}
		g.setClip(oldClip);
	}

	// ---------------------------------------------------------------------
	// Publishing
	// ---------------------------------------------------------------------

	/**
	 * The address of a published resource: the channel's link followed by the resource name, or
	 * the resource name alone when the channel has no link.
	 */
	String getPublishedURL(String resourceName) {
		VisualNetcastChannel channel = getChannel();
		String link = channel != null ? channel.getNetcastLink() : null;
		if (link == null || link.trim().length() == 0)
			return resourceName;
		link = link.trim();
		if (!link.endsWith("/"))
			link = link + "/";
		return link + resourceName;
	}

	/**
	 * Writes the feed of this netcast.
	 * 
	 * @param episodeResources the published name of each episode's file, in the order of the
	 *            channel's episodes.
	 */
	public void writeFeed(OutputStream out, String[] episodeResources) throws IOException {
		PrintWriter w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		String[] urls = new String[episodeResources.length];
		for (int i = 0; i < urls.length; i++)
			urls[i] = episodeResources[i] == null ? null : getPublishedURL(episodeResources[i]);
		w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w.println("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" version=\"2.0\">");
		VisualNetcastChannel channel = getChannel();
		if (channel != null)
			channel.writeRSS(w, "\t", urls);
		w.println("</rss>");
		w.flush();
		if (w.checkError())
			throw new IOException("Unable to write the feed of \"" + getName() + "\"");
	}

	/**
	 * Publishes the episodes' files and the feed, and writes the player as a box at the
	 * netcast's place: the title, a link to each episode and the subscription links.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension canvasSize)
			throws IOException {
		final VisualNetcastChannel channel = getChannel();
		if (channel == null)
			return;
		VisualNetcastEpisode[] episodes = channel.getEpisodes();
		final String[] names = new String[episodes.length];
		for (int i = 0; i < episodes.length; i++) {
			File f = episodes[i].getFile();
			if (f != null)
				names[i] = rm.addUniqueResource(f.getName(), episodes[i].getFileWriter());
		}

		String feedName = channel.getName();
		if (feedName == null || feedName.length() == 0)
			feedName = "netcast";
		feedName = MiscIO.normalize(feedName, true);
		feedName = rm.addUniqueResource(feedName + ".xml", new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				writeFeed(out, names);
			}

			public boolean isComparable() {
				return false;
			}
		});

		Rectangle2D r = getBounds(true, true);
		VisualCanvas vc = getCanvas();
		Rectangle2D area = vc != null ? vc.getBounds() : new Rectangle2D.Double(0, 0, canvasSize.width, canvasSize.height);
		String ptop = HTMLUtils.formatDouble(r.getY() / area.getHeight() * 100);
		String pleft = HTMLUtils.formatDouble(r.getX() / area.getWidth() * 100);
		String pwidth = HTMLUtils.formatDouble(r.getWidth() / area.getWidth() * 100);
		String pheight = HTMLUtils.formatDouble(r.getHeight() / area.getHeight() * 100);

		Font font = getFont();
		double scale = canvasSize != null && area.getWidth() > 0 ? canvasSize.width / area.getWidth() : 1;
		StringBuffer css = new StringBuffer();
		css.append("position:absolute; top:").append(ptop).append("%; left:").append(pleft).append("%; width:").append(pwidth)
				.append("%; height:").append(pheight).append("%; overflow:auto;");
		css.append(" font-family:'").append(font.getFamily()).append("'; font-size:")
				.append(HTMLUtils.formatDouble(font.getSize2D() * scale)).append("px;");
		if (getFill() instanceof Color)
			css.append(" color:#").append(MiscAWT.RGBtoHex((Color) getFill())).append(";");
		if (isBackgroundFillActive() && getBackgroundFill() != null)
			css.append(" background-color:#").append(MiscAWT.RGBtoHex(getBackgroundFill())).append(";");

		String lf = "\r\n";
		String t = offset + "\t";
		writer.write(offset + "<div id=\"" + getID() + "\" style=\"" + css + "\">" + lf);
		String title = channel.getName();
		if (title != null)
			writer.write(t + "<div style=\"font-weight:bold; font-size:130%; margin:" + MARGIN + "px;\">" + HTMLUtils.encode(title)
					+ "</div>" + lf);
		writer.write(t + "<ul style=\"list-style:none; margin:" + MARGIN + "px; padding:0;\">" + lf);
		for (int i = 0; i < episodes.length; i++) {
			String name = episodes[i].getName();
			if (name == null)
				name = names[i];
			writer.write(t + "\t<li>");
			if (names[i] != null)
				writer.write("<a href=\"" + HTMLUtils.encode(names[i]) + "\">" + HTMLUtils.encode(name) + "</a>");
			else
				writer.write(HTMLUtils.encode(name));
			String date = episodes[i].getShortDate();
			if (date != null)
				writer.write(" <span style=\"font-size:80%;\">" + HTMLUtils.encode(date) + "</span>");
			String description = episodes[i].getDescription();
			if (description != null && description.length() > 0)
				writer.write("<br>" + HTMLUtils.encode(description));
			writer.write("</li>" + lf);
		}
		writer.write(t + "</ul>" + lf);
		if (isSubscriptionLinksVisible()) {
			String feedURL = getPublishedURL(feedName);
			writer.write(t + "<div style=\"margin:" + MARGIN + "px;\">");
			writer.write("<a href=\"" + HTMLUtils.encode(feedName) + "\">" + RSS_LINK + "</a>");
			if (feedURL.startsWith("http://") || feedURL.startsWith("https://")) {
				String itpc = "itpc://" + feedURL.substring(feedURL.indexOf("://") + 3);
				writer.write(" <a href=\"" + HTMLUtils.encode(itpc) + "\">" + ITUNES_LINK
						+ "</a>");
			}
			writer.write("</div>" + lf);
		}
		writer.write(offset + "</div>" + lf);
	}

	// ---------------------------------------------------------------------
	// DocumentNode
	// ---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "netcast";
	}

	/**
	 * Copies the place, the colors and the settings of another netcast, and the details and font
	 * of its channel; the episodes stay.
	 */
	public void assign(Object o) {
		VisualNetcast n = (VisualNetcast) o;
		assignMember(n, false);
		VisualNetcastChannel channel = getChannel();
		if (channel != null && n.getChannel() != null && channel != n.getChannel())
			channel.assign(n.getChannel());
		layout();
	}

	public DocumentNode cloneNode() {
		return new VisualNetcast(this);
	}
}
