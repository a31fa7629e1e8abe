package com.t4l.awt;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

/** Tracks whether the mouse is over or pressed on a component, and which of some keys are held
 * down while it has focus. The component is repainted whenever one of these states changes.
 */
public class ComponentIndicator implements MouseListener, KeyListener {
    JComponent component;
    boolean mouseOver, mousePressed;
    int[] keyCodes;
    boolean[] keysPressed;

    /**
     * @param mouseOver whether the mouse starts out over the component.
     * @param mousePressed whether the mouse starts out pressed.
     * @param keyCodes the keys to watch.
     */
    public ComponentIndicator(JComponent c, boolean mouseOver, boolean mousePressed, int[] keyCodes) {
        component = c;
        this.mouseOver = mouseOver;
        this.mousePressed = mousePressed;
        this.keyCodes = keyCodes.clone();
        keysPressed = new boolean[keyCodes.length];
        c.addMouseListener(this);
        c.addKeyListener(this);
        c.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                int[] codes = ComponentIndicator.this.keyCodes;
                for (int a = 0; a < codes.length; a++) setKey(codes[a], false);
            }
        });
    }

    public boolean isMouseOver() { return mouseOver; }
    public boolean isMousePressed() { return mousePressed; }

    /** Returns true if the key is one of the watched keys and is held down. */
    public boolean isKeyPressed(int keyCode) {
        for (int a = 0; a < keyCodes.length; a++) {
            if (keyCodes[a] == keyCode) return keysPressed[a];
        }
        return false;
    }

    public void mouseEntered(MouseEvent e) { mouseOver = true; component.repaint(); }
    public void mouseExited(MouseEvent e) { mouseOver = false; component.repaint(); }
    public void mousePressed(MouseEvent e) { mousePressed = true; component.repaint(); }
    public void mouseReleased(MouseEvent e) { mousePressed = false; component.repaint(); }
    public void mouseClicked(MouseEvent e) { }

    public void keyPressed(KeyEvent e) { setKey(e.getKeyCode(), true); }
    public void keyReleased(KeyEvent e) { setKey(e.getKeyCode(), false); }
    public void keyTyped(KeyEvent e) { }

    private void setKey(int code, boolean down) {
        for (int a = 0; a < keyCodes.length; a++) {
            if (keyCodes[a] == code && keysPressed[a] != down) {
                keysPressed[a] = down;
                component.repaint();
            }
        }
    }
}
