/*
 * Adds a frame holding an image to a Frames window, selects the image, and moves the brightness
 * slider of an FRMultiFilterEditor's detailed panel to 0.5. The test then polls until the image
 * carries a MultiFilter with that brightness, allowing 0.05 either way.
 */
package com.t4l.frames.editor;

import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

/**
 * The filter panel in the editing panel applies its slider moves to the selected member at once.
 */
public class FRMultiFilterEditorTest extends TestCase {

	public void testLiveSliderMoveFiltersTheSelectedImage() throws Exception {
		Class.forName(Frames.class.getName());
		PreferenceManager.initialize("Frames Prefs.pref", "sysclock.cfg");
		final FRWindow[] w = new FRWindow[1];
		final VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		final VisualImage image = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		canvas.add(image);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0] = new FRWindow();
				w[0].addFrame(canvas);
			}
		});
		// The frame is added from the event dispatch thread, so the test waits up to 20 seconds
		// for the canvas to gain a parent.
		long end = System.currentTimeMillis() + 20000;
		while (canvas.getParent() == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertNotNull(canvas.getParent());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0].getSelectionModel().setSelection(new DocumentNode[] {image});
				FRMultiFilterEditor editor = new FRMultiFilterEditor(w[0], w[0].getEditingPanel());
				editor.detailedPanel.load();
				editor.detailedPanel.brightnessSlider.setFloatValue(0.5f);
			}
		});
		end = System.currentTimeMillis() + 20000;
		while (brightness(image) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(0.5f, brightness(image), 0.05f);
	}

	/**
	 * Returns the brightness of the first MultiFilter on the image, or 0 when there is none or the
	 * filter array is null. A 0 therefore also means the filter is not yet applied in the waiting
	 * loop above.
	 */
	static float brightness(VisualImage image) {
		ImageFilter[] f = image.getRealImageFilter();
		for (int i = 0; f != null && i < f.length; i++) {
			if (f[i] instanceof MultiFilter)
				return ((MultiFilter) f[i]).getBrightness();
		}
		return 0;
	}
}
