/*
 * Lays out, paints and handles input for a JTimeline. A geometry layer maps times to x and track
 * indices to rows, and all painting and hit-testing goes through it; painting draws row
 * backgrounds, the time selection band, entries, a drag preview, the ruler and the time marker in
 * that order. The inner Listener keeps the state of one gesture from press through drag to release
 * in its fields, and paint() reads that state to draw the preview. The scale depends on the
 * visible width, so changes of zoom, track count, limiting track or inversion trigger relayout.
 * installUI adds the listeners and uninstallUI removes the same ones.
 */
package com.t4l.swing.timeline;

import com.t4l.doc.SelectionModel;
import com.t4l.swing.JTimeline;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.plaf.ComponentUI;

/**
 * Paints a JTimeline and handles its mouse and keys.
 * <P>
 * Across the top runs a ruler of seconds (the thumb area), with the selected time marked; under
 * it each track is a row, and each entry a box from its start time to its end. Time runs left to
 * right at getPixelsPerSecond(): at zoom 0 the whole timeline fits the visible width, and zoom 1
 * shows MAX_PIXELS_PER_SECOND.
 * <P>
 * A click sets the selected time (snapped to frames) and selects the entry under the mouse. On a
 * mutable track, entries can be dragged in time and to other tracks, or resized by their right
 * edge.
 */
public class BasicTimelineUI extends ComponentUI {

	/**
	 * The finest scale zoom reaches; getPixelsPerSecond never goes above it unless the whole
	 * duration already fits at a finer scale.
	 */
	public static final double MAX_PIXELS_PER_SECOND = 200;

	protected JTimeline timeline;
	protected SelectionModel selectionModel;

	/**
	 * Height of the ruler across the top; track rows start below it.
	 */
	protected int thumbHeight = 18;
	protected int trackHeight = 34;
	/** Space before time 0 and after the end. */
	protected int margin = 6;
	/** How close to an entry's right edge a press resizes it. */
	protected int resizeZone = 5;

	protected Color background = Color.white;
	protected Color trackColor = new Color(244, 244, 244);
	/**
	 * Fill for the row of the track whose index getLimitingTrackIndex returns.
	 */
	protected Color limitingTrackColor = new Color(232, 238, 248);
	protected Color entryFill = new Color(190, 214, 245);
	protected Color entryBorder = new Color(90, 120, 170);
	protected Color selectedEntryFill = new Color(120, 165, 230);
	protected Color selectedEntryBorder = new Color(20, 50, 120);
	protected Color timeColor = Color.red;
	protected Color timeSelectionColor = new Color(255, 200, 0, 80);

	/**
	 * Besides the mouse handling, this object holds the drag state that paint() reads.
	 */
	private Listener listener = new Listener();

	public BasicTimelineUI(JTimeline timeline, SelectionModel selectionModel) {
		this.timeline = timeline;
		this.selectionModel = selectionModel;
	}

	public void installUI(JComponent c) {
		c.addMouseListener(listener);
		c.addMouseMotionListener(listener);
		c.addKeyListener(keyListener);
		c.addPropertyChangeListener(propertyListener);
		c.setOpaque(true);
	}

	public void uninstallUI(JComponent c) {
		c.removeMouseListener(listener);
		c.removeMouseMotionListener(listener);
		c.removeKeyListener(keyListener);
		c.removePropertyChangeListener(propertyListener);
	}

	/**
	 * Every property change repaints; only changes that alter the scale or the number or order of
	 * rows also relayout, because getPreferredSize depends on them.
	 */
	private PropertyChangeListener propertyListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			String s = e.getPropertyName();
			if (JTimeline.ZOOM_PROPERTY.equals(s) || JTimeline.TRACK_COUNT_PROPERTY.equals(s)
					|| JTimeline.LIMITING_TRACK_PROPERTY.equals(s) || JTimeline.INVERTED_TRACKS_PROPERTY.equals(s)) {
				timeline.revalidate();
			}
			timeline.repaint();
		}
	};

	private KeyListener keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			// An arrow press moves one frame, or 0.1 s without a frame rate, and Shift moves ten
			// times as far: at 25 fps a step is 0.04 s, with Shift 0.4 s. The new time is kept
			// between 0 and the duration.
			double step = timeline.getFPS() > 0 ? 1.0 / timeline.getFPS() : .1;
			if (e.isShiftDown()) step *= 10;
			if (e.getKeyCode() == KeyEvent.VK_LEFT) {
				timeline.setSelectedTime(Math.max(0, timeline.getSelectedTime() - step));
				e.consume();
			} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
				timeline.setSelectedTime(Math.min(timeline.getDuration(), timeline.getSelectedTime() + step));
				e.consume();
			}
		}
	};

	/** Lays the timeline out again after its times or tracks changed. */
	public void notifyTimeChanged() {
		timeline.revalidate();
		timeline.repaint();
	}

	public int getThumbHeight() {
		return thumbHeight;
	}

	public int getTrackHeight() {
		return trackHeight;
	}

	//------------------------- geometry -------------------------

	private int getVisibleWidth() {
		Component parent = timeline.getParent();
		// Inside a scroll pane the viewport's width is used rather than the timeline's own, so
		// zoom 0 fits the duration to what is on screen, not to the preferred width derived from
		// it.
		if (parent instanceof JViewport) return ((JViewport)parent).getExtentSize().width;
		return timeline.getWidth();
	}

	/** How many pixels a second takes at the present zoom. */
	public double getPixelsPerSecond() {
		Insets i = timeline.getInsets();
		// Zoom interpolates geometrically between fit, the scale that shows the whole duration,
		// and the maximum. Example: 800 usable pixels and 20 s give fit 40; zoom 0.5 gives 40 *
		// (200/40)^0.5 ≈ 89.4 px/s, and zoom 1 gives 200. The fallbacks for a non-positive width
		// or duration keep fit positive and finite.
		double width = getVisibleWidth() - i.left - i.right - 2 * margin;
		if (width <= 0) width = 400;
		double duration = timeline.getDuration();
		if (duration <= 0) duration = 1;
		double fit = width / duration;
		double zoom = Math.max(0, Math.min(1, timeline.getZoom()));
		if (fit >= MAX_PIXELS_PER_SECOND) return fit;
		return fit * Math.pow(MAX_PIXELS_PER_SECOND / fit, zoom);
	}

	public int getXForTime(double time) {
		return (int)Math.round(timeline.getInsets().left + margin + time * getPixelsPerSecond());
	}

	/** The time at x, never before 0. */
	public double getTimeForX(int x) {
		// Inverse of getXForTime; any x left of the margin maps to 0.
		double t = (x - timeline.getInsets().left - margin) / getPixelsPerSecond();
		return Math.max(0, t);
	}

	/** Rounds a time to the nearest frame of the timeline. */
	public double snapToFrame(double time) {
		int fps = timeline.getFPS();
		if (fps <= 0) return time;
		// Example at 30 fps: 1.26 s is 37.8 frames, rounded to 38, giving 1.2667 s.
		return Math.round(time * fps) / (double)fps;
	}

	/** The row a track is painted in, from the top. */
	private int getRow(int trackIndex) {
		// When inverted, track 0 is drawn in the bottom row.
		return timeline.isInverted() ? timeline.getTrackCount() - 1 - trackIndex : trackIndex;
	}

	public int getYForTrack(int trackIndex) {
		return timeline.getInsets().top + thumbHeight + getRow(trackIndex) * trackHeight;
	}

	/** The track at y, kept within the tracks there are (0 if there are none). */
	public int getTrackForY(int y) {
		int count = timeline.getTrackCount();
		if (count == 0) return 0;
		int row = (y - timeline.getInsets().top - thumbHeight) / trackHeight;
		if (y < timeline.getInsets().top + thumbHeight) row = 0;
		if (row < 0) row = 0;
		// A y below the last row clamps to the last row; the row is then mapped back to a track
		// index, so with 4 inverted tracks row 0 is track 3.
		if (row >= count) row = count - 1;
		return timeline.isInverted() ? count - 1 - row : row;
	}

	/** The box of an entry on the timeline. */
	public Rectangle getEntryBounds(int trackIndex, int entryIndex) {
		TimelineTrack track = timeline.getTimelineTrack(trackIndex);
		double start = track.getStartTimeOfChild(entryIndex);
		double end = start + track.getDurationOfChild(entryIndex);
		int x1 = getXForTime(start);
		int x2 = getXForTime(end);
		int y = getYForTrack(trackIndex);
		// Boxes are inset 3 pixels top and bottom inside their row and are at least 1 pixel wide,
		// so a zero-length entry still shows and can be pressed.
		return new Rectangle(x1, y + 3, Math.max(1, x2 - x1), trackHeight - 6);
	}

	public Dimension getPreferredSize(JComponent c) {
		Insets i = c.getInsets();
		// At zoom 0, while fit stays under the maximum, this width equals the visible width, so no
		// horizontal scrolling appears; zooming in widens it in proportion to the scale.
		int w = (int)Math.ceil(timeline.getDuration() * getPixelsPerSecond()) + 2 * margin + i.left + i.right;
		int h = thumbHeight + timeline.getTrackCount() * trackHeight + i.top + i.bottom;
		return new Dimension(Math.max(w, 50), h);
	}

	public Dimension getMinimumSize(JComponent c) {
		Dimension d = getPreferredSize(c);
		// Only the width may shrink, to 50 pixels; every row stays in the minimum height.
		return new Dimension(50, d.height);
	}

	//------------------------- painting -------------------------

	/** The fill and border colours of an entry: {fill, border}. */
	public Color[] getEntryColors(Object node) {
		// Only DocumentNode entries can be shown as selected; anything else gets the normal
		// colours.
		boolean selected = selectionModel != null && node instanceof DocumentNode
				&& selectionModel.contains((DocumentNode)node);
		if (selected) return new Color[] {selectedEntryFill, selectedEntryBorder};
		return new Color[] {entryFill, entryBorder};
	}

	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(background);
		g2.fillRect(0, 0, c.getWidth(), c.getHeight());

		int count = timeline.getTrackCount();
		int limiting = timeline.getLimitingTrackIndex();
		for (int t = 0; t < count; t++) {
			int y = getYForTrack(t);
			g2.setColor(t == limiting ? limitingTrackColor : trackColor);
			g2.fillRect(0, y + 1, c.getWidth(), trackHeight - 2);
		}

		// The band is drawn over the row backgrounds but under the entries so they stay readable.
		paintTimeSelection(g2, c);

		for (int t = 0; t < count; t++) {
			TimelineTrack track = timeline.getTimelineTrack(t);
			for (int e = 0; e < track.getChildCount(); e++) {
				paintEntry(g2, t, e, track.getChildAt(e));
			}
		}

		listener.paintDrag(g2);
		// The band starts at the top inset, so the ruler painted after it covers the band's upper
		// part; the selected-time line comes last so nothing hides it.
		paintRuler(g2, c);
		paintSelectedTime(g2, c);
	}

	protected void paintEntry(Graphics2D g, int trackIndex, int entryIndex, DocumentNode node) {
		Rectangle r = getEntryBounds(trackIndex, entryIndex);
		Color[] colors = getEntryColors(node);
		g.setColor(colors[0]);
		g.fillRoundRect(r.x, r.y, r.width, r.height, 6, 6);
		g.setColor(colors[1]);
		g.setStroke(new BasicStroke(1));
		g.drawRoundRect(r.x, r.y, r.width, r.height, 6, 6);
		Graphics2D g2 = (Graphics2D)g.create();
		// Icon and name are clipped to the box less 2 pixels on each side, so a long name stops
		// inside the entry.
		g2.clipRect(r.x + 2, r.y, Math.max(0, r.width - 4), r.height);
		int x = r.x + 3;
		Icon icon = timeline.getIconForEntry(node);
		if (icon != null) {
			icon.paintIcon(timeline, g2, x, r.y + (r.height - icon.getIconHeight()) / 2);
			x += icon.getIconWidth() + 3;
		}
		String name = node == null ? null : node.getName();
		if (name != null) {
			g2.setFont(timeline.getFont());
			FontMetrics fm = g2.getFontMetrics();
			g2.setColor(Color.black);
			g2.drawString(name, x, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
		}
		g2.dispose();
	}

	protected void paintTimeSelection(Graphics2D g, JComponent c) {
		if (!timeline.isTimeSelectionEnabled()) return;
		double t1 = Math.min(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
		double t2 = Math.max(timeline.getSelectionStartTime(), timeline.getSelectionEndTime());
		// Start and end are ordered first, so a selection dragged leftwards paints the same; an
		// empty selection paints nothing.
		if (t2 <= t1) return;
		int x1 = getXForTime(t1);
		int x2 = getXForTime(t2);
		g.setColor(timeSelectionColor);
		g.fillRect(x1, timeline.getInsets().top, x2 - x1, c.getHeight());
	}

	protected void paintRuler(Graphics2D g, JComponent c) {
		Insets i = c.getInsets();
		g.setColor(new Color(230, 230, 230));
		g.fillRect(0, i.top, c.getWidth(), thumbHeight);
		g.setColor(Color.gray);
		g.drawLine(0, i.top + thumbHeight - 1, c.getWidth(), i.top + thumbHeight - 1);

		double pps = getPixelsPerSecond();
		double duration = timeline.getDuration();
		// Ticks are at least 2 pixels long. The label step doubles from 1: at 15 px/s it goes 1,
		// 2, 4, so every fourth second gets a label and a tick 3 pixels longer.
		int tick = Math.max(2, timeline.getTickLength());
		// labels at least 40 pixels apart
		int labelStep = 1;
		while (labelStep * pps < 40) labelStep *= 2;
		g.setFont(timeline.getFont().deriveFont(9f));
		FontMetrics fm = g.getFontMetrics();
		int bottom = i.top + thumbHeight - 1;
		for (int s = 0; s <= Math.ceil(duration); s++) {
			int x = getXForTime(s);
			boolean labelled = s % labelStep == 0;
			g.drawLine(x, bottom - (labelled ? tick + 3 : tick), x, bottom);
			if (labelled) g.drawString(Integer.toString(s), x + 2, i.top + fm.getAscent());
		}
		int fps = timeline.getFPS();
		// Frame ticks appear only once a frame is at least 6 pixels wide, for example from 150
		// px/s at 25 fps; whole seconds are skipped because the second ticks already mark them.
		if (fps > 0 && pps / fps >= 6) {
			for (int f = 0; f <= duration * fps; f++) {
				if (f % fps == 0) continue;
				int x = getXForTime(f / (double)fps);
				g.drawLine(x, bottom - tick / 2, x, bottom);
			}
		}
	}

	protected void paintSelectedTime(Graphics2D g, JComponent c) {
		int x = getXForTime(timeline.getSelectedTime());
		int top = c.getInsets().top;
		g.setColor(timeColor);
		g.setStroke(new BasicStroke(1));
		g.drawLine(x, top, x, c.getHeight());
		// A small triangle marks the selected time at the top of the ruler.
		if (timeline.isPaintingThumbTime()) {
			int[] xs = {x - 5, x + 5, x};
			int[] ys = {top, top, top + 7};
			g.fillPolygon(xs, ys, 3);
		}
	}

	//------------------------- mouse -------------------------

	class Listener extends MouseAdapter {
		/**
		 * dragMode values: TIME drags the selected time, MOVE an entry, RESIZE an entry's right
		 * edge, and NONE means no gesture.
		 */
		static final int NONE = 0;
		static final int TIME = 1;
		static final int MOVE = 2;
		static final int RESIZE = 3;

		int dragMode = NONE;
		int pressTrack, pressEntry;
		double pressTime;
		double dragTime;
		int dragTrack;
		/**
		 * Set from the press's timestamp and passed to translateEntries with the move the gesture
		 * makes.
		 */
		Object eventKey;

		public void mousePressed(MouseEvent e) {
			timeline.requestFocus();
			// A popup trigger goes to the contextual menu first; only the left button starts a
			// gesture.
			if (e.isPopupTrigger() && timeline.showContextualMenu(e)) return;
			if (e.getButton() != MouseEvent.BUTTON1) return;
			dragMode = NONE;
			eventKey = new Long(e.getWhen());
			pressTime = getTimeForX(e.getX());
			dragTime = pressTime;

			int y = e.getY();
			// A press in the ruler, or on a timeline with no tracks, goes straight to time
			// selection. On a track the first entry box containing the point is selected, and on a
			// mutable track that supports dragging, a press within resizeZone of its right edge
			// starts a resize and any other press a move.
			if (y >= timeline.getInsets().top + thumbHeight && timeline.getTrackCount() > 0) {
				pressTrack = getTrackForY(y);
				dragTrack = pressTrack;
				TimelineTrack track = timeline.getTimelineTrack(pressTrack);
				for (int a = 0; a < track.getChildCount(); a++) {
					Rectangle r = getEntryBounds(pressTrack, a);
					if (r.contains(e.getPoint())) {
						pressEntry = a;
						select(track.getChildAt(a), e.isShiftDown());
						if (timeline.isTrackMutable(pressTrack) && timeline.isDraggingSupported(pressTrack, a)) {
							dragMode = (e.getX() >= r.x + r.width - resizeZone) ? RESIZE : MOVE;
						}
						timeline.repaint();
						return;
					}
				}
				// A press on empty track space clears the selection unless Shift is held, then
				// falls through to set the time.
				if (!e.isShiftDown() && selectionModel != null) selectionModel.setSelection(new DocumentNode[0]);
			}
			dragMode = TIME;
			double t = snapToFrame(pressTime);
			// The snapped press time becomes the selected time, and an enabled time selection
			// collapses to it.
			timeline.setSelectedTime(t);
			if (timeline.isTimeSelectionEnabled()) {
				timeline.setSelectionStartTime(t);
				timeline.setSelectionEndTime(t);
			}
			timeline.repaint();
		}

		private void select(DocumentNode node, boolean add) {
			if (selectionModel == null || node == null) return;
			if (add) {
				// Shift toggles the entry; a plain press on an entry already selected keeps the
				// whole selection, so a group can be dragged together.
				if (selectionModel.contains(node)) selectionModel.removeObject(node);
				else selectionModel.addObject(node);
			} else if (!selectionModel.contains(node)) {
				selectionModel.setSingleSelection(node);
			}
		}

		public void mouseDragged(MouseEvent e) {
			// getTimeForX already keeps the time at 0 or later; the time drag also keeps it within
			// the duration. A move only follows the track here and is applied on release.
			dragTime = getTimeForX(e.getX());
			if (dragMode == TIME) {
				double t = snapToFrame(Math.min(dragTime, timeline.getDuration()));
				timeline.setSelectedTime(t);
				if (timeline.isTimeSelectionEnabled()) timeline.setSelectionEndTime(t);
			} else if (dragMode == MOVE) {
				dragTrack = getTrackForY(e.getY());
			}
			timeline.repaint();
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger() && timeline.showContextualMenu(e)) {
				dragMode = NONE;
				return;
			}
			int mode = dragMode;
			// The mode is cleared before acting, so the repaint at the end draws no preview.
			dragMode = NONE;
			if (mode == MOVE) {
				// The offset is snapped as a whole, so each entry keeps its position between
				// frames: an entry at 1.01 s moved by 0.5 s lands at 1.51 s. Nothing happens
				// unless time or track changed, and both canMove and proofTranslation must accept
				// the move.
				double dt = snapToFrame(dragTime - pressTime);
				int dTrack = dragTrack - pressTrack;
				if (dt != 0 || dTrack != 0) {
					DocumentNode[] entries = getMovedEntries();
					if (entries.length > 0 && canMove(entries, dt, dTrack)
							&& JTimeline.proofTranslation(entries, timeline, (float)dt, dTrack)) {
						Vector list = new Vector();
						for (int a = 0; a < entries.length; a++) {
							list.add(entries[a]);
						}
						timeline.translateEntries(list, dt, dTrack, eventKey);
					}
				}
			} else if (mode == RESIZE) {
				TimelineTrack track = timeline.getTimelineTrack(pressTrack);
				double start = track.getStartTimeOfChild(pressEntry);
				double end = snapToFrame(dragTime);
				// The end is snapped and kept at least one frame, or 0.1 s, after the start, which
				// never changes: at 10 fps, start 2.0 dragged to 1.5 gives end 2.1. An unchanged
				// end makes no call.
				double shortest = timeline.getFPS() > 0 ? 1.0 / timeline.getFPS() : .1;
				if (end < start + shortest) end = start + shortest;
				if (end != start + track.getDurationOfChild(pressEntry)) {
					timeline.resizeEntry(track, pressEntry, start, end);
				}
			}
			timeline.repaint();
		}

		/** The selected entries on mutable tracks, or the pressed entry if none is selected. */
		DocumentNode[] getMovedEntries() {
			Vector v = new Vector();
			for (int t = 0; t < timeline.getTrackCount(); t++) {
				if (!timeline.isTrackMutable(t)) continue;
				TimelineTrack track = timeline.getTimelineTrack(t);
				for (int a = 0; a < track.getChildCount(); a++) {
					DocumentNode n = track.getChildAt(a);
					if (selectionModel != null && selectionModel.contains(n)) v.add(n);
				}
			}
			// The pressed entry is looked up again by the track and index recorded at the press.
			if (v.size() == 0) v.add(timeline.getTimelineTrack(pressTrack).getChildAt(pressEntry));
			return (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
		}

		/** Entries may not start before 0 nor leave the tracks, and must land on mutable tracks. */
		boolean canMove(DocumentNode[] entries, double dt, int dTrack) {
			for (int t = 0; t < timeline.getTrackCount(); t++) {
				TimelineTrack track = timeline.getTimelineTrack(t);
				for (int a = 0; a < entries.length; a++) {
					// Each entry is found by searching every track, and one on no track is
					// skipped. Example: an entry on track 0 moved up by dTrack -1 has destination
					// -1 and blocks the whole move.
					int index = track.getIndex(entries[a]);
					if (index < 0) continue;
					if (track.getStartTimeOfChild(index) + dt < 0) return false;
					int dest = t + dTrack;
					if (dest < 0 || dest >= timeline.getTrackCount() || !timeline.isTrackMutable(dest)) return false;
				}
			}
			return true;
		}

		/** Shows where a dragged or resized entry would go. */
		void paintDrag(Graphics2D g) {
			if (dragMode != MOVE && dragMode != RESIZE) return;
			Rectangle r = getEntryBounds(pressTrack, pressEntry);
			if (dragMode == MOVE) {
				// The offset is a difference of two x positions, so insets and margin cancel; the
				// preview uses the same snapped offset the release will apply.
				r.x += getXForTime(snapToFrame(dragTime - pressTime)) - getXForTime(0);
				r.y += getYForTrack(dragTrack) - getYForTrack(pressTrack);
			} else {
				// The resize preview runs from the entry's left edge to the snapped drag time, at
				// least 1 pixel wide.
				r.width = Math.max(1, getXForTime(snapToFrame(dragTime)) - r.x);
			}
			g.setColor(new Color(0, 0, 0, 120));
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {3, 3}, 0));
			g.drawRoundRect(r.x, r.y, r.width, r.height, 6, 6);
		}
	}
}
