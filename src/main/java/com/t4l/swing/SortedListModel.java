package com.t4l.swing;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * A ListModel that keeps its elements sorted by a Comparator. Elements
 * that compare equal stay in the order they were added. Without a
 * Comparator, Comparable elements are sorted by their natural order and
 * the others are kept in the order they were added.
 */
public class SortedListModel extends AbstractListModel {
	private static final long serialVersionUID = 1L;

	protected Vector elements = new Vector();
	protected Comparator comparator;

	public SortedListModel() {
	}

	public SortedListModel(Comparator c) {
		comparator = c;
	}

	public int getSize() {
		return elements.size();
	}

	public Object getElementAt(int index) {
		return elements.get(index);
	}

	public Comparator getComparator() {
		return comparator;
	}

	/** Sorts the elements again by the new Comparator. */
	public void setComparator(Comparator c) {
		comparator = c;
		if (elements.size() == 0) return;
		Object[] array = elements.toArray();
		sort(array);
		elements.clear();
		elements.addAll(Arrays.asList(array));
		fireContentsChanged(this, 0, elements.size() - 1);
	}

	protected int compare(Object a, Object b) {
		if (comparator != null) return comparator.compare(a, b);
		if (a instanceof Comparable && b != null && a.getClass().isInstance(b)) {
			return ((Comparable)a).compareTo(b);
		}
		return 0;
	}

	private void sort(Object[] array) {
		// a stable sort keeps equal elements in the order they came
		Arrays.sort(array, new Comparator() {
			public int compare(Object a, Object b) {
				return SortedListModel.this.compare(a, b);
			}
		});
	}

	/** The index the element would be added at: after every element that is not greater. */
	protected int getInsertionIndex(Object obj) {
		int low = 0;
		int high = elements.size();
		while (low < high) {
			int mid = (low + high) / 2;
			if (compare(elements.get(mid), obj) <= 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/** Adds the element at its place in the order, and returns that index. */
	public int add(Object obj) {
		int index = getInsertionIndex(obj);
		elements.insertElementAt(obj, index);
		fireIntervalAdded(this, index, index);
		return index;
	}

	/** Adds all the elements and sorts once. */
	public void addAll(Object[] objs) {
		if (objs == null || objs.length == 0) return;
		if (objs.length == 1) {
			add(objs[0]);
			return;
		}
		int oldSize = elements.size();
		Object[] array = new Object[oldSize + objs.length];
		elements.copyInto(array);
		System.arraycopy(objs, 0, array, oldSize, objs.length);
		sort(array);
		elements.clear();
		elements.addAll(Arrays.asList(array));
		if (oldSize > 0) fireContentsChanged(this, 0, oldSize - 1);
		fireIntervalAdded(this, oldSize, elements.size() - 1);
	}

	public int indexOf(Object obj) {
		return elements.indexOf(obj);
	}

	public boolean contains(Object obj) {
		return elements.contains(obj);
	}

	public boolean removeElement(Object obj) {
		int index = elements.indexOf(obj);
		if (index < 0) return false;
		elements.remove(index);
		fireIntervalRemoved(this, index, index);
		return true;
	}

	public void removeAllElements() {
		int size = elements.size();
		if (size == 0) return;
		elements.clear();
		fireIntervalRemoved(this, 0, size - 1);
	}

	/** The same as removeAllElements. */
	public void clear() {
		removeAllElements();
	}

	public Object[] toArray() {
		return elements.toArray();
	}
}
