package com.t4l.wb;

import com.t4l.io.MiscIO;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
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

	public void testStartsWithADefaultPage() {
		assertEquals(1, frame.group.getCanvasCount());
		assertNotNull(frame.getCanvas());
	}

	public void testCommandReachesItsHandler() throws Exception {
		final int pages = frame.group.getCanvasCount();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.actions.addPageNew.actionPerformed(
						new ActionEvent(frame.actions.addPageNew, ActionEvent.ACTION_PERFORMED, "addPageNew"));
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return frame.group.getCanvasCount() == pages + 1;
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
