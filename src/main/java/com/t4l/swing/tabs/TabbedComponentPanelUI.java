package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Paints a TabbedComponentPanel: its background, the frame around the
 * main panel, the row of tabs under it, each tab, and the "more" button
 * that lists the tabs that do not fit.
 */
public abstract class TabbedComponentPanelUI {

	/** Paints behind everything. */
	public abstract void paintBackground(Graphics g, TabbedComponentPanel t);

	/** Paints the frame around the main panel, whose bounds are r. */
	public abstract void paintMainBorder(Graphics g, Rectangle r, TabbedComponentPanel t);

	/** Paints behind the tabs; r is the size of the tab row. */
	public abstract void paintTabRowBackground(Graphics g, TabbedComponentPanel t, Rectangle r);

	/** Paints the face of one tab, in the tab's own coordinates. The tab draws its name over it. */
	public abstract void paintTab(Graphics g, JTab tab, TabbedComponentPanel t);

	public abstract void paintMoreButton(Graphics g, TabbedComponentPanel t, boolean isSelected, boolean hasFocus,
			Rectangle buttonRect);

	public abstract Dimension getMoreButtonSize();

	/** The space around a tab's name inside the tab. */
	public abstract Insets getTabInsets(TabbedComponentPanel t);

	/** The space around the main panel. */
	public abstract Insets getMainPanelInsets(TabbedComponentPanel t);
}
