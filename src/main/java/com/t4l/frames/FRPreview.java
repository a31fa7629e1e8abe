package com.t4l.frames;

import com.t4l.animation.AbstractVideoCapture;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualShape;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;

/**
 * The canvas panel of a Frames window. Besides editing the shown frame it can show, faintly over
 * it, the frame before it (onion skin); in camera mode it shows the live camera picture; and
 * during playback it shows the frame under the timeline without changing the selection.
 */
public class FRPreview extends DroppableVisualCanvasPanel {
	
	/** The opacity of the onion-skin frame. */
	static final float ONION_SKIN_ALPHA = 0.35f;
	
	final FRWindow window;
	VisualCanvas previousCanvas;
	
	public FRPreview(FRWindow window, DocumentEditor docEditor) {
		super(docEditor);
		this.window = window;
		setClippingCanvas(true);
		setBorder(BorderFactory.createLoweredBevelBorder());
	}
	
	/**
	 * Canvases are never outlined, and shapes are not outlined while their node handles show.
	 */
	public boolean isDrawingOutline(VisualComponent c) {
		if (c instanceof VisualCanvas) {
			return false;
		}
		if (c instanceof VisualShape) {
			VisualShapeControls vsc = (VisualShapeControls) getDocumentEditor().get("visual shape controls", null);
			if (vsc != null && vsc.isActive()) {
				return false;
			}
		}
		return super.isDrawingOutline(c);
	}
	
	/**
	 * Nothing can be dropped during playback or while the camera is shown.
	 */
	public boolean isDropEnabled() {
		if (!super.isDropEnabled()) {
			return false;
		}
		if (getMode() == PLAYBACK_MODE || window.isCaptureMode()) {
			return false;
		}
		return true;
	}
	
	/** Turns the node handles of shapes on or off. */
	public void setShowNodeHandles(boolean b) {
		getRepaintable().repaint(window.getSelectionModel().getSelection());
		VisualComponentControls[] allControls = getVisualComponentControls();
		for (int i = 0; i < allControls.length; i++) {
			if (allControls[i] instanceof VisualShapeControls) {
				((VisualShapeControls) allControls[i]).setActive(b);
			}
		}
		getRepaintable().repaint(window.getSelectionModel().getSelection());
	}
	
	/** Turns the gradient fill handles on or off. */
	public void setShowPaintHandles(boolean b) {
		getRepaintable().repaint(window.getSelectionModel().getSelection());
		VisualComponentControls[] allControls = getVisualComponentControls();
		for (int i = 0; i < allControls.length; i++) {
			if (allControls[i] instanceof VisualPaintControls) {
				((VisualPaintControls) allControls[i]).setActive(b);
			}
		}
		getRepaintable().repaint(window.getSelectionModel().getSelection());
	}
	
	/**
	 * Sets the frame painted faintly over the shown one; null turns the onion skin off.
	 */
	public void setPreviousCanvas(VisualCanvas vc) {
		previousCanvas = vc;
		repaint();
	}
	
	public VisualCanvas getPreviousCanvas() {
		return previousCanvas;
	}
	
	/**
	 * Shows a frame during playback. It is not added to the panel's history, and the selection
	 * is left alone.
	 */
	public void setPlaybackCanvas(VisualCanvas vc) {
		if (vc != getCanvas()) {
			setCanvas(vc, false);
		}
	}
	
	protected void paintContents(Graphics2D g2, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
		boolean capture = window.isCaptureMode();
		BufferedImage cameraImage = null;
		if (capture) {
			AbstractVideoCapture c = window.getVideoCapture();
			if (c != null) {
				cameraImage = c.getPlaythroughImage();
			}
		}
		
		VisualCanvas vc = getCanvas();
		if (cameraImage == null || vc != null) {
			super.paintContents(g2, screenTransform, abstractTransform, bounds);
		}
		
		Graphics2D g = (Graphics2D) g2.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (cameraImage != null) {
				if (vc != null) {
					g.setTransform(abstractTransform);
					g.drawImage(cameraImage, 0, 0, vc.getWidth(), vc.getHeight(), null);
				} else {
					g.setTransform(screenTransform);
					drawFitted(g, cameraImage, getContentPanel().getWidth(), getContentPanel().getHeight());
				}
			}
			
			// The onion skin shows over the camera too, so a new picture can be lined up with
			// the last frame. It is left out during playback.
			VisualCanvas skin = previousCanvas;
			if (skin != null && vc != null && getMode() != PLAYBACK_MODE && (skin != vc || capture)) {
				g.setTransform(abstractTransform);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ONION_SKIN_ALPHA));
				skin.paint(g, true, true);
			}
		} finally {
			g.dispose();
		}
	}
	
	/**
	 * Draws the image as large as it fits, centred.
	 */
	static void drawFitted(Graphics2D g, BufferedImage bi, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		double scale = Math.min((double) w / bi.getWidth(), (double) h / bi.getHeight());
		int dw = (int) (bi.getWidth() * scale);
		int dh = (int) (bi.getHeight() * scale);
		g.drawImage(bi, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
	}
}
