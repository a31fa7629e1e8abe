/*
 * Builds a color swatch panel around a ColorGrid and keeps it in step with a shared
 * ColorObservable in both directions. A pick in the grid fires the action listener, which calls
 * setColor. setColor stores the color in the grid and then publishes the grid's color to the
 * observable. Changes made to the observable elsewhere come back through an Observer. Mouse
 * presses on the grid stamp the observable with the press time as its event key.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ColorGrid;
import com.t4l.swing.ColorPalette;
import com.t4l.util.ColorObservable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * The color palette widget.
 *
 * @see ColorObservable
 */

class EditorColorPalette
	extends JPanel
	implements ColorPalette
{
	/**
	 * These are used as both the preferred and the minimum size, so the palette asks for at least
	 * 180 by 133 pixels.
	 */
	static int _defaultWidth = 180, _defaultHeight = 133;
	ColorObservable observable;
	ColorGrid grid;

	MouseListener mouseListener= new MouseListener() {
		public void mouseReleased(MouseEvent arg0) { }
		public void mouseClicked(MouseEvent arg0) { }
		public void mousePressed(MouseEvent e) {
			// The event timestamp becomes the observable's event key at press time, before any
			// color picked by that press is published.
			observable.setEventKey(new Long(e.getWhen()));
		}
		public void mouseEntered(MouseEvent arg0) { }
		public void mouseExited(MouseEvent arg0) { }
	};

	ActionListener actionListener= new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			ColorGrid cg= (ColorGrid) e.getSource();
			setColor(cg.getColor());
		}
	};

	public EditorColorPalette(ColorObservable observable) {
		super(new GridBagLayout());

		float hues[]= { 0.0f, 0.08f, 0.16f, 0.3333f, 0.5f, 0.666f, 0.83f };
		// Nine rows of seven colors. The first seven rows start empty and are filled below, one
		// per hue. The last two rows are fixed: a warm ramp and a gray ramp running from white to
		// black.
		Color colors[][]= {
				new Color[7],
				new Color[7],
				new Color[7],
				new Color[7],
				new Color[7],
				new Color[7],
				new Color[7],
				{ new Color(0xff,0xf2,0xd5), 
				  new Color(0xff,0xe4,0xa6), 
				  new Color(0xf8,0xd4,0x83),
				  new Color(0xdb,0xaf,0x59), 
				  new Color(0xb4,0x89,0x3e), 
				  new Color(0x8d,0x64,0x27),
				  new Color(0x66,0x42,0x16) },
				{ new Color(0xff,0xff,0xff),
				  new Color(0xda,0xda,0xda),
				  new Color(0xb6,0xb6,0xb6),
				  new Color(0x91,0x91,0x91),
				  new Color(0x6d,0x6d,0x6d),
				  new Color(0x48,0x48,0x48),
				  new Color(0x00,0x00,0x00) }
			};

		// These are seven saturation/brightness pairs taken at the evenly spaced positions 0, 1/6
		// and so on up to 1, so every hue row gets the same seven shades. For example, row 3 uses
		// hue 0.3333 with each pair in turn.
		float sb1[]= ColorGrid.getSBForY(0);
		float sb2[]= ColorGrid.getSBForY(1.0f / 6.0f);
		float sb3[]= ColorGrid.getSBForY(2.0f / 6.0f);
		float sb4[]= ColorGrid.getSBForY(3.0f / 6.0f);
		float sb5[]= ColorGrid.getSBForY(4.0f / 6.0f);
		float sb6[]= ColorGrid.getSBForY(5.0f / 6.0f);
		float sb7[]= ColorGrid.getSBForY(1.0f);

		for (int i= 0; i < hues.length; ++i) {
			colors[i][0]= new Color(Color.HSBtoRGB(hues[i], sb1[0], sb1[1]));
			colors[i][1]= new Color(Color.HSBtoRGB(hues[i], sb2[0], sb2[1]));
			colors[i][2]= new Color(Color.HSBtoRGB(hues[i], sb3[0], sb3[1]));
			colors[i][3]= new Color(Color.HSBtoRGB(hues[i], sb4[0], sb4[1]));
			colors[i][4]= new Color(Color.HSBtoRGB(hues[i], sb5[0], sb5[1]));
			colors[i][5]= new Color(Color.HSBtoRGB(hues[i], sb6[0], sb6[1]));
			colors[i][6]= new Color(Color.HSBtoRGB(hues[i], sb7[0], sb7[1]));
		}

		// Make the ColorGrid subclass which is not focusable if it sits
		// in an ApplicationFrame AND a text box is in editing mode.
		grid= new ColorGrid(colors, 10, 10) {
			public boolean isFocusable() {
				Window w= SwingUtilities.getWindowAncestor(this);
				if (w instanceof ApplicationFrame) {
					ApplicationFrame af= (ApplicationFrame) w;
					if (af.isTextBoxInEditingMode())
						return false;
				}
				return super.isFocusable();
			}
		};

		GridBagConstraints c= new GridBagConstraints();
		c.gridx= 0;
		c.gridy= 0;
		// The grid is the only child, so this weight and the BOTH fill simply let it take all of
		// the panel's space.
		c.weightx= hues.length;
		c.weighty= 1;
		c.fill= GridBagConstraints.BOTH;

		add(grid, c);

		this.observable= observable;
		Dimension d= new Dimension(_defaultWidth, _defaultHeight);
		setPreferredSize(d);
		setMinimumSize(d);

		grid.addMouseListener(mouseListener);

		// The observer applies only Color values; a gradient or other Paint in the observable
		// leaves the grid unchanged.
		observable.addObserver(new Observer() {
			public void update(Observable observable, Object obj) {
				Paint c= EditorColorPalette.this.observable.getColor();
				if (c instanceof Color)
					setColor((Color) c);
			}
		});

		grid.addActionListener(actionListener);
	}
	
	/**
	 * Add a ChangeListener to tap changes in this Component.
	 * @param l ChangeListener to add.
	 */
	public void addChangeListener(ChangeListener l) {
		grid.addChangeListener(l);
	}

	/**
	 * Get the color of this component.
	 * @return the color of this component.
	 */
	public Color getColor() {
		return grid.getColor();
	}

	/**
	 * Remove a ChangeListener prevously added with addChangeListener().
	 * @param l ChangeListener to remove.
	 */
	public void removeChangeListener(ChangeListener l) {
		grid.removeChangeListener(l);
	}

	/**
	 * Set the color of this component.
	 * @param c the color to set.
	 */
	public void setColor(Color c) {
		// The observable receives the grid's color rather than c, so whatever the grid ends up
		// holding is what gets published.
		grid.setColor(c);
		observable.setColor(getColor());
	}
}
