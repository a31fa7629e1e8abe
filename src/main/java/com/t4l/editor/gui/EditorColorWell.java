/*
 * Shows a single paint as a filled, outlined swatch tied to a ColorObservable: Color updates from
 * the observable repaint the well, and commit pushes the well's paint back.
 */
package com.t4l.editor.gui;

import com.t4l.util.ColorObservable;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

class EditorColorWell
	extends JPanel
{
	boolean clickable= false;
	Paint myColor;

	ColorObservable observable;

	public EditorColorWell(Paint c, ColorObservable observable) {
		this.observable= observable;
		// A null initial paint falls back to the observable's current color, and the chosen value
		// is written straight back to the observable.
		if (c == null)
			c= observable.getColor();
		myColor= c;
		observable.setColor(c);
		observable.addObserver(new Observer() {
			public void update(Observable observable, Object obj) {
				Paint c= ((ColorObservable) observable).getColor();
				// The observer ignores any paint from the observable that is not a Color.
				if (c instanceof Color)
					setColor((Color) c);
			}
		});
	}

	public void setColor(Color c) {
		myColor= c;
		repaint();
	}

	/**
	 * Return the well's paint.
	 */
	public Paint getColor() {
		return myColor;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		int w= getWidth();
		int h= getHeight();

		Insets i= new Insets(1, 1, 1, 1);

		Graphics2D g2= (Graphics2D) g;
		Composite oldComposite= g2.getComposite();

		// draw the color value
		g2.setPaint(getColor());
		// The fill and the outline share the same rectangle inset by 1 pixel. For a 20 by 10 well
		// it sits at (1,1) and is 17 wide and 7 high.
		g2.fillRect(i.left, i.top, w - 1 - i.left - i.right,
						h - 1 - i.top - i.bottom);

		g2.setColor(Color.darkGray);
		g2.drawRect(i.left, i.top, w - 1 - i.left - i.right,
							h - 1 - i.top - i.bottom);

		g2.setComposite(oldComposite);
	}

	public void commit() {
		observable.setColor(getColor());
	}
}
