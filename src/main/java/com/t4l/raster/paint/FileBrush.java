/*
 * Provides a brush whose shape comes from an image at a URL. The constructor loads that image only
 * to record its size and then checks it back in. getImage loads it again on every call, fills the
 * target with the given paint, and lets brushFilter use the image as a per-pixel mask over that
 * fill. calculateSpacing grows a positive fixed spacing with softness and otherwise defers to the
 * superclass.
 */
package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.net.URL;

class FileBrush extends AbstractBrush
{
  URL file;
  String name;
  boolean softness;
  double spacing = -1.0;
  /**
   * These 100 by 100 defaults stay in place if the image cannot be loaded.
   */
  int width = 100;
  int height = 100;

  protected FileBrush(URL file, String name, boolean softness, double spacing)
  {
    this.file = file;
    this.name = name;
    this.softness = softness;
    this.spacing = spacing;
    BufferedImage image = ImageUtilities.createBufferedImage(file);
    if (image != null)
    {
      width = image.getWidth();
      height = image.getHeight();
    }
    ImageUtilities.checkinImage(image);
  }

  public String getName()
  {
    return name;
  }

  public Dimension getDimension()
  {
    return new Dimension(width, height);
  }

  public boolean hasSoftness()
  {
    return softness;
  }

  public boolean has3D()
  {
    return false;
  }

  public BufferedImage getImage(BufferedImage target, Paint fill)
  {
    // Reloaded on every call rather than kept from the constructor.
    BufferedImage image = ImageUtilities.createBufferedImage(this.file);

    // clear the target, fill it with the paint, then apply the file image as a mask
    if (target == null)
      target = ImageUtilities.checkoutImage(this.width, this.height, 2);
    int w = target.getWidth();
    int h = target.getHeight();
    Graphics2D g = target.createGraphics();
    // Clearing first keeps a reused target's old pixels from showing through a translucent paint.
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, target.getWidth(), target.getHeight());

    g.setComposite(AlphaComposite.SrcOver);
    g.setPaint(fill);
    g.fillRect(0, 0, w, h);

    g.dispose();

    // If loading fails, the target keeps the plain paint fill with no shaping.
    if (image != null)
      brushFilter(target, image);

    return target;
  }

  public double calculateSpacing(double softness)
  {
    if (this.spacing > 0.0D)
    {
      // With spacing 0.05 and softness 20, this gives 0.05 + 0.05 × 20 × 0.01 = 0.06.
      return this.spacing + this.spacing * softness * 0.01D;
    }
    // A spacing of zero or less ignores softness and uses the superclass value.
    return super.calculateSpacing();
  }

  private void brushFilter(BufferedImage brush, BufferedImage mask)
  {
		int width = brush.getWidth();
    		int height = brush.getHeight();
    		// The mask is stretched to the brush size so both pixel arrays line up index for
    		// index.
    		if((mask.getWidth() != width) || mask.getHeight() != height)
    		{
    			BufferedImage scaled = ImageUtilities.checkoutImage(width, height, 2);
    			Graphics2D tg = scaled.createGraphics();
  			tg.drawImage(mask, 0, 0, width, height, null);
  			tg.dispose();
  			mask = scaled;
    		}
		WritableRaster raster = brush.getRaster();
		int[] brushPixels = (int[])raster.getDataElements(0, 0, brush.getWidth(), brush.getHeight(), null);
		int[] maskPixels = ((DataBufferInt)mask.getRaster().getDataBuffer()).getData();
		for(int i = 0; i < brushPixels.length; i++)
		{
			int pixel = brushPixels[i];
			int r = pixel >> 16 & 255;
    			int g = pixel >> 8 & 255;
    			int b = pixel >> 0 & 255;
    			// A mask pixel with full green or zero alpha keeps the paint color, with alpha 255
    			// minus the mask alpha. A fully transparent mask pixel therefore gives an opaque
    			// paint pixel, and 0xFF00FF00 gives a transparent one. Any other mask pixel is
    			// copied unchanged, color included.
    			int maskAlpha = maskPixels[i] >> 24 & 255;
    			int maskG = maskPixels[i] >> 8 & 255;
    			if(maskG == 255 || maskAlpha == 0)
    			{
    				brushPixels[i] = 255 - maskAlpha << 24 | r << 16 | g << 8 | b << 0;
    			} else
    			{
    				brushPixels[i] = maskPixels[i];
    			}
		}
    		// The edited copy is written back, because getDataElements returned the pixels as a
    		// separate array.
    		raster.setDataElements(0, 0, brush.getWidth(), brush.getHeight(), brushPixels);
  }
}
