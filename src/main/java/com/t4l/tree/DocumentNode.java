package com.t4l.tree;

import com.t4l.doc.Selectable;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.io.ResourceManager;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualComponent;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * This is the basic tree object node.  All objects stored in the tree must
 * extend this class.  It implements the basic methods for saving the XML
 * file, and offers list, tree and vector views of its children.
 */
public abstract class DocumentNode implements Localizable, Selectable, XMLSerializable, DocumentNodeInterface 
{
	DocumentAttributes attributes=new DocumentAttributes();

	/**
	 * This class implements the ListModelView interface of this class.
	 */
	public class ListModelView implements DocumentNodeInterface.ListModelView {
		public DocumentNode getDocumentNode() {
		    return DocumentNode.this;
		}
		
		public synchronized void addListDataListener(ListDataListener listener) {
			DocumentNode.this.addListDataListener(listener);
		}
		public Object getElementAt(int index) {
	        return DocumentNode.this.getChildAt(index);
	    }
	    public int getSize() {
	        return DocumentNode.this.getChildCount();
	    }
		public void removeListDataListener(ListDataListener listener) {
            DocumentNode.this.removeListDataListener(listener);
		}
	}

	/**
	 * This object provides direct access to the DocumentNode object in a more friendly
	 * wrapper.
	 */
	public class TreeNodeView implements DocumentNodeInterface.TreeNodeView {
	    /**
	     * Returns the DocumentNode this object is a view for.
	     * @return The DocumentNode.
	     */
	    public DocumentNode getDocumentNode() {
	        return DocumentNode.this;
	    }

	    /**
	     * Returns the name property of this object.
	     * 
	     * @return the name of the object.
	     */
	    public String getName() {
	        return getDocumentNode().getName();
	    }

	    /**
	     * Returns whether the name of this object is editable.
	     * 
	     * @return whether the name of this object can be edited.
	     */
	    public boolean isRenameable() {
	        return getDocumentNode().isRenameable();
	    }

	    /**
	     * Sets the name of this object.
	     * 
	     * @param newName the name of the object.
	     */
	    public boolean setName(String newName) {
	        return getDocumentNode().setName(newName);
	    }

	    /**
	     * Converts this object to a string.  This method simply returns the result of the
	     * underlying DocumentNode's toString() method.
	     * 
	     * @return the string version of this element.
	     */
	    public String toString() {
	        return getDocumentNode().toString();
	    }

	    // MutableTreeNode interface

	    /**
	     * Adds the specified child to this node at the specified index.  The child
	     * must be a TreeNodeView.
	     * 
	     * @param node the DocumentNode.TreeView object to add.  It must not be null.
	     * @param position the index where this child will go.
	     * @throws IllegalArgumentException if the child is not a valid treenode view type.
	     */
	    public void insert(MutableTreeNode node, int position) {
	        if (node instanceof TreeNodeView) {
	            getDocumentNode().insert(((TreeNodeView)node).getDocumentNode(), position);
	        } else {
	            throw new IllegalArgumentException("Cannot add node to DocumentNode.TreeView");
	        }
	    }
	    
	    /**
	     * Removes the child at the specified index from this object.
	     * 
	     * @param index the index to remove the object from.
	     */
	    public void remove(int index) {
	        getDocumentNode().remove(index);
	    }
	    
	    /**
	     * Removes the specified child from this object.  The child must be a TreeNodeView.
	     * 
	     * @param node the object to remove.
	     */
	    public void remove(MutableTreeNode node) {
	        // Nodes of other types are ignored without an error.
	        if (node instanceof TreeNodeView) {
	            getDocumentNode().remove(((TreeNodeView)node).getDocumentNode());
	        }
	    }
	    
	    /**
	     * Removes this object from its parent.
	     */
	    public void removeFromParent() {
	        getDocumentNode().removeFromParent();
	    }

	    /**
	     * Sets the parent of this object.  The new parent must be a TreeNodeView.
	     * 
	     * @param newParent the new parent.  If null, this TreeNodeView will be 
	     * the new root of a tree.
	     * @throws IllegalArgumentException if the new parent is not the right
	     * type of object.
	     */
	    public void setParent(MutableTreeNode newParent) {
	        // A TreeNodeView parent appends this node at its end, and null detaches it.
	        if (newParent instanceof TreeNodeView) {
		        ((TreeNodeView)newParent).getDocumentNode().add(getDocumentNode());
	        } else if (newParent==null) {
	            getDocumentNode().removeFromParent();
	            
	        } else {
	            throw new IllegalArgumentException("Cannot set parent of DocumentNode.TreeView");
	        }

	    }

	    /**
	     * Sets the user object of this node.
	     * 
	     * @param object the user object.  It can be anything.
	     */
	    public void setUserObject(Object object) {
	        getDocumentNode().setUserObject(object);
	    }

	    public boolean canAcceptChild(TreeNode node) {
	        if (node instanceof TreeNodeView) {
	            return getDocumentNode().canAcceptChild(((TreeNodeView)node).getDocumentNode());
	        } else {
	            return false;
	        }
	    }

	    // TreeNode interface

	    /**
	     * Returns the tree node views of this node's children.
		 *
	     * @return an enumeration across this nodes children.
	     */
	    public Enumeration children() {
	        DocumentNode[] childNodes=getChildArray();
	        TreeNode[] childTreeNodes=DocumentNodeUtils.getTreeNodeArrayForDocumentNodeArray(childNodes);
	        return IteratorUtils.asEnumeration(Arrays.asList(childTreeNodes).iterator());
	    }

	    /**
	     * Returns whether the underlying node allows children.
	     * 
	     * @return whether this node allows children.
	     */
	    public boolean getAllowsChildren() {
	        return getDocumentNode().getAllowsChildren();
	    }

	    /**
	     * Returns the child of this object at the specified index.
	     * 
	     * @param index the index to grab the element from.
	     * @return the tree node view of the child at that location.
	     */
	    public TreeNode getChildAt(int index) {
	        return getDocumentNode().getChildAt(index).getTreeNodeView();
	    }

	    /**
	     * Returns the number of child elements of a given element.
	     * 
	     * @return the number of child elements, or 0 if the children are hidden.
	     */
	    public int getChildCount() {
			// Only the count is hidden; getChildAt and children() still reach the children.
			if (isHidingChildrenInTreeNodeView()) {
				return 0;
			} else {
		        return getDocumentNode().getChildCount();
			}
	    }

	    /**
	     * Returns the index of the object in our list.
	     * 
	     * @return the position of the given object, or -1.
	     */
	    public int getIndex(TreeNode node) {
	        if (node instanceof TreeNodeView) {
	            return getDocumentNode().getIndex(((TreeNodeView)node).getDocumentNode());
	        }
	        return -1;
	    }

	    /**
	     * Returns the parent of this TreeNode.
	     * 
	     * @return the parent of this treenode.
	     */
	    public TreeNode getParent() {
	        DocumentNode parent=getDocumentNode().getParent();
	        if (parent==null) {
	            return null;
	        } else {
	            return parent.getTreeNodeView();
	        }
	    }

	    /**
	     * Returns whether this tree object is a leaf.
	     * 
	     * @return whether the underlying node has no children.
	     */
	    public boolean isLeaf() {
	        return getDocumentNode().isLeaf();
	        
	    }

	}
	
	/**
	 * This class implements the WatchableVectorView interface of this class.
	 */
	public static class WatchableVectorView extends DocumentNodeInterface.WatchableVectorView {
		final DocumentNode documentNode;
		
		public WatchableVectorView(DocumentNode node) {
			documentNode=node;
		}
		
		public DocumentNode getDocumentNode() {
			return documentNode;
		}
		
		
		public void add(int index, Object element) {
			documentNode.insert((DocumentNode)element, index);
        }
		public boolean add(Object obj) {
			documentNode.add((DocumentNode)obj);
			return true;
        }

		public boolean addAll(Collection c) {
			documentNode.addAll( documentNode.getChildCount(), c);
			// The result is true whenever the collection was non-empty, whatever was actually
			// added.
			if ( c.size()!=0 ) {
				return true;
			} else {
				return false;
			}
        }
		public boolean addAll(int index, Collection c) {
			documentNode.addAll(index, c);
			if ( c.size()!=0 ) {
				return true;
			} else {
				return false;
			}
        }
		public void addElement(Object obj) {
			documentNode.add((DocumentNode)obj);
        }
        public void addListDataListener(javax.swing.event.ListDataListener l) {
            documentNode.addListDataListener(l);
        }
		public void addTableModelListener(TableModelListener l) {
            documentNode.children.addTableModelListener(l);
		}
		public int capacity() {
			return documentNode.children.capacity();
        }
		public void clear() {
			documentNode.removeAll();
		}
		public Object clone() {
			// This returns the view of a cloned node, not this node's view.
			return documentNode.cloneNode().getWatchableVectorView();
		}
		public boolean contains(Object elem) {
			if ( documentNode.getIndex( (DocumentNode)elem )!=-1 ) {
				return true;
			} else {
				return false;
			}
        }
		public boolean containsAll(Collection c) {
	        return documentNode.children.containsAll(c);
		}
        public void copyInto(Object[] anArray) {
            documentNode.children.copyInto(anArray);
		}
		public Object elementAt(int index) {
	        return documentNode.children.elementAt(index);
		}
		public Enumeration elements() {
	        return documentNode.children.elements();
		}
		public void ensureCapacity(int minCapacity) {
            documentNode.children.ensureCapacity(minCapacity);
		}

		public boolean equals(Object o) {
			// Only another DocumentNode.WatchableVectorView may be passed, since any other object
			// fails the cast. Views are equal when their nodes are equal.
			return documentNode.equals( ((DocumentNode.WatchableVectorView)o).getDocumentNode() );
	    }
		public void fireListeners(int type,int index0,int index1) {
				 documentNode.fireListDataEvent(type,index0,index1);
		}
		
		public Object firstElement() {
	        return documentNode.children.firstElement();
		}

		public Object get(int index) {
	        return documentNode.children.get(index);
		}
		
		public Object getElementAt(int index) {
	        return documentNode.children.getElementAt(index);
		}
		public int getSize() {
			return documentNode.getChildCount();
        }
		public int hashCode() {
			return documentNode.hashCode();
		}
        public int indexOf(Object elem, int index) {
            return documentNode.children.indexOf(elem,index);
		}
        public int indexOf(Object elem) {
	        return documentNode.children.indexOf(elem);
        }
        public void insertElementAt(Object obj, int index) {
			documentNode.insert((DocumentNode)obj, index);
        }
		public boolean isEmpty() {
	        return documentNode.children.isEmpty();
		}
		
		public Iterator iterator() {
	        return documentNode.children.iterator();
		}
		
		public Object lastElement() {
	        return documentNode.children.lastElement();
		}
		public int lastIndexOf(Object elem, int index) {
	        return documentNode.children.lastIndexOf(elem, index);
		}
		public int lastIndexOf(Object elem) {
    		return documentNode.children.lastIndexOf(elem);
		}
    	public ListIterator listIterator() {
			return documentNode.children.listIterator();
		}
    	public ListIterator listIterator(int index) {
			return documentNode.children.listIterator(index);
		}
		
		public boolean moveDown(Object element) {
			return documentNode.moveDown((DocumentNode)element, null);
		}
		
		public boolean moveDown(Object[] obj) {
			return documentNode.moveDown((DocumentNode[])obj,null);
		}
		
		public boolean moveUp(Object element) {
			return documentNode.moveUp((DocumentNode)element, null);
		}

		public boolean moveUp(Object[] obj) {
			return documentNode.moveUp((DocumentNode[])obj, null);
		}

		public Object remove(int i) {
			DocumentNode node = documentNode.getChildAt(i);
			documentNode.remove(i);
			return node;
        }
		public boolean remove(Object obj) {
			// This always returns true, even when obj was not a child.
			documentNode.remove((DocumentNode)obj);
			return true;
        }
		public boolean removeAll(Collection c) {
			documentNode.removeAll(c);
			return true;
        }
		public void removeAllElements() {
			documentNode.removeAll();
        }
		public boolean removeElement(Object obj) {
			documentNode.remove((DocumentNode)obj);
			return true;
        }
		public void removeElementAt(int i) {
			documentNode.remove(i);
        }

        public void removeListDataListener(javax.swing.event.ListDataListener l) {
        documentNode.removeListDataListener(l);
    }

		public void removeTableModelListener(TableModelListener l) {
			documentNode.children.removeTableModelListener(l);
		}
		
		public void replaceAll(Collection c) {
			documentNode.replaceAll(DocumentNodeUtils.toDocumentNodeArray(c),c.size());
		}
		public boolean replaceAll(Object[] array, int offset, int length) {
			// The elements from offset up to, but not including, offset+length are used. Example:
			// offset 2 and length 3 take indices 2, 3 and 4.
			replaceAll(Arrays.asList(ArrayUtils.subarray(array,offset,offset+length)));
			return true;
		}
		public boolean retainAll(Collection c){
			// Retaining, setting, resizing, sublists, array export and the toBack, toFront and
			// toIndex moves are refused here with UnsupportedOperationException.
			throw(new UnsupportedOperationException("WatchableVectorView.retainAll not supported in WatchableVectorView"));
		}
		
		public int search(Object o) {
			return documentNode.getIndex((DocumentNode)o);
		}
		
		public Object set(int index, Object element) {
			throw(new UnsupportedOperationException("WatchableVectorView.set not supported in WatchableVectorView"));
		}
		public void setElementAt(Object obj, int index) {
			throw(new UnsupportedOperationException("WatchableVectorView.setElementAt not supported in WatchableVectorView"));
		}
		public void setSize(int newSize) {
			throw(new UnsupportedOperationException("WatchableVectorView.setSize not supported in WatchableVectorView"));
		}
		public void setTableModel(TableModel model) {
			documentNode.children.setTableModel(model);
		}
		public int size() {
			return documentNode.getChildCount();
		}
		public List subList(int fromIndex, int toIndex) {
			throw(new UnsupportedOperationException("WatchableVectorView.setSize not supported in WatchableVectorView"));
		}
		public Object[] toArray() {
			throw(new UnsupportedOperationException("WatchableVectorView.toArray not supported in WatchableVectorView"));
		}
		public Object[] toArray(Object[] array) {
			throw(new UnsupportedOperationException("WatchableVectorView.toArray(Object[]) not supported in WatchableVectorView"));
		}
		public boolean toBack(Object[] obj) {
			throw(new UnsupportedOperationException("WatchableVectorView.toBack not supported in WatchableVectorView"));
		}
		public boolean toFront(Object[] obj) {
			throw(new UnsupportedOperationException("WatchableVectorView.toFront not supported in WatchableVectorView"));
		}
		public boolean toIndex(Object[] obj, int index) {
			throw(new UnsupportedOperationException("WatchableVectorView.toIndex not supported in WatchableVectorView"));
		}
		
		public String toString() {
			return "WatchableVectorView:" + documentNode.toString();
		}
		
		public void trimToSize() {
			throw(new UnsupportedOperationException("WatchableVectorView.trimToSize not supported in WatchableVectorView"));
		}

	}
	private WatchableVectorView watchableVectorView=null;

	/**
	 * Returns the WatchableVectorView object for this DocumentNode.  This object
	 * is permanently connected to this DocumentNode and mimics the functions of
	 * the DocumentNode's WatchableVector object.
	 * 
	 * @return a WatchableVectorView object.
	 */
	public synchronized DocumentNodeInterface.WatchableVectorView getWatchableVectorView() {
        // One view per node, created on the first request.
        if (watchableVectorView==null) {
        	watchableVectorView=new WatchableVectorView(this);
        }
		return watchableVectorView;
	}
	
	private TreeNodeView treeNodeView=null;
	
	/**
	 * Returns a treeNodeView object for this class.  This object stays bound to this class
	 * and should reflect all the properties of this class.
	 * @return a TreeNodeView bound to this object.
	 */
	public synchronized TreeNodeView getTreeNodeView() {
	    // One view per node, created on the first request.
	    if (treeNodeView==null) {
	        treeNodeView=new TreeNodeView();
	    }
	    return treeNodeView;
	}

    private ListModelView listModelView=null;

	/**
	 * The key under which the id of a node is stored.
	 */
	protected static final String ID_KEY="id";

	/**
	 * The transient key on the root under which the highest assigned id is stored.
	 */
	public static final String MAX_ID_KEY="max_id";

	/**
	 * The transient key under which the id a node was loaded with is stored.
	 */
	private static final String ORIGINAL_ID_KEY="original id";

	/**
     * Returns a list model for displaying the contents of this object.
	 *
     * @return a ListModel interface object that can be used to display the element.
     */
    public synchronized ListModelView getListModelView() {
    	if (listModelView==null) {
    		listModelView=new ListModelView();
    	}
    	return listModelView;
    }

	
	/**
	 * This class holds the id's of a tree together with the selection and
	 * expansion state of each node.  A tree state stored on a node
	 * only makes sense on that root node and its descendants.
	 */
	 static public class TreeState implements DocumentNodeInterface.TreeState {
		/**
		 * Stores the id, selection and expansion state of one node.
		 */
		static class IDNode extends DefaultMutableTreeNode {
			public static final long serialVersionUID=-123511113;
			long id;
			boolean selected;
			boolean expanded;
			final TreeState treeState;
			/**
			 * The snapshot is built recursively. Selection and expansion are read from the JTree
			 * using paths against the model's root, and they stay false when there is no tree.
			 */
			public IDNode(TreeState state,DocumentNode node,JTree tree,DocumentNode root) {
				treeState=state;
				expanded=false;
				selected=false;
				id=node.getID();
				for (int i=0;i<node.getChildCount();i++) {
					add(new IDNode(state,node.getChildAt(i),tree,root));
				}
				if (tree!=null) {
					TreePath p=TreePosition.getTreeNodePath(node.getTreeNodeView(),root.getTreeNodeView());
					selected=tree.isPathSelected(p);
			        expanded=tree.isExpanded(p);
				}
			}
	
			public void debug(String offset,PrintStream out) {
				out.println(offset+" id="+id+" s="+selected+" e="+expanded);
				offset+="\t";
				for (int i=0;i<getChildCount();i++) {
					IDNode n=(IDNode)getChildAt(i);
					n.debug(offset,out);
				}
			}
	
			public String toString() {
				return "IDNode[id="+id+" selected="+selected+" expanded="+expanded+"]";
			}
		};
		IDNode root;
		
		final DocumentNode documentNode;
		
		public TreeState(DocumentNode node,DocumentNode root,JTree tree) {
			documentNode=node;
			DocumentNode treeRoot=root;
			// With a tree, paths are taken against the model's root; without one, they are taken
			// against root itself.
			if (tree!=null)
				treeRoot=((TreeNodeView)((DefaultTreeModel)tree.getModel()).getRoot()).getDocumentNode();
			this.root=new IDNode(this,root,tree,treeRoot);
		}
		
		private void identify(DocumentNode root,IDNode i,Vector selectedList,Vector expandedList) {
			DocumentNode n=null;
			if (i.expanded) {
				n=root.getDocument().getObjectID(i.id);
				expandedList.add(n);
			}
			if (i.selected) {
				if (n==null) {
					n=root.getDocument().getObjectID(i.id);
				}
				selectedList.add(n);
			}
	
			for (int j=0;j<i.getChildCount();j++) {
				identify(root,(IDNode)i.getChildAt(j),selectedList,expandedList);
			}
	
		}
			
		private void loadTable(DocumentNode n,Hashtable t) {
			t.put( new Long(n.getID()),n);
			for (int i=0;i<n.getChildCount();i++) {
				DocumentNode c=n.getChildAt(i);
				loadTable(c,t);
			}
		}
		
		/**
		 * Reorders n's children to follow the snapshot. Each snapshot child is looked up by id in
		 * the whole document and the child list is replaced, so nodes missing from the snapshot
		 * leave n and nodes found elsewhere move here. Each child then requests its snapshot id
		 * and is matched recursively. It throws when an id is missing or the ids diverge.
		 */
		private void match(DocumentNode n,IDNode i,Hashtable t,Vector selectedList,Vector expandedList,DefaultTreeModel model) {
			
			if (i==null) {
				throw(new NullPointerException());
			}
			if (n==null) {
				throw(new NullPointerException());
			}
			if (i.id!=n.getID()) {
				throw(new IllegalArgumentException("The id's don't match.  n.getID()="+n.getID()+" i.id="+i.id));
			}
			if (i.expanded) {
				expandedList.add(n);
			}
			if (i.selected) {
				selectedList.add(n);
			}
			
			Vector v=new Vector();
			for (int j=0;j<i.getChildCount();j++) {
				IDNode c=(IDNode)i.getChildAt(j);
				DocumentNode node=(DocumentNode)t.get(new Long(c.id));
				if (node==null) {
					TreePosition.println(documentNode.getDocument(),System.err);
					TreePosition.println(model.getRoot(),System.err);
					throw(new NullPointerException("The id "+c.id+" was not found."));
				}
				v.add(node);
			}
			
			DocumentNode[] newArray=(DocumentNode[])v.toArray(new DocumentNode[v.size()]);
			n.replaceAll(newArray,newArray.length,model);
			
			for (int j=0;j<i.getChildCount();j++) {
				IDNode c=(IDNode)i.getChildAt(j);
				DocumentNode node=n.getChildAt(j);
				node.requestID(c.id);
				if (node==null) {
					TreePosition.println(n,System.err);
					throw(new NullPointerException("No match found for child "+j+" (n.id="+n.getID()+")"));
				}
				match(node,c,t,selectedList,expandedList,model);
			}
		}
		
		/**
		 * This performs the restore with only the basic required options turned on.
		 * It only restores the order of the nodes and doesn't affect tree selection.
		 * 
		 * @param root the root of the tree to restore with.
		 */
		public void restore(DocumentNode root) {
			restore(root,null,true,false,false);
		}
		
		/**
		 * This performs the restore with all options turned on.
		 * 
		 * @param root the root of the tree to restore with.
		 */
		public void restore(DocumentNode root,JTree tree) {
			restore(root,tree,true,true,true);
		}
		
		/**
		 * Restore the tree from this tree state.
		 * @param root should be DOCUMENT NODE node of the tree.
		 * @param restoreOrder restore the order of the nodes within the tree.
		 * @param restoreSelectedState whether to restore the selection of the nodes.
		 * @param restoreExpandedState whether to restore the expanded state of the nodes.
		 */
		public void restore(DocumentNode root,JTree tree,boolean restoreOrder,boolean restoreSelectedState,boolean restoreExpandedState) {
			Vector selectedList=new Vector();
			Vector expandedList=new Vector();
			if (restoreOrder) {
				Hashtable t=new Hashtable();
				// The table covers the whole document, not only root's subtree, so a node moved
				// elsewhere since the snapshot is found and pulled back.
				loadTable(root.getDocument().getRoot(),t); 
				DocumentNode n=root;
				IDNode i=this.root;
				DefaultTreeModel model=null;
				if (tree!=null) model=(DefaultTreeModel)tree.getModel();
				
				try {
					match(n,i,t,selectedList,expandedList,model);
				}catch(RuntimeException e) {
					// The snapshot is printed before the exception is passed on.
					i.debug("",System.err);
					throw(e);
				}
			} else {
				IDNode i=this.root;
				identify(root,i,selectedList,expandedList);
			}

			if (tree!=null) {
				DocumentNode treeRoot=((TreeNodeView)tree.getModel().getRoot()).getDocumentNode();
				if (restoreOrder) {
					// We have to tell the model that the nodes might have changed.
					((DefaultTreeModel)tree.getModel()).nodeStructureChanged(root.getTreeNodeView());
				}
				if (restoreExpandedState) {
					// Expanded paths that aren't listed are collapsed first, and then every listed
					// node is expanded.
					Enumeration e=tree.getExpandedDescendants(new TreePath(treeRoot.getTreeNodeView()));
					while(e!=null && e.hasMoreElements()) {
						TreePath path=(TreePath)e.nextElement();
						if (!expandedList.contains(((TreeNodeView)path.getLastPathComponent()).getDocumentNode())) {
							tree.collapsePath(path);
						}
					}
					
					for (int i=0;i<expandedList.size();i++) {
						TreePath path=TreePosition.getTreeNodePath(((DocumentNode)expandedList.get(i)).getTreeNodeView(),treeRoot.getTreeNodeView());
						tree.expandPath(path);
					}
				}
				if (restoreSelectedState) {
					TreePath[] selectionPaths=new TreePath[selectedList.size()];
					for (int i=0;i<selectedList.size();i++) {
						selectionPaths[i]=TreePosition.getTreeNodePath(((DocumentNode)selectedList.get(i)).getTreeNodeView(),treeRoot.getTreeNodeView());
					}
					// This replaces the whole selection, and an empty list clears it.
					tree.getSelectionModel().setSelectionPaths(selectionPaths);
				}
			}
			
		}
	}
	
	/**
	 * Visits this node and then its children, until the visitor returns false.
	 */
	public boolean accept(DocumentNodeInterface.Visitor visitor) {
		// The walk is pre-order. Once the visitor returns false, no further node is visited and
		// false is returned to every caller.
		boolean continueVisiting=visitor.visit(this);
		for (Iterator iter=children.iterator();continueVisiting&&iter.hasNext();) {
			continueVisiting=((DocumentNode)iter.next()).accept(visitor);
		}
		return continueVisiting;
	}
	
	/**
	 * Copies the attribute values of the argument into this node.
	 * This does NOT copy the relationships into this object.  It simply fills
	 * the current object's member data with the same data as the argument.
	 * 
	 * @param s the object to copy from.
	 */
	public void assignValues(DocumentNode s,boolean proofIDs) {
		if (s==this) return; // WE certainly don't want it to copy if we're trying to assign to ourself.
		
		// If the source belongs to another document, its id is copied over when it has one.
		attributes.assignValues(s.attributes);
		// The id is copied only from a node of another document, and only when that node has one;
		// -1 means none. Within one document the receiving node keeps its own id.
		if (s.getDocument()!=getDocument()) {
			if (s.id!=-1) {
				setID(s.id);
			}
		}

		if (s instanceof DocumentNode) {
			setHidingChildrenInTreeNodeView(s.hideChildrenInTreeNodeView);		
		}

	}
	
	/**
	 * Fires a property change through the attributes of this node.
	 * @param key
	 * @param oldValue
	 * @param newValue
	 * @see PropertyChangeEvent
	 */
	protected void firePropertyChanged(String key,Object oldValue,Object newValue) {
		attributes.firePropertyChanged(key,oldValue,newValue);
	}
	
	
	/**
	 * The list is static, so it is shared by every node. While the current thread is listed, the
	 * forwarding listener of every node drops the events from its children vector. The move
	 * methods add the thread, make many single changes silently and then send one CONTENTS_CHANGED
	 * for the whole range. A thread is removed only by the call that added it, so nested moves
	 * stay silent until the outermost call finishes.
	 */
	private static Vector reservedThreads=new Vector();
	
	/**
	 * This is the key that is used to store the user object within a document
	 * node.
	 */
	public static final String USER_OBJECT="USER OBJECT";
	
	private static final float version=1.0f;

	/**
	 * The name attribute.
	 */
	public static final String NAME_KEY="name";

	/**
	 * Loads the keys from the XML data structure.
	 * @precondition The XML data has a series of &lt;key&gt; and &lt;...&gt;
	 * fields in it.  It does not have any children.
	 */
	public static void loadKeys(XMLTag tag,Map resources,Map destination)
	{
		// The key value is easy--just take the value.  However for the value,
		// we must first decode it.
		for( int i = 0; i < tag.getTagCount(); i++ )
		{
			// Tags are read in pairs: a <key> tag and then the tag holding its value. Tags that
			// aren't <key> where a pair should start are skipped. Tag names compare without case.
			// A key followed by a <child> tag is dropped together with that tag, and a key at the
			// very end stops the loop.
			XMLTag child = tag.getTag( i );
			if( child.getName().equalsIgnoreCase( "key" ) )
			{
				String keyName = child.getValue();
				i++;
				
				if( i >= tag.getTagCount() )
				{
					System.err.println( "There was a dangling key \"" + keyName + "\" with no value following it." );
					break;
				}

				// If two keys are in a row, we will only process the 2nd.  So,
				// I want to ignore the 1st key.
				child = tag.getTag( i );
				
				// Put them back up.  This will do the right thing if there are three keys in a row for some reason.
				if( child.getName().equalsIgnoreCase( "key" ) )
				{
					System.err.println( "There were two keys in a row in the XML data structure.  The first key \"" + keyName+ "\" will be ignored." );
					// Stepping back lets the loop's i++ land on this key again. In a run of keys
					// only the last one is kept.
					i--;
				}
				else if( child.getName().equalsIgnoreCase( "child" ) )
					continue; // Child tags are not values of a key.
				
				// If it's nested more than one deep, its value handler will know that. So we can 
				// just save the entire value in either case.
				else
				{ 
					try
					{
						// A value that can't be decoded is logged and the loop goes on with the
						// next tag. Null values are never stored.
						Object obj = XMLUtils.decode( child, resources);
						
						// Post processing if it's the name tag.  Sometimes we put a .button or .snippet on the name.
						if( obj != null )
						{
							if( keyName.equals( NAME_KEY ) )
							{
								// ".snippet" is stripped before ".button". So
								// "Intro.button.snippet" becomes "Intro", while
								// "Intro.snippet.button" becomes "Intro.snippet".
								String s = obj.toString();
								if( s.endsWith( ".snippet" ) ) 
									s = s.substring( 0, s.length()-".snippet".length() );
								if( s.endsWith( ".button" ) ) 
									s = s.substring( 0, s.length()-".button".length() );
								obj = s;
							}
							destination.put( keyName, obj );
						}
						else if( !keyName.equalsIgnoreCase("large_preview")&&!keyName.equalsIgnoreCase("preview"))
							// Previews that could not be decoded are skipped silently.
							System.err.println( "Was unable to decode <" + keyName + "> " + child.getValue() + " </" + keyName + ">.  This property was not loaded.");
					}
					catch( Exception e ) 
					{
						System.err.println( "An error occurred while parsing the following:");
						XMLUtils.println( System.err, child, "\t" );
						ErrorManager.println(e);
					}
				}
			}
		}
	}
    
    
    protected static void println(Vector v) {
    	System.out.println("** Vector Elements:");
    	for (int i=0;i<v.size();i++) {
    		if (v.get(i)!=null) {
	    		System.out.println("\t+ "+(i+1)+": "+v.get(i).getClass().getName());
    		} else {
	    		System.out.println("\t+ "+(i+1)+": null");
    		}
    	}
    }
    
    /**
     * This is a debugging function used to print the contents of the struct.
     */
    private static void println(DocumentNode n,String offset) {
    	String extra="";
    	if (n.hideChildrenInTreeNodeView) {
    		extra=" (hiding children)";
    	}
		System.err.println(offset+": "+n.getID()+" ("+n.getClass().getName()+") "+n.toString()+extra);
    	for (int i=0;i<n.getChildCount();i++) {
    		DocumentNode v=n.getChildAt(i);
    		println(v,offset+"\t");
    	}
    }
	
	/**
	 * The children attached to this object.
	 */
	private WatchableVector children=new WatchableVector();
	
	
	/**
	 * This determines whether the child nodes of this node are visible within
	 * the tree view.  It isn't part of the document model, because it's specific
	 * to the tree view model.  Therefore, we can't put it in DocumentAttributes.
	 */
	private boolean hideChildrenInTreeNodeView=false;
	
	/**
	 * This is the property change event for when the hiding of children changes.
	 * @see PropertyChangeEvent
	 */
	public final static String HIDING_CHILDREN_PROPERTY="hiding children property";

	/**
	 * This is the parent object of this object.  If this element is a top element, the parent object
	 * will be null.  For this entire list of elements to make sense, you must always get/set these attributes
	 * through the proper methods.
	 */
	private DocumentNode parent=null;
		
	
	protected DocumentNode() {
		// -1 marks a node without an id. The forwarding listener on the children vector is
		// attached at construction.
		id=-1;
		addListDataListener();
	}


	
	/**
	 * Adds a DocumentNode to the end of this DocumentNode's list of children.
	 * 
	 * @param node the new node to be added as a child.
	 * @throws NullPointerException if the node is null.
	 * @throws IllegalArgumentException if this node cannot accept a child object.
	 */
	public void add(DocumentNode node) {    
		insert(node,getChildCount());
	}
	
	/**
	 * Adds all nodes within a given collection to this DocumentNode's list of children.
	 * 
	 * @param index the position to insert at, or -1 to append.
	 * @param c the nodes to be added as children.
	 */
	public void addAll(int index, Collection c) {

		// Need to have unique id's.
		DocumentNodeUtils.guaranteeUniqueIDs(c,getDocument());
			
		// Parents are set before the children are added, so listeners
		// already see the correct parents.
		for (Iterator iter=c.iterator();iter.hasNext();) {
			((DocumentNode)iter.next()).setParent(this);
		}
		
		// The WatchableVector fires the events for these changes.
		if(index==-1){
			// An index of -1 appends.
			children.addAll(c);
		} else {
			children.addAll(index, c);
		}

		// The ids are checked over the whole document, not only over the added nodes.
		proofID(getDocument());
	}
	
	/**
	 * Listens to the children vector and passes its events on to the
	 * listeners of this node.
	 */
	private ListDataListener listDataListener;
	private void addListDataListener() {
	    listDataListener=new ListDataListener(){

	        public void contentsChanged(ListDataEvent e) {
	            // Events are dropped while this thread is reserved. Otherwise the parent and
	            // document links of the whole subtree are checked before the event is passed on,
	            // so a broken link throws here.
	            Object key=Thread.currentThread();
	            if (reservedThreads.contains(key)) {
	                return;
	            }
	            checkParents();
	            fireListDataEvent(ListDataEvent.CONTENTS_CHANGED,e.getIndex0(),e.getIndex1());
	        }
	        
	        public void intervalAdded(ListDataEvent e) {
	            Object key=Thread.currentThread();
	            if (reservedThreads.contains(key)) {
	                return;
	            }
	            checkParents();
	            fireListDataEvent(ListDataEvent.INTERVAL_ADDED,e.getIndex0(),e.getIndex1());
	        }
	        
	        public void intervalRemoved(ListDataEvent e) {
	            Object key=Thread.currentThread();
	            if (reservedThreads.contains(key)) {
	                return;
	            }
	            checkParents();
	            fireListDataEvent(ListDataEvent.INTERVAL_REMOVED,e.getIndex0(),e.getIndex1());
	        }
	    };
	    children.addListDataListener(listDataListener);
	}

	private Vector listDataListeners=null;
	/**
	 * Adds a listener to listen for changes of the children of this node.
	 * @param l
	 */
	public void addListDataListener(ListDataListener l) {
		// The vector is created on first use. A listener added twice is called twice, and
		// removeListDataListener takes out one occurrence.
		if (listDataListeners==null ) listDataListeners=new Vector();
		listDataListeners.add(l);
	}

	/**
	 * Marks this node as currently not needed, so that large cached
	 * sub-objects can be released.  This is passed on to all children.
	 */
	public void cache() {
		for (int i=0;i<getChildCount();i++) {
			DocumentNode n=getChildAt(i);
			if (n instanceof DocumentNode) {
				n.cache();
			}
		}
	}

	/**
	 * This method defines if the class allows adding a specific child or not.  By default,
	 * this is the same as getAllowsChildren().
	 */
	public boolean canAcceptChild(DocumentNode node) {
	    return getAllowsChildren();
	}
	
	/**
	 * Determines whether this node can move specific items down in the order of the
	 * tree.
	 * @return whether moving down is possible.
	 */
	public boolean canMoveDown(DocumentNode[] obj) {
	    DocumentNode[] n=isolateChildren(obj);
	    n=sortChildren(n);
	    
	    // The result becomes true as soon as the sorted selection is not packed at 0, 1, 2 and so
	    // on. Children at 0 and 1 cannot move down; children at 0 and 2 can. An empty selection
	    // gives false.
	    boolean valid=false;
	    int countUp=0;
	    
	    for (int i=0;i<n.length;i++) {
	        if (getIndex(n[i])!=countUp) valid=true;
	        countUp++;
	    }
	    return valid;
	}
	/**
	 * Determines whether this node can move specific items up in the order of the
	 * tree.
	 * @return whether moving up is possible.
	 */
	public boolean canMoveUp(DocumentNode[] obj) {
	    DocumentNode[] n=isolateChildren(obj);
	    n=sortChildren(n);
	    
	    // This is the same check against the last indices. With 5 children, a selection at 3 and 4
	    // gives false, and a selection at 2 and 4 gives true.
	    boolean valid=false;
	    int countDown=getChildCount()-1;
	    
	    for (int i=n.length-1;i>=0;i--) {
	        if (getIndex(n[i])!=countDown) valid=true;
	        countDown--;
	    }
	    return valid;
	}
	
	
	/**
	 * This walks the entire subtree on every forwarded change. It throws when a child's parent is
	 * not this node, or when the child's document differs from this node's document.
	 */
	private void checkParents() {
	    for (int i=0;i<this.getChildCount();i++) {
	        DocumentNode child=this.getChildAt(i);
		    if (child.getParent()!=this) {
		        new Exception().printStackTrace();
		        throw(new RuntimeException("Invalid parents in DocumentNode.checkParents"));
		    }
		    if (child.getDocument()!=this.getDocument()) {
		        System.out.println("parent:");this.printTree();System.out.println("child:");child.printTree();
		        new Exception().printStackTrace();
		        throw(new RuntimeException("Invalid documents in DocumentNode.checkParents"));
		    }
		    child.checkParents();
	    }
	        
	}
	
	/**
	 * This method is overridden in all subclasses to automatically clone a copy.
	 */
	public abstract DocumentNode cloneNode();
	
	/**
	 * Determines if this node is someone's ancestor.
	 * @param n the possible descendant node.
	 * @return whether this node is an ancestor of n.
	 */
	public boolean isAncestorOf(DocumentNode n) {
		if (n==null) return false;
		return n.isDescendantOf(this);
	}

	/**
	 * Creates a tree state object from our current tree.  Note that the
	 * tree state object is only valid for a certain time frame.
	 * 
	 * @see DocumentNode.TreeState
	 * @return createTreeState the tree state object.
	 */
	public TreeState createTreeState(JTree tree) {
		return new TreeState(this,this,tree);
	}
	

	/**
	 * Another check for determining if two nodes are equal: compares the
	 * attributes, the children, the parent and the user object.
	 */
	public boolean superequals(Object obj) {
		// Children are compared with equals, the parent by identity, the user object with equals.
		if (!(obj instanceof DocumentNode)) return false; 
		if (!attributes.valuesEqual(((DocumentNode)obj).attributes,false)) {
			return false;
		}

		DocumentNode v=(DocumentNode)obj;
		if (v.getChildCount()!=getChildCount()) {
			return false;
		}
		for (int i=0;i<getChildCount();i++) {
			if (!ObjectUtils.equals( getChildAt(i), v.getChildAt(i) )) {
				return false;
			}
		}
		
		// Both must have the same parent.
		if (getParent()!=v.getParent()) return false;
		
		// See if the user objects are both the same.
		if (!ObjectUtils.equals( getUserObject(), v.getUserObject() )) {
			return false;
		}
		return true;
	}
	

	
	/**
	 * This is a debug method that prints where DocumentNodes are found
	 * inside nested maps and lists.
	 */
	private void findNodes(String src,Object v) {
		if (v instanceof DocumentNode) {
			System.out.println(src+" -> "+v.getClass().getName());
			return;
		} else if (v instanceof Map) {
			Map m=(Map)v;
			for (Iterator i=m.entrySet().iterator();i.hasNext();) {
				Map.Entry entry=(Map.Entry)i.next();
				Object k=entry.getKey();
				Object v2=entry.getValue();
				findNodes(src+" ... \""+k+"\"",v2);
			}
		} else if (v instanceof List) {
			Iterator i=((List)v).iterator();
			int ctr=0;
			while (i.hasNext()) {
				Object k=i.next();
				findNodes(src+" (list["+ctr+"]",k);
				ctr++;
			}
		}
	}
	

	
	/**
	 * Method to fire the actual ListDataEvent in the proper way rather
	 * than to duplicate it everywhere.
	 */
	protected void fireListDataEvent(int type,int index0,int index1) {
		if (listDataListeners==null) return;
		for (int i=0;i<listDataListeners.size();i++) {
			// Each listener gets its own event. A listener that throws is printed and the
			// remaining listeners are still called.
			try {
				if(type==ListDataEvent.CONTENTS_CHANGED){
					((ListDataListener)listDataListeners.get(i)).contentsChanged(new ListDataEvent(this,type,index0,index1));
				} else if (type==ListDataEvent.INTERVAL_ADDED){
					((ListDataListener)listDataListeners.get(i)).intervalAdded(new ListDataEvent(this,type,index0,index1));
				} else if (type==ListDataEvent.INTERVAL_REMOVED){
					((ListDataListener)listDataListeners.get(i)).intervalRemoved(new ListDataEvent(this,type,index0,index1));
				} else {
					// This exception is caught below and only printed, once per listener, so it
					// never reaches the caller. With no listeners nothing happens.
					throw(new IllegalArgumentException("Illegal type value.  It should be one of the 3 constant values"+
							" in ListDataEvent: CONTENTS_CHANGED, INTERVAL_ADDED, or INTERVAL_REMOVED."));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns whether this node may have children.
	 * 
	 * @return whether or not this object allows children.
	 */
	public abstract boolean getAllowsChildren();

	/**
	 * InternalGetChildVector is used internally to get the vector of child elements.
	 * @return vectorList the watchablevector of the child elements of this node.
	 */
	private WatchableVector getChildVector() {
		return children;
	}
	
	/**
	 * Returns the children that this object contains.
	 * 
	 * @return the child array.
	 */
	public DocumentNode[] getChildArray() {
		return DocumentNodeUtils.toDocumentNodeArray(children);
	}
    
	/**
	 * Returns the child DocumentNode at a specific index.
	 * 
	 * @param index the index of the element to grab.
	 * @return the DocumentNode child, or null if the index is out of range.
	 */
	public DocumentNode getChildAt(int index) {
	    // An out-of-range index gives null rather than an exception.
	    if (index>=0 && index<children.size()) {
	    	return (DocumentNode)children.get(index);
	    }
	    return null;
	}

	public WatchableVector getModifiableChildVector() {
		// This returns the live vector. Changes made through it bypass the parent, id and document
		// handling of insert and remove.
		return children;
	}
	


	/**
	 * This is a floating point number identifying the creator version of this
	 * document, read from the last word of the "creator" attribute.
	 */
	public float getCreator() {
		String s=(String)attributes.getValue("creator");
		if (s==null) return 0.0f;
		try {
			
			// The last space-separated word is taken and a leading 'v' is dropped. "Tool v2.5"
			// gives 2.5 and "Tool 3" gives 3.0. Any parse failure, including an empty last word,
			// gives 0.
			s=s.substring(s.lastIndexOf(" ")+1).trim();
			if (s.charAt(0)=='v') {
				s=s.substring(1);
			}
			return Float.parseFloat(s);
		} catch(Exception e) {
			return 0.0f;
		}
	}


	
	/**
	 * Assign values from the object provided to this object.  This sets the attribute
	 * values and the ID, but doesn't set any of the "system" properties such as
	 * the children or the parent.
	 */
	protected void assignValues(DocumentNode v) {
		assignValues(v,true);
	}

	/* (non-Javadoc)
	 * @see com.t4l.doc.Selectable#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (attributePropertyChangeDelegate!=null) {
			attributePropertyChangeDelegate.removePropertyChangeListener(l);
		}
	}

	private long id=-1;
	/**
	 * This returns the ID of this node.  This method may actually 
	 * cause the ID to be generated and saved.
	 * 
	 * @return the ID of this node.
	 */
	public long getID() {
		// -1 means no id yet. A stored "id" attribute is used first, and only when there is none
		// is a new id generated and stored through setID.
		if (id==-1) {
			// We have to check for a stored ID, if we don't have an id yet.
			Long storedID=(Long)attributes.getValue(DocumentNode.ID_KEY);
			
			if (storedID==null) {
				// if there is still no ID, generate one.
				setID(
					DocumentNodeUtils.generateUniqueID(
					    document,
					    null 
						)
					);
			} else {
				id=storedID.longValue();
			}
		}
		
		return id;
	}
	
	protected void setID(long newID) {
		// The node is released before the id changes and acquired again afterwards. The release
		// therefore sees the old id and the acquire the new one.
		if (document!=null) {
			document.releaseDocumentNode(this);
		}
		id=newID;
		
		attributes.setValue(DocumentNode.ID_KEY,new Long(id));
		if (document!=null) {
			document.acquireDocumentNode(this);
		}
	}

	PropertyChangeSupport attributePropertyChangeDelegate=null;
	PropertyChangeListener attributePropertyChangeListener=null;
	/**
	 * This method adds a PropertyChangeListener to listen to property
	 * changes of this object.  Changes of the attributes are passed on
	 * with this node as their source.
	 * 
	 * @param l The listener to add.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if (attributePropertyChangeDelegate==null) {
			attributePropertyChangeDelegate=new PropertyChangeSupport(this);
			// The forwarding listener on the attributes is created only once, with the first
			// listener. It sends each attribute event again with this node as source and the same
			// propagation id.
			attributes.addPropertyChangeListener(new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent e) {
					PropertyChangeEvent copiedEvent=new PropertyChangeEvent(DocumentNode.this,e.getPropertyName(),e.getOldValue(),e.getNewValue());
					copiedEvent.setPropagationId(e.getPropagationId());
					attributePropertyChangeDelegate.firePropertyChange(copiedEvent);
				}
			});
		}
		
		attributePropertyChangeDelegate.addPropertyChangeListener(l); // this must be added AFTER the "real" listener
	}

	/**
	 * This returns a submap from attributes.
	 * 
	 * @param keyPrefix the prefix of the key values to grab from.
	 * @return the map object.
	 * @see DocumentAttributes#getFamily
	 */
	public Hashtable getFamily(String keyPrefix) {
		return attributes.getFamily(keyPrefix);
	}

	/**
	 * Returns the name property of this node.
	 * 
	 * @return the name of the object.
	 */
	public String getName() {
		return attributes.getName();
	}

	/**
	 * Returns whether or not this object is "indicated".
	 * 
	 * @return whether the object is indicated.
	 */
	public boolean isIndicated() {
		return attributes.isIndicated();
	}
	
	/**
	 * Returns whether the specified node is selected.
	 * 
	 * @return true if the particular object is selected, false otherwise.
	 */
	public boolean isSelected() {
		return attributes.isSelected();
	}

	/**
	 * This method sets whether or not this object is "indicated".
	 * 
	 * @param b whether the object is indicated.
	 */
	public void setIndicated(boolean b) {
		attributes.setIndicated(b);
	}

	/**
	 * Sets whether or not this object is selected.  A selected parent
	 * does not imply its children are selected.
	 * 
	 * @param b whether or not the object is selected.
	 */
	public void setSelected(boolean b) {
		attributes.setSelected(b);
	}

	/**
	 * Returns the index of the specified object in the list.
	 * 
	 * @param child the child that we're looking for the index of.
	 * @return the index of the object, or -1 if it is not a child.
	 */
	public int getIndex(DocumentNode child)
	{
	    for (int i=0;i<getChildCount();i++) {
	        DocumentNode node=getChildAt(i);
	        // Nodes are compared by identity, so an equal but distinct node is not found.
	        if (node==child) {
	            return i;
	        }
	    }
	    return -1;
	}
	
	/**
	 * Returns the parent of this object, or null if there is no parent object.
	 * 
	 * @return the parent of this object.
	 */
	public DocumentNode getParent() {
		return parent;
	}
	
	/**
	 * Returns the number of children in this vector.
	 * @return the count of the children in the vector.
	 */
	public int getChildCount() {
		return children.size();
	}
	

	private DomDocument document;
	
	/**
	 * Returns the document this node belongs to.  All
	 * children of a specific document node must be the same document as their parent.
	 * A node without parent and document gets a new document of its own.
	 * 
	 * @return The object that is the document this node is part of.
	 */
	public DomDocument getDocument() {
		// A node with a parent takes and keeps the parent's document. A node with neither parent
		// nor document creates a DomDocument of its own on the first call.
		if (document==null) {
			if (parent!=null) {
				document=parent.getDocument();
			} else {
				// if no document, we can temporarily use ourselves as the document,
				// we just have to notify ourself when our document changes later on.
				document=new DomDocument(this);
			}
		}
		
		return document;
	}
	
	/**
	 * Sets the document for this node and all of its descendants to the
	 * specified document.
	 * 
	 * @param doc the new document for the node.
	 */
	protected void setDocument(final DomDocument doc) {
	    // The subtree is visited in pre-order. Each node whose document differs is released from
	    // the old document and acquired by the new one. The walk stops with
	    // IllegalArgumentException when the new document refuses a node, and the nodes visited
	    // before that keep the new document.
	    DocumentNodeInterface.Visitor documentSetter=new Visitor(){
			public boolean visit(DocumentNode node) {
			    if (node.document!=doc) {
			        if (node.document!=null) {
			            node.document.releaseDocumentNode(node);
			        }
			        if (doc!=null) {
			        	boolean success=doc.acquireDocumentNode(node);
			            if (!success) {
			                throw(new IllegalArgumentException("Document cannot " +
			                        "accept DocumentNode with duplicate ID"));
			            }
			        }
			        node.document=doc;
			    } else {
			        // This is okay.  The document is already set to this value.
			    }
			    return true;
			}
	    };
	    accept(documentSetter);
	}
	
	/**
	 * This will be one or more numbers that identifies this node in the list by performing a navigation
	 * upwards to the root, and then doing a nested array notation.  For example, if we have to look up
	 * this tree with the indices:  4, 1, 3, 2, then our resulting array would be the reverse of this:
	 * 
	 * <pre>
	 *  i
	 *  0  1  2  3
	 * ----------------
	 * [2][3][1][4]
	 * </pre>
	 * 
	 * @return the precise hierarchy of how to reach a given node from anywhere.
	 */
	public int[] getTreePosition() {
		return this.getTreePosition(true);
	}
	
	/**
	 * This will be one or more numbers that identifies this node in the list by performing a navigation
	 * upwards to the root, and then doing a nested array notation.  For example, if we have to look up
	 * this tree with the indices:  4, 1, 3, 2, then our resulting array would be the reverse of this:
	 * 
	 * <pre>
	 *  i
	 *  0  1  2  3
	 * ----------------
	 * [2][3][1][4]
	 * </pre>
	 * 
	 * @return the precise hierarchy of how to reach a given node from anywhere.
	 */
	public int[] getTreePosition(boolean throwExceptionIfParentUnhappy) {
		// The result holds one index per level below the root, filled from the end. The last entry
		// is this node's index in its parent, and the first is the index of the top ancestor under
		// the root. Example: child 3 of a node that is child 1 of the root gives [1,3]. The root
		// itself gives an empty array. With throwExceptionIfParentUnhappy false, -1 is stored
		// where a parent doesn't list the child.
		DocumentNode t=this;
		
		int distance=0;
		while(t.getParent()!=null) {
			distance++;
			t=t.getParent();
		}
		
		int[] p=new int[distance];
		
		t=this;
		int ctr=0;
		while(t.getParent()!=null) {
			DocumentNode parent=t.getParent();
			int i=parent.getIndex(t);
			if (i==-1 && throwExceptionIfParentUnhappy) {
				throw(new RuntimeException("A node lost track of its parent."));
			}
			p[p.length-1-ctr]=i;
			t=parent;
			ctr++;
		}
		return p;
	}
	
	/**
	 * @see DocumentNode#setUserObject(Object)
	 */
	public Object getUserObject() {
		return attributes.getValue(USER_OBJECT);
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.xml.XMLSerializable#getXMLObjectType()
	 */
	public abstract String getXMLObjectType();
	
	/**
	 * InternalIndex memorizes each object and its
	 * children into a hash table keyed by id.  Returns the highest id found.
	 */
	private long index(Hashtable t,DocumentNode root) {
		// This is a pre-order walk. A key held by one node maps to that node, and a key shared by
		// several maps to a Vector of them. It returns the highest id in the subtree. getID
		// generates an id for any node that has none, so every visited node ends with one.
		long oldID=getID();
		long max=-1;
		
		// Set the max value in case we go null.
		Object key;
		if (oldID!=-1) {
			max=oldID;
			key=new Long(oldID);
		} else {
			key="null key";
		}
		
		Object v=t.get(key);
		if (v==null) {
			t.put(key,this);
		} else if (v instanceof Vector) {
			((Vector)v).add(this);
		} else {
			Vector v2=new Vector();
			v2.add(v);
			v2.add(this);
			t.put(key,v2);
		}

		for (int i=0;i<getChildCount();i++) {
			DocumentNode n=getChildAt(i);
			long x=n.index(t,root);
			if (x>max) {
				max=x;
			}
		}
		
		return max;
	}


	/**
	 * Adds the child at the end of this node's children.
	 * 
	 * @param child the child of the container.
	 */
	public void insert(DocumentNode child) {
		insert(child,getChildCount());
	}
	
	/**
	 * Adds the child into this node's children at the specified index.
	 * 
	 * @param child the child of the container.
	 * @param index the position of the child.
	 */
	public void insert(DocumentNode child,int index) {
		    
		DocumentNodeUtils.guaranteeUniqueID(child,getDocument());

		// This sets the various useful parent/child relationships.
		if (child==null) {
			throw(new NullPointerException("Cannot add a null child."));
		} 
		if (!canAcceptChild(child)) {
		    if (!getAllowsChildren()) {
		        throw(new RuntimeException("This object does not allow children."));
		    }
		    
			System.err.println("Illegal attempt to add the the following object (a "+child.getClass().getName()+"):\n\t"+child.toString());
			throw(new IllegalArgumentException("Illegal attempt to add a child to this node that is not supported."));
		}

		// An index equal to the child count appends, and a larger index throws.
		if (index>children.size()) {
			throw(new ArrayIndexOutOfBoundsException("The list only had "+children.size()+" elements, and a request was made to insert an item at the index of "+index+"."));
		}
		
		// The parent is set before the child enters the vector. The insert event then finds the
		// child's parent and document already correct; otherwise checkParents would throw.
		child.setParent(this);

		// The WatchableVector handles all the events itself.
		children.insertElementAt(child,index);

	}
	
	/**
	 * Determines whether any ancestor of this object is an instance of the
	 * given class.
	 * 
	 * @param c the class to check against.
	 * @return true if any of our ancestors match the class specified.
	 */
	public boolean isDescendantOf(Class c) {
		// The search starts at the parent, so the node itself never counts.
		DocumentNode t=getParent();
		while (t!=null) {
			if (c.isInstance(t)) {
				return true;
			}
			t=t.getParent();
		}
		return false;
	}

	/**
	 * Determines if this node is a descendant of the given node.  Nodes of
	 * different documents are never related.
	 * 
	 * @param node the possible ancestor node.
	 * @return whether node is an ancestor of this node.
	 */
	public boolean isDescendantOf(DocumentNode node) {
		// node must not be null. Both getDocument calls may create a document for a node that has
		// none.
		if (node.getDocument()!=getDocument()) {
			return false;
		}

		DocumentNode parent=getParent();
		while(parent!=null) {
			if (parent==node) {
				return true;
			}
			parent=parent.getParent();
		}
		return false;
	}
	
	/**
	 * Returns whether this node's children are hidden in the tree view.
	 * @return whether the children are hidden in the tree.
	 */
	protected boolean isHidingChildrenInTreeNodeView() {
	    return hideChildrenInTreeNodeView;
	}
	
	/**
	 * Returns true if this node has no children.
	 * @return true if this node has no children.
	 */
	public boolean isLeaf() {
	    if (getChildCount()==0) return true; else return false;
	        
	}
	
	/**
	 * This function removes the objects that are not children of this node.
	 * @param objects
	 * @return the children among the objects.
	 */
	public DocumentNode[] isolateChildren(Object[] objects) {
	    // The argument is copied into a new list before filtering, so the caller's array stays as
	    // it is.
	    List toFilter=new ArrayList(Arrays.asList(objects));
	    CollectionUtils.filter(toFilter,new DocumentNodeUtils.IsChildOfPredicate(this));
	    return DocumentNodeUtils.toDocumentNodeArray(toFilter);
	}
	
	/**
	 * This function removes invalid nodes from the objects parameter and sorts them
	 * into their correct order.
	 * @param obj
	 * @return the sorted children among the objects.
	 */
	public DocumentNode[] isolateSortedChildren(Object[] obj) {
	    return sortChildren(isolateChildren(obj));
	}
	
	/**
	 * Returns true if any descendant of this node is selected.
	 * @return whether a descendant is selected.
	 */
	public boolean isParentOfSelected() {
		// This node's own selection isn't counted; all descendants are searched.
		for (int i=0;i<getChildCount();i++) {
			Object o=getChildAt(i);
			if (o instanceof DocumentNode) {
				DocumentNode t=(DocumentNode)o;
				if (t.isSelected()) return true;
				if (t.isParentOfSelected()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns whether this node can be renamed using normal means 
	 * from the user interface.
	 * @return true if this node's name should be changeable.
	 */
	public boolean isRenameable() {
		return true;
	}


	/**
	 * This method loads the keys found in the tag into the attributes of this node.
	 */
	public void loadKeys(XMLTag tag, Hashtable resources)
	{
		DocumentNode parent=getParent();
		attributes.loadKeys(tag, resources);
		Object assignedID=attributes.getValue(ID_KEY);
		if (assignedID!=null) {
			setID( ((Long)assignedID).longValue() );
		}
		// getID generates an id here when the tag held none, so the transient original id is
		// always set.
		attributes.setTransientValue(ORIGINAL_ID_KEY,new Long(getID()));
		setParent(parent);
	}


	/**
	 * Attempts to move down an entire vectorList of objects.  This method uses the 
	 * single move down functionality in order to do the moving.
	 * 
	 * @param obj the array of objects to move down.  These objects may not be in order.
	 * This method will create a new array that is in the correct order
	 * for this procedure.
	 * @return the result of the last single move. 
	 */
	public boolean moveDown(DocumentNode[] obj,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean reserved=false;
		
		// First throw out the stuff we don't care about and sort it
		// into the right order
		Object[] n=isolateSortedChildren(obj);
		
		// The first and last indices are read before anything moves. The array must hold at least
		// one child, because n[0] is read even when the array is empty.
		int minIndex=getIndex((DocumentNode)n[0]);
		int maxIndex=getIndex((DocumentNode)n[n.length-1]);

		if (n.length!=obj.length) {
			throw(new IllegalArgumentException("At least one of the " +
					"objects provided was not an element of this list."));
		}
		
		// Only the outermost call on this thread reserves it. A nested call finds the thread
		// already listed and leaves both the release and the final event to its caller.
		if (!reservedThreads.contains(key)) {
			reserved=true;
			reservedThreads.add(key);
		}
		boolean ret=true;
		// The children are taken in ascending order so that a block keeps its order. With
		// [A,B,C,D] and B,C selected, B moves first, giving [B,A,C,D], and then C, giving
		// [B,C,A,D]. The value returned is that of the last single move only.
		for (int i=0;i<n.length;i++) {
			ret=moveDown((DocumentNode)n[i],model);
		}
		
		if (reserved) {
			reservedThreads.remove(key);
			if (ret) {
				// The range starts one before the first moved child, because the displaced sibling
				// lands behind the block. Example: children moved from 2..3 end at 1..2, and the
				// event reports 1..3.
				listDataListener.contentsChanged(
				new ListDataEvent(
				        this,
				        ListDataEvent.CONTENTS_CHANGED,
				        Math.max(0,minIndex-1),
			            maxIndex
				)
				);
			}
		}
		
		return ret;
	}
	
	/**
	 * Moves a given object one position towards the start of the children.
	 * 
	 * @param child the node to move.
	 * @return false if this node is already at the top.
	 */
	public boolean moveDown(DocumentNode child,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean reserved=false;
		if (!reservedThreads.contains(key)) {
			reserved=true;
			reservedThreads.add(key);
		}
		
	    int index=getIndex(child);
	    boolean ret=false;
		// The child moves one place towards index 0 without ever leaving the list. The sibling
		// before it is taken out and put back right after it. Example: with children [A,B,C] and C
		// moved, B at index 1 is removed, giving [A,C], and reinserted at index 2, giving [A,C,B].
		if (index!=0) {
			ret=true;
						
			// first remove the previous node from the tree
		    DocumentNode n=getChildAt(index-1);
		    
		    TreePosition.removeNodeFromParent(model,new DocumentNode[]{n});
		    
			// then add it back to the tree in the correct location
			TreePosition p=TreePosition.forChildIndex(this,index);
			p.insertNode(n,model,false);
		}
		
		if (reserved) {
			reservedThreads.remove(key);
			if (ret) {
				listDataListener.contentsChanged(
				new ListDataEvent(
				        this,
				        ListDataEvent.CONTENTS_CHANGED,
				        Math.max(0,index-1),
				        index
				)
				);
			}
		}
		
		return ret;
	}
	
	
	
	/**
	 * Attempts to move up an entire vectorList of objects in the given vectorList.
	 * 
	 * @param obj the array of objects to move up.  These objects may not be in order.
	 */
	public boolean moveUp(DocumentNode obj[],DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean reserved=false;
		
		Object[] n=isolateSortedChildren(obj);
		

		int minIndex=getIndex((DocumentNode)n[0]);
		int maxIndex=getIndex((DocumentNode)n[n.length-1]);

		if (n.length!=obj.length) {
			throw(new IllegalArgumentException("At least one of the " +
					"objects provided was not an element of this list."));
		}
		if (!reservedThreads.contains(key)) {
			reserved=true;
			reservedThreads.add(key);
		}
		boolean ret=true;
		// The children are taken in descending order, so that adjacent ones do not swap back.
		for (int i=n.length-1;i>=0;i--) {
			ret=moveUp((DocumentNode)n[i],model);
		}
		
		if (reserved) {
			reservedThreads.remove(key);
			if (ret) {
				listDataListener.contentsChanged(
				new ListDataEvent(
				        this,
				        ListDataEvent.CONTENTS_CHANGED,
				        minIndex,
			            Math.min(getChildCount()-1,maxIndex+1)
				)
				);
			}
		}

		return ret;
	}

	/**
	 * Moves a given object one position towards the end of the children.
	 * 
	 * @param child the node to move.
	 * @return false if we were unable to move it up.
	 */
	public boolean moveUp(DocumentNode child,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean reserved=false;
		if (!reservedThreads.contains(key)) {
			reserved=true;
			reservedThreads.add(key);
		}
		
	    int index=getIndex(child);
	    boolean ret=false;
		// Here the child itself is removed. Inserting it again at index+1 places it behind its
		// former next sibling. Example: with [A,B,C] and A moved, removal gives [B,C] and
		// inserting at 1 gives [B,A,C]. The last child cannot move, so the result is false.
		if (index!=getChildCount()-1) {
			ret=true;
			// first remove it from the tree
		    TreePosition.removeNodeFromParent(model,new DocumentNode[]{child});
		    
			// then add it back to the tree in the correct location
			TreePosition p=TreePosition.forChildIndex(this,index+1);
			p.insertNode(child,model,false);
		}

		
		if (reserved) {
			reservedThreads.remove(key);
			if (ret) {
				listDataListener.contentsChanged(
				new ListDataEvent(
				        this,
				        ListDataEvent.CONTENTS_CHANGED,
				        index,
			            Math.min(getChildCount()-1,index+1)
				)
				);
			}
		}
		
		return ret;
	}

	/**
	 * This method writes the XML data for the current tree node.  The default implementation
	 * writes out all keys of the element, and then the child nodes if they 
	 * implement XMLSerializable.
	 */
	public void outputXML(PrintStream out, String offset,ResourceManager rm) {
        // The output is <type> first, then the attributes, then each serializable child wrapped in
        // <child> one tab deeper.
        out.println(offset+"<type>"+getXMLObjectType()+"</type>");
	    
	    attributes.outputXML(out,offset,rm,getDocument());
	    for (int i=0;i<getChildCount();i++) {
	    	Object c=getChildAt(i);
	    	if (c instanceof XMLSerializable) {
		    	XMLSerializable child=(XMLSerializable)c;
		        out.println(offset+"<child>");
		        child.outputXML(out,offset+"\t",rm);
		        out.println(offset+"</child>");
	    	}
	    }
	}
	
	/**
	 * This is a debugging method only.
	 */
	public void printTree() {
		println(this,"");
	}
	
	/**
	 * Validates the ids of the document.  Nodes without an id, nodes
	 * sharing an id and nodes of another document are given new ids.
	 * 
	 * @param doc the owner document.
	 * @return whether two nodes of this document shared an id.
	 */
	protected boolean proofID(Document doc) {
		if (doc==null) return false;
		

		DocumentNode root=doc.getRoot();
		// proof the ID's.
		Hashtable t=new Hashtable();
		// New ids start above both the highest id in the tree and the highest id stored on the
		// root, so earlier ids are not handed out again. Example: a tree max of 4 and a stored max
		// of 7 make the next id 8.
		long maxID=index(t,root);
		Number maxStoredID=(Number)root.attributes.getTransientValue(MAX_ID_KEY);
		if (maxStoredID!=null) {
			maxID=Math.max(maxStoredID.longValue(),maxID);
		}
		
		// Hashtable key order is not fixed, so which group gets the lower new ids is not fixed by
		// this code either.
		Enumeration e=t.keys();
		boolean foundProblem=false;
		
		try
		{
			while (e.hasMoreElements()) {
				Object key=e.nextElement();
				Object value=t.get(key);
				if (key.equals("null key")) {
					if (value instanceof Vector) {
						Vector v=(Vector)value;
						for (int i=0;i<v.size();i++) {
							DocumentNode node=(DocumentNode)v.get(i);
							node.setID(maxID+1);
							node.setDocument(getDocument());
							maxID++;
						}
					} else {
						DocumentNode node=(DocumentNode)value;
						node.setID(maxID+1);
						node.setDocument(getDocument());
						maxID++;
					}
				} else if (key instanceof Number) {
					if (value instanceof Vector) {
						Vector v=(Vector)value;
						// Nodes sharing an id are listed in pre-order. The first one whose
						// document root is this node keeps the id, and any later one sets
						// foundProblem and is renumbered. Nodes whose document root is another
						// node are always renumbered, without counting as a problem.
						boolean hitRealRootYet=false;
						for (int i=0;i<v.size();i++) {
							DocumentNode node=(DocumentNode)v.get(i);
							
							Object obj=node.getDocument().getRoot();
							
							DocumentNode supposedRoot=null;
							if (obj!=null) {
								if (obj instanceof DocumentNode) {
									supposedRoot=(DocumentNode)obj;
								} else if (obj instanceof Number && ((Number)obj).intValue()==-1) {
									supposedRoot=null;
								} else {
									throw(new ClassCastException("class type: "+obj.getClass().getName()));
								}
							}
							if (supposedRoot==this) {
								// It matches, the normal case.
								if (!hitRealRootYet) {
									hitRealRootYet=true;
								} else {
									foundProblem=true;
									node.setID(maxID+1);
									node.setDocument(getDocument());
									maxID++;
								}
							} else {
								node.setID(maxID+1);
								node.setDocument(getDocument());
								maxID++;
							}
						}
					} else if (value instanceof DocumentNode) {
						// A node with a unique id keeps it and is only moved into this node's
						// document.
						DocumentNode node=(DocumentNode)value;
						node.setDocument(getDocument());
					} else {
						throw(new RuntimeException("Unexpected key ("+ key.getClass().getName() +"): "+key));
					}
				} else {
					throw(new RuntimeException("Unexpected key ("+ key.getClass().getName() +"): "+key));
				}
			}
		}
		finally
		{
			// The counter is stored in finally, so ids handed out before a thrown exception are
			// not handed out again.
			root.attributes.setTransientValue(MAX_ID_KEY,new Long(maxID));
		}
		
		if (foundProblem) {
			System.out.println("ProofID: "+foundProblem);
		}
		return foundProblem;
	}
	
	/**
	 * This object is being read from the input stream.
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
       	float version=in.readFloat();
        // Only exactly 1.0 is accepted. The order read here must match writeObjectData: version,
        // attributes, child count, then the children.
        if (version!=DocumentNode.version) {
            throw new RuntimeException("Deserializing incorrect version: "+version);
        }

		attributes.readObjectData(in);
        
        // The vector is replaced, so the forwarding listener has to be attached again below. The
        // listener on the old vector no longer sees any change.
        children = new WatchableVector();
		int childrenCount=in.readInt();
		for (int i=0;i<childrenCount;i++) {
			DocumentNode child=(DocumentNode)in.readObject();
			children.add(child);
			child.setParent(this);
		}
		
		// Listen to the new children vector.
		addListDataListener();

	}

	/**
	 * Removes the specified index (location) from this DocumentNode's list of children.
	 * 
	 * @param index the index of the child to remove.
	 */
	public void remove(int index) {
		remove(getChildAt(index),index);
	}
	
	/**
	 * Removes the specified node from this DocumentNode's list of children.
	 * 
	 * @param node the node to remove.
	 */
	public void remove(DocumentNode node) {
		int i=getIndex(node);
		if (i==-1) return;
		remove(node,i);
	}
		
    /**
     * This method removes the specified child from this DocumentNode's list of children.
     * @param node the DocumentNode being removed.
     * @param index the location in the list of the node.
     */
	private void remove(DocumentNode node,int index) {
		// The child leaves the vector before its parent is cleared. The remove that setParent
		// makes in turn then finds no index and returns at once.
		children.remove(index);
		node.setParent(null);
	}
	/**
	 * Removes all children from the list.
	 */
	public void removeAll() {
		// A copy is needed because each setParent(null) goes through this node's remove, which
		// shrinks the vector while the loop runs. By the time clear() is reached, the vector is
		// already empty.
		Iterator i=children.iterator();
		Vector v=new Vector();
		while (i.hasNext()) {
			v.add(i.next());
		}
		for (int j=0;j<v.size();j++) {
			((DocumentNode)v.get(j)).setParent(null);
		}
        children.clear();
	}
	
	/**
	 * This method removes all elements in the specified collection from our
	 * list.
	 * @param c the collection.
	 */
	public void removeAll(Collection c) {
		// Clearing the parent already takes each child out of the vector. Null entries and nodes
		// with another parent are skipped here and left to children.removeAll.
		Iterator i=c.iterator();
		while (i.hasNext()) {
			DocumentNode node=(DocumentNode)i.next();
			if (node==null) {
				continue;
			} else if (node.getParent()==this) {
				node.setParent(null);
			}
		}
        children.removeAll(c);
	}
	
	/**
	 * This is simply a short method to access the remove(this) method.
	 */
	public void removeFromParent() {
		if (parent==null) return;
		parent.remove(this);
	}
	
	/**
	 * Removes the specified listener from our list of listeners.
	 * @param l the listener.
	 */
	public void removeListDataListener(ListDataListener l) {
		if (listDataListeners==null) return;
		listDataListeners.remove(l);
	}
	
	/**
	 * Replaces all the children within this node, with another copy of
	 * a different children list, without causing  a full refresh of the model.
	 */
	public void replaceAll(DocumentNode[] newChildren,int newSize) {
		replaceAll(newChildren,newSize,null);
	}

	/**
	 * Replaces all the children within this node, with another copy of
	 * a different children list, without causing a full refresh of the model.
	 */
	public void replaceAll(DocumentNode[] newChildren,int newSize,DefaultTreeModel model) {

		Iterator i=children.iterator();
		
		// New children get ids that differ from each other and from the ids of the current
		// children.
		DocumentNodeUtils.guaranteeUniqueIDs(Arrays.asList(newChildren),getDocument(),DocumentNodeUtils.getAllIDs(children));
		
		// old children that are not in the new list lose their document.
		DocumentNode[] oldChildren=getChildArray();
		for (int j=0;j<oldChildren.length;j++) {
			// Old children that are not kept lose their document but keep their parent field.
			if (!ArrayUtils.contains(newChildren,oldChildren[j])) {
				oldChildren[j].setDocument(null);
			}
		}
		
		// Only the first newSize entries become children; entries further on are ignored.
		for (int j=0;j<newSize;j++) {
			newChildren[j].setParent(this);
		}

		boolean changed=children.replaceAll(newChildren,0,newSize);
		// nodeStructureChanged is sent only when the vector reports a change and a model was
		// given.
		if (changed && model!=null) {
			model.nodeStructureChanged(getTreeNodeView());
		}
	}
	
	/**
	 * This method attempts to request a specific ID for this object.  If
	 * successful, it returns true.  It fails if another object of the document
	 * is already using this ID.
	 */
	public boolean requestID(long id) {
		
		// Check to see if our destination ID is actually used by anyone.
		Object obj=getDocument().getObjectID(id,false);
		
		// Already holding the id counts as success.
		if (obj==this) {
			return true;
		} else if (obj==null) {
			setID(id);
			return true;
		} else {
			return false;
		}
	}
			
	/**
	 * Sets the old state that was saved in the createTreeState method.
	 * @see DocumentNode.TreeState
	 */
	public void restoreTreeState(TreeState treeState,JTree tree) {
		restoreTreeState(treeState,tree,true,true,true);
	}
	
	/**
	 * Sets the old state that was saved in the createTreeState method.
	 * @see DocumentNode.TreeState
	 */
	public void restoreTreeState(TreeState treeState,JTree tree,boolean order,boolean selectedState,boolean expandedState) {
		if (!(treeState instanceof TreeState)) {
			throw(new IllegalArgumentException("The tree state object " +
					"must come from the createTreeState method.  This object is the " +
					"wrong class: "+treeState.getClass().getName()));
		}
		treeState.restore(this,tree,order,selectedState,expandedState);
	}
	
	/**
	 * A function for when we want to resume operation of our ListDataEvents.
	 */
	protected void resumeListDataEvents() {
		// One entry for this thread is removed. CONTENTS_CHANGED over 0..size then goes both to
		// the vector's own listeners and to this node's listeners.
		reservedThreads.remove(Thread.currentThread());
		children.fireListeners(ListDataEvent.CONTENTS_CHANGED,0,children.size());
		fireListDataEvent(ListDataEvent.CONTENTS_CHANGED,0,getChildCount());
	}
		
	/**
	 * Set whether this node's children are hidden in the tree view.
	 * 
	 * @param b whether the children should be hidden.
	 * @return true if the state of the hiding children changed.  False if no change occurred.
	 */
	public boolean setHidingChildrenInTreeNodeView(boolean b) {
		if (hideChildrenInTreeNodeView==b) return false;
		
	    hideChildrenInTreeNodeView=b;
		if (b) {
			firePropertyChanged(HIDING_CHILDREN_PROPERTY,Boolean.FALSE,Boolean.TRUE);
		} else {
			firePropertyChanged(HIDING_CHILDREN_PROPERTY,Boolean.TRUE,Boolean.FALSE);
		}

		return true;
	}
	
	
	
	/**
	 * Sets the name attribute of this object.
	 * 
	 * @param s the name to set.
	 */
	public boolean setName(String s) {
		attributes.setName(s);
		return true;
	}
	
	private void setParent(DocumentNode node) {
		// If the node had a parent, that parent's remove calls back into this method with null.
		// The nested call clears the parent and releases the document before the new ones are set.
		// The subtree always ends in the new parent's document, or in no document when node is
		// null.
		if (parent==node) return;
		// We must clear the parent before we get our document from the new parent.
		if (parent!=null) {
			parent.remove(this);
		}

		parent=node;
		if (parent!=null) {
			setDocument(parent.getDocument());
		} else {
			setDocument(null);
		}
	}
	
	
	/**
	 * Stores an arbitrary object with this node under the USER_OBJECT key.
	 * @param object any data object that you wish to keep with this node.
	 */
	public void setUserObject(Object object) {
		attributes.setValue(USER_OBJECT,object);
	}

	/**
	 * Sorts the specified items so they are in the correct position order.
	 * @param children
	 * @return the objects in positional order.
	 */
	public DocumentNode[] sortChildren(DocumentNode[] children) {
		// Null entries fail the instanceof test and are dropped, so the result can be shorter than
		// the argument.
		int ctr=0;
		for (int i=0;i<children.length;i++) {
			if (children[i] instanceof DocumentNode) {
				ctr++;
			}
		}
		
		DocumentNode[] t=new DocumentNode[ctr];
		ctr=0;
		for (int i=0;i<children.length;i++) {
			if (children[i] instanceof DocumentNode) {
				t[ctr++]=children[i];
			}
		}
		
		Arrays.sort(t,new Comparator(){
		    public int compare(Object obj1,Object obj2){
			    int[] i1=((DocumentNode)obj1).getTreePosition();
				int[] i2=((DocumentNode)obj2).getTreePosition();
				
				// Positions are compared entry by entry, and at the first difference the smaller
				// index comes first. A position that is a prefix of the other, that is an
				// ancestor, sorts before it. Example: [1] before [1,0] before [1,2] before [2].
				int t=i1.length>i2.length?i1.length:i2.length;
				for (int i=0;i<t;i++) {
					if (i>=i1.length) {
						return -1;
					}
					if (i>=i2.length) {
						return 1;
					}
					int x=i1[i]-i2[i];
					if (x!=0) {
						return x;
					}
				}
				return 0;
			}
		});
		return t;
	}
	
	/**
	 * A function for when we want to stop using our ListDataEvents.
	 */
	protected void suspendListDataEvents() {
		// The list can hold the same thread more than once, so each suspend needs its own resume.
		reservedThreads.add(Thread.currentThread());
	}
	
	/**
	 * This method loops on the move down operation until an entire set
	 * of items are all moved to the back.
	 *
	 * @param obj the array of objects to move to the back.  They do not have to be sorted.
	 * @return true to tell you if something was actually moved.
	 */
	public boolean toBack(DocumentNode[] obj,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean outermost=false;

		Object[] n=isolateSortedChildren(obj);

		if (n.length!=obj.length) {
			throw(new IllegalArgumentException("At least one of the " +
					"objects provided was not an element of this list."));
		}
		
		if (!reservedThreads.contains(key)) {
			reservedThreads.add(key);
			outermost=true;
		}
		boolean changeOccurred=false;
		// The selected children are taken from last to first, and each one moves all the way to
		// index 0. The selection therefore ends at the start in its old order. Example: with
		// [A,B,C,D] and B,D selected, D gives [D,A,B,C] and then B gives [B,D,A,C].
		for (int i=n.length-1;i>=0;i--) {
			boolean b=true;
			while(b) {
				b=moveDown((DocumentNode)n[i],model);
				if (b) {
					changeOccurred=true;
				}
			}
		}
		
		if (outermost) {
			reservedThreads.remove(key);
			if (changeOccurred) {
				// index1 is the child count, one past the last child.
				listDataListener.contentsChanged(
				new ListDataEvent(
						this,
						ListDataEvent.CONTENTS_CHANGED,
						0,
						getChildCount()
				)
				);
			}
		}

		return changeOccurred;
	}
	


	/**
	 * The key of the "locked" attribute.
	 */
	public static final String LOCKED_KEY="locked";

	/**
	 * This method loops on the move up operation until an entire set
	 * of items are all moved to the front.
	 *
	 * @param obj the array of objects to move to the front.  They do not have to be sorted.
	 * @return true to tell you if something was actually moved.
	 */
	public boolean toFront(DocumentNode[] obj,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean outermost=false;
		
		Object[] n=isolateSortedChildren(obj);

		if (n.length!=obj.length) {
			throw(new IllegalArgumentException("At least one of the objects provided was not an element of this list."));
		}
		
		if (!reservedThreads.contains(key)) {
			reservedThreads.add(key);
			outermost=true;
		}
		boolean changeOccurred=false;
		// The selected children are taken from first to last, and each one moves all the way to
		// the end. The selection therefore ends last in its old order. Example: with [A,B,C,D] and
		// A,C selected, A gives [B,C,D,A] and then C gives [B,D,A,C].
		for (int i=0;i<n.length;i++) {
			boolean b=true;
			while(b) {
				b=moveUp((DocumentNode)n[i],model);
				if (b) {
					changeOccurred=true;
				}
			}
		}

		if (outermost) {
			reservedThreads.remove(key);
			if (changeOccurred) {
				listDataListener.contentsChanged(
				new ListDataEvent(
						this,
						ListDataEvent.CONTENTS_CHANGED,
						0,
						getChildCount()
				)
				);
			}
		}

		return changeOccurred;
	}

	
        
	/**
	 * ToIndex moves the children of this object to a specific location
	 * in the list of children.
	 * @pre all of the entries exist.
	 * @param obj the list of objects to move into the sequence.
	 * @param index the position to move the objects to.
	 */
	public boolean toIndex(DocumentNode[] obj,int index,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean outermost=false;

		DocumentNode[] n=isolateSortedChildren(obj);

		if (n.length!=obj.length) {
			throw(new IllegalArgumentException("At least one of the objects provided was not an element of this list."));
		}
		
		boolean changeOccurred=false;
		
		int i=getIndex(n[0]);
		// Nothing moves when the sorted children already sit one after another from index onwards.
		// Example: index 2 with the children at 2 and 3.
		boolean noChange=(i==index);
		for (int j=1;j<n.length&&noChange;j++) {
			if (getIndex(n[j])!=i+j)
				noChange=false;
		}
		if (!reservedThreads.contains(key)) {
			reservedThreads.add(key);
			outermost=true;
		}
		
		if (!noChange) {
			changeOccurred=true;			
			// first remove it from the tree
		    TreePosition.removeNodeFromParent(model,n);
		    
			// then add it back to the tree in the correct location
			TreePosition p=TreePosition.forChildIndex(this,index);
			p.insertNode(n,model,false);
		}

		if (outermost) {
			reservedThreads.remove(key);
			if (changeOccurred) {
				listDataListener.contentsChanged(
				new ListDataEvent(
						this,
						ListDataEvent.CONTENTS_CHANGED,
						0,
						getChildCount()
				)
				);
			}
		}
		
		return changeOccurred;
	}

	/**
	 * Converts this object to a string.
	 * 
	 * @return the name of the object, or its id if it has no name.
	 */
	public String toString()
	{
		Object obj=attributes.getValue(NAME_KEY);
		 if (obj==null) {
		 	// The id field is used directly, so no id is generated; a node without one shows -1.
		 	return String.valueOf(id);
		 }
		return obj.toString();
	}

	/**
	 * Marks this node as needed again, so that released cached sub-objects
	 * can be readied for reuse.  This is passed on to all children.
	 */
	public void uncache() {
		for (int i=0;i<getChildCount();i++) {
			DocumentNode n=getChildAt(i);
			if (n instanceof DocumentNode) {
				n.uncache();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.t4l.i18n.Localizable#updateLocale(java.util.Locale)
	 */
	public void updateLocale(Locale l) {
	    for (int i=0;i<getChildCount();i++) {
	        // Every child must be a VisualComponent, and any other child fails the cast.
	        VisualComponent c=(VisualComponent)getChildAt(i);
	        c.updateLocale(l);
	    }
	}

	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		// The order written here must match readObjectData.
		out.writeFloat(version);
		attributes.writeObjectData(out);
		
		int childrenCount=getChildCount();
		out.writeInt(childrenCount);
		
		for (int i=0;i<childrenCount;i++) {
			out.writeObject(getChildAt(i));
		}
	}

	/**
	 * This method retrieves the transient value, that does not
	 * mark the current document as dirty.  This field is also not
	 * persisted on a document save.
	 * @param key the key.
	 * @return value the transient value.
	 * @see DocumentAttributes#getTransientValue
	 */
	public Object getTransientValue(String key) {
		return attributes.getTransientValue(key);
	}
	    
    
	/**
	 * Returns the transient values of this node.
	 * @see DocumentAttributes#getTransientValues
	 */
	public Map getTransientValues() {
		return attributes.getTransientValues();
	}
	
	public long getUniqueID() {
		return attributes.getUniqueID();
	}
	
	/**
	 * This method allows a locking subclass to override whether or not
	 * it can be locked.
	 */
	public boolean isLockable() {
		return true;
	}
	
	public boolean isLocked() {
		// A missing value means unlocked. A stored value that isn't a Boolean fails the cast.
		Boolean b=(Boolean)getValue(LOCKED_KEY);
		if (b==null) {
			return false;
		} else {
			return b.booleanValue();
		}
	}
	
	public void setLocked(boolean locked) {
		// The call is ignored, with no result, for a node that isn't lockable.
		if (!isLockable()) return;
		setValue(LOCKED_KEY,new Boolean(locked));
	}
	
	/**
	 * This method gets a value out of the attributes list or returns null if there isn't one.
	 * @param key the key of the value.
	 */
	public Object getValue(String key) {
		return getValue(key,null,false);
	}
	
	/**
	 * This method gets a value out of the attributes list or returns null if there isn't one.
	 * @param consultDocument whether the document is asked first.
	 */
	protected final Object getValue(String key,boolean consultDocument) {
		return getValue(key,null,consultDocument);
	}
	
	/**
	 * This method gets a value out of the document (if asked to) or the attributes list,
	 * or the default object specified if neither has a value for this key.
	 * 
	 * @param defaultValue the object to return if the value isn't found.
	 */
	protected Object getValue(String key,Object defaultValue,boolean consultDocument) {
		Object val=null;
		
		// Only check the document if the document is non-null
		if (consultDocument && document!=null) {
			val=document.getValue(key);
		}
		
		if (val==null) {
			val=attributes.getValue(key);
		}
		
		if (val==null) {
			val=defaultValue;
		}
		return val;
	}
	
	/**
	 * This method gets a float value or the default value if there is no number stored.
	 * @param key the key of the field to get.
	 * @param defaultValue the value to return if there is no valid existing value.
	 */
	protected float getFloatValue(String key,float defaultValue,boolean consultDocument) {
		Object val=getValue(key,null,consultDocument);
		// A missing value or a value of any other type gives the default.
		if (val instanceof Number) {
			return ((Number)val).floatValue();
		} else {
			return defaultValue;
		}
	}

	/**
	 * This method gets a boolean value or the default value if there is no boolean stored.
	 * @param key the key of the field to get.
	 * @param defaultValue the value to return if there is no valid existing value.
	 */
	protected boolean getBooleanValue(String key,boolean defaultValue,boolean consultDocument) {
		Object val=getValue(key,null,consultDocument);
		if (val instanceof Boolean) {
			return ((Boolean)val).booleanValue();
		} else {
			return defaultValue;
		}
	}
	
	
	
	
	/**
	 * This method sets a non-saved value for a node.  This might be useful for stuff that needs to be remembered
	 * while the program is running, but not saved.
	 * @see DocumentAttributes#setTransientValue(String,Object)
	 */
	public boolean setTransientValue(String key,Object value) {
		return setTransientValue(key,value,false);
	}
	
	/**
	 * This method sets a non-saved field.  Normally, no fields can be set on
	 * a node that isLocked; with ignoreLockedState the locked state is ignored.
	 *
	 * @see DocumentAttributes#setTransientValue(String,Object)
	 */
	public boolean setTransientValue(String key,Object value,boolean ignoreLockedState) {
		// A locked node refuses the change unless ignoreLockedState is set.
		if (!ignoreLockedState && isLocked()) {
			return false;
		}
		return attributes.setTransientValue(key,value);
	}
	
	
	/**
	 * This method sets a number of transient values on an object.
	 */
	public void setTransientValues(Map map) {
		attributes.setTransientValues(map);
	}
	
	/**
	 * This method sets a value in the attributes of this node.
	 * 
	 * @param key the key to change.
	 * @param obj the new value.
	 * @see DocumentAttributes#setValue(String,Object)
	 */
	public boolean setValue(String key,Object obj) {
	    return attributes.setValue(key,obj);
	}

}
