package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShadowIcon;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Base button UI that manages component indicators.
 * For purposes of painting, only the first indicator
 * is listened to.
 */
public abstract class AbstractButtonUI extends BasicButtonUI {
    /**
     * This client property holds one ComponentIndicator, or a Vector of them once more than one
     * has been installed on the button.
     */
    private static final String COMPONENT_INDICATORS = "component indicators buttonui";
    private static final String WAS_DEFAULT_CAPABLE = "was default capable";
    private static final String ORIGINAL_ICONS = "abui original icons";
    
    protected abstract boolean installDarkenedIcons();

    public void paint(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D)g;

        boolean hasFocus = c.hasFocus();
        boolean isSelected = false;
        boolean isEnabled = c.isEnabled();
        if (c instanceof AbstractButton) {
            AbstractButton b = (AbstractButton)c;
            isSelected = b.isSelected();
        }
        
        boolean isMouseOver = false;
        boolean isMouseDown = false;
        Object obj = c.getClientProperty(COMPONENT_INDICATORS);
        ComponentIndicator indicator = null;
        if (obj instanceof Vector) {
            Vector v = (Vector)obj;
            if (v.size() > 0) {
                // Only the first indicator drives painting, even when several are installed.
                indicator = (ComponentIndicator)v.get(0);
            } else {
                // An empty Vector is dropped so the next install stores its indicator directly.
                c.putClientProperty(COMPONENT_INDICATORS, null);
            }
        } else if (obj instanceof ComponentIndicator) {
            indicator = (ComponentIndicator)obj;
        }
        if (indicator != null) {
            isMouseOver = indicator.isMouseOver();
            isMouseDown = indicator.isMousePressed();
        }
        
        if (hasFocus) {
            Shape focusShape = getFocusOutline(c);
            if (focusShape != null) {
                MiscAWT.paintFocus(g2, focusShape);
            }
        }
        
        boolean isKeyPressed = false;
        int[] codes = getClickKeyCodes();
        // This is true if any click key is down on the indicator, and always false with no
        // indicator.
        for (int i = 0; i < codes.length; i++) {
            isKeyPressed = isKeyPressed || (indicator != null && indicator.isKeyPressed(codes[i]));
        }
        
        if (!isEnabled) {
            hasFocus = false;
            isSelected = false;
            isMouseOver = false;
            isMouseDown = false;
            isKeyPressed = false;
        }
        
        // Order matters: the background goes under the standard Basic painting (text, icon,
        // focus), and the foreground is painted over it.
        paintBackground(g2, c, isEnabled, hasFocus, isSelected, isMouseOver, isMouseDown, isKeyPressed, indicator);
        super.paint(g, c);
        paintForeground(g2, c, isEnabled, hasFocus, isSelected, isMouseOver, isMouseDown, isKeyPressed, indicator);
    }
    
    protected void paintIcon(Graphics g, JComponent b, Rectangle r) {
        if (b instanceof JButton) {
            JButton button = (JButton)b;
            // This runs on every paint, so a disabled selected button always shows the disabled
            // icon.
            button.setDisabledSelectedIcon(button.getDisabledIcon());
        }
        
        super.paintIcon(g, b, r);
    }
    
    /**
     * Return a Shape to pass to MiscAWT.paintFocus, or null
     * if you don't want to use that method.
     */
    protected Shape getFocusOutline(JComponent c) {
        return null;
    }
    
    /* Let the regular paintFocus methods continue only if
     * getFocusOutline returns null. 
     */    
    protected void paintFocus(Graphics g, AbstractButton b,
                              Rectangle viewRect, Rectangle textRec, Rectangle iconRect) {
        // Basic focus painting runs only without an outline shape, so a subclass that supplies one
        // never gets both.
        Shape shape = getFocusOutline(b);
        if (shape == null) {
            super.paintFocus(g, b, viewRect, textRec, iconRect);
        }
    }
    
    /**
     * Method that generates the look of the component.
     * <P>
     * The component's enabled, focus, selected, "mouseOver", 
     * "mouseDown", and "keyDown" states are passed here.
     * <P>
     * "mouseOver" is true if the mouse is over
     * the component. "mouseDown" is true if the mouse button
     * is pressed down while over the component. "keyDown" is true
     * if a key listed in getClickKeyCodes is down.
     * <P>
     * These states are derived from the first ComponentIndicator
     * installed on the component. If the component is disabled,
     * all of these states are false.
     */
    protected abstract void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
                                            boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i);
    
    /**
     * Paint over the component after the regular button painting.
     * 
     * @see #paintBackground
     */
    protected abstract void paintForeground(Graphics2D g, JComponent c, boolean enabled, boolean focus, boolean selected,
                                     boolean mouseOver, boolean mouseDown, boolean keyDown, ComponentIndicator i);

    /**
     * Get key codes that will cause repaint requests.
     */
    protected int[] getRepaintKeyCodes() {
        return new int[] {KeyEvent.VK_SPACE, KeyEvent.VK_ENTER};
    }
    
    /**
     * Return the key codes that should cause doClick calls.
     */
    protected int[] getClickKeyCodes() {
        // By default the click keys are the repaint keys: Space and Enter.
        return getRepaintKeyCodes();
    }
    
    protected void installListeners(AbstractButton b) {
        // Add an indicator if necessary.
        ComponentIndicator i = new ComponentIndicator(b, false, false, getRepaintKeyCodes());
        
        Object obj = b.getClientProperty(COMPONENT_INDICATORS);
        if (obj == null) {
            // The simple case: set an indicator.
            b.putClientProperty(COMPONENT_INDICATORS, i);
        } else if (obj instanceof Vector) {
            // Add to an existing vector.
            Vector v = (Vector)obj;
            // This is appended last, because uninstallListeners removes the last element of the
            // Vector.
            v.add(i);
        } else {
            // Create a vector because there's another indicator.
            Vector v = new Vector();
            v.add(obj); // Former indicator.
            v.add(i);
            b.putClientProperty(COMPONENT_INDICATORS, v);
        }
        
        b.addKeyListener(keyListener);

        if (installDarkenedIcons()) {
            installDarkenedIcons(b);
        }
        
        if (b instanceof JButton) {
            JButton jb = (JButton)b;
            // The original default-capable state is stored so uninstallListeners can restore it.
            // While this UI is installed the button is never default-capable.
            boolean wasDefaultCapable = jb.isDefaultCapable();
            jb.putClientProperty(WAS_DEFAULT_CAPABLE, new Boolean(wasDefaultCapable));
            jb.setDefaultCapable(false);
        }
        
	    super.installListeners(b);
	}
	
	/**
	 * Stuff all of the icons for an AbstractButton
	 * as "darkened" versions.
     */
    public static void installDarkenedIcons(AbstractButton b) {
        // The icons are collected before the check, but only the first call stores them. Later
        // calls keep the first originals, so uninstall restores the icons from before any
        // darkening.
        Icon[] originalIcons = new Icon[] {b.getPressedIcon(), b.getRolloverIcon(), b.getSelectedIcon()};
        if (b.getClientProperty(ORIGINAL_ICONS) != null) {
            // The stored icons, if present, indicate that the method's already been run.
            // No more work.
            return;
        }
        b.putClientProperty(ORIGINAL_ICONS, originalIcons);
        b.setPressedIcon(new ShadowIcon(b, 0.5f));
        b.setRolloverIcon(new ShadowIcon(b, 0.3f));
        b.setSelectedIcon(new ShadowIcon(b, 0.5f));
    }
    
    /**
     * Reverse changes made in installDarkenedIcons.
     */
    public static void uninstallDarkenedIcons(AbstractButton b) {
        // ORIGINAL_ICONS is left set here, so a later installDarkenedIcons call returns without
        // darkening again.
        Icon[] originalIcons = (Icon[])b.getClientProperty(ORIGINAL_ICONS);
        if (originalIcons != null) {
            b.setPressedIcon(originalIcons[0]);
            b.setRolloverIcon(originalIcons[1]);
            b.setSelectedIcon(originalIcons[2]);
        }
    }
	
	private KeyListener keyListener = new KeyListener() {
        public void keyPressed(KeyEvent e) {}

        public void keyTyped(KeyEvent e) {}

        public void keyReleased(KeyEvent e) {
            int[] clickKeyCodes = getClickKeyCodes();
            boolean click = false;
            int keyCode = e.getKeyCode();
            // Only pressed and released events carry a key code. The click comes on release,
            // after Basic's own Space press, so Space still clicks once. Any matching key code
            // sets click, and doClick then runs only once.
            for (int i = 0; i < clickKeyCodes.length; i++) {
                if (keyCode == clickKeyCodes[i]) {
                    click = true;
                }
            }

            if (click) {
                Object obj = e.getSource();
                if (obj instanceof AbstractButton) {
                    ((AbstractButton)obj).doClick();
                }
            }
        }
    };

    protected void uninstallListeners(AbstractButton b) {
        // Remove the indicator.
        Object obj = b.getClientProperty(COMPONENT_INDICATORS);
        // A single indicator clears the property. For a Vector, the last element is removed and
        // the Vector stays, even with one or zero entries left. paint() clears an empty one.
        if (obj instanceof ComponentIndicator) {
            // Simple case: remove.
            b.putClientProperty(COMPONENT_INDICATORS, null);
        } else if (obj instanceof Vector) {
            // Remove from the existing vector.
            Vector v = (Vector)obj;
            v.remove(v.size() - 1); // The last indicator is assumed to be the one we added.
        }
        
        b.removeKeyListener(keyListener);

        if (b instanceof JButton) {
            JButton jb = (JButton)b;
            Boolean wasDefaultCapable = (Boolean)jb.getClientProperty(WAS_DEFAULT_CAPABLE);
            // Restore only if install recorded a value, then clear it so a repeat uninstall does
            // nothing.
            if (wasDefaultCapable != null) {
                jb.setDefaultCapable(wasDefaultCapable.booleanValue());
                jb.putClientProperty(WAS_DEFAULT_CAPABLE, null);
            }
        }

        super.uninstallListeners(b);
    }
}
