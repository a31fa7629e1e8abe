package com.t4l.tree;

public interface Document
{
    /**
     * Get the object which contains all of the selectable objects.
     */
    public DocumentNode getRoot();

    /**
     * Finds the object at the given position in the tree.  The position
     * is described as the sequence of indexes to follow down to the
     * bottom of the tree structure.  A position [1] would be the second
     * item in the selectable object container.
     */
    DocumentNode getObjectAtPosition(int[] indexes);
    /**
     * Finds a node by the value its getID returns; the second form takes a flag that decides what
     * happens when no node has that ID.
     */
    DocumentNode getObjectID(long id);
    DocumentNode getObjectID(long id, boolean createIfAbsent);
    Object getValue(String key);
    boolean setValue(String key, Object value);
    Object getTransientValue(String key);
    boolean setTransientValue(String key, Object value);
}
