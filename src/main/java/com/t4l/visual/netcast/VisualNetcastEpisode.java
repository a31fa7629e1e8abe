package com.t4l.visual.netcast;

import com.t4l.UserCancelledException;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * One episode of a netcast: a media file (audio, video or a document) with the name, author,
 * description and dates that its &lt;item&gt; in the feed carries. Episodes are the rows of a
 * VisualNetcastChannel, which places them.
 */
public class VisualNetcastEpisode extends VisualMember {

	/** The media file of the episode (a java.io.File). */
	public static final String FILE_KEY = "episode file";

	public static final String AUTHOR_KEY = "author";
	public static final String COPYRIGHT_KEY = "copyright";
	public static final String DESCRIPTION_KEY = "description";
	public static final String EMAIL_KEY = "email";
	public static final String LINK_KEY = "netcast link";
	public static final String PUBDATE_KEY = "pubdate";

	/** The date form of RSS (RFC 822), for example "Tue, 10 Jun 2003 04:00:00 GMT". */
	static final String RSS_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/** The rectangle the channel gave this episode, in the netcast's coordinates. */
	private Rectangle2D rowBounds = new Rectangle2D.Float(0, 0, 0, 0);

	protected VisualNetcastEpisode() {
		super();
	}

	/**
	 * An episode for a media file. It is named after the file and dated now.
	 */
	public VisualNetcastEpisode(File file) {
		super();
		if (file == null || !file.exists())
			throw new IllegalArgumentException("The episode file does not exist: " + file);
		setValue(FILE_KEY, file);
		setName(MiscIO.getFileNameWithoutSuffix(file));
		setPubDate(formatDate(new Date()));
	}

	public VisualNetcastEpisode(VisualNetcastEpisode e) {
		super();
		assign(e);
	}

	/**
	 * Reads a "netcast_episode". The "file" key names the resource holding the media file.
	 */
	public VisualNetcastEpisode(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		super();
		if (fm != null && fm.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
		boolean locked = isLocked();
		setLocked(false);
		Object resourceName = getValue("file");
		setValue("file", null);
		if (resourceName != null && resources != null) {
			Object obj = resources.get(resourceName);
			File file = null;
			if (obj instanceof URL)
				file = MiscFile.getFile((URL) obj);
			else if (obj instanceof AuthenticatingURL)
				file = MiscFile.getFile((AuthenticatingURL) obj);
			else if (obj instanceof File)
				file = (File) obj;
			if (file != null)
				setValue(FILE_KEY, file);
		}
		setLocked(locked);
	}

	static String formatDate(Date d) {
		return new SimpleDateFormat(RSS_DATE_FORMAT, Locale.US).format(d);
	}

	// ---------------------------------------------------------------------
	// Properties
	// ---------------------------------------------------------------------

	public File getFile() {
		return (File) getValue(FILE_KEY);
	}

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

	public String getEmail() {
		return getString(EMAIL_KEY);
	}

	public void setEmail(String s) {
		setValue(EMAIL_KEY, s);
	}

	public String getNetcastLink() {
		return getString(LINK_KEY);
	}

	public void setNetcastLink(String s) {
		setValue(LINK_KEY, s);
	}

	public String getPubDate() {
		return getString(PUBDATE_KEY);
	}

	public void setPubDate(String s) {
		setValue(PUBDATE_KEY, s);
	}

	/**
	 * The channel this episode is a row of, or null.
	 */
	public VisualNetcastChannel getChannel() {
		DocumentNode p = getParent();
		if (p instanceof VisualNetcastChannel)
			return (VisualNetcastChannel) p;
		return null;
	}

	// ---------------------------------------------------------------------
	// Feed
	// ---------------------------------------------------------------------

	/**
	 * Writes the &lt;item&gt; of this episode. The enclosure points at the published media file.
	 * 
	 * @param url the address of the media file on the site.
	 */
	public void writeRSS(PrintWriter out, String offset, String url) {
		String name = getName();
		out.println(offset + "<item>");
		VisualNetcastChannel.writeElement(out, offset + "\t", "title", name);
		VisualNetcastChannel.writeElement(out, offset + "\t", "description", getDescription());
		VisualNetcastChannel.writeElement(out, offset + "\t", "author", getEmail());
		VisualNetcastChannel.writeElement(out, offset + "\t", "itunes:author", getAuthor());
		VisualNetcastChannel.writeElement(out, offset + "\t", "link", getNetcastLink());
		VisualNetcastChannel.writeElement(out, offset + "\t", "pubDate", getPubDate());
		VisualNetcastChannel.writeElement(out, offset + "\t", "copyright", getCopyright());
		File f = getFile();
		if (url != null && f != null) {
			out.println(offset + "\t<enclosure url=\"" + HTMLUtils.encode(url) + "\" length=\"" + f.length() + "\" type=\""
					+ MimeTypes.getMimeType(f) + "\"/>");
			out.println(offset + "\t<guid>" + HTMLUtils.encode(url) + "</guid>");
		}
		out.println(offset + "</item>");
	}

	/** Copies the media file into a published resource. */
	ResourceWriter getFileWriter() {
		return new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				File f = getFile();
				if (f == null || !f.exists())
					throw new IOException("Missing episode file: \"" + f + "\"");
				MiscIO.writeFileToOutputStream(f, out);
			}

			public boolean isComparable() {
				return true;
			}
		};
	}

	/**
	 * The media file is stored as a resource; the "file" key names it while the keys are written.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		File f = getFile();
		boolean locked = isLocked();
		setLocked(false);
		if (f != null)
			setValue("file", rm.addUniqueResource(f.getName(), getFileWriter()));
		setLocked(locked);

		super.outputXML(out, offset, rm);

		setLocked(false);
		setValue("file", null);
		setLocked(locked);
	}

	// ---------------------------------------------------------------------
	// Geometry and painting
	// ---------------------------------------------------------------------

	void setRowBounds(Rectangle2D r) {
		rowBounds = (Rectangle2D) r.clone();
	}

	public Rectangle2D getBounds(boolean includeTransform, boolean includeStroke) {
		Rectangle2D r = (Rectangle2D) rowBounds.clone();
		if (includeTransform)
			return getTransform().createTransformedShape(r).getBounds2D();
		return r;
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return (Rectangle2D) rowBounds.clone();
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		dest.reset();
		dest.append(rowBounds, false);
		return dest;
	}

	/** Moves the row; the channel places it again at its next layout. */
	public void translateMember(double dx, double dy) {
		rowBounds.setFrame(rowBounds.getX() + dx, rowBounds.getY() + dy, rowBounds.getWidth(), rowBounds.getHeight());
	}

	/**
	 * The name on the left and the date on the right, in the channel's font and the netcast's
	 * text color; a selected episode is highlighted.
	 */
	public void paintMember(Graphics2D g, boolean destOverSource) {
		Rectangle2D r = rowBounds;
		if (r.getWidth() <= 0 || r.getHeight() <= 0)
			return;
		VisualNetcastChannel channel = getChannel();
		Font font = channel != null ? channel.getFont() : VisualNetcastChannel.DEFAULT_FONT;
		Paint text = Color.black;
		VisualNetcast netcast = channel != null ? channel.getNetcast() : null;
		if (netcast != null && netcast.getFill() != null)
			text = netcast.getFill();

		Shape oldClip = g.getClip();
		g.clip(r);
		if (isSelected()) {
			g.setColor(new Color(0x3875d7));
			g.fill(r);
			text = Color.white;
		}
		g.setFont(font);
		g.setPaint(text);
		FontMetrics fm = g.getFontMetrics();
		int y = (int) (r.getY() + (r.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
		String date = getShortDate();
		int dateWidth = 0;
		if (date != null) {
			dateWidth = fm.stringWidth(date);
			g.drawString(date, (int) (r.getMaxX() - dateWidth - 4), y);
		}
		String name = getName();
		if (name != null) {
			Shape nameClip = g.getClip();
			g.clip(new Rectangle2D.Double(r.getX(), r.getY(), Math.max(0, r.getWidth() - dateWidth - 12), r.getHeight()));
			g.drawString(name, (int) (r.getX() + 4), y);
			g.setClip(nameClip);
		}
		g.setClip(oldClip);
	}

	/**
	 * The day of the publication date, for example "10 Jun 2003", or the stored text as it is
	 * when it is not an RSS date.
	 */
	String getShortDate() {
		String s = getPubDate();
		if (s == null || s.length() == 0)
			return null;
		try {
			Date d = new SimpleDateFormat(RSS_DATE_FORMAT, Locale.US).parse(s);
			return new SimpleDateFormat("d MMM yyyy", Locale.US).format(d);
		} catch (Exception e) {
			return s;
		}
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public String getXMLObjectType() {
		return "netcast_episode";
	}

	public void assign(Object o) {
		VisualNetcastEpisode e = (VisualNetcastEpisode) o;
		assignMember(e, false);
		rowBounds = (Rectangle2D) e.rowBounds.clone();
	}

	public DocumentNode cloneNode() {
		return new VisualNetcastEpisode(this);
	}
}
