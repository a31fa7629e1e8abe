/*
 * A colored-pencil style filter. For every pixel, each RGB channel is compared with the brightest
 * value of that channel in its 3×3 neighbourhood. Where the neighbourhood is flat, the channel is
 * pushed toward 255; where a brighter neighbour exists, the channel is pulled down in proportion
 * to the gap, which leaves dark strokes along edges. filter computes from an untouched copy of the
 * pixels, so every output pixel sees only original neighbours, and both int arrays are borrowed
 * from and returned to Closet.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ColoredPencilEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class ColoredPencil extends ImageFilter{

	/**
	 * filter uses 0.5 plus the amount as its ratio, so the default gives a ratio of 1.0.
	 */
	public static float DEFAULT_AMOUNT = 0.5f;

	float amount;

	transient ColoredPencilEditor editor;

	public ColoredPencil(){
		this(DEFAULT_AMOUNT);
	}

	public ColoredPencil(float amount) {
		super();
		this.amount = amount;
	}

	public String getName() {
		return "fxColoredPencil";
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	/**
	 * Only the preview image is filtered, in place; bi, rect and magnification are not used.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized(syncLock){
			filter(preview);
		}  
		return true;

	}

	/**
	 * @see com.t4l.raster.filters.ImageFilter
	 */
	public void filter(BufferedImage bi) {
		// With amount 0.5, the ratio is 1.0, so a flat channel moves the full distance to 255.
		float uamount = 0.5f+amount;
		{
			int width = bi.getWidth();
			int height = bi.getHeight();

			WritableRaster raster = bi.getRaster();
			int arraySize = width*height;
			int [] savePixels = Closet.getIntArray(arraySize);
			// max_diff unpacks each int as ARGB, so the raster is expected to hold one packed int
			// per pixel.
			raster.getDataElements(0, 0, width, height, savePixels);

			int pixels[] = Closet.getIntArray(savePixels.length);

			// pixels stays as the source while savePixels is overwritten row by row, so later
			// pixels never read already-filtered neighbours.
			System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

			for (int y = 0; y < height; y++){
				for (int x = 0; x < width; x++){
					savePixels[y*width + x] = max_diff(uamount, pixels, width, height, x, y);
				}
			}

			raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
			Closet.putIntArray(savePixels);
			Closet.putIntArray(pixels);
		}
	}

	/**
	 * Returns the filtered ARGB value for (x, y), keeping the pixel's alpha and adjusting each
	 * colour channel from the gap to its neighbourhood maximum.
	 */
	private int max_diff(float ratio, int[]pixels, int width, int height, int x, int y){
		int px, py, pixel, alpha;
		int nr, ng, nb;
		int r, g, b;
		int maxr, maxg, maxb;


		pixel = pixels[y*width + x];
		alpha = (pixel >> 24) & 0xff;

		r = (pixel >> 16) & 0xff;
		g = (pixel >> 8) & 0xff;
		b = (pixel >> 0) & 0xff;

		// The maxima start at 0, and the loops below include the pixel itself, so each maximum is
		// at least the pixel's own channel value.
		maxr = 0;
		maxg = 0;
		maxb = 0;

		// Out-of-range neighbours are skipped: the loops run only over the rows and columns
		// inside the image.
		for (py=Math.max(y-1, 0); py<=Math.min(y+1, height-1); py++)
		{
			for (px=Math.max(x-1, 0); px<=Math.min(x+1, width-1); px++){

				int npixel = pixels[py*width + px];
				nr = (npixel >> 16) & 0xff;
				ng = (npixel >> 8) & 0xff;
				nb = (npixel >> 0) & 0xff;

				if (nr > maxr)  maxr = nr;
				if (ng > maxg)  maxg = ng;
				if (nb > maxb)  maxb = nb;
			}
		}

		// From here on, maxr, maxg and maxb hold the gap between the brightest neighbour and the
		// pixel, not the maximum.
		if (r > maxr)
			maxr = 0;
		else
			maxr = Math.abs(maxr - r);

		if (g > maxg)
			maxg = 0;
		else
			maxg = Math.abs(maxg - g);

		if (b > maxb)
			maxb = 0;
		else
			maxb = Math.abs(maxb - b);

		// Worked example with ratio 1 and r=100: a gap of 0 adds 155, giving 255. A gap of 100
		// gives 155/(100/√101/3+1) ≈ 35.9 minus 100·100/100 = 100, so r becomes (int)(100 − 64.1)
		// = 35. The compound assignment truncates the double result to an int.
		r+= ratio*((((255 - r))*  (1/((maxr / Math.sqrt (r + 1) / 3) + 1))) - (maxr * r / 100));
		g+= ratio*((((255 - g))*  (1/((maxg / Math.sqrt (g + 1) / 3) + 1))) - (maxg * g / 100));
		b+= ratio*((((255 - b))*  (1/((maxb / Math.sqrt (b + 1) / 3) + 1))) - (maxb * b / 100));

		// Large gaps can drive a channel below 0, and a ratio above 1 can push it past 255; for
		// example, ratio 1.5 with r=100 gives 332, which is clamped to 255.
		r = clamp(r, 0, 255);
		g = clamp(g, 0, 255);
		b = clamp(b, 0, 255);

		return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
	}

	private int clamp(int x, int a, int b){
		return (x<a)?a:(x>b)?b:x;

	}

	/**
	 * The editor is created lazily and is transient, so a deserialized or cloned filter builds its
	 * own editor.
	 */
	public ImageFilterEditor getEditor() {
		if(editor==null){
			editor = new ColoredPencilEditor(this);
		}
		return editor;
	}

	/**
	 * Any other editor, including null, is replaced by a new ColoredPencilEditor bound to this
	 * filter.
	 */
	public void setEditor(ImageFilterEditor editor) {
		if(editor instanceof ColoredPencilEditor){
			this.editor = (ColoredPencilEditor)editor;
			editor.setImageFilter(this);
		}else{
			this.editor = new ColoredPencilEditor(this);
		}
	}

	/**
	 * The copy carries only the amount; its editor starts null and is created on first use.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new ColoredPencil(amount);
	}  
}
