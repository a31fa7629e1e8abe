package com.t4l.visual;

import java.awt.Component;

/**
 * A member shown through a native (heavyweight) component laid over the page while it is edited
 * or played, such as a browser playing a Flash movie. When the page is painted into an image, the
 * member paints a still of itself instead.
 */
public abstract class HeavyweightVisualMember extends VisualMember {

	public static final long serialVersionUID = 1L;

	public HeavyweightVisualMember() {
	}

	/** The component shown over the member's bounds on screen. */
	public abstract Component getHeavyweightComponent();
}
