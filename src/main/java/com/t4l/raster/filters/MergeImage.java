/*
 * Overlays a stored image on the filtered one: filter draws it scaled to the target's size with
 * SRC_OVER at the given alpha. The image is transient, so writeObject and readObject carry it as
 * one PNG byte array after the default fields, and the two must keep that order.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MergeImageEditor;

import java.awt.AlphaComposite;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;

/**
 * Draws a second image, stretched to the size of the filtered one, over it with the given alpha
 * (0 to 1). The image is stored with the filter as PNG data.
 */
public class MergeImage extends ImageFilter {
	private static final long serialVersionUID = 1L;

	float alpha = 0.5f;
	transient BufferedImage image;
	transient MergeImageEditor editor;

	public MergeImage() {
	}

	/**
	 * The reference is kept as given, so later drawing into that image shows in the filter's
	 * output.
	 */
	public MergeImage(BufferedImage image, float alpha) {
		this.image = image;
		this.alpha = alpha;
	}

	public String getName() {
		return "fxMergeImage";
	}

	public float getAlpha() { return alpha; }
	public void setAlpha(float f) { alpha = f; }
	public BufferedImage getImage() { return image; }
	public void setImage(BufferedImage bi) { image = bi; }

	/**
	 * The frame that owns the file dialog for choosing the image: the active frame, or null.
	 */
	public Frame getFrame() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		// Dialogs and other owned windows are climbed through getOwner until a Frame, or null when
		// none is found.
		while (w != null && !(w instanceof Frame))
			w = w.getOwner();
		return (Frame) w;
	}

	public boolean isUsed() {
		// An alpha of 0 or less draws nothing visible, so the member need not be filtered.
		return image != null && alpha > 0;
	}

	public void filter(BufferedImage bi) {
		if (image == null)
			return;
		Graphics2D g = bi.createGraphics();
		// AlphaComposite.getInstance rejects alpha outside 0..1, so it is clamped first; 1.3
		// becomes 1, fully covering bi wherever the image is opaque.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, alpha))));
		// Giving width and height scales the image to bi, so a 100x50 image on a 200x200 target is
		// stretched without keeping its shape.
		g.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), null);
		g.dispose();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// A null entry is still written, so readObject always finds exactly one object after the
		// default fields.
		byte[] png = null;
		if (image != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(image, "png", bytes);
			png = bytes.toByteArray();
		}
		out.writeObject(png);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// ImageIO.read returns null for data no installed reader understands, which leaves image
		// null.
		byte[] png = (byte[]) in.readObject();
		if (png != null)
			image = ImageIO.read(new ByteArrayInputStream(png));
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new MergeImageEditor(this);
		return editor;
	}

	public void setEditor(ImageFilterEditor e) {
		if (e instanceof MergeImageEditor) {
			editor = (MergeImageEditor) e;
			e.setImageFilter(this);
		} else {
			editor = new MergeImageEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		MergeImage c = (MergeImage) super.clone();
		// super.clone copies fields shallowly, so the copy shares the same image object.
		c.editor = null;
		return c;
	}
}
