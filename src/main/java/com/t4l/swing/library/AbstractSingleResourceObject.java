package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/**
 * A library resource that stands alone: it is never a container, so it has
 * no children to list or search. Subclasses supply the name, the object and
 * the label.
 */
public abstract class AbstractSingleResourceObject implements ResourceObject
{
	ResourceObject parent;

	int weight = -1;

	public AbstractSingleResourceObject()
	{
	}

	public ResourceObject getParentObject()
	{
		return parent;
	}

	public void setParent(ResourceObject parent)
	{
		this.parent = parent;
	}

	public Comparator getSortOrderForChildren()
	{
		return null;
	}

	/**
	 * A single resource has no sub-resources: the array is empty.
	 */
	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
	{
		return new ResourceObject[0];
	}

	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		return new ResourceObject[0];
	}

	public boolean isMissing()
	{
		return false;
	}

	public boolean isResourceContainer()
	{
		return false;
	}

	/**
	 * -1, since this object is not a container.
	 */
	public int getChildCount()
	{
		return -1;
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}
}
