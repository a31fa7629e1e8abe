package com.t4l.swing;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * A JList where a right-button press on a cell that is not selected
 * selects it first, so a contextual menu opened by that press acts on the
 * cell under the mouse. A press outside every cell changes nothing.
 */
public class FixedJList extends JList {
	private static final long serialVersionUID = 1L;

	public FixedJList() {
		super();
		installFix();
	}

	public FixedJList(ListModel model) {
		super(model);
		installFix();
	}

	public FixedJList(Object[] data) {
		super(data);
		installFix();
	}

	public FixedJList(Vector data) {
		super(data);
		installFix();
	}

	private void installFix() {
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e) || !isEnabled()) return;
				int index = locationToIndex(e.getPoint());
				if (index < 0) return;
				Rectangle r = getCellBounds(index, index);
				if (r == null || !r.contains(e.getPoint())) return;
				if (!isSelectedIndex(index)) setSelectedIndex(index);
			}
		});
	}
}
