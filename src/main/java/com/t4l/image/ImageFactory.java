/*
 * Keeps a pool of spare BufferedImages so callers can borrow an image of a given width, height and
 * type with checkoutImage and hand it back with checkinImage instead of allocating a new one each
 * time. Pooled images live in imageTable under an ImageUtilities.ImageKey, each entry being either
 * a single image or a Vector of images with the same key, and both methods keep to that shape
 * while locked on the factory. A task scheduled by the constructor drops entries whose key time is
 * older than LIFETIME. suspend and resume hold returned images back from the pool, and Debugger
 * masks switch on tracing or bypass the pool.
 */
package com.t4l.image;

import com.t4l.OSTricks;
import com.t4l.action.ActionManager;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageFactory {
	/**
	 * Age in milliseconds past which the sweep set up in the constructor removes a pooled entry;
	 * it is public and non-final, so the next sweep uses whatever value is set.
	 */
	public static long LIFETIME=5*1000;
	/**
	 * Maps ImageKey to either one BufferedImage or a Vector of them; checkoutImage and
	 * checkinImage read and rewrite entries while synchronized on this factory.
	 */
	Hashtable imageTable = new Hashtable();

	/**
	 * Counts how often each stack trace has led checkoutImage to create an image; built lazily and
	 * used only while image output debugging is on.
	 */
	private static Hashtable checkoutTraces;
	
	public ImageFactory() {
		Runnable r = new Runnable() {
			public void run() {
				long t = System.currentTimeMillis();
				
				// Compares each key's stored time with now: with LIFETIME at 5000, a key stamped
				// 6000 ms ago is removed and one stamped 3000 ms ago stays.
				Enumeration e = imageTable.keys();
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					
					if (key instanceof ImageUtilities.ImageKey) {
						long storedTime = ((ImageUtilities.ImageKey)key).time;
						if (t-storedTime > LIFETIME) imageTable.remove(key);
					}
				}
			}
		};
		
		// Hands the sweep to ActionManager with 500 as the timing argument.
		ActionManager.scheduleTimedRunnable(r,500);
	}
	
	/**
	 * Both flags mirror Debugger masks and are refreshed by the listener below whenever the
	 * debugger state changes.
	 */
	private static boolean shutdownCheckoutImage = false;
	private static boolean imageOutput = false;
	static Color blankColor;
	static {
		Debugger.addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				imageOutput = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK);
				shutdownCheckoutImage = Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK);
			}
		});
		blankColor = new Color(0,0,0,0);
	}

	public BufferedImage checkoutImage(int w, int h) { return checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB); }
	public BufferedImage checkoutImage(int w, int h, int type) { return checkoutImage(w,h,type,false); }
	
	/**
	 * Returns a pooled image matching the key when one exists, else creates one; creationPoint
	 * records which creation branch ran (0 to 5) and stays -1 when an image was reused.
	 */
	public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		// With the shutdown mask set the pool is bypassed and every call allocates a fresh image.
		if (shutdownCheckoutImage) {
			return ImageUtilities.createBufferedImage(w,h,type,true);
		}
		ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(w,h,type);
        synchronized(this) {
        	BufferedImage ret = null;
			Object obj = imageTable.get(key);
			int creationPoint = -1;
			
			if (obj == null ) {
				// When ImageUtilities has a table of transparency values by type and the platform
				// is not Linux, a device-compatible image is made through ImageUtilities.gc;
				// otherwise a plain image of the requested type is created.
				if (ImageUtilities.compatibleImageTable == null) {
					creationPoint = 0;
					ret = ImageUtilities.createBufferedImage(w,h,type,true);
				} else {
					Integer transparencyValue = (Integer)ImageUtilities.compatibleImageTable.get(new Integer(type));
					if (transparencyValue == null || OSTricks.usingLinux) {
						ret = ImageUtilities.createBufferedImage(w, h, type, true);
						creationPoint = 1;
					}
					if (ret == null && !OSTricks.usingLinux) {
						creationPoint = 2;
						// transparencyValue is not null here, since a null value already set ret
						// above.
						ret = ImageUtilities.gc.createCompatibleImage(w, h, transparencyValue.intValue());
					}
				}
			}
			// A lone pooled image is handed out and its key removed, leaving no entry for that
			// size.
			if (ret==null && obj instanceof BufferedImage) {
				ret = (BufferedImage)obj;
				imageTable.remove(key);
			} else if (obj instanceof Vector) {
				Vector images = (Vector)obj;
				if (images.size() == 0) {
					if (ImageUtilities.compatibleImageTable == null) {
						creationPoint = 3;
						ret = ImageUtilities.createBufferedImage(w,h,type,true);
					} else {
						Integer transparencyValue = (Integer)ImageUtilities.compatibleImageTable.get(new Integer(type));
						if (transparencyValue == null || (OSTricks.usingLinux && ret == null)) {
							creationPoint = 4;
							ret = ImageUtilities.createBufferedImage(w, h, type, true);
						} 
						if (ret == null && !OSTricks.usingLinux) {
							ret = ImageUtilities.gc.createCompatibleImage(w, h, transparencyValue.intValue());
							creationPoint = 5;
						}
					}
				}
				// Takes the oldest returned image, since checkinImage appends to the end.
				if (ret==null) ret = (BufferedImage)images.remove(0);
			}
			ImageUtilities.prepImageForTiger(ret, false);
			// AlphaComposite.Clear zeroes every pixel, so a reused image comes back fully
			// transparent instead of holding the previous borrower's drawing.
			if (ret != null && clear) {
				// clear it out
				Graphics2D g = ret.createGraphics();
				g.setComposite(AlphaComposite.Clear);
				g.fill(new Rectangle(0,0,ret.getWidth(),ret.getHeight()));
				g.dispose();			
			}
			ImageUtilities.prepImageForTiger(ret, false);
			
			
			// Only calls that created an image are counted; the count reaches 20 on the twentieth
			// call from one stack, and the twenty-first prints the trace and removes the count so
			// counting restarts at one.
			if (creationPoint != -1) {
				//check to make sure this call stack hasn't been a problem
				if (imageOutput) {
					if (checkoutTraces == null) {
						checkoutTraces = new Hashtable();
					}
					
					System.out.println("\t...checkoutImage called at point " + creationPoint + " for " + w + "x" + h+" type="+type);
					
					String s = ErrorManager.getStackTrace();
					Integer count = (Integer)checkoutTraces.get(s);
					if (count != null && count.intValue() >= 20) {	
						System.err.println("This stack trace has occurred 20 times now:\n" + s);
						checkoutTraces.remove(s);
					} else {
						int newCount = 0;
						if (count != null) newCount = count.intValue();
						checkoutTraces.put(s, new Integer(newCount+1));
					}
				}
			}
			// Drops check-in traces from the image's previous loan, so a later double check-in
			// report shows only traces from this loan.
			if (ret instanceof MutableBufferedImage) {
				// clear out old check-in traces...
				MutableBufferedImage m=(MutableBufferedImage)ret;
				m.setProperty("t4l.checkInTraces",null);
			}			
			return ret;
		}
	}
	private int ctr;
	private Stack suspendedImages;
	
	/**
	 * Calls nest, so each suspend needs a matching resume; suspend must run before the first
	 * resume because only suspend creates the stack.
	 */
	public void suspend() {
		if (suspendedImages == null) {
			suspendedImages = new Stack();
		}
		ctr++;
	}
	/**
	 * The counter is clamped at zero; on reaching zero every held image goes back through
	 * checkinImage, which now pools it because the counter is no longer positive.
	 */
	public void resume() {
		ctr--;
		if (ctr<0) ctr=0;
		if (ctr == 0) {
			while (suspendedImages.size()>0) {
				BufferedImage image = (BufferedImage)suspendedImages.pop();
				checkinImage(image);
			}
		}
	}
	public boolean isSuspended() {
		if (ctr>0) return true;
		return false;
	}
	/**
	 * Paints one pixel of blankColor at 0,0 with the clip removed; under the default source-over
	 * composite a fully transparent colour leaves the pixel's value unchanged.
	 */
	public static void fixTigerImage(BufferedImage image) {
		if (OSTricks.usingMac && OSTricks.getOS()>=4) {
			// paint one transparent pixel to reset the image on newer Mac systems
			Graphics2D g = image.createGraphics();
			g.setClip(null);
			g.setColor(blankColor);
			g.fillRect(0,0,1,1);
			g.dispose();
		}
	}
	/**
	 * Returns an image to the pool, ignoring null; the image is flushed before it is held back by
	 * suspend, dropped under the shutdown mask, or stored.
	 */
	public void checkinImage(BufferedImage image) {
		if (image == null) return;
		
		// With image output debugging on, each check-in appends the caller's stack trace to the
		// image's t4l.checkInTraces property, which the duplicate checks below print.
		if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK) && image instanceof MutableBufferedImage) {
			String s = ErrorManager.getStackTrace();
			MutableBufferedImage m=(MutableBufferedImage)image;
			Vector traces=(Vector)m.getProperty("t4l.checkInTraces");
			if (traces == null) {
				traces = new Vector();
				m.setProperty("t4l.checkInTraces",traces);
			}
			traces.add(s);
		}
		fixTigerImage(image);
		image.flush();
		if (ctr>0) {
			suspendedImages.push(image);
			return;
		}
		// Under the shutdown mask returned images are not pooled, matching checkoutImage, which
		// then never reads the pool.
		if (shutdownCheckoutImage) return;
        ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(image);
        synchronized(this) {
			Object obj = imageTable.get(key);
			// The first image for a key is stored bare; a second turns the entry into a Vector
			// holding both.
			if (obj==null) {
				imageTable.put(key,image);
			} else {
				Vector images;
				if (obj instanceof BufferedImage) {
					images = new Vector();
					// Checking in the image already stored prints its traces or a stack dump, and
					// the new Vector holds it only once.
					if (obj == image) {
						if (image instanceof MutableBufferedImage) {
							MutableBufferedImage m=(MutableBufferedImage)image;
							Vector traces=(Vector)m.getProperty("t4l.checkInTraces");
							if (traces == null) {
								Thread.dumpStack();
							} else {
								System.err.println(traces);
							}
						} else {
							Thread.dumpStack();
						}
					} else {
						images.add(obj);				
					}
					images.add(image);
				} else {
					images = (Vector)obj;
					// A repeated image in a Vector is reported and not added again, so the pool
					// never holds one image twice under a key.
					if (!images.contains(image)) {
						images.add(image);
					} else {
						System.err.println("warning: repeated check in "+image);
						if (image instanceof MutableBufferedImage) {
							MutableBufferedImage m=(MutableBufferedImage)image;
							Vector traces=(Vector)m.getProperty("t4l.checkInTraces");
							if (traces == null) {
								Thread.dumpStack();
							} else {
								System.err.println(traces);
							}
						} else {
							Thread.dumpStack();
						}
					}
				}
				imageTable.put(key,images);
			}
		}
	}
}
