package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Background strip for a toolbar beside a list, as under the frame list. It paints a darker band
 * starting 5 px in and ending 10 px above the bottom, with a rounded border painted 50 px wider
 * than the panel so its right edge falls outside. Everything added is made non-opaque so the band
 * shows through.
 */
public class StubPanel extends JPanel {
	Color darkColor;

	RoundedBorder b;

	public StubPanel(LayoutManager layout) {
		super(layout);
		darkColor = MiscAWT.getDarkenedBackgroundColor();
		b = new RoundedBorder(darkColor);
		setOpaque(true);
		if (OSTricks.usingMac) {
			b.frame = new Color(195, 195, 195);
		}
	}

	/**
	 * Sets the component's opacity and makes every nested container non-opaque.
	 */
	private void setOpaque(Component t, boolean opaque) {
		if (t instanceof JComponent) {
			((JComponent) t).setOpaque(opaque);
		}
		if (t instanceof Container) {
			Container c = (Container) t;
			for (int a = 0; a < c.getComponentCount(); a++) {
				Component c2 = c.getComponent(a);
				if (c2 instanceof Container) {
					setOpaque((Container) c2, false);
				}
			}
		}
	}

	public void add(Component comp, Object constraints) {
		super.add(comp, constraints);
		setOpaque(comp, false);
	}

	public void paint(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(darkColor);
		g.fillRect(5, 0, getWidth(), getHeight() - 10);
		b.paintBorder(this, g, 0, 0, getWidth() + 50, getHeight());
		paintChildren(g);
	}
}
