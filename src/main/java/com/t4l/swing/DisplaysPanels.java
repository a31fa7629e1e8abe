package com.t4l.swing;

import com.t4l.util.Strings;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Something that shows one editor panel at a time, chosen by a tag.
 * Panels are registered under a tag and shown by it; listeners hear
 * when the shown panel changes.
 */
public interface DisplaysPanels {

	public void registerPanel(JComponent panel, String tag, String name);

	public void registerPanel(JComponent panel, String tag, Strings strings, String editorKey, String name);

	public void showPanel(JComponent panel, String tag, String name);

	/** The tag of the panel now shown. */
	public String getCurrentPanel();

	public void addChangeListener(ChangeListener listener);

	public void removeChangeListener(ChangeListener listener);
}
