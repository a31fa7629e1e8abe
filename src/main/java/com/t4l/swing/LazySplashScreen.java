/*
 * Shows a borderless, screen-centred splash window with an image, an optional text box and a
 * progress bar that callers advance with status text. The constructor loads the image, builds the
 * content panel and sizes the window; the panel's constructor starts a loader thread that then
 * posts creation of the progress bar to the event thread. The static setDisplayText reaches the
 * most recently constructed instance, and show and hide switch JobManager.background off and back
 * on while the window is up.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class LazySplashScreen extends JWindow
{
	/**
	 * Does nothing until a splash screen has been constructed; otherwise forwards to setText,
	 * which may be called from any thread.
	 */
	public static void setDisplayText(String t) {
		if (runtimeInstance != null) {
			runtimeInstance.setText(t);
		}
	}
	URL imagesrc = null;
	int width = -1;
	int height = -1;
	Color background = Color.gray;
	BufferedImage splashImage = null;
	SimpleTextBox simpleTextBox = null;
	JProgressBar progressBar;
	String currentText = " ";
	JFrame frame;
	private static LazySplashScreen runtimeInstance = null;
	ComponentLoadingPanel panel;
	
	static class ComponentLoadingPanel extends JPanel
	{
		public Color borderColor;
		final LazySplashScreen splashScreen;
		public ComponentLoadingPanel(LazySplashScreen screen) {
			this.splashScreen = screen;
			borderColor = Color.black;
			// Runs off the event thread so image loading does not hold up construction; Swing
			// components are only touched inside the invokeLater block.
			Runnable loadImageRunnable = new Runnable() {
				public void run() {
					// The constructor has normally loaded the image already, so this load happens
					// only when that attempt left splashImage null.
					if (splashScreen.splashImage == null) {
						if (splashScreen.imagesrc.getFile().indexOf(".png") != -1) { //$NON-NLS-1$
							splashScreen.splashImage = Utilities.loadImage(splashScreen.imagesrc);
						} else {
							try {
								InputStream in = splashScreen.imagesrc.openStream();
								splashScreen.splashImage = MiscAWT.uncache(null, in, null, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						ComponentLoadingPanel.this.repaint();
					}
					
					//Progress bar placed near the bottom of the image
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							splashScreen.progressBar = new JProgressBar(0, 10);
							//0-10 just a rough estimate during load process.
							
							splashScreen.progressBar.setIndeterminate(false);
							ComponentLoadingPanel.this.setLayout(null);
							ComponentLoadingPanel.this.add(splashScreen.progressBar);
							int ph = splashScreen.progressBar.getPreferredSize().height;
							// The null layout makes these bounds final: with height 300 and a
							// preferred bar height of 20, the bar sits at (10, 270), 250 pixels
							// wide.
							splashScreen.progressBar.setBounds(10, splashScreen.height - 10 - ph, 250, ph);
							ComponentLoadingPanel.this.repaint();
						}
					});
				}
			};
			Thread t = new Thread(loadImageRunnable, "Splash Screen Loader"); //$NON-NLS-1$
			t.start();
		}
		
		public Cursor getCursor() {
			return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		}
		
	    /**
	     * Paints in layers: background fill, the image offset by borderInset, the status text,
	     * then the border on top of everything.
	     */
	    public void paintComponent(Graphics g) {
	        super.paintComponent(g);
	        if (splashScreen.background != null) {
				g.setColor(splashScreen.background);
				g.fillRect(0,0,splashScreen.width, splashScreen.height);
			}
	        if (splashScreen.splashImage != null) {
	        	g.drawImage(splashScreen.splashImage,splashScreen.borderInset,splashScreen.borderInset,null);
	        }

	        if (splashScreen.simpleTextBox != null) {
	        	splashScreen.simpleTextBox.setText(splashScreen.currentText);
	        	splashScreen.simpleTextBox.draw((Graphics2D)g, false, false);
	        }
	        
	        if (splashScreen.borderInset > 0) {
	        	for (int b = 0; b < splashScreen.borderInset; b++) {
	        		g.setColor(borderColor);
	        		// Draws borderInset nested rectangles, each one pixel further out. With
	        		// borderInset 2, b=0 draws at (1,1) sized width+1 by height+1, and b=1 draws
	        		// at (0,0) sized width+3 by height+3.
	        		g.drawRect(splashScreen.borderInset - 1 - b, splashScreen.borderInset - 1 - b, splashScreen.width + 1 + b*2, splashScreen.height + 1 + b*2);
	        	}
	        }
	    }
	}
	
	/**
	 * Construct a splash screen showing the image at the given URL, centered on the screen.
	 */
	public LazySplashScreen(URL imagesrc, int width, int height, Color background) {
		// The window gets a fresh hidden JFrame as its owner, which is read back from getParent on
		// the next lines.
		super(new JFrame());
		// Later instances replace this static reference, so setDisplayText always targets the
		// newest splash screen.
		runtimeInstance = this;
		frame = (JFrame) this.getParent();
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		this.imagesrc = imagesrc;
		this.width = width;
		this.height = height;
		this.background = background;
		if (background != null) {
			setBackground(background);
		}
		
		// A URL path containing ".png" goes through Utilities.loadImage; any other path is
		// streamed into MiscAWT.uncache, and a failure is printed and leaves splashImage null.
		if (imagesrc.getFile().indexOf(".png") != -1) { //$NON-NLS-1$
			splashImage = Utilities.loadImage(imagesrc);
		} else {
			try {
				InputStream in = imagesrc.openStream();
				splashImage = MiscAWT.uncache(null, in, null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Creating the panel starts the loader thread, so the progress bar may appear only after
		// the window is already shown.
		panel = new ComponentLoadingPanel(this);
		Toolkit toolkit = Toolkit.getDefaultToolkit();
        setContentPane(panel);
		// setBorderThickness dereferences panel, so it must run after the panel exists and before
		// pack so the border enters the preferred size.
		if (OSTricks.usingWindows) {
			setBorderThickness(1);
			panel.borderColor = Color.gray;
		} else {
			setBorderThickness(0);
		}

		pack();
		Dimension d = toolkit.getScreenSize();
		// With a 402 by 302 window on a 1920 by 1080 screen this gives (960 - 201, 540 - 151), the
		// location (759, 389).
		setLocation((int)(d.getWidth()/2 - getWidth()/2), (int)(d.getHeight()/2 - getHeight()/2));
	}
	
	/**
	 * Fills the window background before the content pane paints, using the configured width and
	 * height rather than the window size.
	 */
	public void paint(Graphics g) {
		if (background != null) {
			g.setColor(background);
			g.fillRect(0,0,width, height);
		}
		super.paint(g);
	}
	
	/**
	 * Changes the Dimension passed in; 400 by 300 with borderInset 1 becomes 402 by 302.
	 */
	private void setImageSize(Dimension d) {
		d.width = d.width + borderInset*2;
		d.height = d.height + borderInset*2;
		panel.setMinimumSize(d);
	    panel.setPreferredSize(d);
	}
	
	//Width in pixels of the border drawn around the image.
	int borderInset = 0;
	public void setBorderThickness(int i) {
		borderInset = i;
		setImageSize(new Dimension(width, height));
	}
	
	/**
	 * Advance the progress bar and show the given text on it.
	 * @param progressText
	 */
	public void setText(String progressText) {
		// Calls from other threads repost themselves to the event thread and return at once.
		if (!SwingUtilities.isEventDispatchThread()) {
			final String text = progressText;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setText(text);
				}
			});
			return;
		}
		// Text sent before the loader thread has added the bar is dropped, and currentText keeps
		// its previous value.
		if (progressBar == null) {
			return;
		}
		int curValue = progressBar.getValue();
		curValue++;
		int maxValue = progressBar.getMaximum();
		// The value rises by one per call but never reaches the maximum: with maximum 10, a call
		// at value 9 leaves it at 9.
		if (curValue < maxValue) {			
			progressBar.setValue(curValue);
		}

		progressBar.setStringPainted(true);
		progressBar.setString(progressText);			
		// The bar receives the text as given, while currentText, drawn by the text box, gets a
		// single space for null or empty text.
		if (progressText == null || progressText.length() == 0) {
			progressText = " "; //$NON-NLS-1$
		}
		currentText = progressText;
	}
	
	long shownTime;
	public void show(){
		// Background jobs are switched off while the splash is visible and back on in hide.
		JobManager.background.setActive(false);
		shownTime = System.currentTimeMillis();
		super.show();
	};
	
	public void hide(){
		super.hide();
		float s = ((float)(System.currentTimeMillis() - shownTime))/1000;
		System.out.println("Splash Screen displayed for " + s + " seconds");
		JobManager.background.setActive(true);
	}
	
	/**
	 * Routes setVisible through show and hide so the job switching and timing always run.
	 */
	public void setVisible(boolean b) {
		if (b) show(); else hide();
	}	
}
