/*
 * Draws a lens flare onto an image in place, as seven tinted sprites (one flare, three halos,
 * three bursts) placed along a line through a light point. filter() builds each sprite with
 * makeFlare. makeFlare scales a bundled PNG to an s×s square with resizeBufferedImage and uses
 * that image's low byte as the alpha over a solid tint colour. The sprites are pooled: they come
 * from ImageUtilities checkout calls and are checked back in once drawing is done. toString writes
 * scale, length, lightX and lightY, and fromString reads those four fields back.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.LensFlareEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.net.URL;
import java.util.Hashtable;

public class LensFlare extends ImageFilter {

    public static float DEFAULT_SCALE = 1.0f;
    public static float DEFAULT_LENGTH = 1.0f;
    /**
     * lightX and lightY are fractions of the image width and height, so .25 puts the light a
     * quarter of the way in from the left and top edges.
     */
    public static float DEFAULT_LIGHTX = .25f;
    public static float DEFAULT_LIGHTY = .25f;
    public static Color DEFAULT_TINT = Color.white;

    float scale;
    float length;
    float lightX;
    float lightY;
    Color tint;
    URL FLARE;
    URL HALO;
    URL BURST;

    URL[] flareSrc;
    float[] lengthScale;
    float[] imageScale;
    /**
     * The current editor for this Filter.
     */
    transient LensFlareEditor editor;

    /**
     * Gets the name.
     * 
     * @return the "fxLensFlare"
     */
    public String getName() {
        return "fxLensFlare";
    }

    /*
     * (non-Javadoc)
     * @see com.t4l.raster.filters.ImageFilter#getEditor()
     */
    public ImageFilterEditor getEditor() {
        // The editor is created on first request, and again after deserialization, because the
        // field is transient.
        if (editor == null)
            editor = new LensFlareEditor(this);
        return editor;
    }

    /*
     * (non-Javadoc)
     * @see com.t4l.raster.filters.ImageFilter#setEditor(com.t4l.raster.filters.editors.ImageFilterEditor)
     */
    public void setEditor(ImageFilterEditor e) {
        // A LensFlareEditor is adopted and pointed back at this filter; any other argument, null
        // included, is replaced by a fresh editor.
        if (e instanceof LensFlareEditor) {
            editor = (LensFlareEditor) e;
            e.setImageFilter(this);
        }
        else
            editor = new LensFlareEditor(this);
    }

    public LensFlare() {
        this(DEFAULT_SCALE, DEFAULT_LENGTH, DEFAULT_LIGHTX, DEFAULT_LIGHTY, DEFAULT_TINT);
    }

    public LensFlare(float scale, float length, float lightX, float lightY, Color tint) {
        FLARE = LensFlare.class.getResource("resources/flares/flare.png");
        HALO = LensFlare.class.getResource("resources/flares/halo.png");
        BURST = LensFlare.class.getResource("resources/flares/burst.png");
        flareSrc = new URL[] { FLARE, HALO, BURST, HALO, BURST, HALO, BURST };
        // Entry i of each array matches entry i of flareImages in filter(). lengthScale is a
        // multiple of the anchor-to-light vector: positive values fall toward the light and
        // negative values fall past the anchor. imageScale is the fraction of s at which each
        // sprite is drawn.
        lengthScale = new float[] { 1, .5f, .33f, .125f, -.5f, -.25f, -.1818f };
        imageScale = new float[] { 1, .5f, .25f, 1, .5f, .25f, .25f };
        this.scale = scale;
        this.length = length;
        this.lightX = lightX;
        this.lightY = lightY;
        this.tint = tint;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float f) {
        length = f;
    }

    public float getLightX() {
        return lightX;
    }

    public void setLightX(float f) {
        lightX = f;
    }

    public float getLightY() {
        return lightY;
    }

    public void setLightY(float f) {
        lightY = f;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float f) {
        scale = f;
    }

    public Color getTint() {
        return tint;
    }

    public void setTint(Color c) {
        tint = c;
    }

    public void filter(BufferedImage img) {
        int width = img.getWidth();
        int height = img.getHeight();
        // Each sprite side is half the image width times scale; for example, width 400 and scale 1
        // give 200.
        int s = (int) (width * .5f * scale);
        if (s <= 0) s = 1; // or we crash
        Point2D center = new Point2D.Float(width * .5f, height * .5f);
        Point2D light = new Point2D.Float(width * lightX, height * lightY);
        BufferedImage flare = makeFlare(s, tint, FLARE);
        BufferedImage burst = makeFlare(s, tint, BURST);
        BufferedImage halo = makeFlare(s, tint, HALO);
        BufferedImage[] flareImages = { flare, halo, burst, halo, burst, halo, burst };
        int cx = (int) center.getX();
        int cy = (int) center.getY();
        int lx = (int) light.getX();
        int ly = (int) light.getY();
        // (vx, vy) is the vector from the image centre to the light.
        int vx = -(cx - lx);
        int vy = -(cy - ly);
        // Moves the anchor along that vector. A length of 1 leaves it at the centre and 0 puts it
        // on the light. With a 400×400 image, light (100,100) and length .5, cx becomes
        // -100*.5+200 = 150.
        cx = (int) (vx * (1 - length) + cx);
        cy = (int) (vy * (1 - length) + cy);
        // The vector is recomputed from the moved anchor, so in the example above vx becomes
        // 100-150 = -50.
        vx = -(cx - lx);
        vy = -(cy - ly);
        if (com.t4l.OSTricks.usingTiger) com.t4l.image.ImageUtilities.prepImageForTiger(img, false);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 7; i++) {
            int sw = flareImages[i].getWidth();
            int sh = flareImages[i].getHeight();
            int nw = (int) (sw * imageScale[i]);
            int nh = (int) (sh * imageScale[i]);
            // Centres sprite i at anchor + v*lengthScale[i]. Sprite 0, with lengthScale 1, lands
            // on the light: with anchor 200, v -100 and nw 200, nx = -100-100+200 = 0, so it spans
            // 0..200 and is centred on 100.
            int nx = (int) (vx * lengthScale[i] - nw * .5f + cx);
            int ny = (int) (vy * lengthScale[i] - nh * .5f + cy);
            g.drawImage(flareImages[i], nx, ny, nx + nw, ny + nh, 0, 0, sw, sh, null);
        }
        g.dispose();
        // The halo and burst images each appear three times in the array but are checked in only
        // once each.
        com.t4l.image.ImageUtilities.checkinImage(flare);
        com.t4l.image.ImageUtilities.checkinImage(burst);
        com.t4l.image.ImageUtilities.checkinImage(halo);
    }

    private BufferedImage makeFlare(int s, Color tint, URL flare) {
        BufferedImage alp = resizeBufferedImage(com.t4l.image.ImageUtilities.createBufferedImage(flare), s, s);
        BufferedImage ret = com.t4l.image.ImageUtilities.checkoutImage(s, s, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = ret.createGraphics();
        g.setColor(tint);
        g.fillRect(0, 0, s, s);
        g.dispose();
        // ret and alp are both s×s TYPE_INT_ARGB images, so index i refers to the same pixel in
        // both arrays.
        int[] rp = ((DataBufferInt) ret.getRaster().getDataBuffer()).getData();
        int[] ap = ((DataBufferInt) alp.getRaster().getDataBuffer()).getData();
        int p, r, g2, b, a, rgb;
        for (int i = 0; i < rp.length; i++) {
            p = rp[i];
            r = (p >> 16) & 0xFF;
            g2 = (p >> 8) & 0xFF;
            b = (p >> 0) & 0xFF;
            // Only the lowest byte (blue) of the scaled PNG is used, and it replaces the tint's
            // alpha. The PNG's brightness therefore becomes the sprite's opacity.
            a = (ap[i] >> 0) & 0xFF;
            // Example: a white tint over a source pixel whose low byte is 0x80 gives 0x80FFFFFF.
            rgb = (a << 24) | (r << 16) | (g2 << 8) | (b << 0);
            rp[i] = rgb;
        }
        rp = null;
        ap = null;
        // Only the scaled source is returned to the pool here; ret goes back to filter(), which
        // checks it in after drawing.
        com.t4l.image.ImageUtilities.checkinImage(alp);
        return ret;
    }

    private BufferedImage resizeBufferedImage(BufferedImage b, int w, int h) {
        BufferedImage resize = com.t4l.image.ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resize.createGraphics();
        g.drawImage(b, 0, 0, w, h, 0, 0, b.getWidth(), b.getHeight(), null);
        g.dispose();
        return resize;
    }

    public Object clone() throws CloneNotSupportedException {
        // The copy gets freshly loaded resources and no editor.
        return new LensFlare(scale, length, lightX, lightY, tint);
    }

    public String toString() {
        return "name=" + getName() + " scale=" + scale
                + " length=" + length + " lightX=" + lightX + " lightY=" + lightY + " tint=" + tint;
    }

    /**
     * If a value fails to parse, the fields assigned before it keep their new values and the rest
     * keep their old ones. The tint is never read.
     */
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            scale = Float.parseFloat((String) hash.get("scale"));
            length = Float.parseFloat((String) hash.get("length"));
            lightX = Float.parseFloat((String) hash.get("lightX"));
            lightY = Float.parseFloat((String) hash.get("lightY"));
        }
        catch (NumberFormatException nfe) {}
    }

}
