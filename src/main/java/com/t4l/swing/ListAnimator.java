package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.LayerUI;

/**
 * Animates a JList: when its items move (the model changes, or a drag over
 * the list opens a gap where the dragged items would go), the cells slide
 * from their old places to their new ones instead of jumping.
 * <P>
 * The list is put in a JLayer that does its painting. A list that wants
 * to be painted only this way can skip its own paint unless the Graphics
 * carries the hint FROM_LIST_ANIMATOR set to Boolean.TRUE.
 * <P>
 * The property "animating" (Boolean) tells when an animation starts and
 * ends. While isSlow() is true, or the animator is not enabled, cells jump
 * straight to their places.
 */
public class ListAnimator {

	/** A rendering hint key whose value is Boolean.TRUE when the list is painted by an animator. */
	public static final RenderingHints.Key FROM_LIST_ANIMATOR = new RenderingHints.Key(8475) {
		public boolean isCompatibleValue(Object val) {
			return val instanceof Boolean;
		}

		public String toString() {
			return "from list animator";
		}
	};

	protected static final int DURATION = 250;

	protected JList list;
	protected boolean enabled = true;
	private boolean animating = false;
	private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

	/** Where each item was last painted ((value, occurrence) -> Rectangle), in list coordinates. */
	private Hashtable lastBounds = new Hashtable();
	/** Where each moving item started ((value, occurrence) -> Rectangle). */
	private Hashtable startBounds = new Hashtable();
	private long animationStart;
	private Timer timer;

	/** The index before which a gap is open for a drag, or -1. */
	private int gapIndex = -1;
	private CellRendererPane rendererPane = new CellRendererPane();

	public ListAnimator(JList list) {
		this.list = list;
		timer = new Timer(20, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (System.currentTimeMillis() - animationStart >= DURATION) {
					stopAnimating();
				}
				ListAnimator.this.list.repaint();
			}
		});
		list.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				itemsMoved();
			}

			public void intervalRemoved(ListDataEvent e) {
				itemsMoved();
			}

			public void contentsChanged(ListDataEvent e) {
				itemsMoved();
			}
		});
		installLayer();
		recordBounds();
	}

	/** Puts the list in a JLayer that paints it. */
	private void installLayer() {
		JLayer layer = new JLayer(list, new LayerUI() {
			public void paint(Graphics g, JComponent c) {
				paintList((Graphics2D)g, c);
			}
		});
		Container parent = list.getParent();
		if (parent instanceof JViewport) {
			((JViewport)parent).setView(layer);
		} else if (parent != null) {
			LayoutManager lm = parent.getLayout();
			Object constraints = null;
			if (lm instanceof BorderLayout) constraints = ((BorderLayout)lm).getConstraints(list);
			if (lm instanceof GridBagLayout) constraints = ((GridBagLayout)lm).getConstraints(list);
			int index = -1;
			for (int a = 0; a < parent.getComponentCount(); a++) {
				if (parent.getComponent(a) == list) index = a;
			}
			parent.remove(list);
			parent.add(layer, constraints, index);
		}
		list.add(rendererPane);
	}

	/** Overridden to say when animation would be too slow to look smooth. */
	public boolean isSlow() {
		return false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		enabled = b;
		if (!b) {
			gapIndex = -1;
			stopAnimating();
			recordBounds();
			list.repaint();
		}
	}

	public boolean isAnimating() {
		return animating;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertySupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertySupport.removePropertyChangeListener(l);
	}

	private void setAnimating(boolean b) {
		if (animating == b) return;
		animating = b;
		propertySupport.firePropertyChange("animating", new Boolean(!b), new Boolean(b));
	}

	private void stopAnimating() {
		timer.stop();
		startBounds.clear();
		setAnimating(false);
	}

	/** The bounds of the cell at an index with the drag gap taken into account. */
	protected Rectangle getTargetBounds(int index) {
		int i = index;
		if (gapIndex >= 0 && index >= gapIndex) i = index + 1;
		int size = list.getModel().getSize();
		if (i < size) return list.getCellBounds(i, i);
		// past the last cell: the place one step after it
		Rectangle last = list.getCellBounds(size - 1, size - 1);
		if (last == null) return null;
		Rectangle before = size > 1 ? list.getCellBounds(size - 2, size - 2) : null;
		int dx = 0, dy = last.height;
		if (before != null && before.y == last.y) {
			dx = last.x - before.x;
			dy = 0;
		}
		return new Rectangle(last.x + dx * (i - size + 1), last.y + dy * (i - size + 1), last.width, last.height);
	}

	/** A key per index: the value with how many equal values come before it. */
	private Object[] getKeys() {
		HashMap counts = new HashMap();
		Object[] keys = new Object[list.getModel().getSize()];
		for (int a = 0; a < keys.length; a++) {
			Object value = list.getModel().getElementAt(a);
			Integer n = (Integer)counts.get(value);
			int c = n == null ? 0 : n.intValue();
			counts.put(value, new Integer(c + 1));
			keys[a] = Arrays.asList(new Object[] {value, new Integer(c)});
		}
		return keys;
	}

	private void recordBounds() {
		lastBounds.clear();
		Object[] keys = getKeys();
		for (int a = 0; a < keys.length; a++) {
			Rectangle r = getTargetBounds(a);
			if (r != null) lastBounds.put(keys[a], r);
		}
	}

	/** Starts the cells moving from where they are to their new places. */
	private void animate() {
		if (!enabled || isSlow()) {
			stopAnimating();
			recordBounds();
			list.repaint();
			return;
		}
		long now = System.currentTimeMillis();
		Hashtable from = new Hashtable();
		Object[] keys = getKeys();
		for (int a = 0; a < keys.length; a++) {
			Rectangle current = getCurrentBounds(keys[a], now);
			if (current != null) from.put(keys[a], current);
		}
		startBounds = from;
		recordBounds();
		animationStart = now;
		setAnimating(true);
		timer.start();
		list.repaint();
	}

	/** Where a cell is painted now: on its way from its start to its target. */
	private Rectangle getCurrentBounds(Object value, long now) {
		Rectangle target = (Rectangle)lastBounds.get(value);
		Rectangle start = (Rectangle)startBounds.get(value);
		if (start == null || target == null || !animating) return target;
		double f = Math.min(1, (now - animationStart) / (double)DURATION);
		// ease out
		f = 1 - (1 - f) * (1 - f);
		return new Rectangle((int)Math.round(start.x + (target.x - start.x) * f),
				(int)Math.round(start.y + (target.y - start.y) * f), target.width, target.height);
	}

	private void itemsMoved() {
		// the list lays out its new cells first
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				animate();
			}
		});
	}

	/** The gap index for a point in the list: before the cell under it, or after it past its middle. */
	protected int getInsertionIndex(Point p) {
		int size = list.getModel().getSize();
		if (size == 0) return 0;
		int index = list.locationToIndex(p);
		if (index < 0) return size;
		Rectangle r = list.getCellBounds(index, index);
		if (r == null) return index;
		boolean horizontal = list.getLayoutOrientation() != JList.VERTICAL;
		if (horizontal ? p.x > r.x + r.width / 2 : p.y > r.y + r.height / 2) index++;
		return index;
	}

	/** A drag has come over the list: a gap opens where the items would go. */
	public void startDragOver(Point p) {
		setDragOverInsertionLocation(p);
	}

	public void setDragOverInsertionLocation(Point p) {
		int index = getInsertionIndex(p);
		if (index == gapIndex) return;
		gapIndex = index;
		animate();
	}

	/** The drag has left or was refused: the gap closes. */
	public void cancelDragOver() {
		if (gapIndex < 0) return;
		gapIndex = -1;
		animate();
	}

	/**
	 * The drag was dropped at p. The gap closes at once, since the dropped items take the place
	 * when the model changes.
	 */
	public void endDragOver(Point p, Transferable t) {
		gapIndex = -1;
		stopAnimating();
		recordBounds();
		list.repaint();
	}

	/** The index before which the drag gap is open, or -1. */
	public int getDragOverIndex() {
		return gapIndex;
	}

	protected void paintList(Graphics2D g, JComponent layer) {
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(FROM_LIST_ANIMATOR, Boolean.TRUE);
		if (!animating && gapIndex < 0) {
			list.paint(g2);
			g2.dispose();
			return;
		}
		// the list's background, then each cell where it is now
		g2.setColor(list.getBackground());
		g2.fillRect(0, 0, list.getWidth(), list.getHeight());
		ListCellRenderer renderer = list.getCellRenderer();
		long now = System.currentTimeMillis();
		Object[] keys = getKeys();
		for (int a = 0; a < keys.length; a++) {
			Object value = list.getModel().getElementAt(a);
			Rectangle r = getCurrentBounds(keys[a], now);
			if (r == null) continue;
			boolean selected = list.isSelectedIndex(a);
			Component c = renderer.getListCellRendererComponent(list, value, a, selected,
					list.hasFocus() && list.getLeadSelectionIndex() == a);
			rendererPane.paintComponent(g2, c, list, r.x, r.y, r.width, r.height, true);
		}
		g2.dispose();
	}

	/**
	 * Opens a gap in the list while its own items are dragged within it, and closes it when the
	 * mouse is released.
	 */
	public static class Listener implements MouseListener, MouseMotionListener {
		protected ListAnimator animator;
		private Point pressPoint;
		private boolean dragging = false;

		public Listener(ListAnimator animator) {
			this.animator = animator;
		}

		public void mousePressed(MouseEvent e) {
			pressPoint = e.getPoint();
			dragging = false;
		}

		public void mouseDragged(MouseEvent e) {
			if (pressPoint == null || !SwingUtilities.isLeftMouseButton(e)) return;
			if (!dragging && pressPoint.distance(e.getPoint()) < 5) return;
			if (!dragging) {
				dragging = true;
				animator.startDragOver(e.getPoint());
			} else {
				animator.setDragOverInsertionLocation(e.getPoint());
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (dragging) animator.endDragOver(e.getPoint(), null);
			dragging = false;
			pressPoint = null;
		}

		public void mouseExited(MouseEvent e) {
			if (dragging) animator.cancelDragOver();
		}

		public void mouseEntered(MouseEvent e) {
			if (dragging) animator.setDragOverInsertionLocation(e.getPoint());
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
		}
	}
}
