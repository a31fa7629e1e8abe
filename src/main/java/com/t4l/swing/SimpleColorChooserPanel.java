package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A colour chooser that can be shown as a dialog (see SaveablePanel).
 * <P>
 * The saved colour is the committed choice; the colour is the one now
 * picked in the chooser. Change listeners hear every colour the user
 * picks, so callers can preview it. OK saves the picked colour; Cancel
 * leaves the saved colour as it was. load() puts the saved colour back
 * into the chooser.
 */
public class SimpleColorChooserPanel extends SaveablePanel {
	private static final long serialVersionUID = 1L;

	protected JColorChooser chooser = new JColorChooser();
	protected Color savedColor;
	private Vector changeListeners = new Vector();

	public SimpleColorChooserPanel() {
		this(Color.black);
	}

	public SimpleColorChooserPanel(Color c) {
		super(new BorderLayout());
		savedColor = c;
		chooser.setColor(c);
		chooser.setPreviewPanel(new Preview());
		add(chooser, BorderLayout.CENTER);
		chooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				chooser.getPreviewPanel().repaint();
				fireChangeListeners();
			}
		});
	}

	/** Shows the saved colour beside the colour now picked. */
	class Preview extends JComponent {
		private static final long serialVersionUID = 1L;

		Preview() {
			setPreferredSize(new Dimension(120, 30));
		}

		protected void paintComponent(Graphics g) {
			int w = getWidth() / 2;
			g.setColor(savedColor == null ? Color.white : savedColor);
			g.fillRect(0, 0, w, getHeight());
			g.setColor(getColor());
			g.fillRect(w, 0, getWidth() - w, getHeight());
			g.setColor(Color.gray);
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}
	}

	/** The colour now picked. */
	public Color getColor() {
		return chooser.getColor();
	}

	/**
	 * Sets the colour from code: it is picked in the chooser and becomes the saved colour, so a
	 * following load() keeps it.
	 */
	public void setColor(Color c) {
		savedColor = c;
		chooser.setColor(c);
	}

	public Color getSavedColor() {
		return savedColor;
	}

	/** Makes c the saved colour and picks it in the chooser. */
	public void setSavedColor(Color c) {
		savedColor = c;
		if (c != null) chooser.setColor(c);
	}

	public String getDialogTitle() {
		return Strings.getDefaultStrings().get("COLOR_DIALOG_TITLE");
	}

	public void load() {
		if (savedColor != null) chooser.setColor(savedColor);
	}

	public boolean save() {
		savedColor = getColor();
		return true;
	}

	public boolean isDirty() {
		Color c = getColor();
		return savedColor == null ? c != null : !savedColor.equals(c);
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		Object[] l = changeListeners.toArray();
		for (int a = 0; a < l.length; a++) {
			((ChangeListener)l[a]).stateChanged(e);
		}
	}
}
