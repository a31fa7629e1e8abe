package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The marquee tool. Dragging over an image marks a rectangle of it; the marked pixels become an
 * ImageSelection, the first child of the image, that floats over it. Dragging inside the selection
 * (or the arrow keys) moves it, and the ImageSelection keeps its document location under
 * VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET. Enter, a new marquee or leaving the tool
 * commits a moved selection into the image through a ReplaceImageAction; Escape drops it; a
 * double click inside the selection crops the canvas to it (a CropCanvasAction). A press
 * that is not on an image is handled as the normal tool would.
 */
public class MarqueeListener extends VisualComponentControls implements MouseListener, MouseMotionListener, KeyListener {
	public static final String KEY = "com.t4l.visual.controls.MarqueeListener";

	/** The image that holds the selection, or null. */
	public VisualImage parentImage;

	VisualCanvasPanel vcp;
	NormalVCPListener normalListener;
	Point2D anchor, lastPoint;
	Rectangle2D marquee;
	boolean moving = false;
	boolean moved = false;
	boolean delegating = false;

	static final BasicStroke dashed = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {4, 4}, 0);

	public MarqueeListener(VisualCanvasPanel vcp, NormalVCPListener normalListener) {
		this.vcp = vcp;
		this.normalListener = normalListener;
		DocumentEditor docEditor = vcp.getDocumentEditor();
		if (docEditor != null) docEditor.set(KEY, this);
		vcp.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (MarqueeListener.this.vcp.getMode() != VisualCanvasPanel.MARQUEE_MODE && hasSelection()) commit();
			}
		});
	}

	/**
	 * Returns the floating selection of the parent image, or null.
	 */
	public ImageSelection getSelection() {
		if (parentImage == null || parentImage.getChildCount() == 0) return null;
		Object obj = parentImage.getChildAt(0);
		if (obj instanceof ImageSelection && ((ImageSelection) obj).hasShape()) return (ImageSelection) obj;
		return null;
	}

	/**
	 * Returns true while part of an image is marked.
	 */
	public boolean hasSelection() {
		return getSelection() != null;
	}

	private boolean isActive() {
		return vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE;
	}

	/**
	 * The transform from the image's member units to its pixels: the pixels fill the image's
	 * untransformed bounds.
	 */
	static AffineTransform getPixelTransform(VisualImage vi) {
		Rectangle2D b = vi.getBounds(false, false);
		BufferedImage bi = vi.getBufferedImage();
		AffineTransform t = new AffineTransform();
		if (bi == null || b.getWidth() <= 0 || b.getHeight() <= 0) return t;
		t.scale(bi.getWidth() / b.getWidth(), bi.getHeight() / b.getHeight());
		t.translate(-b.getX(), -b.getY());
		return t;
	}

	/**
	 * The outline of the selection in document units. A selection lies in the member units of its
	 * image, like every child of a member.
	 */
	Shape getSelectionOutline() {
		ImageSelection is = getSelection();
		if (is == null) return null;
		return parentImage.getTransform().createTransformedShape(is.getOutline(false));
	}

	/**
	 * Stores where the selection's bounds start in the document.
	 */
	static void setOffset(VisualImage vi, ImageSelection is) {
		Rectangle2D b = vi.getTransform().createTransformedShape(is.getBounds()).getBounds2D();
		is.setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET, new Point2D.Double(b.getX(), b.getY()));
	}

	/** The rectangle of the image's pixels the selection was taken from. */
	Rectangle liftedFrom;

	/**
	 * Makes the marked rectangle of the image, in document units, a selection. Returns false when
	 * the rectangle covers no pixel.
	 */
	protected boolean makeSelection(VisualImage vi, Rectangle2D r) {
		BufferedImage bi = vi.getBufferedImage();
		if (bi == null) return false;
		AffineTransform toPixels = getPixelTransform(vi);
		AffineTransform toMember;
		Rectangle px;
		try {
			toMember = vi.getTransform().createInverse();
			px = toPixels.createTransformedShape(toMember.createTransformedShape(r)).getBounds();
			px = px.intersection(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
			if (px.width <= 0 || px.height <= 0) return false;
			BufferedImage sub = new BufferedImage(px.width, px.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = sub.createGraphics();
			g.drawImage(bi, -px.x, -px.y, null);
			g.dispose();
			ImageSelection is = new ImageSelection(sub);
			Rectangle2D bounds = toPixels.createInverse().createTransformedShape(px).getBounds2D();
			is.setBounds(bounds);
			is.setShape(bounds);
			vi.insert(is, 0);
			setOffset(vi, is);
			liftedFrom = px;
			parentImage = vi;
			moved = false;
			vcp.getSelectionModel().setSelection(new DocumentNode[] {vi, is});
			vcp.getRepaintable().repaint(vi);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Ends the selection. A moved selection is merged into its image as one undoable change: the
	 * pixels it was taken from are cleared and it is drawn where it now lies.
	 */
	public void commit() {
		ImageSelection is = getSelection();
		VisualImage vi = parentImage;
		if (is == null) return;
		if (moved) {
			vi.remove(is);
			try {
				ReplaceImageAction action = new ReplaceImageAction(vcp.getDocumentEditor(), vi, is);
				BufferedImage bi = vi.getBufferedImage();
				BufferedImage merged = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = merged.createGraphics();
				g.drawImage(bi, 0, 0, null);
				g.setComposite(AlphaComposite.Clear);
				if (liftedFrom != null) g.fill(liftedFrom);
				g.setComposite(AlphaComposite.SrcOver);
				Rectangle dest = getPixelTransform(vi).createTransformedShape(is.getBounds(false, false)).getBounds();
				g.drawImage(is.getBufferedImage(), dest.x, dest.y, dest.width, dest.height, null);
				g.dispose();
				vi.setBufferedImage(merged);
				vcp.getActionManager().perform(action);
			} catch (LockedException e) {
			}
		}
		endSelection(vi);
	}

	/**
	 * Drops the selection without changing the image.
	 */
	public void cancel() {
		endSelection(parentImage);
	}

	private void endSelection(VisualImage vi) {
		ImageSelection is = getSelection();
		if (is != null) vi.remove(is);
		moved = false;
		liftedFrom = null;
		if (vi != null) {
			vcp.getSelectionModel().setSingleSelection(vi);
			vcp.getRepaintable().repaint(vi);
		}
		parentImage = null;
	}

	/**
	 * Moves the floating selection by a distance in document units. Returns false when there is
	 * none.
	 */
	public boolean translate(double dx, double dy, Object eventKey) {
		if (!isActive()) return false;
		ImageSelection is = getSelection();
		if (is == null) return false;
		Rectangle r = vcp.getRendererTransform().createTransformedShape(getSelectionOutline()).getBounds();
		try {
			Point2D d = parentImage.getTransform().createInverse().deltaTransform(new Point2D.Double(dx, dy), null);
			is.translate(d.getX(), d.getY());
		} catch (Exception e) {
			return false;
		}
		setOffset(parentImage, is);
		moved = true;
		r.add(vcp.getRendererTransform().createTransformedShape(getSelectionOutline()).getBounds());
		r.grow(2, 2);
		vcp.getContentPanel().repaint(r);
		return true;
	}

	/**
	 * Crops the canvas to the selection, where it now lies, as one undoable CropCanvasAction.
	 * Returns false when nothing is selected.
	 */
	public boolean cropToSelection() {
		ImageSelection is = getSelection();
		if (is == null) return false;
		try {
			vcp.getActionManager().perform(new CropCanvasAction(vcp.getDocumentEditor(), is));
		} catch (LockedException e) {
			return false;
		}
		moved = false;
		liftedFrom = null;
		return true;
	}

	public boolean unselect() {
		if (!hasSelection()) return false;
		commit();
		return true;
	}

	public void mousePressed(MouseEvent e) {
		if (VisualCanvasPanel.isPopupTrigger(e)) return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		ImageSelection is = getSelection();
		delegating = false;
		if (is != null && getSelectionOutline().contains(p) && e.getClickCount() == 2) {
			cropToSelection();
			return;
		}
		if (is != null && getSelectionOutline().contains(p)) {
			moving = true;
			lastPoint = p;
			return;
		}
		commit();
		VisualComponent c = vcp.getComponentAtPoint(p, false, false);
		if (c instanceof VisualImage && !(c instanceof ImageSelection) && !c.isLocked()) {
			parentImage = (VisualImage) c;
			vcp.getSelectionModel().setSingleSelection(c);
			anchor = p;
			marquee = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
		} else {
			delegating = true;
			normalListener.mousePressed(e);
		}
	}

	public void mouseDragged(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		if (moving) {
			translate(p.getX() - lastPoint.getX(), p.getY() - lastPoint.getY(), null);
			lastPoint = p;
		} else if (marquee != null && parentImage != null) {
			Rectangle old = vcp.getRendererTransform().createTransformedShape(marquee).getBounds();
			marquee.setFrameFromDiagonal(anchor, p);
			Rectangle2D.intersect(marquee, parentImage.getBounds(), marquee);
			Rectangle r = vcp.getRendererTransform().createTransformedShape(marquee).getBounds();
			r.add(old);
			r.grow(2, 2);
			vcp.getContentPanel().repaint(r);
		} else if (delegating) {
			normalListener.mouseDragged(e);
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (moving) {
			moving = false;
		} else if (marquee != null) {
			if (parentImage != null && marquee.getWidth() >= 1 && marquee.getHeight() >= 1) {
				if (!makeSelection(parentImage, marquee)) parentImage = null;
			} else {
				parentImage = null;
			}
			marquee = null;
			vcp.getContentPanel().repaint();
		} else if (delegating) {
			normalListener.mouseReleased(e);
			delegating = false;
		}
	}

	public void mouseMoved(MouseEvent e) {
		Point2D p = vcp.transformToAbstract(e.getPoint());
		vcp.setContentCursor(getCursor(e, p));
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		if (!isActive()) return null;
		ImageSelection is = getSelection();
		if (is != null && getSelectionOutline().contains(p)) return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			commit();
			e.consume();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			cancel();
			e.consume();
		} else {
			normalListener.keyPressed(e);
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	/**
	 * The marquee tool is driven by its own listener methods, so the normal tool's events pass it
	 * by.
	 */
	public boolean processEvent(AWTEvent e, VisualMember obj, Point2D point, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public Rectangle getBounds(VisualComponent c) {
		if (c == null || c != parentImage) return null;
		return ControlUtils.toScreen(c.getBounds(), vcp.getRendererTransform(), 1);
	}

	/**
	 * Above the members, draws the selection's outline and the marquee being dragged, dashed in
	 * black over white.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c != null) return false;
		Shape s = marquee;
		if (s == null) s = getSelectionOutline();
		if (s == null) return false;
		AffineTransform old = g.getTransform();
		g.setTransform(screenTransform);
		Shape t = ControlUtils.toPixels(s, screenTransform, abstractTransform);
		g.setStroke(ControlUtils.thinStroke);
		g.setColor(Color.white);
		g.draw(t);
		g.setStroke(dashed);
		g.setColor(Color.black);
		g.draw(t);
		g.setTransform(old);
		return true;
	}
}
