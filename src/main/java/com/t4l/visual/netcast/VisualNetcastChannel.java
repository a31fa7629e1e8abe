package com.t4l.visual.netcast;

import com.t4l.UserCancelledException;
import com.t4l.awt.HasFont;
import com.t4l.html.HTMLUtils;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The channel of a netcast: the name, link, author and other details of the &lt;channel&gt; in
 * the feed, and the episodes as its children. The channel sits in the scroll pane of its
 * VisualNetcast, which gives it its area; the episodes are laid out in it as rows, one below the
 * other.
 */
public class VisualNetcastChannel extends VisualMember implements HasFont {

	public static final String AUTHOR_KEY = "author";
	public static final String COPYRIGHT_KEY = "copyright";
	public static final String DESCRIPTION_KEY = "description";
	public static final String NETCAST_IMAGE_KEY = "netcast image";
	public static final String LINK_KEY = "netcast link";
	public static final String EMAIL_KEY = "email";
	public static final String PUBDATE_KEY = "pubdate";
	public static final String FONT_KEY = "font";
	public static final String UNDERLINE_KEY = "underline";

	static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);

	/** The area its netcast gives the channel; the height follows the episodes. */
	private Rectangle2D area = new Rectangle2D.Float(0, 0, 0, 0);

	public VisualNetcastChannel() {
		super();
		String name = Strings.getDefaultStrings().get("netcastChannelEditor");
		setName(name != null ? name : "Netcast");
	}

	public VisualNetcastChannel(VisualNetcastChannel c) {
		super();
		assignMember(c, true);
		area = (Rectangle2D) c.area.clone();
	}

	/**
	 * Reads a "netcast_channel" with its episodes.
	 */
	public VisualNetcastChannel(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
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
				if (m instanceof VisualNetcastEpisode)
					add(m);
			}
		}
		setLocked(locked);
	}

	// ---------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------

	private String getString(String key) {
		Object obj = getValue(key);
		return obj == null ? null : obj.toString();
	}

	public String getAuthor() {
		return getString(AUTHOR_KEY);
	}

	public void setAuthor(String s) {
		setValue(AUTHOR_KEY, s);
	}

	public String getCopyright() {
		return getString(COPYRIGHT_KEY);
	}

	public void setCopyright(String s) {
		setValue(COPYRIGHT_KEY, s);
	}

	public String getDescription() {
		return getString(DESCRIPTION_KEY);
	}

	public void setDescription(String s) {
		setValue(DESCRIPTION_KEY, s);
	}

	/** The address of the channel's picture. */
	public String getNetcastImage() {
		return getString(NETCAST_IMAGE_KEY);
	}

	public void setNetcastImage(String s) {
		setValue(NETCAST_IMAGE_KEY, s);
	}

	/**
	 * The address the site is published at. Episode and feed addresses are made from it.
	 */
	public String getNetcastLink() {
		return getString(LINK_KEY);
	}

	public void setNetcastLink(String s) {
		setValue(LINK_KEY, s);
	}

	public String getEmail() {
		return getString(EMAIL_KEY);
	}

	public void setEmail(String s) {
		setValue(EMAIL_KEY, s);
	}

	public String getPubDate() {
		return getString(PUBDATE_KEY);
	}

	public void setPubDate(String s) {
		setValue(PUBDATE_KEY, s);
	}

	// ---------------------------------------------------------------------
	// Episodes
	// ---------------------------------------------------------------------

	public VisualNetcastEpisode[] getEpisodes() {
		Vector v = new Vector();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualNetcastEpisode)
				v.add(getChildAt(i));
		}
		return (VisualNetcastEpisode[]) v.toArray(new VisualNetcastEpisode[v.size()]);
	}

	/**
	 * The first selected episode, or null if none is selected.
	 */
	public VisualNetcastEpisode getSelectedEpisode() {
		for (int i = 0; i < getChildCount(); i++) {
			DocumentNode n = getChildAt(i);
			if (n instanceof VisualNetcastEpisode && n.isSelected())
				return (VisualNetcastEpisode) n;
		}
		return null;
	}

	/**
	 * The netcast this channel belongs to (through its scroll pane), or null.
	 */
	public VisualNetcast getNetcast() {
		DocumentNode n = getParent();
		while (n != null && !(n instanceof VisualNetcast))
			n = n.getParent();
		return (VisualNetcast) n;
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(DocumentNode n) {
		return n instanceof VisualNetcastEpisode;
	}

	/** The rows are laid out again when an episode comes in. */
	public void insert(DocumentNode child, int index) {
		super.insert(child, index);
		layout(area);
	}

	/** The rows are laid out again when an episode leaves. */
	public void remove(DocumentNode node) {
		super.remove(node);
		layout(area);
	}

	// ---------------------------------------------------------------------
	// Font
	// ---------------------------------------------------------------------

	public Font getFont() {
		Object obj = getValue(FONT_KEY);
		if (obj instanceof Font)
			return (Font) obj;
		return DEFAULT_FONT;
	}

	private void setFont(Font f) {
		setValue(FONT_KEY, f);
	}

	public void setFontName(String name) {
		Font f = getFont();
		setFont(new Font(name, f.getStyle(), f.getSize()).deriveFont(f.getSize2D()));
	}

	public void setFontSize(float size) {
		setFont(getFont().deriveFont(size));
	}

	public void setFontBold(boolean b) {
		Font f = getFont();
		int style = b ? (f.getStyle() | Font.BOLD) : (f.getStyle() & ~Font.BOLD);
		setFont(f.deriveFont(style));
	}

	public void setFontItalic(boolean b) {
		Font f = getFont();
		int style = b ? (f.getStyle() | Font.ITALIC) : (f.getStyle() & ~Font.ITALIC);
		setFont(f.deriveFont(style));
	}

	public void setFontUnderline(boolean b) {
		if (b != isFontUnderline())
			setValue(UNDERLINE_KEY, b ? Boolean.TRUE : Boolean.FALSE);
	}

	public boolean isFontUnderline() {
		Object obj = getValue(UNDERLINE_KEY);
		return obj instanceof Boolean && ((Boolean) obj).booleanValue();
	}

	public AttributeSet getAttributes() {
		Font f = getFont();
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setFontFamily(a, f.getFamily());
		StyleConstants.setFontSize(a, f.getSize());
		StyleConstants.setBold(a, f.isBold());
		StyleConstants.setItalic(a, f.isItalic());
		StyleConstants.setUnderline(a, isFontUnderline());
		return a;
	}

	/**
	 * Takes the family, size, bold, italic and underline that the set defines; the others stay.
	 */
	public void setAttributes(AttributeSet a) {
		Font f = getFont();
		String family = f.getFamily();
		float size = f.getSize2D();
		int style = f.getStyle();
		if (a.isDefined(StyleConstants.FontFamily))
			family = StyleConstants.getFontFamily(a);
		if (a.isDefined(StyleConstants.FontSize))
			size = StyleConstants.getFontSize(a);
		if (a.isDefined(StyleConstants.Bold))
			style = StyleConstants.isBold(a) ? (style | Font.BOLD) : (style & ~Font.BOLD);
		if (a.isDefined(StyleConstants.Italic))
			style = StyleConstants.isItalic(a) ? (style | Font.ITALIC) : (style & ~Font.ITALIC);
		setFont(new Font(family, style, (int) size).deriveFont(size));
		if (a.isDefined(StyleConstants.Underline))
			setFontUnderline(StyleConstants.isUnderline(a));
	}

	// ---------------------------------------------------------------------
	// Layout and painting
	// ---------------------------------------------------------------------

	/** The height of one episode row: the font size plus room above and below. */
	public double getRowHeight() {
		return Math.ceil(getFont().getSize2D() * 1.5) + 6;
	}

	/**
	 * Places the channel at the top left of the area, as wide as the area, and its episodes as
	 * rows from the top down.
	 */
	void layout(Rectangle2D r) {
		area = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), 0);
		double h = getRowHeight();
		VisualNetcastEpisode[] e = getEpisodes();
		for (int i = 0; i < e.length; i++) {
			e[i].setRowBounds(new Rectangle2D.Double(area.getX(), area.getY() + i * h, area.getWidth(), h));
		}
	}

	/**
	 * Lays the rows out in the viewport of the scroll pane, moved up by how far it is scrolled
	 * and leaving room for a vertical scroll bar.
	 */
	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
		double x = viewportBounds.getX(), y = viewportBounds.getY(), w = viewportBounds.getWidth();
		if (getParent() instanceof VisualScrollPane) {
			VisualScrollPane scroll = (VisualScrollPane) getParent();
			Point2D p = scroll.getPosition();
			x -= p.getX();
			y -= p.getY();
			if (scroll.isVerticalScrollBarVisible())
				w = Math.max(0, w - VisualScrollPane.SCROLL_BAR_WIDTH);
		}
		layout(new Rectangle2D.Double(x, y, w, viewportBounds.getHeight()));
	}

	/**
	 * The area of the rows; an empty channel keeps the height of one row.
	 */
	public Rectangle2D getBounds(boolean includeTransform, boolean includeStroke) {
		int rows = Math.max(1, getEpisodes().length);
		Rectangle2D r = new Rectangle2D.Double(area.getX(), area.getY(), area.getWidth(), rows * getRowHeight());
		if (includeTransform)
			return getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return getBounds(false, false);
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		dest.reset();
		dest.append(getBounds(false, false), false);
		return dest;
	}

	public void translateMember(double dx, double dy) {
		area.setFrame(area.getX() + dx, area.getY() + dy, area.getWidth(), area.getHeight());
		layout(area);
	}

	/**
	 * A thin line under each row; the episodes paint their own rows.
	 */
	public void paintMember(Graphics2D g, boolean destOverSource) {
		double h = getRowHeight();
		int n = getEpisodes().length;
		g.setColor(new Color(0, 0, 0, 40));
		for (int i = 1; i <= n; i++) {
			double y = area.getY() + i * h - 0.5;
			g.draw(new Line2D.Double(area.getX(), y, area.getMaxX(), y));
		}
	}

	// ---------------------------------------------------------------------
	// Feed
	// ---------------------------------------------------------------------

	/**
	 * Writes an element with escaped text; nothing is written for a null or empty value.
	 */
	static void writeElement(PrintWriter out, String offset, String tag, String value) {
		if (value == null || value.length() == 0)
			return;
		out.println(offset + "<" + tag + ">" + HTMLUtils.encode(value) + "</" + tag + ">");
	}

	/**
	 * Writes the &lt;channel&gt; element: the details of this channel, then an &lt;item&gt; for
	 * each episode.
	 * 
	 * @param episodeURLs the address of each episode's media file, in the order of getEpisodes().
	 */
	public void writeRSS(PrintWriter out, String offset, String[] episodeURLs) {
		out.println(offset + "<channel>");
		String t = offset + "\t";
		String name = getName();
		writeElement(out, t, "title", name);
		writeElement(out, t, "link", getNetcastLink());
		writeElement(out, t, "description", getDescription() != null ? getDescription() : name);
		writeElement(out, t, "copyright", getCopyright());
		writeElement(out, t, "managingEditor", getEmail());
		writeElement(out, t, "pubDate", getPubDate());
		writeElement(out, t, "itunes:author", getAuthor());
		writeElement(out, t, "itunes:summary", getDescription());
		String email = getEmail();
		if ((email != null && email.length() > 0) || getAuthor() != null) {
			out.println(t + "<itunes:owner>");
			writeElement(out, t + "\t", "itunes:name", getAuthor());
			writeElement(out, t + "\t", "itunes:email", email);
			out.println(t + "</itunes:owner>");
		}
		String image = getNetcastImage();
		if (image != null && image.length() > 0) {
			out.println(t + "<image>");
			writeElement(out, t + "\t", "url", image);
			writeElement(out, t + "\t", "title", name);
			writeElement(out, t + "\t", "link", getNetcastLink());
			out.println(t + "</image>");
			out.println(t + "<itunes:image href=\"" + HTMLUtils.encode(image) + "\"/>");
		}
		VisualNetcastEpisode[] e = getEpisodes();
		for (int i = 0; i < e.length; i++) {
			String url = (episodeURLs != null && i < episodeURLs.length) ? episodeURLs[i] : null;
			e[i].writeRSS(out, t, url);
		}
		out.println(offset + "</channel>");
	}

	// ---------------------------------------------------------------------
	// DocumentNode
	// ---------------------------------------------------------------------

	public String getXMLObjectType() {
		return "netcast_channel";
	}

	/**
	 * Copies the details and font of another channel; the episodes stay.
	 */
	public void assign(Object o) {
		VisualNetcastChannel c = (VisualNetcastChannel) o;
		assignMember(c, false);
		area = (Rectangle2D) c.area.clone();
	}

	public DocumentNode cloneNode() {
		return new VisualNetcastChannel(this);
	}
}
