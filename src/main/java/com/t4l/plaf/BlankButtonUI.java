package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShrinkingLasso;
import com.t4l.image.ImageUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Button that's drawn like an icon, with a focus outline
 * traced around the icon's pixels.
 *
 */
public class BlankButtonUI extends AbstractButtonUI {    
    /**
     * GeneralPath that outlines the focus indicator. This
     * value is cached on the button and traced from its icon.
     */
    public static final String OUTLINE_PROPERTY = "shape outline";
    
    /**
     * Returning true makes super.installListeners replace the button's pressed, rollover and
     * selected icons with darkened ones.
     */
    protected boolean installDarkenedIcons() {return true;}
    
    private static final PropertyChangeListener ICON_LISTENER = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String propertyName = e.getPropertyName();
                if (propertyName.equals(AbstractButton.ICON_CHANGED_PROPERTY)) {
                    // Clear the cached outline when the icon changes.
                    AbstractButton b = (AbstractButton)e.getSource();
                    b.putClientProperty(OUTLINE_PROPERTY, null);
                }
            }
        };
    
    protected void installListeners(AbstractButton b) {
        super.installListeners(b);
        
        // The cached outline depends on the icon, so an icon change discards it and the next
        // focused paint retraces it.
        b.removePropertyChangeListener(ICON_LISTENER);
        b.addPropertyChangeListener(ICON_LISTENER);
        // Clear the cached outline, since we're now associated with an AbstractButton.
        b.putClientProperty(OUTLINE_PROPERTY, null);
    }
    
    /**
     * Nothing is painted behind or over the button, so it looks like its icon alone.
     */
    protected void paintBackground(Graphics2D g, JComponent c, boolean enabled, boolean focus, boolean selected,
                                   boolean mouseOver, boolean mouseDown, boolean keyDown, ComponentIndicator i) {
    }
    
    protected void paintForeground(Graphics2D g, JComponent c, boolean enabled, boolean focus, boolean selected,
                                   boolean mouseOver, boolean mouseDown, boolean keyDown, ComponentIndicator i) {
    }
    
    /* Paints a focus outline around the icon's pixels,
     * then the icon itself.
     */
    protected void paintIcon(Graphics g, JComponent b, Rectangle r) {
        // The outline is traced only while the button has focus and an icon, so unfocused buttons
        // never build the path.
        if (b instanceof AbstractButton && b.hasFocus()) {
            AbstractButton button = (AbstractButton)b;
            Icon icon = button.getIcon();
            if (icon != null) {
                // Create the path if necessary.
                GeneralPath path = (GeneralPath)button.getClientProperty(OUTLINE_PROPERTY);
                if (path == null) {
                    // No cached path. Get one from the icon.
                    BufferedImage bi = ImageUtilities.checkoutImage(icon.getIconWidth(), icon.getIconHeight(),
                                                                    BufferedImage.TYPE_INT_ARGB, true);
                    Graphics2D g2 = bi.createGraphics();
                    icon.paintIcon(b, g2, 0, 0);
                    g2.dispose();

                    path = new GeneralPath();
                    // Trace a path.
                    ShrinkingLasso.tracePixels(path, bi, null, 200);

                    // Shift the path by half a pixel.
                    path.transform(AffineTransform.getTranslateInstance(-.5, -.5));
                    button.putClientProperty(OUTLINE_PROPERTY, path);
                    ImageUtilities.checkinImage(bi);
                }

                // Paint focus.
                Color color = MiscAWT.getFocusColor(.15f);

                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                ((Graphics2D)g).translate(r.x, r.y);

                ((Graphics2D)g).setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                ((Graphics2D)g).setColor(color);
                ((Graphics2D)g).draw(path);
                // A 4 px stroke in the focus color is drawn first. Then a 2 px stroke of the same
                // color at alpha 100 goes over its middle.
                color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 100);
                ((Graphics2D)g).setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                ((Graphics2D)g).setColor(color);
                ((Graphics2D)g).draw(path);

                ((Graphics2D)g).translate(-r.x, -r.y);
            }
        }
        // The icon is painted after the outline, so it covers the inner half of the strokes.
        super.paintIcon(g, b, r);
    }
}
