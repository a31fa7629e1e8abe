package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that shows contents of a given size (in "abstract" units) at a
 * magnification, centred on a point of the contents, with scroll bars.
 * <P>
 * Subclasses say how big the contents are and paint them. The panel keeps
 * the magnification and centre, turns points between abstract and screen
 * (content panel) coordinates, and runs the tool modes: mouse and key
 * listeners can be added for one mode and only hear events in that mode.
 * <P>
 * Changes are posted as property changes: "magnification", "center" and
 * "mode". Mode changes also reach the change listeners.
 */
public abstract class ScrollablePreview extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Subclasses take their own mode numbers from this counter. */
	protected static int modeCtr = 0;

	public static final int NO_MODE = modeCtr++;
	/** Dragging moves the contents. */
	public static final int MOVE_MODE = modeCtr++;
	/** A click zooms in on the point; with Alt (Option) held it zooms out. */
	public static final int ZOOM_IN_MODE = modeCtr++;

	/** Shows all of the contents. */
	public static final String ZOOM_TO_FIT = "ZOOM TO FIT";
	/** Shows the contents at their own size. */
	public static final String ZOOM_TO_100 = "ZOOM TO 100";

	public static final String MAGNIFICATION_PROPERTY = "magnification";
	public static final String CENTER_PROPERTY = "center";
	public static final String MODE_PROPERTY = "mode";

	/** Cursors by mode (Integer keys). */
	protected Hashtable cursorTable = new Hashtable();

	protected int mode = NO_MODE;

	protected double magnification = 1;
	protected double minMagnification = .1;
	protected double maxMagnification = 10;
	protected double centerX = 0;
	protected double centerY = 0;
	/** Set once a centre has been chosen; until then the contents are centred. */
	private boolean centerSet = false;

	protected String forcedZoom = null;

	/** The space kept around the contents inside the content panel. */
	protected Insets padding = new Insets(10, 10, 10, 10);

	private JPanel contentPanel;
	private JScrollBar horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
	private JScrollBar verticalBar = new JScrollBar(JScrollBar.VERTICAL);
	private boolean scrollbarVisible = true;
	private int adjustingBars = 0;

	private Vector changeListeners = new Vector();
	/** Integer mode -> Vector of listeners. */
	private Hashtable mouseListeners = new Hashtable();
	private Hashtable mouseMotionListeners = new Hashtable();
	private Hashtable keyListeners = new Hashtable();

	private Point dragStart;
	private double dragCenterX, dragCenterY;

	public ScrollablePreview() {
		contentPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintContentPanel((Graphics2D)g);
			}
		};
		contentPanel.setBackground(Color.gray);
		contentPanel.setOpaque(true);
		contentPanel.setFocusable(false);

		cursorTable.put(new Integer(NO_MODE), Cursor.getDefaultCursor());
		cursorTable.put(new Integer(MOVE_MODE), Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		cursorTable.put(new Integer(ZOOM_IN_MODE), Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(contentPanel, c);
		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.VERTICAL;
		add(verticalBar, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(horizontalBar, c);

		AdjustmentListener barListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (adjustingBars > 0) return;
				scrollBarsMoved();
			}
		};
		horizontalBar.addAdjustmentListener(barListener);
		verticalBar.addAdjustmentListener(barListener);

		contentPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				reset();
			}
		});

		MouseAdapter dispatcher = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (contentPanel.isFocusable()) contentPanel.requestFocus();
				builtInMouse(e);
				dispatchMouse(e);
			}

			public void mouseReleased(MouseEvent e) {
				builtInMouse(e);
				dispatchMouse(e);
			}

			public void mouseClicked(MouseEvent e) {
				builtInMouse(e);
				dispatchMouse(e);
			}

			public void mouseEntered(MouseEvent e) {
				dispatchMouse(e);
			}

			public void mouseExited(MouseEvent e) {
				dispatchMouse(e);
			}

			public void mouseDragged(MouseEvent e) {
				builtInMouse(e);
				dispatchMouseMotion(e);
			}

			public void mouseMoved(MouseEvent e) {
				dispatchMouseMotion(e);
			}

			public void mouseWheelMoved(MouseWheelEvent e) {
				JScrollBar bar = e.isShiftDown() ? horizontalBar : verticalBar;
				bar.setValue(bar.getValue() + e.getUnitsToScroll() * 10);
			}
		};
		contentPanel.addMouseListener(dispatcher);
		contentPanel.addMouseMotionListener(dispatcher);
		contentPanel.addMouseWheelListener(dispatcher);
		contentPanel.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				dispatchKey(e);
			}

			public void keyReleased(KeyEvent e) {
				dispatchKey(e);
			}

			public void keyTyped(KeyEvent e) {
				dispatchKey(e);
			}
		});
		refreshCursor();
	}

	/** The width of the contents, in abstract units. */
	public abstract int getContentsWidth();

	/** The height of the contents, in abstract units. */
	public abstract int getContentsHeight();

	/**
	 * Paints the contents. g already carries abstractTransform, so the contents are painted in
	 * abstract units.
	 * @param screenTransform the transform of the content panel's own pixels.
	 * @param abstractTransform screenTransform followed by calculateTransform().
	 * @param bounds the part of the contents that needs painting, in abstract units.
	 */
	protected abstract void paintContents(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds);

	/** Paints guides over the contents; MeasuredScrollablePreview draws its guides here. */
	public void paintGuides(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
	}

	/** Paints the content panel when there is nothing to show. */
	protected void paintEmptyContents(Graphics2D g, int w, int h) {
		g.setColor(contentPanel.getBackground());
		g.fillRect(0, 0, w, h);
	}

	private void paintContentPanel(Graphics2D g) {
		AffineTransform screenTransform = g.getTransform();
		AffineTransform abstractTransform = new AffineTransform(screenTransform);
		AffineTransform t = calculateTransform();
		abstractTransform.concatenate(t);
		Rectangle clip = g.getClipBounds();
		if (clip == null) clip = new Rectangle(0, 0, contentPanel.getWidth(), contentPanel.getHeight());
		Rectangle2D bounds;
		try {
			bounds = t.createInverse().createTransformedShape(clip).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			return;
		}
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setTransform(abstractTransform);
		try {
			paintContents(g2, screenTransform, abstractTransform, bounds);
			paintGuides(g2, screenTransform, abstractTransform);
		} finally {
			g2.dispose();
		}
	}

	/** The panel the contents are painted on, and that hears the mouse. */
	public JPanel getContentPanel() {
		return contentPanel;
	}

	public JScrollBar getHorizontalScrollBar() {
		return horizontalBar;
	}

	public JScrollBar getVerticalScrollBar() {
		return verticalBar;
	}

	public void setScrollbarVisible(boolean b) {
		scrollbarVisible = b;
		horizontalBar.setVisible(b);
		verticalBar.setVisible(b);
		revalidate();
	}

	public boolean isScrollbarVisible() {
		return scrollbarVisible;
	}

	/** The space kept free around the contents in a content panel of this size. */
	public Insets getContentInsets(int w, int h) {
		return (Insets)padding.clone();
	}

	//---------------------- transforms ------------------------

	/**
	 * The transform from abstract units to content panel pixels: the centre goes to the middle of
	 * the panel, scaled by the magnification.
	 */
	public AffineTransform calculateTransform() {
		AffineTransform t = new AffineTransform();
		t.translate(contentPanel.getWidth() / 2.0, contentPanel.getHeight() / 2.0);
		t.scale(magnification, magnification);
		t.translate(-getCenterX(), -getCenterY());
		return t;
	}

	/** The transform the renderers use, from abstract units to content panel pixels. */
	public AffineTransform getRendererTransform() {
		return calculateTransform();
	}

	/** Screen coordinates are the content panel's own pixels, so this is the identity. */
	public AffineTransform getScreenTransform() {
		return new AffineTransform();
	}

	public Point2D transformToScreen(Point2D p) {
		return calculateTransform().transform(p, null);
	}

	public Rectangle2D transformToScreen(Rectangle2D r) {
		return calculateTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape transformToScreen(Shape s) {
		return calculateTransform().createTransformedShape(s);
	}

	public Point2D transformToAbstract(Point2D p) {
		try {
			return calculateTransform().inverseTransform(p, null);
		} catch (NoninvertibleTransformException e) {
			return new Point2D.Double(p.getX(), p.getY());
		}
	}

	public Rectangle2D transformToAbstract(Rectangle2D r) {
		try {
			return calculateTransform().createInverse().createTransformedShape(r).getBounds2D();
		} catch (NoninvertibleTransformException e) {
			return (Rectangle2D)r.clone();
		}
	}

	/** True if the content panel point lies on the contents (edges included). */
	public boolean screenPointInBounds(Point p) {
		Point2D a = transformToAbstract(new Point2D.Double(p.x, p.y));
		return a.getX() >= 0 && a.getY() >= 0 && a.getX() <= getContentsWidth() && a.getY() <= getContentsHeight();
	}

	//---------------------- magnification and centre ------------------------

	public double getMagnification() {
		return magnification;
	}

	/** The magnification is kept within the magnification range. */
	public void setMagnification(double m) {
		if (m < minMagnification) m = minMagnification;
		if (m > maxMagnification) m = maxMagnification;
		if (m == magnification) return;
		Double old = new Double(magnification);
		magnification = m;
		updateScrollBars();
		firePropertyListeners(MAGNIFICATION_PROPERTY, old, new Double(m));
		contentPanel.repaint();
	}

	/**
	 * Takes ZOOM_TO_FIT, ZOOM_TO_100, or a number such as "1.5" or "150%".
	 */
	public void setMagnification(String s) {
		if (s == null) return;
		if (s.equals(ZOOM_TO_FIT)) {
			int w = contentPanel.getWidth();
			int h = contentPanel.getHeight();
			int cw = getContentsWidth();
			int ch = getContentsHeight();
			if (w <= 0 || h <= 0 || cw <= 0 || ch <= 0) return;
			Insets i = getContentInsets(w, h);
			double ratio = Math.min(((double)(w - i.left - i.right)) / cw, ((double)(h - i.top - i.bottom)) / ch);
			if (ratio <= 0) return;
			setMagnification(ratio);
			setCenter(cw / 2.0, ch / 2.0);
		} else if (s.equals(ZOOM_TO_100)) {
			setMagnification(1.0);
		} else {
			String t = s.trim();
			try {
				if (t.endsWith("%")) {
					setMagnification(Double.parseDouble(t.substring(0, t.length() - 1).trim()) / 100);
				} else {
					setMagnification(Double.parseDouble(t));
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Unrecognized magnification: \"" + s + "\"");
			}
		}
	}

	/**
	 * A zoom (as for setMagnification(String)) applied again whenever the panel or the contents
	 * change size. Null turns it off.
	 */
	public void setForcedZoom(String s) {
		forcedZoom = s;
		applyForcedZoom();
	}

	public String getForcedZoom() {
		return forcedZoom;
	}

	protected void applyForcedZoom() {
		if (forcedZoom != null) setMagnification(forcedZoom);
	}

	public void setMagnificationRange(double min, double max) {
		minMagnification = min;
		maxMagnification = max;
		setMagnification(magnification);
	}

	public double[] getMagnificationRange() {
		return new double[] {minMagnification, maxMagnification};
	}

	public double getCenterX() {
		if (!centerSet) return getContentsWidth() / 2.0;
		return centerX;
	}

	public double getCenterY() {
		if (!centerSet) return getContentsHeight() / 2.0;
		return centerY;
	}

	public void setCenterX(double x) {
		setCenter(x, getCenterY());
	}

	public void setCenterY(double y) {
		setCenter(getCenterX(), y);
	}

	/**
	 * Centres the view on the given point. Along an axis where the whole of the contents fits,
	 * the contents stay centred; elsewhere the view is kept on the contents.
	 */
	public void setCenter(double x, double y) {
		Point2D old = new Point2D.Double(getCenterX(), getCenterY());
		centerX = clampCenter(x, getContentsWidth(), contentPanel.getWidth(), padding.left, padding.right);
		centerY = clampCenter(y, getContentsHeight(), contentPanel.getHeight(), padding.top, padding.bottom);
		centerSet = true;
		updateScrollBars();
		if (old.getX() != centerX || old.getY() != centerY) {
			firePropertyListeners(CENTER_PROPERTY, old, new Point2D.Double(centerX, centerY));
			contentPanel.repaint();
		}
	}

	private double clampCenter(double c, int contents, int view, int padBefore, int padAfter) {
		double total = contents * magnification + padBefore + padAfter;
		if (view <= 0 || total <= view) return contents / 2.0;
		double half = view / 2.0 / magnification;
		double min = half - padBefore / magnification;
		double max = contents - half + padAfter / magnification;
		if (c < min) c = min;
		if (c > max) c = max;
		return c;
	}

	private void updateScrollBars() {
		adjustingBars++;
		try {
			setBar(horizontalBar, getCenterX(), getContentsWidth(), contentPanel.getWidth(), padding.left, padding.right);
			setBar(verticalBar, getCenterY(), getContentsHeight(), contentPanel.getHeight(), padding.top, padding.bottom);
		} finally {
			adjustingBars--;
		}
	}

	private void setBar(JScrollBar bar, double center, int contents, int view, int padBefore, int padAfter) {
		int total = (int)Math.ceil(contents * magnification) + padBefore + padAfter;
		if (view <= 0 || total <= view) {
			bar.setValues(0, Math.max(view, 1), 0, Math.max(view, 1));
			bar.setEnabled(false);
			return;
		}
		int value = (int)Math.round(center * magnification + padBefore - view / 2.0);
		bar.setValues(value, view, 0, total);
		bar.setUnitIncrement(10);
		bar.setBlockIncrement(Math.max(10, view - 20));
		bar.setEnabled(true);
	}

	private void scrollBarsMoved() {
		double x = getCenterX();
		double y = getCenterY();
		int w = contentPanel.getWidth();
		int h = contentPanel.getHeight();
		if (horizontalBar.isEnabled()) x = (horizontalBar.getValue() + w / 2.0 - padding.left) / magnification;
		if (verticalBar.isEnabled()) y = (verticalBar.getValue() + h / 2.0 - padding.top) / magnification;
		setCenter(x, y);
	}

	/**
	 * Fits the view to the present size of the panel and the contents again: a forced zoom is
	 * applied once more and the centre is kept on the contents.
	 */
	public void reset() {
		applyForcedZoom();
		if (centerSet) setCenter(centerX, centerY);
		else updateScrollBars();
		contentPanel.repaint();
	}

	//---------------------- modes ------------------------

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		setMode(mode, true);
	}

	public void setMode(int newMode, boolean fireListeners) {
		int oldMode = mode;
		mode = newMode;
		dragStart = null;
		refreshCursor();
		if (fireListeners && oldMode != newMode) {
			fireChangeListeners(new Integer(oldMode), new Integer(newMode));
			firePropertyListeners(MODE_PROPERTY, new Integer(oldMode), new Integer(newMode));
		}
	}

	/** Shows the cursor of the present mode over the contents. */
	public void refreshCursor() {
		setContentCursor((Cursor)cursorTable.get(new Integer(mode)));
	}

	public void setContentCursor(Cursor c) {
		contentPanel.setCursor(c);
	}

	/**
	 * Makes a cursor from an image under com/t4l. Where no custom cursor can be made, the
	 * default cursor is returned.
	 */
	public static Cursor createCursor(String image, Point hotspot, String name) {
		try {
			return Tech4Learning.createCursor(image, hotspot, name);
		} catch (Exception e) {
			System.err.println("The cursor \"" + name + "\" could not be made: " + e);
			return Cursor.getDefaultCursor();
		} catch (LinkageError e) {
			System.err.println("The cursor \"" + name + "\" could not be made: " + e);
			return Cursor.getDefaultCursor();
		}
	}

	/** Lets the content panel take the keyboard focus, so key listeners hear it. */
	public void setCanAcceptFocus(boolean b) {
		contentPanel.setFocusable(b);
	}

	public static boolean isPopupTrigger(MouseEvent e) {
		if (e.isPopupTrigger()) return true;
		// a control-click on the Mac
		return OSTricks.usingMac && e.getID() == MouseEvent.MOUSE_PRESSED && e.isControlDown()
				&& SwingUtilities.isLeftMouseButton(e);
	}

	/** True while a popup menu is open. */
	public boolean isPopupVisible() {
		return MenuSelectionManager.defaultManager().getSelectedPath().length > 0;
	}

	private void builtInMouse(MouseEvent e) {
		if (!isEnabled() || isPopupTrigger(e)) return;
		if (mode == MOVE_MODE) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				dragStart = e.getPoint();
				dragCenterX = getCenterX();
				dragCenterY = getCenterY();
			} else if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragStart != null) {
				setCenter(dragCenterX - (e.getX() - dragStart.x) / magnification,
						dragCenterY - (e.getY() - dragStart.y) / magnification);
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				dragStart = null;
			}
		} else if (mode == ZOOM_IN_MODE && e.getID() == MouseEvent.MOUSE_CLICKED) {
			Point2D p = transformToAbstract(e.getPoint());
			if (forcedZoom != null) forcedZoom = null;
			if (e.isAltDown()) setMagnification(magnification / 2);
			else setMagnification(magnification * 2);
			setCenter(p.getX(), p.getY());
		}
	}

	private static void add(Hashtable table, Object listener, int mode) {
		Integer key = new Integer(mode);
		Vector v = (Vector)table.get(key);
		if (v == null) {
			v = new Vector();
			table.put(key, v);
		}
		if (!v.contains(listener)) v.add(listener);
	}

	private static void remove(Hashtable table, Object listener, int mode) {
		Vector v = (Vector)table.get(new Integer(mode));
		if (v != null) v.remove(listener);
	}

	private Object[] getListeners(Hashtable table) {
		Vector v = (Vector)table.get(new Integer(mode));
		return v == null ? new Object[0] : v.toArray();
	}

	/** The listener hears the content panel's mouse events while the panel is in the given mode. */
	public void addMouseListener(MouseListener l, int mode) {
		add(mouseListeners, l, mode);
	}

	public void removeMouseListener(MouseListener l, int mode) {
		remove(mouseListeners, l, mode);
	}

	public void addMouseMotionListener(MouseMotionListener l, int mode) {
		add(mouseMotionListeners, l, mode);
	}

	public void removeMouseMotionListener(MouseMotionListener l, int mode) {
		remove(mouseMotionListeners, l, mode);
	}

	public void addKeyListener(KeyListener l, int mode) {
		add(keyListeners, l, mode);
	}

	public void removeKeyListener(KeyListener l, int mode) {
		remove(keyListeners, l, mode);
	}

	private void dispatchMouse(MouseEvent e) {
		Object[] l = getListeners(mouseListeners);
		for (int a = 0; a < l.length; a++) {
			MouseListener m = (MouseListener)l[a];
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED: m.mousePressed(e); break;
			case MouseEvent.MOUSE_RELEASED: m.mouseReleased(e); break;
			case MouseEvent.MOUSE_CLICKED: m.mouseClicked(e); break;
			case MouseEvent.MOUSE_ENTERED: m.mouseEntered(e); break;
			case MouseEvent.MOUSE_EXITED: m.mouseExited(e); break;
			}
		}
	}

	private void dispatchMouseMotion(MouseEvent e) {
		Object[] l = getListeners(mouseMotionListeners);
		for (int a = 0; a < l.length; a++) {
			MouseMotionListener m = (MouseMotionListener)l[a];
			if (e.getID() == MouseEvent.MOUSE_DRAGGED) m.mouseDragged(e);
			else m.mouseMoved(e);
		}
	}

	private void dispatchKey(KeyEvent e) {
		Object[] l = getListeners(keyListeners);
		for (int a = 0; a < l.length; a++) {
			KeyListener k = (KeyListener)l[a];
			switch (e.getID()) {
			case KeyEvent.KEY_PRESSED: k.keyPressed(e); break;
			case KeyEvent.KEY_RELEASED: k.keyReleased(e); break;
			case KeyEvent.KEY_TYPED: k.keyTyped(e); break;
			}
		}
	}

	//---------------------- listeners ------------------------

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/** Tells the change listeners that the mode went from oldMode to newMode. */
	protected void fireChangeListeners(Integer oldMode, Integer newMode) {
		ChangeEvent e = new ChangeEvent(this);
		Object[] l = changeListeners.toArray();
		for (int a = 0; a < l.length; a++) {
			((ChangeListener)l[a]).stateChanged(e);
		}
	}

	/**
	 * Posts a property change to this panel's property listeners, even when the old and new
	 * values are equal.
	 */
	public void firePropertyListeners(String name, Object oldValue, Object newValue) {
		PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
		PropertyChangeListener[] l = getPropertyChangeListeners();
		for (int a = 0; a < l.length; a++) {
			if (l[a] instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy p = (PropertyChangeListenerProxy)l[a];
				if (!name.equals(p.getPropertyName())) continue;
			}
			l[a].propertyChange(e);
		}
	}
}
