package com.t4l.frames.editor;

import com.t4l.frames.FRWindow;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.editors.ChromakeyEditor;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The project-wide chroma key ("green screen") dialog. It edits a copy of the filter beside a
 * preview of a sample picture keyed through that copy, and writes the copy back into the given
 * filter only when the user confirms; a cancel leaves the filter as it was.
 */
public class FRChromakeyDialog extends SaveablePanel {

	/** The longest side of the preview, in pixels. */
	static final int PREVIEW_SIZE = 240;

	final Chromakey target;
	final Chromakey working;
	final ChromakeyEditor editor;
	final BufferedImage sample;
	BufferedImage keyed;
	JComponent preview = new JComponent() {
		public Dimension getPreferredSize() {
			return getPreviewSize();
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0;
			paintCheckers(g, getWidth(), getHeight());
			if (keyed != null) {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(keyed, 0, 0, getWidth(), getHeight(), null);
			}
		}
	};

	FRChromakeyDialog(BufferedImage sample, Chromakey target) throws CloneNotSupportedException {
		super(new GridBagLayout());
		this.sample = sample;
		this.target = target;
		working = (Chromakey) target.clone();
		editor = new ChromakeyEditor(working);
		editor.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updatePreview();
			}
		});

		preview.setBorder(new BevelBorder(BevelBorder.LOWERED));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(6, 6, 6, 6);
		c.anchor = GridBagConstraints.NORTH;
		add(preview, c);
		c.gridx++;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		add(editor.getPanel(), c);
		editor.updatePanel();
		updatePreview();
	}

	/**
	 * Shows the dialog over the window.
	 * @return 1 if the user confirmed, in which case the filter holds the chosen settings; 0
	 * otherwise.
	 */
	public static int showDialog(FRWindow window, BufferedImage image, Chromakey filter) {
		FRChromakeyDialog d;
		try {
			d = new FRChromakeyDialog(image, filter);
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
		return d.showDialog(window, Strings.getDefaultStrings().get("Frames.chromakey"));
	}

	Dimension getPreviewSize() {
		int w = sample.getWidth();
		int h = sample.getHeight();
		double scale = Math.min(1.0, (double) PREVIEW_SIZE / Math.max(w, h));
		return new Dimension(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)));
	}

	/**
	 * Keys a copy of the sample through the working filter.
	 */
	void updatePreview() {
		BufferedImage bi = new BufferedImage(sample.getWidth(), sample.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(sample, 0, 0, null);
		g.dispose();
		working.filter(bi);
		keyed = bi;
		preview.repaint();
	}

	/**
	 * A grey and white checkerboard, so keyed-out areas show as transparent.
	 */
	static void paintCheckers(Graphics2D g, int w, int h) {
		int s = 8;
		for (int y = 0; y < h; y += s) {
			for (int x = 0; x < w; x += s) {
				g.setColor(((x / s + y / s) % 2 == 0) ? Color.white : Color.lightGray);
				g.fillRect(x, y, s, s);
			}
		}
	}

	public void load() {
		editor.updatePanel();
		updatePreview();
	}

	public boolean isDirty() {
		return !working.equals(target);
	}

	/**
	 * Copies the chosen settings into the given filter.
	 */
	public boolean save() {
		target.setChromaKeying(working.isChromaKeying());
		target.setChromaKeyColor(working.getChromaKeyColor());
		target.setChromaRange(working.getChromaRange());
		target.setGlobalKey(working.isGlobalKey());
		return true;
	}
}
