package com.t4l.tree;

import java.util.Collection;

import javax.swing.ListModel;
import javax.swing.tree.DefaultTreeModel;

/**
 * Interface for objects which must exhibit behavior of a DocumentNode (see
 * documentation for that class for more information about the definition of
 * this object).
 */
public interface DocumentNodeInterface extends com.t4l.util.Nameable
{
    /**
     * Implementation of the vistor patter.
     */
    public interface Visitor
    {
        /**
         * The result of each call feeds accept, which returns false if not every node accepted the
         * visitor.
         */
        boolean visit(DocumentNode node);
    }  // Visitor

    /**
     * Implementation of the vistor pattern.
     *
     * @return false if not every node accepted the visitor, and true if
     *   every node accepted the visitor.
     */
    public boolean accept(Visitor visitor);

    /**
     * Add a child to this node and point the child to this node for its
     * parent in the tree hierarchy.  If the child is already a part of the
     * list, it is removed from that child and added as a child to the current
     * node instead.
     */
    public void add(DocumentNode child);

    /**
     * Adds all of the listed values as a list of children to this document
     * node.
     *
     * @param indexToStartAdding is the index to inset the items at.
     * @param objects is a collecton of objects which are to be inserted in the
     *  collection.
     */
    public void addAll(int indexToStartAdding, Collection objects);

    /**
     * Can the current selected item be dropped over the location specified?
     */
    public boolean canAcceptChild(DocumentNode child);

    /**
     * Sees if all items in the list have the same parent.
     *
     * @param objects all of the objects should have the same parent; if it
     *        does not, we'll report it as an error.
     */
    public boolean canMoveDown(DocumentNode[] objects);

    /**
     * Sees if all items in the list have the same parent.
     *
     * @param objects all of the objects should have the same parent; if it
     *        does not, we'll report it as an error.
     */
    public boolean canMoveUp(DocumentNode[] objects);

    /**
     * Clone a node like the current node.
     */
    public DocumentNode cloneNode();

    /**
     * This method returns a value indicating whether the specified node is an
     * ancestor of the current node.
     *
     * @param anotherNode is the node which might be an ancestor of the current
     *   node.
     * @return true if the specified node is an ancestor of the current node
     */
    public boolean isAncestorOf(DocumentNode anotherNode);

    /**
     * Determine how children are treated in the hierarchy of the document tree.
     *
     * @return true if this node can have child nodes and false if not
     */
    boolean getAllowsChildren();

    /**
     * This method returns all of the children of the current node as an array,
     * which can then be indexed using Java's array indexing.
     */
    public DocumentNode[] getChildArray();

    /**
     * Obtain the child at the given index.  If the index does not have a
     * child at it, a null may be returned.
     */
    public DocumentNode getChildAt(int indexNbr);

    /**
     * Obtain the number of children that the current object has.
     */
    public int getChildCount();

    /**
     * Determines the unique number of this node.
     */
    public long getID();

    /**
     * Get the index of a child in the list
     *
     * @param child the node that is being find
     */
    public int getIndex(DocumentNode child);

    /**
     * Obtain the document node's parent.
     */
    public DocumentNode getParent();

    /**
     * Get the document that is associated with the node.
     */
    public DomDocument getDocument();

    /**
     * Obtain a transient value.
     */
    public Object getTransientValue(String key);

    /**
     * Determines the position of this object relative to all other objects in
     * the tree.  This is an <i>absolute</i> position which leads to many
     * problems unless care is taken to ensure only the owning window uses this
     * position.  Multiple windows with this record open will have different
     * indexes for the same selectable object.  The array generated starts at
     * the root and descends to the current value of this object specifying each
     * branch as it goes down the tree.  A position [1] would be the second
     * item in the root list.
     */
    public int[] getTreePosition();

    /**
     * Determines the position of this object relative to all other objects in
     * the tree.  This is an <i>absolute</i> position which leads to many
     * problems unless care is taken to ensure only the owning window uses this
     * position.  Multiple windows with this record open will have different
     * indexes for the same selectable object.  The array generated starts at
     * the root and descends to the current value of this object specifying each
     * branch as it goes down the tree.  A position [1] would be the second
     * item in the root list.
     *
     * @param isOddParent Determines whether to add an extra node to the
     *   position listed.
     */
    public int[] getTreePosition(boolean isOddParent);

    /**
     * Obtain a value that was set using the setValue method.
     */
    public Object getValue(String key);

    /**
     * Use this function to safely insert a new object into the list of
     * children at the current object's level.
     *
     * @param insertedObject the new selectable object to insert into
     *        the list of children
     */
    public void insert(DocumentNode insertedObject);

    /**
     * insert the object at this position in the tree.
     */
    public void insert(DocumentNode NewChild, int childIndex);

    /**
     * Determine if this object is a descendant of a node that has the
     * requested class.
     */
    public boolean isDescendantOf(Class classToMatch);

    /**
     * Checks if the current node is a descendant of the given node.
     */
    public boolean isDescendantOf(DocumentNode source);

    /**
     * Determines whether the current node has child nodes.
     */
    public boolean isLeaf();

    /**
     * Determine if any children are selected.
     */
    public boolean isParentOfSelected();

    /**
     * Queries the object to see if it can be renamed by the user.
     */
    public boolean isRenameable();

    /**
     * Determine if this object is currently selected.
     */
    public boolean isSelected();

    /**
     * Shifting an item in a list involves some juggling for the interface.
     * This function moves the item suggested and makes adjustments to the
     * tree view as necessary.
     */
    public boolean moveDown(DocumentNode[] objects, DefaultTreeModel P_model);

    /**
     * Shifting an item in a list involves some juggling for the interface.
     * This function moves the item suggested up in the list and makes
     * adjustments to the tree view as necessary.
     */
    public boolean moveUp(DocumentNode[] objects, DefaultTreeModel P_model);

    /**
     * Remove an object from the list.  Used to detach this object from the
     * object that it represents.
     */
    public void remove(DocumentNode childObj);

    /**
     * Remove an object from the list.  Used to detach this object from the
     * object that it represents.
     */
    public void remove(int indexNbr);

    /**
     * Removes every child from the current list.
     */
    public void removeAll();

    /**
     * Removes a list of objects.
     */
    public void removeAll(Collection insertedObjs);

    /**
     * Remove the current object from the list of children within the
     * parent object.  This removes the relationship between the current
     * object and its abstraction and should be used as a last resort.
     */
    public void removeFromParent();

    /**
     * The user has moved some of the items out of order.  This gives us a new
     * order for them and the best place to insert them.
     *
     * @param objects the objects to move to the new location
     * @param newItemIndex the location to move the list to
     */
    public void replaceAll(DocumentNode[] objects, int newItemIndex);

    /**
     * The user has moved some of the items out of order.  This gives us a new
     * order for them and the best place to insert them.
     *
     * @param objects the objects to move to the new location
     * @param newItemIndex the location to move the list to
     */
    public void replaceAll(DocumentNode[] objects, int newItemIndex, DefaultTreeModel P_model);

    /**
     * This method requests that the ID for a node be changed to the
     * specified ID.
     *
     * @param ID is the unique value that is to be assigned
     */
    public boolean requestID(long ID);

    /**
     * Sets a transient value.
     */
    public boolean setTransientValue(String key, Object newValue);

    /**
     * Sets the user-specified object to associate with the current object.  It
     * is rare for this to be needed with the exception of the TreeModel
     * interface.
     *
     * @param obj The object to set
     */
    public void setUserObject(Object obj);

    /**
     * Set a object record field.
     */
    public boolean setValue(String key, Object objValue);

    /**
     * Obtain a sorted version of the document.
     *
     * @param list the nodes to sort
     */
    public DocumentNode[] sortChildren(DocumentNode[] list);

    /**
     * Moves the selected items down to the bottom of their collection.
     *
     * @param objects the objects to move to the bottom
     */
    public boolean toBack(DocumentNode[] objects, DefaultTreeModel P_model);

    /**
     * Moves the selected items up to the top of their collection.
     *
     * @param objects the objects to move to the top
     */
    public boolean toFront(DocumentNode[] objects, DefaultTreeModel P_model);

    /**
     * Moves the selected items to a new location in their collection.  If the
     * new location is larger than the current collection range, the objects
     * are placed at the end of the collection.
     *
     * @param objects the objects to move
     * @param newIndex the new location for the objects
     */
    public boolean toIndex(DocumentNode[] objects, int newIndex,
                           DefaultTreeModel P_model);

    /**
     * An interface that may be used with a JList to present the contents
     * of a document node.
     */
    public interface ListModelView extends ListModel
    {
        /**
         * Gives back the node whose contents this list model presents, linking the Swing list to
         * the document tree.
         */
        public DocumentNode getDocumentNode();
    }

    /**
     * Interface which a tree state implementer might use to save information
     * employed to optimize the path between a child and parent.
     */
    public interface TreeState
    {
    }

    /** This is an interface for nodes which can provide survey data */
    public interface TreeNodeView extends com.t4l.util.Nameable, SurveyableNode
    {
        /**
         * The node this view presents. The view also carries a name and survey data through the
         * interfaces it extends.
         */
        public DocumentNode getDocumentNode();
    }

    /**
     * A watchable vector which presents the contents of a document node.
     */
    public abstract class WatchableVectorView extends com.t4l.util.WatchableVector
    {
        /**
         * Each concrete subclass must supply the node whose contents its vector presents.
         */
        public abstract DocumentNode getDocumentNode();
    }
}
