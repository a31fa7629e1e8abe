/*
 * Keeps one pre-scaled copy of the tile, keyed by the x and y scale factors taken from the
 * transform. A transform with shear, rotation or a negative scale goes through the plain
 * TexturePaint path. Otherwise the cached tile is rebuilt only when the scale changes. A fresh
 * TexturePaint, anchored in device space, then renders that tile with an identity transform. The
 * cache fields are shared by every call, which is why createContext is synchronized.
 */
package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/** A TexturePaint that keeps the tile it last rendered at one scale, so that
 * repeated fills at the same zoom do not scale the image again.
 */
public class CachingTexturePaint extends TexturePaint implements IsTexturePaint {
    private BufferedImage scaledTile;
    private double scaledX = -1, scaledY = -1;

    public CachingTexturePaint(BufferedImage image, Rectangle2D anchor) {
        super(image, anchor);
    }

    public synchronized PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {
        // Each scale factor is the length of a transformed unit vector. For example, scaleX 2 with
        // no shear gives sx 2, so a 10-unit-wide anchor becomes a 20-pixel-wide tile.
        double sx = Math.sqrt(xform.getScaleX() * xform.getScaleX() + xform.getShearY() * xform.getShearY());
        double sy = Math.sqrt(xform.getScaleY() * xform.getScaleY() + xform.getShearX() * xform.getShearX());
        Rectangle2D anchor = getAnchorRect();
        int w = (int) Math.round(anchor.getWidth() * sx);
        int h = (int) Math.round(anchor.getHeight() * sy);
        // Only a plain scale (no rotation, shear or mirroring) can use a pre-scaled tile.
        if (xform.getShearX() != 0 || xform.getShearY() != 0 || xform.getScaleX() < 0 || xform.getScaleY() < 0
                || w < 1 || h < 1) {
            return super.createContext(cm, deviceBounds, userBounds, xform, hints);
        }
        // The scales are compared exactly, so any change at all rebuilds the tile.
        if (scaledTile == null || scaledX != sx || scaledY != sy) {
            scaledTile = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = scaledTile.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(getImage(), 0, 0, w, h, null);
            g.dispose();
            scaledX = sx;
            scaledY = sy;
        }
        Rectangle2D deviceAnchor = xform.createTransformedShape(anchor).getBounds2D();
        // The tile is anchored at the transformed anchor's corner with the rounded pixel size, so
        // it repeats every w by h device pixels.
        TexturePaint p = new TexturePaint(scaledTile, new Rectangle2D.Double(deviceAnchor.getX(), deviceAnchor.getY(), w, h));
        return p.createContext(cm, deviceBounds, userBounds, new AffineTransform(), hints);
    }
}
