/*
 * A Swing Timer firing every 80 ms advances a step counter through 0 to 11 and repaints. Painting
 * draws twelve spokes around the centre, each with an alpha that falls with how far it lies behind
 * the current step. Starting and stopping only control the timer, and painting checks whether it
 * runs, so stopping also blanks the wheel on the next repaint.
 */
package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A small busy indicator: a wheel of spokes that turns while the idler
 * is started. A stopped idler paints nothing.
 */
public class JIdler extends JComponent {
	private static final long serialVersionUID = 1L;

	protected static final int SPOKES = 12;

	private int step = 0;
	private Timer timer = new Timer(80, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			step = (step + 1) % SPOKES;
			repaint();
		}
	});

	public JIdler() {
		setOpaque(false);
		Dimension d = new Dimension(16, 16);
		setPreferredSize(d);
		setMinimumSize(d);
	}

	public void start() {
		// Starting an idler that is already running does not restart its timer.
		if (!timer.isRunning()) timer.start();
		repaint();
	}

	public void stop() {
		timer.stop();
		repaint();
	}

	public boolean isRunning() {
		return timer.isRunning();
	}

	protected void paintComponent(Graphics g) {
		if (!timer.isRunning()) return;
		// Painting works on a copy of the Graphics, so the translation, stroke and hints do not
		// reach other painting.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double size = Math.min(getWidth(), getHeight());
		double r = size / 2.0;
		g2.translate(getWidth() / 2.0, getHeight() / 2.0);
		// The stroke is a tenth of the smaller side but at least 1.5 pixels; at the default 16
		// pixels it is 1.6.
		g2.setStroke(new BasicStroke((float)Math.max(1.5, size / 10), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Color base = getForeground() == null ? Color.darkGray : getForeground();
		for (int a = 0; a < SPOKES; a++) {
			// the newest spoke is darkest, and the ones behind it fade
			int age = (step - a + SPOKES) % SPOKES;
			// Example: at step 3, spoke 3 has age 0 and alpha 255, spoke 2 has age 1 and alpha 255
			// - 200 / 12 = 239, and spoke 4 has age 11 and alpha 255 - 2200 / 12 = 72.
			int alpha = 255 - age * 200 / SPOKES;
			g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
			// Spoke 0 points right, and because screen y grows downward the angles run clockwise.
			double angle = 2 * Math.PI * a / SPOKES;
			double cos = Math.cos(angle), sin = Math.sin(angle);
			// Each spoke runs from 45% of the radius out to one pixel short of it.
			g2.drawLine((int)Math.round(cos * r * .45), (int)Math.round(sin * r * .45),
					(int)Math.round(cos * (r - 1)), (int)Math.round(sin * (r - 1)));
		}
		g2.dispose();
	}
}
