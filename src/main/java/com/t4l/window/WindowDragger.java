package com.t4l.window;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * Lets the user move a window by dragging one of its components, for windows
 * (such as message panels) with no title bar to drag.
 */
public class WindowDragger implements MouseListener, MouseMotionListener
{
    Component component;

    /**
     * Where the mouse was pressed, on the screen, and where the window was at
     * that time; null when no drag is going on.
     */
    Point pressedAt;
    Point windowAt;

    public WindowDragger(Component component)
    {
        this.component = component;
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    public void mousePressed(MouseEvent e)
    {
        Window w = SwingUtilities.getWindowAncestor(component);
        if (w == null || !SwingUtilities.isLeftMouseButton(e))
            return;
        pressedAt = e.getLocationOnScreen();
        windowAt = w.getLocation();
    }

    public void mouseDragged(MouseEvent e)
    {
        if (pressedAt == null)
            return;
        Window w = SwingUtilities.getWindowAncestor(component);
        if (w == null)
            return;
        Point p = e.getLocationOnScreen();
        w.setLocation(windowAt.x + p.x - pressedAt.x, windowAt.y + p.y - pressedAt.y);
    }

    public void mouseReleased(MouseEvent e)
    {
        pressedAt = null;
        windowAt = null;
    }

    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseMoved(MouseEvent e) {}
}
