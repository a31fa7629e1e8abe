/*
 * An ImageIcon whose image is produced on first use rather than at construction. Each overridden
 * accessor first runs callLazyConstructor, which calls the subclass's lazyConstructor once. The
 * URL variant loads its image from a URL and can report a preset size without loading.
 */
package com.t4l.swing;

import com.t4l.image.ImageUtilities;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;

import javax.swing.ImageIcon;

public abstract class LazyImageIcon extends ImageIcon {

	private boolean lazyConstructorCalled = false;
	private boolean isConstructorFinished = false;
	
	public LazyImageIcon() {
		super();
		isConstructorFinished = true;
	}
	
	public int getIconHeight() {
		callLazyConstructor();
		return super.getIconHeight();
	}
	
	public int getIconWidth() {
		callLazyConstructor();
		return super.getIconWidth();
	}
	
	public Image getImage() {
		callLazyConstructor();
		return super.getImage();
	}
	
	public int getImageLoadStatus() {
		callLazyConstructor();
		return super.getImageLoadStatus();
	}
	
	public ImageObserver getImageObserver() {
		callLazyConstructor();
		return super.getImageObserver();
	}
	
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		callLazyConstructor();
		super.paintIcon(c, g, x, y);
	}
	
	public void setImageObserver(ImageObserver observer) {
		callLazyConstructor();
		super.setImageObserver(observer);
	}

	/**
	 * Synchronized so that concurrent first uses run lazyConstructor once. The flag is set only
	 * after lazyConstructor returns, so if it throws, the next access tries again.
	 */
	public final synchronized void callLazyConstructor() {
		if (!lazyConstructorCalled) {
			lazyConstructor();
			lazyConstructorCalled = true;
		}
	}
	
	protected abstract void lazyConstructor();
	
	public static class URLLazyImageIcon extends LazyImageIcon {
		
		URL urlSource;
		BufferedImage image;
		/**
		 * -1 means the size is unknown until the image is loaded.
		 */
		int iconWidth = -1, iconHeight = -1;
		
		public URLLazyImageIcon(URL urlSource) {
			super();
			this.urlSource = urlSource;
		}

		public URLLazyImageIcon(URL urlSource, int iconWidth, int iconHeight) {
			super();
			this.urlSource = urlSource;
			this.iconWidth = iconWidth;
			this.iconHeight = iconHeight;
		}
		
		/**
		 * Returns the stored size, loading the image only if no size is known yet.
		 */
		public int getIconHeight() {
			if (iconHeight < 0)
				callLazyConstructor();
			return iconHeight;
		}
		
		/**
		 * A preset width is returned without loading; painting or getImage still loads the image.
		 */
		public int getIconWidth() {
			if (iconWidth < 0)
				callLazyConstructor();
			return iconWidth;
		}
		
		/**
		 * Overwrites any preset size with the loaded image's real dimensions.
		 */
		protected void lazyConstructor() {
			image = ImageUtilities.createBufferedImage(urlSource);
			iconWidth = image.getWidth();
			iconHeight = image.getHeight();
			setImage(image);
		}
		
	}
	
}
