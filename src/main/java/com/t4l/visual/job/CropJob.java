/*
 * Crops or trims visual objects as a render job, in one of three modes fixed by the constructor
 * used: cropping a whole canvas, cropping one image to a rectangle, or trimming an image's
 * zero-valued border. Canvas mode drops children outside the crop rectangle, crops each image
 * child by running a nested image-mode job in place, then shifts the kept children to the new
 * origin. Image mode repaints the image into a new bitmap of the clipped size on the calling
 * thread. Trim mode computes the new bitmap on the calling thread but posts the assignment to the
 * Swing event thread. The static helpers find bounds of non-zero pixels and of pixels that differ
 * between two images.
 */
package com.t4l.visual.job;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.image.PngImageToolkit;
import com.t4l.job.RenderJob;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingUtilities;

public class CropJob implements RenderJob {
  
  protected static final int CROP_ENTIRE_CANVAS = 1;
  protected static final int CROP_IMAGE = 2;
  protected static final int TRIM_IMAGE = 3;
  
  /**
   * Set once by the constructor; selects which branch of run executes.
   */
  final int type;
  VisualCanvas vc;
  Rectangle size;
  VisualImage vi;
  
  public CropJob(VisualCanvas vc,Rectangle size) {
    this(vc,size,true);    
  }
  
  /**
   * The rectangle is cloned, so later edits to the caller's rectangle do not change this job.
   */
  public CropJob(VisualCanvas vc,Rectangle size,boolean removeOutliers) {
    type = CROP_ENTIRE_CANVAS;
    this.vc = vc;
    this.size = (Rectangle)size.clone();
    removesOutliers = removeOutliers;
  }
  
  /**
   * Only canvas mode reads this; the image constructors leave it true.
   */
  boolean removesOutliers = true;
  
  public CropJob(VisualImage vi,Rectangle size) {
    type = CROP_IMAGE;
    this.vi = vi;
    this.size = (Rectangle)size.clone();
  }

  /**
   * Trim mode never reads size, so it stays null here.
   */
  public CropJob(VisualImage vi) {
    type = TRIM_IMAGE;
    this.vi = vi;
  }
  
  public int getPriority() {return 100;}
  
  public VisualComponent getComponent() {
    if (vc!=null)
      return vc;
    else
      return vi;
  }
  
  public void run() {    
    long time = System.currentTimeMillis();
    long realTime = time;
    if (type == CROP_ENTIRE_CANVAS) {
      int ctr = 0;
      vc.setWidth(size.width);
      vc.setHeight(size.height);
      // ctr is not advanced after a removal, so the same index is read again on the next pass.
      while (ctr<vc.getChildCount()) {
        VisualMember member = (VisualMember)vc.getChildAt(ctr);
        Rectangle2D bounds = member.getBounds();
        if (!bounds.intersects(size) && removesOutliers)
          vc.remove(member);
        else {          
          if (member instanceof VisualImage) {
            // The nested crop runs before the translate because size is in canvas coordinates, the
            // same space as the member's bounds at this point.
            CropJob imageJob = new CropJob((VisualImage)member,size);
            imageJob.run();
          }
          member.translate(-size.x,-size.y);
          ctr++;
        }
      }
    } else if (type == CROP_IMAGE) {
      Rectangle2D bounds = vi.getBounds();
      Rectangle roundedBounds = MiscAWT.round(bounds);
      
      // Rectangle.intersection yields a negative width or height when the rectangles do not
      // overlap; the two flips turn that into a positive gap rectangle, e.g. x spans 10..20 and
      // 30..40 give x=30, width=-10, flipped to x=20, width=10.
      Rectangle clipped = size.intersection(roundedBounds);
      
      if (clipped.height<0)
        clipped = new Rectangle(clipped.x,clipped.y+clipped.height,clipped.width,-clipped.height);

      if (clipped.width<0)
        clipped = new Rectangle(clipped.x+clipped.width,clipped.y,-clipped.width,clipped.height);
      
      boolean wasCached = vi.isOriginalCached();
      BufferedImage image = vi.getBufferedImage();
      
      ImageUtilities.prepImageForTiger(image,false);

      // if image is cropped in it's entirety - then don't do anything
      if (image.getWidth()==clipped.width && image.getHeight()==clipped.height) {
        // Re-caches the original if it was cached before the bitmap was fetched, as the normal
        // path does at its end.
        if (wasCached)
          vi.cacheOriginal();
        return;
      }
      
      BufferedImage newImage = 
        ImageUtilities.checkoutImage(
            clipped.width,
            clipped.height,
            BufferedImage.TYPE_INT_ARGB,
            true);
      
      Graphics2D g = newImage.createGraphics();
      // Maps the clip's top-left corner to pixel (0,0) of the new bitmap, e.g. a clip at (40,25)
      // paints canvas point (40,25) into (0,0).
      g.translate(-clipped.x,-clipped.y);
      // The shadow is switched off only for this paint, so the new bitmap holds the image without
      // it, and is switched back on afterwards.
      boolean shadowActive = vi.isShadowActive();
      if (shadowActive)
        vi.setShadowActive(false);
      
      vi.paint(g,false);
      
      if (shadowActive)
        vi.setShadowActive(true);
        
      g.dispose();
      // New bitmap and bounds are set before the preview is resampled, so the preview is built
      // from the cropped data.
      vi.setBufferedImage(newImage);
      vi.setBounds(clipped);
      vi.resampleCachedPreview(true);
      if (wasCached)
        vi.cacheOriginal();
      
      Repaintable repaintable = vi.getRepaintable();
      if (repaintable!=null)
        repaintable.repaint(vi);      
    } else if (type==TRIM_IMAGE) {
      // When this debug mask is set, trimming is skipped entirely.
      if (Debugger.getMask(Debugger.ENLARGE_AND_CROP_MASK))
        return;
      
      boolean wasCached = vi.isOriginalCached();

      BufferedImage image = vi.getBufferedImage();
      ImageUtilities.prepImageForTiger(image,false);
      
      Rectangle nonEmpty = getNonEmptyBounds(image);

      // A null result means every pixel value is zero, so the image shrinks to a blank 1x1 bitmap
      // at (0,0).
      if (nonEmpty==null) {
        BufferedImage oneByOne = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
        vi.setBufferedImage(oneByOne);
        vi.setBounds(new Rectangle(0,0,1,1));
        // Built without a bitmap, the runnable only resamples the preview and re-caches on the
        // event thread.
        Runnable assignImage = new AssignImageRunnable(vi,wasCached);
        SwingUtilities.invokeLater(assignImage);
      } else if (nonEmpty.x!=0 || nonEmpty.y!=0 || nonEmpty.width!=image.getWidth() || nonEmpty.height!=image.getHeight()) {
        
        // Copies the kept region row by row into a new ARGB bitmap, one nonEmpty.width-long row at
        // a time.
        BufferedImage trimmed = ImageUtilities.createBufferedImage(nonEmpty.width,nonEmpty.height,BufferedImage.TYPE_INT_ARGB,true);
        // Row buffer comes from a shared pool and is handed back after the copy.
        int[] row = Closet.getIntArray(nonEmpty.width);
        for (int y=nonEmpty.y;y<nonEmpty.y+nonEmpty.height;y++) {
          image.getRaster().getDataElements(nonEmpty.x,y,nonEmpty.width,1,row);
          trimmed.getRaster().setDataElements(0,y-nonEmpty.y,nonEmpty.width,1,row);
        }
        Closet.putIntArray(row);            
        
        Rectangle2D vBounds = vi.getBounds(false,true);
        
        // Positive sums are rounded half-up, others truncated toward zero, e.g. bounds x 10.6 plus
        // offset 3 gives 14, while -2.6 plus 0 gives -2.
        int nx = vBounds.getX()+nonEmpty.x>0?(int)(vBounds.getX()+nonEmpty.x+0.5):(int)(vBounds.getX()+nonEmpty.x);
        int ny = vBounds.getY()+nonEmpty.y>0?(int)(vBounds.getY()+nonEmpty.y+0.5):(int)(vBounds.getY()+nonEmpty.y);
        
        Rectangle placed = new Rectangle(nx,ny,nonEmpty.width,nonEmpty.height);
        Runnable assignImage = new AssignImageRunnable(vi,trimmed,placed,wasCached);
        SwingUtilities.invokeLater(assignImage);        
      } else {
        // The trim box is the whole image, so only the preview refresh and re-cache are posted.
        Runnable assignImage = new AssignImageRunnable(vi,wasCached);
        SwingUtilities.invokeLater(assignImage);
      }

      // Repaints now and posts a second repaint; invokeLater runs tasks in posting order, so the
      // second one follows the queued image assignment.
      Repaintable repaintable = vi.getRepaintable();
      if (repaintable!=null) {
        repaintable.repaint(vi);
        SwingUtilities.invokeLater(new RepaintRunnable(repaintable,vi));
      }
    }
    realTime = System.currentTimeMillis() - realTime;
  }
  
  class RepaintRunnable implements Runnable {
    Repaintable repaintable;
    Object obj;
    public RepaintRunnable(Repaintable r,Object obj) {
      this.obj = obj;
      repaintable = r;
    }
    public void run() {
      repaintable.repaint(obj);
    }
    
  }
  
  /**
   * With a bitmap it installs that bitmap and bounds; without one it only refreshes the preview;
   * both forms re-cache when cache is true.
   */
  class AssignImageRunnable implements Runnable {
    VisualImage vi;
    BufferedImage bi;
    Rectangle r;
    boolean cache;
    public AssignImageRunnable(VisualImage vi,BufferedImage bi,Rectangle r,boolean cache) {
      this.vi = vi;
      this.bi = bi;
      this.r = r;
      this.cache = cache;
    }
    public AssignImageRunnable(VisualImage vi,boolean cache) {
      this.vi = vi;
      this.cache = cache;
    }
    public void run() { 
      if (bi==null) {
        vi.resampleCachedPreview(true);
        if (cache)
          vi.cacheOriginal();        
      } else {
        vi.setBufferedImage(bi);
        vi.setBounds(r);
        vi.resampleCachedPreview(true);
        if (cache)
          vi.cacheOriginal();
      }
    }
  }

  /**
   * Returns the smallest rectangle holding every non-zero int data element, scanning top, bottom,
   * left, then right edges; returns null when all are zero. Images with both sides at most 1 are
   * returned whole. The raster must deliver its data as ints.
   */
  public static Rectangle getNonEmptyBounds(BufferedImage bi) {
    int w = bi.getWidth();
    int h = bi.getHeight();
    
    // if image is 1 x 1 or smaller - there is nothing to trim
    if (w<=1 && h<=1)
      return new Rectangle(0,0,w,h);
    
    WritableRaster raster = bi.getRaster();

    int arraySize = w*h;
    // One pooled buffer holds all w*h elements; it is returned in the finally block on every exit,
    // including the null return.
    int[] pixels = Closet.getIntArray(arraySize);

    try {
      raster.getDataElements(0,0,w,h,pixels);

      int newX = 0;
      int newY = 0;
      int newW = w;
      int newH = h;

      boolean dirty = false;

      // Top edge: the first row with any non-zero element; assigning x=w and y=h ends the loops
      // early.
      for (int y=0;y<h;y++) {
        int rowStart = y * w;
        dirty = false;
        for (int x=0;x<w;x++) {
          if (pixels[rowStart+x]!=0) {
            dirty = true;
            x=w;
          }
        }
        if (dirty) {
          newY = y;
          y=h;
        }
      }
      if (!dirty)  
        return null;

      // Bottom edge, scanning up toward newY; row newY is known non-empty, so newH is always set
      // here, e.g. non-zero rows 2..5 give newY=2, newH=4.
      for (int y=h-1;y>=newY;y--) {
        int rowStart = y * w;
        dirty = false;
        for (int x=0;x<w;x++) {
          if (pixels[rowStart+x]!=0) {
            dirty = true;
            x=w;
          }
        }
        if (dirty) {
          newH = y-newY+1;
          y=newY;
        }
      }

      // Keeps the row range inside the image height.
      if (newY+newH>h)
        newH--;

      // Left edge, checking only the rows newY..newY+newH-1 already kept.
      for (int x=0;x<w;x++) {
        dirty = false;
        for (int y=newY;y<newY+newH;y++) {
          if (pixels[y*w+x]!=0) {
            dirty = true;
            y=h+1;
          }
        }
        if (dirty) {
          newX = x;
          x=w;
        }
      }

      // Right edge; newW here is the distance from newX, one short of the width, and is corrected
      // after the loop.
      for (int x=w-1;x>=newX;x--) {
        dirty = false;
        for (int y=newY;y<newY+newH;y++) {
          if (pixels[y*w+x]!=0) {
            dirty = true;
            y=h+1;
          }
        }
        if (dirty) {
          newW = x-newX;
          x=newX;
        }
      }

      // Adds 1 and clamps to the right edge; nonzero columns 3..7 in a 20-wide image give min(17,
      // 4+1) = 5.
      newW = Math.min(w-newX,newW+1);

      return new Rectangle(newX,newY,newW,newH);
    } finally {
      Closet.putIntArray(pixels);
    }    
  }
  
  /**
   * Returns the bounding rectangle of pixels that differ between two equally sized images, or null
   * if none differ; on Mac, pixels whose channels each differ by at most 1 count as equal. Both
   * images must deliver int data elements.
   */
  public static Rectangle getContrastBounds(BufferedImage bi1,BufferedImage bi2) {
    boolean debug = false;
    
    int w = bi1.getWidth();
    int h = bi1.getHeight();

    // this metod assumes the two images have identical dimensions
    if (w!=bi2.getWidth() || h!=bi2.getHeight())
      throw new IllegalArgumentException("this method assumes the two images have identical dimensions ("+w+"x"+h+" != "+bi2.getWidth()+"x"+bi2.getHeight()+")");

    // if image is 1 x 1 or smaller - no bounds are possible
    if (w<=1 && h<=1)
      return new Rectangle(0,0,w,h);
    
    WritableRaster raster1 = bi1.getRaster();
    WritableRaster raster2 = bi2.getRaster();

    int[] row1 = Closet.getIntArray(w);
    int[] row2 = Closet.getIntArray(w);

    try {
      int top = 0;
      int bottom = h-1;
      int left = w-1;
      int right = 0;

      int y;
      for (y=0;y<h;y++) {
        raster1.getDataElements(0,y,w,1,row1);
        raster2.getDataElements(0,y,w,1,row2);
        for (int x=0;x<w;x++) {
          if (row1[x]!=row2[x]) {
            if (!OSTricks.usingMac || !isSimilar(row1[x],row2[x])) {
              top = y;
              bottom = y;
              left = x;
              right = x;
              // Sentinel: the outer loop's y++ turns h+10 into h+11, which is how the null check
              // below tells a found difference from a full scan that ends at y==h.
              y=h+10;
              x=w;
            }
          }
        }
      }

      // didn't find any dissimilar pixels
      if (y!=h+11)
        return null;

      // Bottom edge, scanning up from the last row to just below top; only the first differing
      // pixel of that row widens left and right.
      for (y=h-1;y>top;y--) {
        raster1.getDataElements(0,y,w,1,row1);
        raster2.getDataElements(0,y,w,1,row2);
        for (int x=0;x<w;x++) {
          if (row1[x]!=row2[x]) {
            if (!OSTricks.usingMac || !isSimilar(row1[x],row2[x])) {            
              bottom = y;

              if (x<left) left = x;
              if (x>right) right = x;

              y=top;
              x=w;
            }
          }
        }
      }

      // Widens left and right over every row in top..bottom, since the two edge rows may not
      // contain the extreme columns.
      for (y=top;y<=bottom;y++) {
        raster1.getDataElements(0,y,w,1,row1);
        raster2.getDataElements(0,y,w,1,row2);              

        if (left>0) {
          // The loop condition reads the updated left, so it stops right after the leftmost
          // differing column.
          for (int x=0;x<left;x++) {
            if (row1[x]!=row2[x]) {
              if (!OSTricks.usingMac || !isSimilar(row1[x],row2[x]))            
                left = x;              
            }
          }
        }

        if (right<w-1) {
          for (int x=w-1;x>=right;x--) {
            if (row1[x]!=row2[x]) {
              if (!OSTricks.usingMac || !isSimilar(row1[x],row2[x])) {
                right = x;
                x = -1;
              }
            }
          }
        }          
      }
      
      if (debug) {
        PngImageToolkit.exportPNG(bi1);
        PngImageToolkit.exportPNG(bi2);
      }

      // E.g. differences only at (3,2) and (7,5) give left=3, top=2, right=7, bottom=5, so the
      // result is (3,2,5,4).
      return new Rectangle(left,top,right-left+1,bottom-top+1);
    } finally {
      Closet.putIntArray(row1);
      Closet.putIntArray(row2);
    }
  }

  /** Used on mac to check if two colors are similar, then don't consider them
   * contrasting. On all other OSes they are still considered different.
   *
   */
  private static boolean isSimilar(int rgb1,int rgb2) {
    // Unpacks each ARGB int into its 8-bit red, green, blue and alpha channels.
    int r1 = (rgb1>>16)&0xff;
    int g1 = (rgb1>>8)&0xff;
    int b1 = (rgb1>>0)&0xff;
    int a1 = (rgb1>>24)&0xff;

    int r2 = (rgb2>>16)&0xff;
    int g2 = (rgb2>>8)&0xff;
    int b2 = (rgb2>>0)&0xff;
    int a2 = (rgb2>>24)&0xff;

    int rd = r1-r2;
    int gd = g1-g2;
    int bd = b1-b2;
    int ad = a1-a2;

    if (rd<0) rd=-rd;
    if (gd<0) gd=-gd;
    if (bd<0) bd=-bd;
    if (ad<0) ad=-ad;

    // E.g. 0xFF102030 and 0xFF112030 differ by 1 in red only, so they count as similar.
    return (rd<=1 && gd<=1 && bd<=1 && ad<=1);
  }
  
}
