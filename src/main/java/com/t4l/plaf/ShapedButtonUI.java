/*
 * Paints a button's background as a shape from the subclass, filled with a top-to-bottom gradient
 * and outlined, and leaves the foreground hook empty. The constructor flags are fixed for each
 * instance: paintsAlways shows the shape on idle buttons, and darkenIcons reaches the base class
 * through installDarkenedIcons. The five colours are protected so a subclass constructor can
 * replace them before any painting. The focus outline reuses the same shape.
 */
package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A button UI that fills a shape with a vertical gradient behind the
 * text and icon. The shape comes from the subclass.
 * <P>
 * Unless paintsAlways is set, the shape is painted only while the button
 * paints its border, or is selected, pressed or under the mouse.
 */
public abstract class ShapedButtonUI extends AbstractButtonUI {
    protected boolean paintsAlways;
    protected boolean darkenIcons;

    protected Color top = new Color(250, 250, 250);
    protected Color bottom = new Color(214, 214, 214);
    protected Color pressedTop = new Color(200, 200, 200);
    protected Color pressedBottom = new Color(172, 172, 172);
    protected Color outline = new Color(130, 130, 130);

    protected ShapedButtonUI(boolean paintsAlways, boolean darkenIcons) {
        this.paintsAlways = paintsAlways;
        this.darkenIcons = darkenIcons;
    }

    protected boolean installDarkenedIcons() {
        return darkenIcons;
    }

    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // Non-opaque so the parent shows outside the shape; rollover is enabled so the model
        // tracks the mouse and the shape can appear on hover.
        b.setOpaque(false);
        b.setRolloverEnabled(true);
    }

    /** The outline of the button in its own coordinates. */
    protected abstract Shape getButtonShape(JComponent c);

    protected Shape getFocusOutline(JComponent c) {
        return getButtonShape(c);
    }

    protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
                                   boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i) {
        boolean borderPainted = (c instanceof AbstractButton) && ((AbstractButton)c).isBorderPainted();
        // Selected counts as pressed, so a toggled-on button keeps the darker gradient.
        boolean pressed = isMouseDown || isKeyPressed || isSelected;
        // Example: an idle button with paintsAlways false and its border not painted returns here
        // and draws no background.
        if (!(paintsAlways || borderPainted || pressed || isMouseOver)) return;

        Shape shape = getButtonShape(c);
        // Works on a copy so the antialiasing, paint and stroke don't carry over to the caller's
        // graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c1 = pressed ? pressedTop : top;
        Color c2 = pressed ? pressedBottom : bottom;
        if (!isEnabled) {
            // A disabled button keeps its colours at alpha 120 of 255, so the parent partly shows
            // through.
            c1 = new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), 120);
            c2 = new Color(c2.getRed(), c2.getGreen(), c2.getBlue(), 120);
        }
        // The gradient always spans the whole component height from y = 0, wherever the shape
        // sits.
        g2.setPaint(new GradientPaint(0, 0, c1, 0, c.getHeight(), c2));
        g2.fill(shape);
        g2.setStroke(new BasicStroke(1));
        g2.setColor(isEnabled ? outline : outline.brighter());
        g2.draw(shape);
        g2.dispose();
    }

    protected void paintForeground(Graphics2D g, JComponent c, boolean enabled, boolean focus, boolean selected,
                                   boolean mouseOver, boolean mouseDown, boolean keyDown, ComponentIndicator i) {
    }
}
