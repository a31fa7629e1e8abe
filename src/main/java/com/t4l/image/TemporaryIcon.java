/*
 * An Icon whose image lives in the shared Closet cache under a key built from its name, so the
 * pixels can be dropped and reloaded while the icon keeps its size. Painting never loads anything:
 * if the image is absent, a gray outline is drawn and the icon is queued. Up to two static painter
 * threads take queued icons, reload them through getImage and repaint the parent of the component
 * that asked.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.Icon;

public class TemporaryIcon implements Icon {
	/**
	 * Keys compare by name, so icons with the same name share one cached image.
	 */
	private class ClosetKey {
		String string;
		public ClosetKey(String s) {
			string = s;
		}
		public boolean equals(Object obj) {
			if(!(obj instanceof ClosetKey))
				return false;
			return ((ClosetKey) obj).string.equals(string);
		}
	}
	
	ClosetKey closetKey = null;
	float lifetime;
	String name;
	/**
	 * -1 means unknown; getIconWidth and getIconHeight then load the image to learn the size.
	 */
	private int cachedWidth = -1;
	private int cachedHeight = -1;
	ThreadGroup threadGroup;

	public TemporaryIcon(String s, float lifetime, ThreadGroup group) {
		threadGroup = group;
		setImage(s, lifetime);
	}
	
	public TemporaryIcon(String s, float lifetime, int width, int height, ThreadGroup group) {
		threadGroup = group;
		setImage(s, lifetime, width, height);		
	}
	
	public void setImage(String name, float lifetime) {
		setImage(name, lifetime, -1, -1);
	}


	public void setImage(String name, float lifetime, int width, int height) {
		this.lifetime = lifetime;
		this.name = name;
		closetKey = new ClosetKey(name);
		// Given sizes skip loading; otherwise the image is loaded now, measured and put into the
		// cache.
		if(width >= 0 && height >= 0) {
			cachedWidth = width;
			cachedHeight = height;
		} else {
			BufferedImage i = (BufferedImage) Closet.get(closetKey);
			if(i == null)
				i = ImageUtilities.createBufferedImage(ImageUtilities.createImage(name));
			cachedWidth = i.getWidth(null);
			cachedHeight = i.getHeight(null);
			Closet.put(closetKey, i);
		}
	}
	
	/**
	 * A cache lookup that never loads; on a hit the image is put again under the same key.
	 */
	public BufferedImage retrieveImage() {
		BufferedImage bi = (BufferedImage) Closet.get(closetKey);
		if(bi != null)
			Closet.put(closetKey, bi);
		return bi;
	}

	public BufferedImage getImage() {
		BufferedImage bi = (BufferedImage) Closet.get(closetKey);
		if(bi != null) {
			Closet.put(closetKey, bi);
			return bi;
		}
		// On a miss the image is rebuilt from its name and cached. Sizes are filled in only where
		// still unknown, so a size given to setImage or setSize wins.
		bi = ImageUtilities.createBufferedImage(ImageUtilities.createImage(name));
		Closet.put(closetKey, bi);
		if(cachedWidth == -1)
			cachedWidth = bi.getWidth(null);
		if(cachedHeight == -1)
			cachedHeight = bi.getHeight(null);
		return bi;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconWidth()
	 */
	public int getIconWidth() {
		if(cachedWidth == -1)
			getImage();
		return cachedWidth;
	}

	/* (non-Javadoc)
	 * @see javax.swing.Icon#getIconHeight()
	 */
	public int getIconHeight() {
		if(cachedHeight == -1)
			getImage();
		return cachedHeight;
	}

	/**
	 * null resets both sizes to unknown, so the next size query loads the image.
	 */
	public void setSize(Dimension d) {
		if(d == null) {
			cachedWidth = -1;
			cachedHeight = -1;
		} else {
			cachedWidth  = d.width;
			cachedHeight = d.height;
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Image i = retrieveImage();
		if(i == null) {
			g.setColor(Color.gray);
			g.drawRect(x, y, cachedWidth-1, cachedHeight-1);
			addToPaintingList(this, c, threadGroup);
		} else {			
			g.setColor(Color.black);
			g.drawRect(x, y, cachedWidth-1, cachedHeight-1);
			// Draws the image scaled into the cached size, which can differ from the image's own
			// size.
			g.drawImage(i, x, y, cachedWidth, cachedHeight, Color.darkGray, null);
		}
	}

	// Icons waiting to be loaded; up to two painter threads work through them
	static LinkedList paintingList = new LinkedList();
	static Thread painter1;
	static Thread painter2;
	private static void addToPaintingList(TemporaryIcon i, Component c, ThreadGroup threadGroup) {
		Object[] obj = new Object[]{i, c};
		synchronized(paintingList) {
			paintingList.add(obj);
		}
		// A new painter starts only when one of the two slots is free; otherwise the live threads
		// pick up the queued item.
		if(painter1 == null || !painter1.isAlive()) {
			painter1 = getPainterThread(threadGroup);
			painter1.start();
		} else if(painter2 == null || !painter2.isAlive()) {
			painter2 = getPainterThread(threadGroup);
			painter2.start();
		} 
	}
	
	private static Thread getPainterThread(ThreadGroup threadGroup) {
		return new Thread(threadGroup, "Icon Painter Thread") {
			public void run() {		
				while(paintingList.size() > 0) {
					try {
						Object[] obj;
						synchronized(paintingList) {
							// Checked again under the lock because the other painter may have
							// emptied the list since the loop test.
							if(paintingList.size() == 0)
								break;
							// Taking from the end means the most recently queued icons load first.
							obj = (Object[]) paintingList.removeLast();
						}
						Component c = (Component) obj[1];
						// Components that no longer have a parent are skipped without loading.
						if(c.getParent() != null) {
							Image i = ((TemporaryIcon) obj[0]).getImage();
							boolean b = true;
							ImageLoader.loadImage(i);
							if(b) {
								if(c.getParent() != null) {
									c.getParent().repaint();								
								}
							}
						}
					} catch(Exception e) {
						ErrorManager.println(e);
					}							
				}
			}
		};
	}
}
