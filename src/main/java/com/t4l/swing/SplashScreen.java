/*
 * Shows an undecorated window, centred on screen, that paints a fixed-size image and a one-line
 * status text near its bottom edge. The constructor records itself in a static field, so
 * setDisplayText reaches the most recently built window from anywhere. The factory methods build
 * and show the window inside a runnable handed to MiscAWT.runInEventDispatchThread, and return it
 * through a one-element array. Showing the window pauses JobManager.background and hiding it
 * reactivates it. The text box used to draw the status text is built once, lazily, on a separate
 * thread the first time a paint finds text to draw.
 */
package com.t4l.swing;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.UIManager;

public class SplashScreen extends JWindow {

	/**
	 * Does nothing until a splash screen has been constructed.
	 */
	public static void setDisplayText(String t) {
		if (runtimeInstance != null)
			runtimeInstance.setText(t);
	}

	ImagePanel imagePanel;

	/**
	 * Both branches go through the show and hide overrides below, so background-job pausing and
	 * display timing also happen for setVisible calls.
	 */
	public void setVisible(boolean b) {
		if (b)
			show();
		else
			hide();
	}

	String currentText = null;

	JIdler idler;

	long startTime = System.currentTimeMillis();

	JFrame frame;

	private static SplashScreen runtimeInstance = null;

	URL imagesrc;

	Color background = Color.white;
	boolean imageloaded = true;
	/**
	 * Paints the background colour over the panel's whole image, then draws the loaded image
	 * scaled to that size. URLs whose file part contains ".png" load through Utilities.loadImage,
	 * and all others through MiscAWT.uncache on the opened stream, with exceptions only printed.
	 * imageloaded is false while this runs.
	 */
	Runnable loadImageRunnable = new Runnable() {
		public void run() {
			imageloaded = false;
			BufferedImage image = null;
			if (imagesrc.getFile().indexOf(".png") != -1) {
				image = Utilities.loadImage(imagesrc);
			} else {
				try {
					InputStream in = imagesrc.openStream();
					image = MiscAWT.uncache(null, in, null, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			BufferedImage target = imagePanel.getImage();
			Graphics2D g2 = target.createGraphics();
			g2.setPaint(background);
			g2.fillRect(0, 0, target.getWidth(), target.getHeight());
			g2.drawImage(image, 0, 0, target.getWidth(), target.getHeight(),
					null);
			g2.dispose();
			imagePanel.repaint();
			imageloaded = true;
		}
	};

	/**
	 * The blank ARGB buffer of width by height is created first, then the image is painted into it
	 * synchronously before the constructor returns.
	 */
	private SplashScreen(URL imagesrc, int width, int height, Color background) {
		this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
		this.imagesrc = imagesrc;
		this.background = background;
		loadImageRunnable.run();

	}

	private SplashScreen(BufferedImage image) {
		super(new JFrame());
		// Each construction replaces the instance used by setDisplayText.
		runtimeInstance = this;
		// The owner frame passed to super is read back here so it can be set to dispose on close.
		frame = (JFrame) super.getParent();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Toolkit toolkit = Toolkit.getDefaultToolkit();

		imagePanel = new ImagePanel(image) {
			// Volatile because the worker thread assigns it and the paint thread reads it.
			volatile SimpleTextBox simpleTextBox;
			boolean loadingTextBox = false;

			public Cursor getCursor() {
				return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			}

			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (currentText != null) {
					if (simpleTextBox != null) {
						simpleTextBox.setText(currentText);
						simpleTextBox.draw((Graphics2D) g, false, false);
					} else {
						// The flag lets only one creation thread start, and paints before it
						// finishes draw the image without text.
						if (!loadingTextBox) {
							loadingTextBox = true;
							// the text box is built off the event thread
							Runnable r = new Runnable() {
								public void run() {
									long s = System.currentTimeMillis();
									Font f = UIManager.getFont("Panel.font");
									SimpleTextBox box = new SimpleTextBox(f,
											"Loading...", Color.black, true);
									int i = 10;
									i = Math.max(i,
											Application.SPLASH_SCREEN_TEXT_LEFT_INSET);
									// The left inset is at least 10, so an inset of 4 gives x = 10
									// and an inset of 30 gives x = 30. The top sits 20 pixels
									// above the image's bottom, and the width is the image width
									// minus the inset.
									box.bounds = new Rectangle(
											i,
											image.getHeight(null) - 20,
											image.getWidth(null) - i,
											image.getHeight(null));
									if (Application.SPLASH_SCREEN_CENTER_TEXT)
										box
												.setHorizontalAlignment(0.5f);
									else
										box
												.setHorizontalAlignment(0.0f);
									simpleTextBox = box;
									// Repaints so that text set before the box existed appears
									// once the box is ready.
									imagePanel.repaint();
									if (Debugger.isDebugging())
										System.out.println("Splash Text Box: "
												+ (System.currentTimeMillis() - s)
												+ "ms");
								}
							};

							Thread t = new Thread(r, "Splash Screen Text Box Creation");
							t.start();
						}
					}
				}
			}
		};

		this.setContentPane(imagePanel);

		if (OSTricks.usingWindows) {
			imagePanel.setBorderThickness(1);
			imagePanel.borderColor = Color.gray;
		}
		pack();

		// center the jwindow
		Dimension d = toolkit.getScreenSize();
		// For a 1920x1080 screen and a 400x300 window, the location is (760, 390).
		this.setLocation(
				(int) ((d.getWidth() / 2) - (this.getWidth() / 2)),
				(int) ((d.getHeight() / 2) - (this.getHeight() / 2)));

	}

	public static SplashScreen createAndShowSplashScreen(
			final BufferedImage image) {
		// In debug mode, prints a warning with a stack trace when the calling thread's name lacks
		// "main" and it is not the event thread.
		if ((Debugger.isDebugging())
				&& (Thread.currentThread().getName().indexOf("main") == -1)
				&& (!EventQueue.isDispatchThread())) {
			System.out
					.println("Calling createAndShowSplashScreen from other than the main or EDT thread");
			Thread.dumpStack();
		}
		// The array lets the runnable hand the new window back. The returned value is set only if
		// the runnable has run by the time runInEventDispatchThread returns.
		final SplashScreen[] returnValue = new SplashScreen[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				returnValue[0] = new SplashScreen(image);

				returnValue[0].show();
			}
		});
		return returnValue[0];
	}

	public static SplashScreen createAndShowSplashScreen(
			final URL imageSource,
			final int width,
			final int height,
			final Color backgroundColor) {
		if ((Debugger.isDebugging())
				&& (Thread.currentThread().getName().indexOf("main") == -1)
				&& (!EventQueue.isDispatchThread())) {
			System.out
					.println("Calling createAndShowSplashScreen from other than the main or EDT thread");
			Thread.dumpStack();
		}
		final SplashScreen[] returnValue = new SplashScreen[1];
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				returnValue[0] = new SplashScreen(
						imageSource,
						width,
						height,
						backgroundColor);
				returnValue[0].show();
			}
		});
		return returnValue[0];
	}

	long shownTime;

	public void show() {
		// Background jobs stay inactive while the splash is visible, and hide turns them back on.
		JobManager.background.setActive(false);
		shownTime = System.currentTimeMillis();
		super.show();
	}

	public void setText(String s) {
		// Null or empty text becomes a single space, so currentText is non-null and paintComponent
		// still takes its text-box path.
		if ((s == null) || (s.length() == 0))
			s = " ";
		currentText = s;
		imagePanel.repaint();

	}

	public void hide() {
		super.hide();

		float s = (System.currentTimeMillis() - shownTime) / 1000f;
		System.out.println("Splash Screen displayed for " + s + " seconds");
		JobManager.background.setActive(true);
	}
}
