package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/**
 * An entry of the media library: a single resource, or a container (a
 * category) of further resources.
 */
public interface ResourceObject
{
	/**
	 * Return the name of this resource - this should be a description of the
	 * resource.
	 */
	public String getName();

	/**
	 * Returns the object this resource stands for (a File, a URL, ...).
	 */
	public Object getObject();

	/**
	 * Returns the label that shows this resource in a list.
	 */
	public ResourceLabel getResourceLabel();

	/**
	 * Return the parent object that this resource is a child of or null if this
	 * resource has no parent.
	 */
	public ResourceObject getParentObject();

	/**
	 * Returns the order the children of this container are shown in.
	 */
	public Comparator getSortOrderForChildren();

	/**
	 * Return an array of sub-resources, or null if the listing was cancelled.
	 * If a non null SortedListModel is supplied the objects are added to it
	 * as they are discovered.
	 */
	public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable);

	/**
	 * Returns the sub-resources that match the query.
	 */
	public ResourceObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable);

	/**
	 * Whether the resource this object stands for can no longer be found.
	 */
	public boolean isMissing();

	/**
	 * Returns true if this object represents a collection of sub-resources.
	 */
	public boolean isResourceContainer();

	/**
	 * Return -1 if this object is not a container otherwise the number of
	 * children.
	 */
	public int getChildCount();

	/**
	 * The weight of a search result: 0 for an exact match, -1 when unset.
	 */
	public int getWeight();

	public void setWeight(int weight);
}
