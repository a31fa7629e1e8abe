package com.t4l.visual.animation;

import com.t4l.UserCancelledException;
import com.t4l.awt.Repaintable;
import com.t4l.gif.Gif;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * A member that plays a moving picture on a page: an animated GIF, or a movie. Its placement is
 * the rectangle in BOUNDS_KEY (before the member transform). It can loop, show playback controls
 * and start by itself when the page is shown; at least one of the last two is always on.
 * <p>
 * On a published page the file is embedded with the same settings.
 */
public abstract class VisualAnimationMember extends VisualMember {

	public static final String BOUNDS_KEY = "bounds";

	/** The file that is played (a java.io.File). */
	public static final String SOURCE_FILE_KEY = "src_file";

	public static final String LOOPING_KEY = "looping";

	public static final String CONTROLS_KEY = "controls";

	public static final String AUTOPLAY_KEY = "autoplay";

	/** Transient key of the Repaintable that is told when a new frame shows. */
	protected static final String REPAINTABLE_KEY = "animation repaintable";

	/**
	 * The suffixes of the movie files an animation member holds. Animated GIFs are accepted as
	 * well, by their content.
	 */
	static final String[] MOVIE_SUFFIXES = new String[] { "mov", "avi", "mpg", "mpeg", "mp4", "m4v", "wmv", "asf" };

	/**
	 * The files an animation member can be made from.
	 */
	public static final SuffixFileFilter FILE_FILTER = new SuffixFileFilter(new String[] { "gif", "mov", "avi", "mpg", "mpeg", "mp4", "m4v", "wmv", "asf" });

	protected VisualAnimationMember() {
		super();
	}

	/**
	 * True for an animated GIF and for a movie file.
	 */
	public static boolean supportsFile(File file) {
		if (file == null || file.isDirectory())
			return false;
		String type = MiscIO.getSuffix(file.getName(), true);
		if (type.equals("gif"))
			return Gif.isAnimatedGif(file);
		return isMovieType(type);
	}

	/**
	 * True for the movie types. A GIF is not accepted by type alone, since only an animated GIF
	 * becomes an animation.
	 */
	public static boolean supportsReadingFileType(String type) {
		if (type == null)
			return false;
		return isMovieType(type.toLowerCase());
	}

	static boolean isMovieType(String type) {
		for (int i = 0; i < MOVIE_SUFFIXES.length; i++) {
			if (MOVIE_SUFFIXES[i].equals(type))
				return true;
		}
		return false;
	}

	/**
	 * Makes the member for a file: an animated GIF plays here; any other supported file is kept
	 * as a member that cannot play here but is still placed and published. The monitor, if any,
	 * is finished once the member is made.
	 * 
	 * @return null if the file is not supported.
	 */
	public static VisualMember createMember(File file, Repaintable repaintable, FeedbackMonitor fm) throws IOException {
		if (fm != null && fm.isCancelled())
			throw new UserCancelledException();
		if (!supportsFile(file))
			return null;
		VisualAnimationMember m;
		if (MiscIO.getSuffix(file.getName(), true).equals("gif")) {
			m = new VisualGIFAnimationMember(file);
		} else {
			m = new VisualBrokenAnimationMember(file);
		}
		m.setName(MiscIO.getFileNameWithoutSuffix(file));
		m.setRepaintable(repaintable);
		if (fm != null)
			fm.finish();
		return m;
	}

	/**
	 * Downloads the URL to a temporary file and makes the member for it.
	 */
	public static VisualMember createMember(AuthenticatingURL url, Repaintable repaintable, FeedbackMonitor fm) throws Exception {
		File file = MiscIO.downloadURLToTempFile(url, fm);
		if (fm != null && fm.isCancelled())
			throw new UserCancelledException();
		VisualMember m = createMember(file, repaintable, fm);
		if (m == null && supportsReadingFileType(MiscIO.getFileType(url, true))) {
			m = new VisualBrokenAnimationMember(file);
			m.setName(MiscIO.getFileNameWithoutSuffix(file));
		}
		return m;
	}

	/**
	 * Reads an "animation" member. The "file" key names the resource that holds the played file.
	 */
	public static VisualMember read(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		if (fm != null && fm.isCancelled())
			throw new UserCancelledException();
		// The keys are read once to find the file, and then again into the member that plays it.
		VisualBrokenAnimationMember probe = new VisualBrokenAnimationMember();
		probe.loadKeys(tag, resources);
		File file = resolveFile(probe.getValue("file"), resources);
		if (file == null)
			file = (File) probe.getValue(SOURCE_FILE_KEY);

		VisualAnimationMember m;
		if (file != null && file.exists() && MiscIO.getSuffix(file.getName(), true).equals("gif")
				&& Gif.isAnimatedGif(file)) {
			m = new VisualGIFAnimationMember();
		} else {
			m = new VisualBrokenAnimationMember();
		}
		m.loadKeys(tag, resources);
		boolean locked = m.isLocked();
		m.setLocked(false);
		m.setValue("file", null);
		m.setValue(SOURCE_FILE_KEY, file);
		m.setLocked(locked);
		return m;
	}

	private static File resolveFile(Object resourceName, Hashtable resources) {
		if (resourceName == null || resources == null)
			return null;
		Object obj = resources.get(resourceName);
		if (obj instanceof URL)
			return MiscFile.getFile((URL) obj);
		if (obj instanceof AuthenticatingURL)
			return MiscFile.getFile((AuthenticatingURL) obj);
		if (obj instanceof File)
			return (File) obj;
		if (obj instanceof String)
			return new File((String) obj);
		return null;
	}

	// ---------------------------------------------------------------------
	// Settings
	// ---------------------------------------------------------------------

	public File getFile() {
		return (File) getValue(SOURCE_FILE_KEY);
	}

	protected void setFile(File file) {
		setValue(SOURCE_FILE_KEY, file);
	}

	private boolean getFlag(String key, boolean defaultValue) {
		Object obj = getValue(key);
		if (obj instanceof Boolean)
			return ((Boolean) obj).booleanValue();
		if (obj != null)
			return obj.toString().equalsIgnoreCase("true");
		return defaultValue;
	}

	/** Looping is on unless it was turned off. */
	public boolean isLooping() {
		return getFlag(LOOPING_KEY, true);
	}

	/** Controls are shown unless they were turned off. */
	public boolean isShowingControls() {
		return getFlag(CONTROLS_KEY, true);
	}

	/** Autoplay is on unless it was turned off. */
	public boolean isAutoplay() {
		return getFlag(AUTOPLAY_KEY, true);
	}

	// ---------------------------------------------------------------------
	// Playback
	// ---------------------------------------------------------------------

	public void setRepaintable(Repaintable r) {
		setTransientValue(REPAINTABLE_KEY, r, true);
	}

	public Repaintable getRepaintable() {
		return (Repaintable) getTransientValue(REPAINTABLE_KEY);
	}

	/** Starts playing, or resumes after pause(). */
	public abstract void start();

	/** Stops playing and returns to the first frame. */
	public abstract void stop();

	/** Stops playing and keeps the current frame. */
	public abstract void pause();

	/** Asks the repaintable, if any, to paint this member again. */
	protected void repaintMember() {
		Repaintable r = getRepaintable();
		if (r != null)
			r.repaint(this);
	}

	// ---------------------------------------------------------------------
	// Geometry
	// ---------------------------------------------------------------------

	protected Rectangle2D getRect() {
		Shape s = (Shape) getValue(BOUNDS_KEY);
		if (s == null)
			return new Rectangle2D.Float(0, 0, 0, 0);
		return s.getBounds2D();
	}

	protected void setRect(Rectangle2D r) {
		setValue(BOUNDS_KEY, new Rectangle2D.Float((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight()));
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
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public String getXMLObjectType() {
		return "animation";
	}

	/**
	 * Copies the placement, the file and the settings of another animation member. Playback state
	 * is not shared.
	 */
	public void assign(Object o) {
		VisualAnimationMember a = (VisualAnimationMember) o;
		assignMember(a, false);
		boolean locked = isLocked();
		setLocked(false);
		setRect(a.getRect());
		setFile(a.getFile());
		setValue(LOOPING_KEY, a.getValue(LOOPING_KEY));
		setValue(CONTROLS_KEY, a.getValue(CONTROLS_KEY));
		setValue(AUTOPLAY_KEY, a.getValue(AUTOPLAY_KEY));
		setRepaintable(a.getRepaintable());
		setLocked(locked);
	}

	// ---------------------------------------------------------------------
	// Output
	// ---------------------------------------------------------------------

	/** Writes the played file into a resource. */
	protected ResourceWriter getFileWriter() {
		return new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				File f = getFile();
				if (f == null || !f.exists())
					throw new IOException("Missing animation file: \"" + f + "\"");
				MiscIO.writeFileToOutputStream(f, out);
			}

			public boolean isComparable() {
				return true;
			}
		};
	}

	/**
	 * The played file is stored as a resource; the "file" key names it while the keys are written.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		File f = getFile();
		boolean locked = isLocked();
		setLocked(false);
		if (f != null) {
			String name = rm.addUniqueResource(f.getName(), getFileWriter());
			setValue("file", name);
		}
		setLocked(locked);

		super.outputXML(out, offset, rm);

		setLocked(false);
		setValue("file", null);
		setLocked(locked);
	}

	/**
	 * Embeds the played file at the member's place on the page, with its loop, controls and
	 * autoplay settings.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension canvasSize)
			throws IOException {
		File f = getFile();
		if (f == null)
			return;
		String src = rm.addUniqueResource(f.getName(), getFileWriter());

		Rectangle2D r = getBounds(true, true);
		VisualCanvas vc = getCanvas();
		Rectangle2D area = vc != null ? vc.getBounds() : new Rectangle2D.Double(0, 0, canvasSize.width, canvasSize.height);
		String ptop = HTMLUtils.formatDouble(r.getY() / area.getHeight() * 100);
		String pleft = HTMLUtils.formatDouble(r.getX() / area.getWidth() * 100);
		String pwidth = HTMLUtils.formatDouble(r.getWidth() / area.getWidth() * 100);
		String pheight = HTMLUtils.formatDouble(r.getHeight() / area.getHeight() * 100);

		String name = getName();
		if (name == null)
			name = f.getName();
		String alt = HTMLUtils.encode(name);
		String lf = "\r\n";

		writer.write(offset + "<div id=\"" + getID() + "\" style=\"position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:"
				+ pwidth + "%; height:" + pheight + "%;\">" + lf);
		if (MiscIO.getSuffix(f.getName(), true).equals("gif")) {
			String anchor = HTMLUtils.formatLinking(getLink(), getLinkType(), rm);
			writer.write(offset + "\t" + (anchor != null ? anchor : "") + "<img src=\"" + src + "\" alt=\"" + alt
					+ "\" style=\"width:100%;height:100%;\" border=\"0\">" + (anchor != null ? "</a>" : "") + lf);
		} else {
			String loop = isLooping() ? "true" : "false";
			String controls = isShowingControls() ? "true" : "false";
			String autoplay = isAutoplay() ? "true" : "false";
			writer.write(offset + "\t<object data=\"" + src + "\" width=\"100%\" height=\"100%\" title=\"" + alt + "\">" + lf);
			writer.write(offset + "\t\t<param name=\"src\" value=\"" + src + "\">" + lf);
			writer.write(offset + "\t\t<param name=\"autoplay\" value=\"" + autoplay + "\">" + lf);
			writer.write(offset + "\t\t<param name=\"autostart\" value=\"" + autoplay + "\">" + lf);
			writer.write(offset + "\t\t<param name=\"controller\" value=\"" + controls + "\">" + lf);
			writer.write(offset + "\t\t<param name=\"loop\" value=\"" + loop + "\">" + lf);
			writer.write(offset + "\t\t<embed src=\"" + src + "\" width=\"100%\" height=\"100%\" autoplay=\"" + autoplay + "\" autostart=\""
					+ autoplay + "\" controller=\"" + controls + "\" loop=\"" + loop + "\"></embed>" + lf);
			writer.write(offset + "\t</object>" + lf);
		}
		writer.write(offset + "</div>" + lf);
	}

	// ---------------------------------------------------------------------
	// Serialization
	// ---------------------------------------------------------------------

	/** The placement, the file and the settings are all keys, so the member data holds them. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
