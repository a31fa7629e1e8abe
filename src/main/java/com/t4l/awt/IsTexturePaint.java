package com.t4l.awt;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** A Paint that tiles an image, like java.awt.TexturePaint. */
public interface IsTexturePaint {
    public BufferedImage getImage();
    public Rectangle2D getAnchorRect();
}
