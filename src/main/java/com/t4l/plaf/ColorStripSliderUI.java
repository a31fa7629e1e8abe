/*
 * Paints a slider as a rounded strip filled with a multi-stop gradient, with a black triangular
 * arrow as the thumb. paint recomputes the geometry, builds the arrow polygon and the strip shape
 * into shared fields, and paints focus. It then lets the base class call paintTrack and
 * paintThumb, which draw those stored shapes, so both rely on paint having run first. With
 * autoSnap, the base track listener is swapped for one that sets the value straight from the mouse
 * position.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Creates a 'color strip' slider: the track is a rounded strip
 * filled with a gradient, and the thumb is an arrow pointing
 * at the value.
 * <P>
 * If autoSnap is set, the default track listener is removed,
 * and one is added that snaps the value to the mouse position.
 *
 */
public class ColorStripSliderUI extends BasicSliderUI {
    Color shadowColor = Color.darkGray;
    /**
     * Rounded strip built in paint, then filled and outlined in paintTrack.
     */
    Shape colorStrip;
    Color[] colors;
    /**
     * Parallel to colors; the first entry must be 0, which getTrackPaint checks.
     */
    float[] weights;
    boolean autoSnap;
    /**
     * -1 keeps the base thumb size and makes the arrow as wide as the thumb.
     */
    int arrowSize = -1;
    /**
     * -1, or any value of 0 or below, keeps the base track thickness.
     */
    int trackSize = -1;
    MouseInputListener snapListener = new MouseInputListener() {
        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        // Any button starts an adjusting gesture, but only the first button moves the value;
        // release ends the gesture whatever the button.
        public void mousePressed(MouseEvent e) {
            slider.setValueIsAdjusting(true);
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                // Snap to the mouse position.
                if (slider.getOrientation() == JSlider.VERTICAL) {
                    slider.setValue(valueForYPosition(e.getY()));
                } else {
                    slider.setValue(valueForXPosition(e.getX()));
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            slider.setValueIsAdjusting(false);
        }

        // While the first button is held, the value keeps following the pointer rather than the
        // grab point on the thumb.
        public void mouseDragged(MouseEvent e) {
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                // Snap to the mouse position.
                if (slider.getOrientation() == JSlider.VERTICAL) {
                    slider.setValue(valueForYPosition(e.getY()));
                } else {
                    slider.setValue(valueForXPosition(e.getX()));
                }
            }
        }

        public void mouseMoved(MouseEvent mouseEvent) {
        }
    };

    /**
     * Arrow triangle in slider coordinates, rebuilt on every paint and drawn by paintThumb.
     */
    Polygon lower;

    public ColorStripSliderUI(JSlider slider, float[] weights, Color[] colors, boolean autoSnap) {
        super(slider);
        // Both arrays are copied element by element, so later changes to the caller's arrays do
        // not alter the strip.
        this.weights = new float[weights.length];
        for (int i = 0; i < weights.length; i++) {
            this.weights[i] = weights[i];
        }
        this.colors = new Color[colors.length];
        for (int i = 0; i < colors.length; i++) {
            this.colors[i] = colors[i];
        }
        this.autoSnap = autoSnap;
    }

    /**
     * Construct a two-color slider.
     *
     * @param slider component this UI renders.
     * @param topColor first color to use in the strip.
     * @param bottomColor last color to use in the strip.
     * @param autoSnap should mouse events snap to mouse position and start valueIsAdjusting on click?
     */
    public ColorStripSliderUI(JSlider slider, Color topColor, Color bottomColor, boolean autoSnap, int arrowSize, int trackSize) {
        this(slider, topColor, bottomColor, autoSnap);
        // Set after delegating, so these sizes replace the -1 defaults; they take effect the next
        // time the geometry is calculated.
        this.arrowSize = arrowSize;
        this.trackSize = trackSize;
    }

    public ColorStripSliderUI(JSlider slider, Color topColor, Color bottomColor, boolean autoSnap) {
        // Two stops at 0 and 1, so getTrackPaint passes the weights {1} with the two colors.
        this(slider, new float[] {0, 1}, new Color[] {topColor, bottomColor}, autoSnap);
    }

    public void paintFocus(Graphics g) {
        // Focus is painted around the color strip in paint().
    }

    protected void calculateTrackRect() {
        super.calculateTrackRect();
        // Only the thickness across the slider changes; the length stays as the base class
        // computed it.
        if (trackSize > 0) {
            if (slider.getOrientation() == JSlider.HORIZONTAL) {
                trackRect.height = trackSize;
            } else {
                trackRect.width = trackSize;
            }
        }
    }

    protected void calculateThumbSize() {
        if (arrowSize < 0) {
            super.calculateThumbSize();
        } else {
            // Example: an arrowSize of 10 on a horizontal slider gives a 10 by 5 thumb, matching
            // the arrow's height of arrowSize/2.
            thumbRect.width = arrowSize;
            thumbRect.height = arrowSize;

            if (slider.getOrientation() == JSlider.HORIZONTAL) {
                thumbRect.height /= 2;
            } else {
                thumbRect.width /= 2;
            }
        }
    }

    public void paint(Graphics g, JComponent component) {
        Graphics2D g2 = (Graphics2D)g;

        // Keep the original composite so it can be restored
        // after we paint a disabled color strip.
        Composite oldComposite = g2.getComposite();
        // SRC_ATOP at 0.3 alpha draws everything faint, and only over pixels that are already
        // painted; the old composite is restored after super.paint.
        if (!component.isEnabled()) {
            Composite disabledComposite = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .3f);
            g2.setComposite(disabledComposite);
        }

        // Recomputes contentRect, thumbRect and trackRect, so the height trim below starts afresh
        // each time rather than accumulating.
        calculateGeometry();

        // Build the arrow shape and the color strip.
        lower = new Polygon();
        // w and h are the last pixel offsets inside the thumb.
        int w = thumbRect.width - 1;
        int h = thumbRect.height - 1;
        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            int v = xPositionForValue(slider.getValue());
            int arrowSize = this.arrowSize;
            if (arrowSize == -1) {
                arrowSize = w;
            }
            // The base lies on the thumb's bottom edge and the tip is arrowSize/2 above it, at the
            // value's x. Example: v 50, thumbRect.y 2, h 4 and arrowSize 10 give (45,6), (55,6)
            // and (50,1).
            lower.addPoint(v - arrowSize / 2, thumbRect.y + h);
            lower.addPoint(v + arrowSize / 2, thumbRect.y + h);
            lower.addPoint(v, thumbRect.y + h - arrowSize / 2);
            float lowest = thumbRect.y + h;
            // Ends the content area 6 pixels above the arrow's base.
            contentRect.setFrame(contentRect.getX(), contentRect.getY(), contentRect.getWidth(),
                    lowest - contentRect.getY() - 6.0);
            // The strip height is what remains after the arrow's height and 3 more pixels; reusing
            // it as the corner arc rounds the ends fully. Example: content height 20 and arrow
            // height 5 give a 12-pixel strip.
            int arc = contentRect.height - lower.getBounds().height - 3;
            // The strip is offset by half a pixel and narrowed by one, so the one-pixel outline
            // from paintTrack stays within the content area.
            colorStrip = new RoundRectangle2D.Float(contentRect.x + .5f, contentRect.y + .5f, contentRect.width - 1,
                    arc, arc, arc);
        } else {
            int v = yPositionForValue(slider.getValue());
            int arrowSize = this.arrowSize;
            if (arrowSize == -1) {
                arrowSize = w;
            }
            int x = 0;
            // Vertical arrow: the base sits on x = 0, spanning arrowSize around the value's y, and
            // the tip points arrowSize/2 to the right.
            lower.addPoint(x, v - arrowSize / 2);
            lower.addPoint(x, v + arrowSize / 2);
            lower.addPoint(x + arrowSize / 2, v);
            // The strip's width is what remains after the arrow's width and 3 pixels, again used
            // as the corner arc; the strip is shifted right by h/2 - 2.
            int arc = contentRect.width - lower.getBounds().width - 3;
            colorStrip = new RoundRectangle2D.Float(contentRect.x + .5f + h / 2 - 2f, contentRect.y + .5f, arc,
                    contentRect.height - 1, arc, arc);
        }

        // Paint a focus indicator under the arrow shapes.
        if (component.hasFocus()) {
            // Drawn before super.paint, so the strip and arrow then cover the inner part of the
            // focus ring.
            MiscAWT.paintFocus(g2, colorStrip);
        }
        super.paint(g, component);
        g2.setComposite(oldComposite);
    }

    public void paintThumb(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        double dy = 0;
        double dx = 0;

        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            // Horizontal arrows are lifted by one less than their height.
            dy = lower.getBounds().height - 1;
        }

        g2.translate(dx, -dy);
        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            // g and g2 are the same object. The white outline is drawn one pixel up, or right when
            // vertical, from the black fill, which leaves a light edge on that side.
            g.translate(0, -1);
        } else {
            g.translate(1, 0);
        }
        g2.setColor(Color.white);
        g2.draw(lower);
        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            g.translate(0, 1);
        } else {
            g.translate(-1, 0);
        }
        g2.setColor(Color.black);
        g2.fill(lower);
        // Undoes the lift, so later painting is not offset.
        g2.translate(-dx, dy);
    }

    public void paintTrack(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;

        // Enable antialiasing.
        Object previousAntialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Point2D start;
        Point2D end;

        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            // Each end of the gradient is inset from the content area by half the thumb's size,
            // using integer division, so the gradient spans a shorter run than the strip.
            start = new Point2D.Float(contentRect.x + (thumbRect.width - 1) / 2, contentRect.y);
            end = new Point2D.Float(contentRect.x + contentRect.width - (thumbRect.width - 1) / 2, contentRect.y);
        } else {
            start = new Point2D.Float(contentRect.x, contentRect.y + (thumbRect.height - 1) / 2);
            end = new Point2D.Float(contentRect.x, contentRect.y + contentRect.height - (thumbRect.height - 1) / 2);
        }

        // Paint the gradient.
        Paint paint = getTrackPaint(start, end);
        g2.setPaint(paint);

        g2.fill(colorStrip);

        // Darkened sides.
        int h = colorStrip.getBounds().height;
        GradientPaintExt highlights;
        if (slider.getOrientation() == JSlider.HORIZONTAL) {
            start = new Point2D.Float(contentRect.x, contentRect.y - 3);
            end = new Point2D.Float(contentRect.x, contentRect.y + h + 3 - 1);
            // As in getTrackPaint, three weights go with four colors: opaque black fades to clear,
            // then clear fades to opaque white. This shades one side of the strip dark and the
            // other light, starting 3 pixels beyond the strip's edge.
            highlights = new GradientPaintExt(start, end,
                    new float[] {.25f, .7f, 1f},
                    new Color[] {Color.black, new Color(0, 0, 0, 0), new Color(255, 255, 255, 0), Color.white});
        } else {
            start = new Point2D.Float(contentRect.x - 3, contentRect.y);
            end = new Point2D.Float(contentRect.x + contentRect.width - 1, contentRect.y);
            highlights = new GradientPaintExt(start, end,
                    new float[] {.25f, .6f, 1f},
                    new Color[] {Color.black, new Color(0, 0, 0, 0), new Color(255, 255, 255, 0), Color.white});
        }
        g2.setPaint(highlights);
        g2.fill(colorStrip);

        g2.setColor(Color.black);
        // A black outline is drawn over both fills.
        g2.draw(colorStrip);

        // Restores the caller's antialiasing setting.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previousAntialiasing);
    }

    public void installUI(JComponent c) {
        super.installUI(c);
        // super.installUI has already added trackListener; it is replaced by snapListener only
        // when autoSnap is set.
        if (autoSnap && c instanceof JSlider) {
            c.removeMouseListener(trackListener);
            c.removeMouseMotionListener(trackListener);
            c.addMouseListener(snapListener);
            c.addMouseMotionListener(snapListener);
        }
    }

    public void uninstallUI(JComponent c) {
        // Removed unconditionally; AWT ignores removal of a listener that was never added, so this
        // also works when autoSnap is off.
        c.removeMouseListener(snapListener);
        c.removeMouseMotionListener(snapListener);
        super.uninstallUI(c);
    }

    public Paint getTrackPaint(Point2D start, Point2D end) {
        // Drops the leading 0 and passes the remaining n-1 weights with all n colors. Example:
        // weights {0, .5, 1} with three colors give {.5, 1}.
        float[] innerWeights = new float[weights.length - 1];
        // A non-zero first weight throws each time the track is painted.
        if (weights[0] != 0) {
            throw new RuntimeException("The first weight must be zero.");
        }
        System.arraycopy(weights, 1, innerWeights, 0, weights.length - 1);
        return new GradientPaintExt(start, end, innerWeights, colors);
    }
}
