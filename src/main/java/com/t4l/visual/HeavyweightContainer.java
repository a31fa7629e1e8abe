package com.t4l.visual;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;

/**
 * A native (heavyweight) panel that holds one component, so that the component can be laid over
 * lightweight Swing content, which it then hides correctly.
 */
public class HeavyweightContainer extends Panel {

	private static final long serialVersionUID = 1L;

	private final Component component;

	public HeavyweightContainer(Component c) {
		super(new BorderLayout());
		component = c;
		add(c, BorderLayout.CENTER);
	}

	public Component getComponent() {
		return component;
	}
}
