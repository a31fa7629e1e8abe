package com.t4l.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.IFileChooser;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A file chooser accessory that shows a small preview of the chosen file.
 * The preview is made off the event thread.
 */
public class JFileChooserImagePreview extends JComponent {
	private static final long serialVersionUID = 1L;

	/** The size of the preview area. */
	public static int width = 150;
	public static int height = 150;

	protected BufferedImage preview;
	protected File file;

	public JFileChooserImagePreview(IFileChooser chooser) {
		setPreferredSize(new Dimension(width, height));
		chooser.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
					setFile((File)e.getNewValue());
				}
			}
		});
	}

	/** Shows the preview of another file (or none for null or a folder). */
	public void setFile(final File f) {
		file = f;
		preview = null;
		repaint();
		if (f == null || f.isDirectory() || !f.exists()) return;
		Thread t = new Thread("JFileChooserImagePreview") {
			public void run() {
				BufferedImage bi = null;
				try {
					bi = ImageUtilities.getPreviewImage(f);
				} catch (Exception e) {
					System.err.println("JFileChooserImagePreview: no preview of \"" + f + "\": " + e);
				}
				// Reading the file closed a descriptor of it, which on Linux drops this program's own
				// lock on it, so the editor that has the file open takes its lock again.
				DocumentEditor editor = WindowManager.getDocumentEditor(f);
				if (editor instanceof FileDocumentEditor)
					((FileDocumentEditor)editor).setSavedFile(f);
				final BufferedImage result = bi;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// a later choice replaces this one
						if (file != f) return;
						preview = result;
						repaint();
					}
				});
			}
		};
		t.setDaemon(true);
		t.start();
	}

	protected void paintComponent(Graphics g) {
		BufferedImage bi = preview;
		if (bi == null) return;
		int w = getWidth() - 10;
		int h = getHeight() - 10;
		double scale = Math.min(1, Math.min(((double)w) / bi.getWidth(), ((double)h) / bi.getHeight()));
		int iw = (int)(bi.getWidth() * scale);
		int ih = (int)(bi.getHeight() * scale);
		int x = (getWidth() - iw) / 2;
		int y = (getHeight() - ih) / 2;
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(bi, x, y, iw, ih, null);
		g2.setColor(Color.gray);
		g2.drawRect(x - 1, y - 1, iw + 1, ih + 1);
		g2.dispose();
	}
}
