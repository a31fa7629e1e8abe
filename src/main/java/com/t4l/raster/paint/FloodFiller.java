package com.t4l.raster.paint;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Fills the area of one colour around a point (the pixels reached through left, right, up and
 * down neighbours of exactly the colour of the start pixel, alpha included) with another colour.
 */
public class FloodFiller {
	public static final int FILL_TYPE_SOLID = 0;

	int fillType = FILL_TYPE_SOLID;
	Color fillColor = Color.black;

	public void setFillType(int type) {
		if (type != FILL_TYPE_SOLID)
			throw new IllegalArgumentException("Unknown fill type: " + type);
		fillType = type;
	}

	public int getFillType() {
		return fillType;
	}

	public void setFillColor(Color c) {
		fillColor = c;
	}

	public Color getFillColor() {
		return fillColor;
	}

	/**
	 * Fills the area around x, y with the fill colour; returns the bounds of the changed pixels,
	 * or null when nothing changed.
	 */
	public Rectangle fill(BufferedImage bi, int x, int y) {
		return quickFill(bi, x, y, fillColor.getRGB());
	}

	/**
	 * Fills the area around x, y with the ARGB value, a row at a time; returns the bounds of the
	 * changed pixels, or null when the point is outside the image or already has that value.
	 */
	public static Rectangle quickFill(BufferedImage bi, int x, int y, int argb) {
		int w = bi.getWidth(), h = bi.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h)
			return null;
		int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
		int target = px[y * w + x];
		if (target == argb)
			return null;
		int minX = x, maxX = x, minY = y, maxY = y;
		int[] stack = new int[64];
		int top = 0;
		stack[top++] = y * w + x;
		while (top > 0) {
			int i = stack[--top];
			int cy = i / w, cx = i % w;
			if (px[i] != target)
				continue;
			int left = cx, right = cx;
			while (left > 0 && px[cy * w + left - 1] == target)
				left--;
			while (right < w - 1 && px[cy * w + right + 1] == target)
				right++;
			for (int xx = left; xx <= right; xx++)
				px[cy * w + xx] = argb;
			minX = Math.min(minX, left);
			maxX = Math.max(maxX, right);
			minY = Math.min(minY, cy);
			maxY = Math.max(maxY, cy);
			for (int dy = -1; dy <= 1; dy += 2) {
				int ny = cy + dy;
				if (ny < 0 || ny >= h)
					continue;
				for (int xx = left; xx <= right; xx++) {
					// One seed per run of matching pixels in the next row.
					if (px[ny * w + xx] == target && (xx == left || px[ny * w + xx - 1] != target)) {
						if (top == stack.length) {
							int[] s2 = new int[stack.length * 2];
							System.arraycopy(stack, 0, s2, 0, top);
							stack = s2;
						}
						stack[top++] = ny * w + xx;
					}
				}
			}
		}
		bi.setRGB(minX, minY, maxX - minX + 1, maxY - minY + 1, px, minY * w + minX, w);
		return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}
}
