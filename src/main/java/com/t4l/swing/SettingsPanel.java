package com.t4l.swing;

import java.awt.LayoutManager;

/**
 * A SaveablePanel that edits one named set of settings, such as the
 * settings of an export format. Choosing another name loads that set.
 */
public abstract class SettingsPanel extends SaveablePanel {
	private static final long serialVersionUID = 1L;

	public SettingsPanel() {
		super();
	}

	public SettingsPanel(LayoutManager layout) {
		super(layout);
	}

	/** Switches to the settings stored under the given name, and loads them. */
	public abstract void setSettings(String name);

	/** The name of the settings being edited. */
	public abstract String getSettings();
}
