package com.t4l.swing;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A ListModel that shows another ListModel, either as it is or in reverse
 * order. Changes in the other model are passed on with their indices
 * turned around when inverted.
 */
public class SimpleListModel extends AbstractListModel {
	private static final long serialVersionUID = 1L;

	protected ListModel model;
	protected boolean inverted;

	public SimpleListModel(ListModel model, boolean inverted) {
		this.model = model;
		this.inverted = inverted;
		model.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				// indices are taken after the change
				int[] r = map(e.getIndex0(), e.getIndex1(), getSize());
				fireIntervalAdded(SimpleListModel.this, r[0], r[1]);
			}

			public void intervalRemoved(ListDataEvent e) {
				// the size before the removal is needed to turn removed indices around
				int oldSize = getSize() + Math.abs(e.getIndex1() - e.getIndex0()) + 1;
				int[] r = map(e.getIndex0(), e.getIndex1(), oldSize);
				fireIntervalRemoved(SimpleListModel.this, r[0], r[1]);
			}

			public void contentsChanged(ListDataEvent e) {
				if (e.getIndex0() < 0 || e.getIndex1() < 0) {
					fireContentsChanged(SimpleListModel.this, -1, -1);
					return;
				}
				int[] r = map(e.getIndex0(), e.getIndex1(), getSize());
				fireContentsChanged(SimpleListModel.this, r[0], r[1]);
			}
		});
	}

	private int[] map(int i0, int i1, int size) {
		if (!inverted) return new int[] {i0, i1};
		int a = size - 1 - i0;
		int b = size - 1 - i1;
		return new int[] {Math.min(a, b), Math.max(a, b)};
	}

	public ListModel getModel() {
		return model;
	}

	public int getSize() {
		return model.getSize();
	}

	public Object getElementAt(int index) {
		if (inverted) index = model.getSize() - 1 - index;
		return model.getElementAt(index);
	}

	public boolean isInverted() {
		return inverted;
	}

	public void setInverted(boolean b) {
		if (inverted == b) return;
		inverted = b;
		if (getSize() > 0) fireContentsChanged(this, 0, getSize() - 1);
	}
}
