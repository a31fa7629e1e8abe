package com.t4l.swing;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A JTabbedPane that lays out and repaints itself as a whole when another
 * tab is chosen, so tab painters that draw across the tab row (such as
 * OptionsTabbedPaneUI) leave nothing behind.
 */
public class RepaintableTabbedPane extends JTabbedPane {
	private static final long serialVersionUID = 1L;

	public RepaintableTabbedPane() {
		super();
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				revalidate();
				repaint();
			}
		});
	}
}
