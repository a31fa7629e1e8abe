package com.t4l.wb;

import com.t4l.io.MiscIO;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * A web program window (under Xvfb here), and jobs run through it.
 */
public class WebBlenderFrameTest extends TestCase {

	static WebBlenderFrame frame;

	protected void setUp() throws Exception {
		if (frame == null) {
			// the program's class sets up the application and its preferences
			Class.forName(WebBlender.class.getName());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame = new WebBlenderFrame(null);
				}
			});
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(c.holds());
	}

	VisualTable findTable() {
		VisualMember[] m = frame.getCanvas().getMembers();
		for (int i = 0; i < m.length; i++) {
			if (m[i] instanceof VisualTable)
				return (VisualTable) m[i];
		}
		return null;
	}

	/**
	 * A new frame shows one blank default page; its page toolbar's add button reaches the
	 * command's handler, which adds a page.
	 */
	public void testCommandReachesItsHandler() throws Exception {
		final WebBlenderFrame[] f = new WebBlenderFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0] = new WebBlenderFrame(null);
			}
		});
		assertEquals(1, f[0].group.getCanvasCount());
		assertNotNull(f[0].getCanvas());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f[0].addPageToolbarButton.doClick();
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return f[0].group.getCanvasCount() == 2;
			}
		});
	}

	public void testTablePopupSizeMakesTable() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				WBTablePopup popup = new WBTablePopup(frame);
				popup.setChoice(3, 2);
				popup.choose();
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return findTable() != null;
			}
		});
		assertEquals(3, findTable().getCols());
		assertEquals(2, findTable().getRows());
	}

	public void testPageAddedFromImageFile() throws Exception {
		File png = File.createTempFile("page", ".png");
		png.deleteOnExit();
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		ImageIO.write(bi, "png", png);

		final int pages = frame.group.getCanvasCount();
		frame.addCanvas(new File[] { png });
		waitFor(new Condition() {
			public boolean holds() {
				return frame.group.getCanvasCount() == pages + 1;
			}
		});
		String name = MiscIO.getFileNameWithoutSuffix(png);
		VisualCanvas[] c = frame.group.getCanvases();
		VisualCanvas page = null;
		for (int i = 0; i < c.length; i++) {
			if (name.equals(c[i].getName()))
				page = c[i];
		}
		assertNotNull(page);
		assertEquals(1, page.getMembers().length);
	}
}
