/*
 * A round dial whose mouse, keyboard and setter paths all end in set(), which normalizes the angle
 * into (-PI, PI], clamps the displacement to 0..1, and repaints and notifies listeners only on a
 * real change. Pointer positions become an angle with atan2 around the centre of the area inside
 * the insets, with y flipped so that up is positive. paintComponent uses the same centre and
 * radius, so the knob lands under the pointer. Change listeners are told before action listeners.
 */
package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dial for choosing an angle, in radians: 0 points right and angles grow
 * counterclockwise. With displacement on, the knob can also be moved in and
 * out, giving a distance from 0 (the centre) to 1 (the rim), as for the
 * direction and offset of a shadow.
 * <P>
 * Dragging (or the arrow keys) changes the angle. Every change reaches the
 * change listeners and the action listeners.
 */
public class AnglePanel extends JComponent implements Localizable {
	private static final long serialVersionUID = 1L;

	protected float angle = 0;
	/**
	 * Starts at the rim. The mouse only alters it when usesDisplacement is set, because
	 * setFromPoint otherwise passes the current value back; setDisplacement can still change it,
	 * but painting then ignores it.
	 */
	protected float displacement = 1;
	protected boolean usesDisplacement;
	protected boolean paintingTicks = true;
	protected LocalizedString tooltip;

	private Vector changeListeners = new Vector();
	private Vector actionListeners = new Vector();

	public AnglePanel() {
		this(false);
	}

	/**
	 * @param usesDisplacement whether the knob also sets a distance from the centre.
	 */
	public AnglePanel(boolean usesDisplacement) {
		this.usesDisplacement = usesDisplacement;
		setFocusable(true);
		setOpaque(false);
		setPreferredSize(new Dimension(40, 40));

		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) return;
				// Taking focus on a press lets the arrow keys work next and draws the focused rim.
				requestFocus();
				setFromPoint(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				if (!isEnabled()) return;
				setFromPoint(e.getX(), e.getY());
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!isEnabled()) return;
				// Shift gives 15-degree steps, otherwise 1 degree; left and up turn
				// counterclockwise (the angle grows), right and down turn clockwise.
				double step = Math.toRadians(e.isShiftDown() ? 15 : 1);
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_UP) {
					setAngle((float)(angle + step));
					e.consume();
				} else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_DOWN) {
					setAngle((float)(angle - step));
					e.consume();
				}
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Focus only changes the rim colour, so a repaint is all that is needed.
				repaint();
			}

			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	private double getRadius() {
		Insets i = getInsets();
		double w = getWidth() - i.left - i.right;
		double h = getHeight() - i.top - i.bottom;
		// Half the smaller inner side, less a 4-pixel margin, but never below 1, so the division
		// in setFromPoint is always by a positive number; for example 40 by 40 with no insets
		// gives 20 - 4 = 16.
		return Math.max(1, Math.min(w, h) / 2.0 - 4);
	}

	private double getCenterX() {
		Insets i = getInsets();
		return i.left + (getWidth() - i.left - i.right) / 2.0;
	}

	private double getCenterY() {
		Insets i = getInsets();
		return i.top + (getHeight() - i.top - i.bottom) / 2.0;
	}

	private void setFromPoint(int x, int y) {
		double dx = x - getCenterX();
		// Screen y grows downward, so it is subtracted from the centre to make angles grow
		// counterclockwise.
		double dy = getCenterY() - y;
		// atan2(0, 0) would snap the knob to 0, so a press exactly on the centre is ignored.
		if (dx == 0 && dy == 0) return;
		float newAngle = (float)Math.atan2(dy, dx);
		float newDisplacement = displacement;
		if (usesDisplacement) {
			// The distance is measured in radii and capped at 1, so dragging past the rim keeps
			// the knob on the rim; with radius 16, a point 8 pixels out gives 0.5.
			newDisplacement = (float)Math.min(1, Math.sqrt(dx * dx + dy * dy) / getRadius());
		}
		set(newAngle, newDisplacement);
	}

	/** Keeps an angle within -PI to PI. */
	private static float normalize(float f) {
		// For example 3.2 becomes 3.2 - 2PI, about -3.083; PI stays PI and -PI becomes PI.
		double d = f;
		while (d > Math.PI) d -= 2 * Math.PI;
		while (d <= -Math.PI) d += 2 * Math.PI;
		return (float)d;
	}

	private void set(float newAngle, float newDisplacement) {
		newAngle = normalize(newAngle);
		if (newDisplacement < 0) newDisplacement = 0;
		if (newDisplacement > 1) newDisplacement = 1;
		// Comparing after normalizing and clamping keeps drags that land on the same value from
		// firing listeners again.
		if (newAngle == angle && newDisplacement == displacement) return;
		angle = newAngle;
		displacement = newDisplacement;
		repaint();
		fireListeners();
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float f) {
		set(f, displacement);
	}

	/** The distance of the knob from the centre: 0 at the centre, 1 at the rim. */
	public float getDisplacement() {
		return displacement;
	}

	public void setDisplacement(float f) {
		set(angle, f);
	}

	public void setPaintingTicks(boolean b) {
		paintingTicks = b;
		repaint();
	}

	public boolean isPaintingTicks() {
		return paintingTicks;
	}

	public void setToolTipText(Strings strings, String key) {
		// The LocalizedString is kept so updateLocale can fetch the text again in a new locale.
		tooltip = new LocalizedString.Basic(strings, key);
		super.setToolTipText(tooltip.getLocalizedText());
	}

	public void updateLocale(Locale l) {
		if (tooltip == null) return;
		tooltip.updateLocale(l);
		super.setToolTipText(tooltip.getLocalizedText());
	}

	public void addChangeListener(ChangeListener l) {
		// Duplicates are skipped, so a listener hears each change only once.
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void addActionListener(ActionListener l) {
		if (!actionListeners.contains(l)) actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}

	protected void fireListeners() {
		ChangeEvent ce = new ChangeEvent(this);
		// Iterating over a copy lets a listener remove itself during notification without
		// upsetting the loop.
		Object[] l = changeListeners.toArray();
		for (int a = 0; a < l.length; a++) {
			((ChangeListener)l[a]).stateChanged(ce);
		}
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "angle");
		l = actionListeners.toArray();
		for (int a = 0; a < l.length; a++) {
			((ActionListener)l[a]).actionPerformed(ae);
		}
	}

	protected void paintComponent(Graphics g) {
		// Hints and strokes are set on a copy of the graphics, which is disposed at the end, so
		// they do not carry over to other painting.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double cx = getCenterX();
		double cy = getCenterY();
		double r = getRadius();
		boolean enabled = isEnabled();

		Ellipse2D dial = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
		g2.setColor(enabled ? Color.white : new Color(235, 235, 235));
		g2.fill(dial);
		g2.setStroke(new BasicStroke(1));
		g2.setColor(hasFocus() ? new Color(80, 120, 200) : Color.gray);
		g2.draw(dial);

		if (paintingTicks) {
			g2.setColor(Color.lightGray);
			for (int a = 0; a < 8; a++) {
				double t = a * Math.PI / 4;
				// Sine is negated because screen y points down; the eight ticks sit every 45
				// degrees and run from 80% of the radius out to the rim.
				double c = Math.cos(t), s = -Math.sin(t);
				g2.drawLine((int)Math.round(cx + c * r * .8), (int)Math.round(cy + s * r * .8),
						(int)Math.round(cx + c * r), (int)Math.round(cy + s * r));
			}
		}

		// Without displacement the knob is always drawn on the rim, whatever displacement holds.
		double d = usesDisplacement ? displacement : 1;
		double kx = cx + Math.cos(angle) * r * d;
		double ky = cy - Math.sin(angle) * r * d;
		g2.setColor(enabled ? Color.darkGray : Color.lightGray);
		g2.setStroke(new BasicStroke(1.5f));
		g2.drawLine((int)Math.round(cx), (int)Math.round(cy), (int)Math.round(kx), (int)Math.round(ky));
		// The knob is r/8 across its half-width, but at least 2 pixels; with r = 16 that is 2.
		double k = Math.max(2, r / 8);
		g2.fill(new Ellipse2D.Double(kx - k, ky - k, 2 * k, 2 * k));
		g2.dispose();
	}
}
