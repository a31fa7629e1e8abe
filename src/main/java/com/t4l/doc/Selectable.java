package com.t4l.doc;

import java.beans.PropertyChangeListener;

/**
 * An object that knows whether it is part of a selection. The SelectionModel
 * tells it when it enters or leaves the selection; listeners are told of its
 * property changes.
 */
public interface Selectable {
	public void setSelected(boolean b);

	public boolean isSelected();

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void removePropertyChangeListener(PropertyChangeListener l);
}
