/*
 * Gives an image a red shadow, adds its canvas to a new Frames window and selects the image. It
 * then drives a detailed panel of FRShadowEditor: load, switch the shadow on, save. All of this
 * runs inside one invokeAndWait, so a failed assertion reaches the test wrapped in an
 * InvocationTargetException.
 */
package com.t4l.frames.editor;

import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class FRShadowEditorTest extends TestCase {

	/**
	 * An image with a red shadow, the Shadow dialog from the Object menu turned on and saved: the
	 * shadow stays red.
	 */
	public void testShadowDialogKeepsColour() throws Exception {
		Class.forName(Frames.class.getName());
		PreferenceManager.initialize("Frames Prefs.pref", "sysclock.cfg");
		final VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		final VisualImage image = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		canvas.add(image);
		// The colour is set before the dialog loads, so saving must keep it rather than replace
		// it.
		image.setShadowColor(Color.red);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FRWindow w = new FRWindow();
				w.addFrame(canvas);
				w.getSelectionModel().setSelection(new DocumentNode[] {image});
				FRShadowEditor e = new FRShadowEditor(w, w.getEditingPanel());
				FRShadowEditor.DetailedPanel dialog = new FRShadowEditor.DetailedPanel(e, false);
				dialog.load();
				dialog.onButton.setSelected(true);
				assertTrue(dialog.save());
				assertTrue(image.isShadowActive());
				assertEquals(Color.red, image.getShadowColor());
			}
		});
	}
}
