package com.t4l.visual.animation;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The document of an animation: child 0 is the visual root, a VisualCanvasGroup whose canvases
 * are played in order, each for its own duration. Groups inside it (for example the rendered
 * frames of a transition) are played in place, one frame per canvas. The children after the
 * visual root are the audio tracks that play beside the frames.
 */
public class VisualTreeAnimation extends DocumentNode implements Animation {

	/**
	 * The size canvases are rendered at for playback. Frames sets it from the screen size when it
	 * starts.
	 */
	public static Dimension playbackImageSize = new Dimension(400, 300);

	/**
	 * The time scale (units per second) canvas durations are kept in.
	 */
	public static final int TIME_SCALE = 600;

	/**
	 * While true, the visual root cannot be removed and only audio tracks can be added.
	 */
	private boolean strictRules = true;

	/**
	 * Creates an empty animation: an empty visual root and the given number of empty audio tracks.
	 */
	public VisualTreeAnimation(int audioTrackCount) {
		super();
		insert(new VisualCanvasGroup(true), 0);
		for (int i = 0; i < audioTrackCount; i++) {
			add(new AudioTrack());
		}
	}

	/**
	 * Reads an animation ("movie") document. A "chapter" child becomes the visual root; every
	 * other child is an audio track.
	 */
	public VisualTreeAnimation(XMLTag tag, Hashtable resources, FeedbackMonitor fm) {
		super();
		loadKeys(tag, resources);
		// The tracks are held back until the visual root is in place, so it stays child 0.
		VisualCanvasGroup root = null;
		Vector tracks = new Vector();
		for (int i = 0; i < tag.getTagCount(); i++) {
			if (fm != null && fm.isCancelled())
				throw new UserCancelledException();
			XMLTag child = tag.getTag(i);
			if (!child.getName().equalsIgnoreCase("child"))
				continue;
			XMLTag type = child.getTag("type");
			if (type == null)
				continue;
			if (type.getValue().trim().equalsIgnoreCase("chapter")) {
				if (root == null)
					root = new VisualCanvasGroup(child, resources, null, false, fm, null);
			} else {
				tracks.add(new AudioTrack(child, resources, fm));
			}
		}
		if (root == null)
			root = new VisualCanvasGroup(true);
		insert(root, 0);
		for (int i = 0; i < tracks.size(); i++) {
			add((DocumentNode) tracks.get(i));
		}
	}

	/**
	 * Copies the other animation into this one. The visual root of this animation stays the same
	 * object and takes on the contents of the other root; the audio tracks are replaced.
	 * 
	 * @param cloneChildren if true, copies of the other animation's tracks are added and the
	 *            other animation is left unchanged; otherwise its tracks are moved here.
	 */
	public void assign(VisualTreeAnimation a, boolean cloneChildren) {
		if (a == this)
			return;
		assignValues(a, true);

		VisualCanvasGroup root = getVisualRoot();
		VisualCanvasGroup otherRoot = a.getVisualRoot();
		if (root == null) {
			root = new VisualCanvasGroup(true);
			insert(root, 0);
		}
		if (otherRoot != null) {
			root.assign(otherRoot, cloneChildren);
		}

		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) instanceof AudioTrack)
				remove(i);
		}
		AudioTrack[] tracks = a.getAudioTracks();
		for (int i = 0; i < tracks.length; i++) {
			if (cloneChildren) {
				add(tracks[i].cloneNode());
			} else {
				tracks[i].removeFromParent();
				add(tracks[i]);
			}
		}
	}

	/**
	 * With strict rules (the default) the visual root cannot leave this animation. Turn them off
	 * to move the root into another animation.
	 */
	public void setStrictRules(boolean b) {
		strictRules = b;
	}

	public boolean isStrictRules() {
		return strictRules;
	}

	public boolean canAcceptChild(DocumentNode node) {
		if (node instanceof AudioTrack)
			return true;
		if (node instanceof VisualCanvasGroup)
			return !strictRules || getVisualRoot() == null;
		return false;
	}

	public void remove(DocumentNode node) {
		if (strictRules && node != null && node == getVisualRoot())
			throw new IllegalArgumentException("The visual root cannot be removed from an animation while its strict rules are on.");
		super.remove(node);
	}

	/**
	 * The group of canvases this animation plays.
	 */
	public VisualCanvasGroup getVisualRoot() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof VisualCanvasGroup)
				return (VisualCanvasGroup) getChildAt(i);
		}
		return null;
	}

	/**
	 * The frames of this animation: every canvas of the visual root in play order, with the
	 * canvases of nested groups in their place.
	 */
	public VisualCanvas[] getFrames() {
		Vector v = new Vector();
		VisualCanvasGroup root = getVisualRoot();
		if (root != null)
			collectCanvases(root, v);
		return (VisualCanvas[]) v.toArray(new VisualCanvas[v.size()]);
	}

	private static void collectCanvases(DocumentNode node, Vector v) {
		for (int i = 0; i < node.getChildCount(); i++) {
			DocumentNode n = node.getChildAt(i);
			if (n instanceof VisualCanvas) {
				v.add(n);
			} else if (n instanceof VisualCanvasGroup) {
				collectCanvases(n, v);
			}
		}
	}

	public AudioTrack[] getAudioTracks() {
		Vector v = new Vector();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AudioTrack)
				v.add(getChildAt(i));
		}
		return (AudioTrack[]) v.toArray(new AudioTrack[v.size()]);
	}

	// ---------------------------------------------------------------------
	// Animation
	// ---------------------------------------------------------------------

	public int getWidth() {
		VisualCanvasGroup root = getVisualRoot();
		return root == null ? 0 : root.getWidth();
	}

	public int getHeight() {
		VisualCanvasGroup root = getVisualRoot();
		return root == null ? 0 : root.getHeight();
	}

	public int getFrameCount() {
		return getFrames().length;
	}

	/**
	 * The length of a frame in units of the time scale. The frame boundaries are rounded, not the
	 * lengths, so the lengths always add up to the rounded length of the whole animation.
	 */
	public int getFrameLength(int frame, int timescale) {
		VisualCanvas[] frames = getFrames();
		if (frame < 0 || frame >= frames.length)
			throw new IndexOutOfBoundsException("There is no frame " + frame + " in an animation of " + frames.length + " frames.");
		double start = 0;
		for (int i = 0; i < frame; i++) {
			start += frames[i].getDuration();
		}
		double end = start + frames[frame].getDuration();
		return (int) Math.round(end * timescale) - (int) Math.round(start * timescale);
	}

	/**
	 * Paints a frame scaled to the size of this animation. The canvas is cached again afterwards
	 * if it was cached before.
	 */
	public Rectangle[] paint(Graphics2D g, int frame) {
		VisualCanvas[] frames = getFrames();
		int w = getWidth();
		int h = getHeight();
		if (frame < 0 || frame >= frames.length)
			throw new IndexOutOfBoundsException("There is no frame " + frame + " in an animation of " + frames.length + " frames.");
		VisualCanvas vc = frames[frame];
		boolean wasCached = vc.isCached();

		Graphics2D g2 = (Graphics2D) g.create();
		if (vc.getWidth() > 0 && vc.getHeight() > 0)
			g2.scale((double) w / (double) vc.getWidth(), (double) h / (double) vc.getHeight());
		vc.paint(g2, true);
		g2.dispose();

		if (wasCached)
			vc.cache();
		return new Rectangle[] { new Rectangle(0, 0, w, h) };
	}

	public int getAudioTrackCount() {
		return getAudioTracks().length;
	}

	public AudioTrack getAudioTrack(int index) {
		return getAudioTracks()[index];
	}

	/**
	 * The files of every audio entry, each file once.
	 */
	public File[] getAudioFiles() {
		Vector v = new Vector();
		AudioTrack[] tracks = getAudioTracks();
		for (int i = 0; i < tracks.length; i++) {
			for (int j = 0; j < tracks[i].getAudioEntryCount(); j++) {
				AudioEntry e = tracks[i].getAudioEntry(j);
				File f = e.getFile();
				if (f != null && !v.contains(f))
					v.add(f);
			}
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	/**
	 * The length in seconds: the sum of the frame durations.
	 */
	public double getLength() {
		VisualCanvas[] frames = getFrames();
		double d = 0;
		for (int i = 0; i < frames.length; i++) {
			d += frames[i].getDuration();
		}
		return d;
	}

	public int getPreferredTimeScale() {
		return TIME_SCALE;
	}

	/**
	 * The frame rate follows the canvas durations, so it cannot be set.
	 */
	public boolean canAdjustFps() {
		return false;
	}

	public void setFps(int fps) {
		throw new UnsupportedOperationException("The frame rate of a VisualTreeAnimation follows the canvas durations.");
	}

	/**
	 * A frame needs alpha unless its canvas has an active, (nearly) opaque color fill.
	 */
	public boolean isFrameAlphaEnabled(int frame) {
		VisualCanvas vc = getFrames()[frame];
		if (!vc.isFillActive())
			return true;
		Paint fill = vc.getFill();
		if (fill instanceof Color && ((Color) fill).getAlpha() > 250)
			return false;
		return true;
	}

	// ---------------------------------------------------------------------
	// DocumentNode
	// ---------------------------------------------------------------------

	public DocumentNode cloneNode() {
		VisualTreeAnimation a = new VisualTreeAnimation(0);
		a.assign(this, true);
		a.setStrictRules(strictRules);
		return a;
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public String getXMLObjectType() {
		return "movie";
	}
}
