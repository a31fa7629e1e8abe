package com.t4l.tree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.apache.commons.collections.Predicate;

@SuppressWarnings({"rawtypes", "deprecation", "unchecked"})
public class DocumentNodeUtils {

    private static final Random random = new Random();

	/**
	 * Converts a collection of document nodes to a <code>DocumentNode[]</code> array.
	 * Use {@link #toDocumentNodeArray(java.util.Collection, Class)} to get an array of a more
	 * specific component type.
	 * @param c collection of <code>DocumentNode</code> instances to convert.
	 * @return array of <code>DocumentNode</code> instances.
	 */
	public static DocumentNode[] toDocumentNodeArray(Collection c)
	{
		return toDocumentNodeArray(c, DocumentNode.class);
	}

	/**
	 * Converts a collection of document nodes to an array with the given component type.
	 *
	 * @param c - collection of <code>DocumentNode</code> instances to convert.
	 * @param realType - component type of the returned array; must be <code>DocumentNode</code> or a subtype.
	 * @return array of <code>DocumentNode</code> instances.
	 */
	public static DocumentNode[] toDocumentNodeArray(Collection c, Class realType)
	{
		// This check runs before any allocation, so an unrelated type fails here instead of at the
		// DocumentNode[] cast below.
		if (!(DocumentNode.class.isAssignableFrom(realType))) {
			throw new IllegalArgumentException("Cannot call toDocumentNodeArray with type: " + realType);
		}
		// A null collection gives an empty array of realType, never null.
		if (c == null) {
			return (DocumentNode[]) Array.newInstance(realType, 0);
		}
		// The array is sized to the collection, so toArray fills it and returns it; an element
		// that realType cannot hold raises ArrayStoreException.
		return (DocumentNode[]) c.toArray((Object[]) Array.newInstance(realType, c.size()));
	}

	/**
	 * Generates a new random ID. The randomly-generated ID is not -1 and does
	 * not exist in either <CODE>extraInvalidIDs</CODE> or <CODE>parent</CODE>.
	 * @param parent the owner document
	 * @param extraInvalidIDs an optional set of further IDs that must not be used
	 * @return the new ID
	 */
	static long generateUniqueID(DomDocument parent, Set extraInvalidIDs)
	{
		long newID = -1;
		// Draws again until the ID is not -1, not in extraInvalidIDs and not already in parent;
		// either argument may be null to skip that check.
		do {
			newID = random.nextLong();
		} while (newID == -1 || (extraInvalidIDs != null && extraInvalidIDs.contains(new Long(newID))) || (parent != null && parent.containsDocumentNodeWithID(newID)));
		return newID;
	}
	public static void guaranteeUniqueID(final DocumentNode child, final DomDocument doc) {
		guaranteeUniqueID(child, doc, null, null);
	}
	// Walks child and its whole subtree. IDs in preValidatedIDs are kept without asking doc, and
	// IDs in preInvalidatedIDs are always treated as taken. An ID that is kept is added to
	// preInvalidatedIDs so later nodes in the same batch cannot keep it too.
	static void guaranteeUniqueID(final DocumentNode child, final DomDocument doc, final Set preValidatedIDs, final Set preInvalidatedIDs) {
		child.accept(new DocumentNodeInterface.Visitor() {
			private boolean isIDUnique(Long id) {
				if (preInvalidatedIDs != null && preInvalidatedIDs.contains(id)) return false;
				else if (preValidatedIDs != null && preValidatedIDs.contains(id)) return true;
				else if (doc.containsDocumentNodeWithID(id.longValue())) return false;
				else return true;
			}

			public boolean visit(DocumentNode n) {
				if (!isIDUnique(new Long(n.getID()))) {
					DocumentNode oldNode = doc.getObjectID(n.getID());
					// The ID only collides with itself when doc already maps it to this very node,
					// so it is kept.
					if (oldNode == n) {
						// don't do anything
					} else {
						n.setID(generateUniqueID(doc, preInvalidatedIDs));
					}
				} else {
					if (preInvalidatedIDs != null)
						preInvalidatedIDs.add(new Long(n.getID()));
				}
				// Always returns true so no node of the subtree is skipped.
				return true;
			}
		});
	}

	static void guaranteeUniqueIDs(Collection c, DomDocument doc) {
		guaranteeUniqueIDs(c, doc, null);
	}
	static void guaranteeUniqueIDs(Collection c, DomDocument doc, Set preValidatedIDs) {
		// One set is shared across the whole collection, so nodes in different subtrees of the
		// batch cannot end up keeping the same ID.
		Set extraInvalidIDs = new HashSet();
		Iterator i = c.iterator();
		while (i.hasNext())
			guaranteeUniqueID((DocumentNode) i.next(), doc, preValidatedIDs, extraInvalidIDs);
	}

	/**
	 * Helper method that returns the document node for the associated tree view.
	 *
	 * @param node the TreeNode, which must be a <code>TreeNodeView</code> instance or <code>null</code>.
	 * @return the document node embedded in <code>node</code>, or <code>null</code> if <code>node</code> is <code>null</code>.
	 * @throws RuntimeException if node is <b>not</b> a <code>TreeNodeView</code> instance.
	 */
	public static DocumentNode getDocumentNodeFor(TreeNode node) {
		if (node instanceof DocumentNode.TreeNodeView) {
			return ((DocumentNode.TreeNodeView)node).getDocumentNode();
		}
		else if (node == null) return null;
		else throw new RuntimeException("Invalid call to getDocumentNodeFor for non-DocumentNode.TreeNodeView");
	}

	// orders {position, node} pairs by tree position; a longer position sorts before its prefix.
	static Comparator comparator = new Comparator() {
		public int compare(Object first, Object second) {
			int[] p1 = (int[])((Object[]) first)[0];
			int[] p2 = (int[])((Object[]) second)[0];
			int l = p1.length;
			if (p2.length < l) l = p2.length;

			int i;

			for(i=0; i<l; i++) {
				if (p1[i] < p2[i]) return -1;
				if (p1[i] > p2[i]) return 1;
			}
			// When one position is a prefix of the other, the longer sorts first, so {0,1,3} comes
			// before {0,1}, while {0,2} comes before {1}.
			if (p2.length < p1.length) return -1;
			if (p2.length > p1.length) return 1;
			return 0;
		}
	};

	public   static DocumentNode[] filterRootObjects(DocumentNode[] originals) {
		// LinkedHashSet keeps the input order and drops duplicate nodes.
		Set toReturn= new LinkedHashSet();
		toReturn.addAll( Arrays.asList(originals));

			// remove all items that have an ancestor in the set.
		Iterator iter= Arrays.asList( originals).iterator();
		while (iter.hasNext()) {
			DocumentNode n= (DocumentNode)iter.next();
			// Every ancestor is checked, not only the parent, so the result does not depend on the
			// order in which nodes are removed.
			for( DocumentNode parent= n.getParent(); parent != null; parent= parent.getParent()) {
				if (toReturn.contains( parent)) {
					toReturn.remove( n);
					break;
				}
			}
		}

		return (DocumentNode[]) toReturn.toArray( new DocumentNode[ toReturn.size()]);
	}

	public static DocumentNode[] getParents(DocumentNode[] nodes) {
		// Null nodes and nodes without a parent are only reported. Shared parents appear once, in
		// order of first appearance.
		Set v= new LinkedHashSet();
		for (int i= 0; i < nodes.length; i++) {
			if (nodes[i] == null) {
				System.out.println("null node");
			} else if (nodes[i].getParent() == null) {
				System.out.println("null parent");
			} else {
				v.add(nodes[ i].getParent());
			}
		}
		return toDocumentNodeArray( v);
	}


	// Two passes are used: the first counts the DocumentNode entries whose parent chain reaches
	// their document's root, so the result array can be sized exactly. Every DocumentNode entry
	// must have a non-null document.
	public static DocumentNode[] isolateChildrenInDocument(Object[] objects)  {
		if (objects == null)
			return new DocumentNode[0];
		// only return instances of DocumentNode that are a child of the root DocumentNode tree.
        int ctr= 0;
		for(int i=0; i<objects.length; i++)  {

			if (objects[i] instanceof DocumentNode) {

                DocumentNode t= (DocumentNode)objects[i];
                DocumentNode docRoot= t.getDocument().getRoot();
				boolean hit= (docRoot == t);
				for( ; (t != null) && !hit; t= t.getParent(), hit= (docRoot == t)) {
				}
				if (hit)
					ctr++;
			}
		}
		// This only prints whether anything was dropped; the result is the same either way.
		if (ctr < objects.length) {
			System.out.println("isolateChildrenInDocument?!");
		} else
			System.out.println("isolateChildren ok");
		// isolate the objects now.
		com.t4l.tree.DocumentNode[] hits = new com.t4l.tree.DocumentNode[ ctr];
		ctr= 0;
		for(int i=0; i<objects.length; i++)  {

			if (objects[i] instanceof DocumentNode) {

				DocumentNode t= (DocumentNode)objects[i];
				DocumentNode docRoot= t.getDocument().getRoot();
				boolean hit= (docRoot == t);
				for( ; (t != null) && !hit; t= t.getParent(), hit= (docRoot == t)) {
				}
				if (hit)
					hits[ ctr++]= (com.t4l.tree.DocumentNode)objects[i];
			}
		}
		return hits;
	}

	public static DocumentNode[] isolateDocumentNodes(Object[] objects)  {
        int ctr= 0;
		for(int i=0; i<objects.length; i++)
			if ((objects[i] instanceof DocumentNode)) {
                ctr++;
			}
        com.t4l.tree.DocumentNode[] t= new com.t4l.tree.DocumentNode[ ctr];
		// The count runs first, so an array holding any non-DocumentNode entry throws before
		// anything is copied; a null array throws on its length.
		if (ctr < objects.length)
			throw new RuntimeException("isolateDocumentNodes");
		System.out.println("idn ok");
        ctr= 0;
		for(int i=0; i<objects.length; i++)
			if (objects[i] instanceof DocumentNode) {
                t[ ctr++]= (com.t4l.tree.DocumentNode)objects[i];
			}
        return t;
	}

	// Orders nodes by tree position. Every element must be non-null and have a document.
	public static DocumentNode[] sort(DocumentNode[] obj) {
		DocumentNode root= null;
		boolean multipleRoots= false;
		int nodeCount= 0;
		for( int i=0; i<obj.length; i++) {
			nodeCount++;
			DocumentNode r= obj[i].getDocument().getRoot();
			if (root == null) {
				root= r;
			}
			else if (root != r) {
				if (root != r && r != null)
					multipleRoots= true;
			}
		}
		if (nodeCount == 0)
			return obj; // empty input
		if (root == null)
			return obj; // no document has a root
		if (!multipleRoots) {
			Object[][] list= new Object[ nodeCount][];
			int[][] positions= new int[ nodeCount][];
			nodeCount= 0;
			for(int i=0; i<obj.length; i++) {
				// Each position is computed once per node, not on every comparison during the
				// sort.
				positions[ nodeCount]= obj[i].getTreePosition();
				list[ nodeCount]= new Object[] {positions[ nodeCount], obj[i]};
				nodeCount++;
			}
			Arrays.sort(list, comparator);
			DocumentNode[] array = new DocumentNode[list.length];
			for(int i=0; i<list.length; i++) {
				array[i]= (DocumentNode)list[i][1];
			}
			return array;
		}
		else {
			// group the nodes by document root, sort each group and concatenate the results.
			Object nullKey= "null key";
			Hashtable table = new Hashtable();
			for(int i=0; i<obj.length; i++) {
				if (obj[i] instanceof DocumentNode) {
					DocumentNode n= obj[i];
					root= n.getDocument().getRoot();
					Object rootKey= (root != null) ? (Object) root : nullKey;

					Vector v= (Vector) table.get( rootKey);
					if (v == null) {
						v= new Vector();
						table.put(rootKey, v);
					}
					v.add( obj[ i]);
		 		}
		 		else {
					Vector v= (Vector) table.get( nullKey);
					if (v == null) {
						v= new Vector();
						table.put(nullKey, v);
					}
					v.add( obj[ i]);
		 		}
	 		}
	 		Enumeration e= table.keys();
	 		int size= 0;
	 		while (e.hasMoreElements()) {
	 			Object key= e.nextElement();
	 			Vector v= (Vector)table.get( key);
				DocumentNode[] array= sort( (DocumentNode[]) v.toArray( new DocumentNode[ v.size()]));
	 			size+= array.length;
	 			table.put( key, array);
	 		}
	 		DocumentNode[] array= new DocumentNode[ size];
	 		e= table.keys();
	 		size= 0;
	 		while (e.hasMoreElements()) {
	 			Object key= e.nextElement();
	 			DocumentNode[] t= (DocumentNode[]) table.get( key);
				System.arraycopy( t, 0, array, size, t.length);
	 			size+= t.length;
	 		}
	 		return array;
		}
	}
	// The constructor is protected: the class is used through its static methods but can still be
	// subclassed.
	protected DocumentNodeUtils() {}

    public static DocumentNode.TreeNodeView[] getTreeNodeArrayForDocumentNodeArray(DocumentNode[] documentNodeArray) {
        DocumentNode.TreeNodeView[] treeNodeArray= new DocumentNode.TreeNodeView[ documentNodeArray.length];
        for( int i=0; i < documentNodeArray.length; i++)
            { treeNodeArray[ i]= documentNodeArray[ i].getTreeNodeView(); }
        return treeNodeArray;
    }

    public static DocumentNode[] getDocumentNodeArrayForTreeNodeArray(TreeNode[] treeNodeArray) {
        DocumentNode[] documentNodeArray= new DocumentNode[ treeNodeArray.length];
        for( int i=0; i < treeNodeArray.length; i++) {
            // Only TreeNodeView wrappers can be mapped back; any other TreeNode throws.
            if (!(treeNodeArray[i] instanceof DocumentNode.TreeNodeView))
                throw new IllegalArgumentException( "TreePosition cannot accept generic TreeNode instances");
    		documentNodeArray[ i]= ((DocumentNode.TreeNodeView)treeNodeArray[i]).getDocumentNode();
        }
        return documentNodeArray;
    }

	// A null array or null type returns null. Entries that are not instances of type are dropped.
	public static DocumentNode[] isolateInstancesOf(DocumentNode[] nodes, Class type) {
		if (nodes == null || type == null) {
			return null;
		}
		List	instances = new ArrayList();

		for (int i = 0; i < nodes.length; i++) {
			if (type.isInstance(nodes[i])) {
				instances.add(nodes[ i]);
			}
		}
		// When type is a DocumentNode subtype, the array's component type is type, so callers may
		// cast to that array type. Otherwise a plain DocumentNode[] is returned, because an array
		// of an unrelated type could not be cast.
		if (DocumentNode.class.isAssignableFrom(type)) {
			return (DocumentNode[]) instances.toArray((DocumentNode[]) Array.newInstance(type, instances.size()));
		}
		else {
			return (DocumentNode[]) instances.toArray(new DocumentNode[instances.size()]);
		}
	}

	// True only for direct children of parent. Non-DocumentNode objects and null give false.
	public static class IsChildOfPredicate implements Predicate {
		private final DocumentNode parent;
		public IsChildOfPredicate(DocumentNode parent) {
			this.parent = parent;
		}
		public boolean evaluate(Object object) {
			if (!(object instanceof DocumentNode) || parent.getIndex((DocumentNode)object) == -1) {
				return false;
			}
			else {
				return true;
			}
		}
	}
	/**
	 * Converts a DocumentNode array of type <code>DocumentNode[]</code> into an array of any component type.
	 *
	 * @param array the nodes to copy
	 * @param s the component type of the returned array
	 * @return a new array of type <code>s</code> holding the nodes
	 */
	public static Object[] convertArrayTo(DocumentNode[] array, Class s) {
		// Throws ArrayStoreException when s cannot hold the nodes.
		return Arrays.asList(array).toArray((Object[]) Array.newInstance(s, array.length));
	}
	public static Set getAllIDs(Collection nodes) {
		return getAllIDs(nodes, true);
	}
	// With recursive set, IDs of whole subtrees are collected, one level of recursion per tree
	// level. Repeated IDs appear once.
	public static Set getAllIDs(Collection nodes, boolean recursive) {
		Iterator iter = nodes.iterator();
		Set ids = new HashSet();
		while (iter.hasNext()) {
			DocumentNode node = (DocumentNode)iter.next();
			ids.add(new Long(node.getID()));
			if (recursive) {
				ids.addAll(getAllIDs(Arrays.asList(node.getChildArray()), recursive));
			}
		}

		return ids;
	}
}
