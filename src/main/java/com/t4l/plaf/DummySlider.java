package com.t4l.plaf;

import javax.swing.JSlider;

/**
 * Slider whose focus state can be set directly.
 *
 */
class DummySlider extends JSlider {
    boolean focused;
    
    /**
     * This reports the value set through setFocused, not real keyboard focus, so focus painting
     * can be driven directly.
     */
    public boolean hasFocus() {
        return focused;
    }

    public void setFocused(boolean focus) {
        focused = focus;
    }
}
