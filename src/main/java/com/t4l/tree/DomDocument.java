/*
 * Tracks the nodes of one document tree: a map from each node's ID to the node serves quick ID
 * lookups, while the root anchors tree walks, child-index paths and key-value storage. Apart from
 * the root, which the constructor registers, nodes enter and leave the map only through
 * acquireDocumentNode and releaseDocumentNode. ID lookups trust the map only when the mapped node
 * still reports this document; otherwise they search the tree from the root.
 */
package com.t4l.tree;

import com.t4l.error.ErrorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomDocument implements Document {
	/**
	 * Keyed by Long IDs with at most one node per ID, so a second node carrying a taken ID is
	 * never recorded here.
	 */
	Map allElements= new HashMap();

	private DocumentNode root= null;

	public DomDocument(DocumentNode r) {
		root= r;
		// The root is dereferenced here, so r must not be null.
		allElements.put( new Long( r.getID()), r);
	}

	public DocumentNode getObjectID(long id) {
		return getObjectID(id, true);
	}
    boolean containsDocumentNode(DocumentNode n) {
    	return containsDocumentNodeWithID(n.getID());
    }
	boolean containsDocumentNodeWithID(long id) {
		return allElements.containsKey( new Long( id));
	}
	/**
	 * Returns false and keeps the existing entry when the ID is already mapped, even if it is
	 * mapped to a different node.
	 */
	boolean acquireDocumentNode(DocumentNode n) {
		if (!allElements.containsKey( new Long( n.getID()))) {
			allElements.put( new Long( n.getID()), n);
			return true;
		}
		return false;
	}
	boolean releaseDocumentNode(DocumentNode n) {
		if (allElements.containsKey( new Long( n.getID()))) {
			allElements.remove( new Long( n.getID()));
			return true;
		}
		return false;
	}
	private List collectObjectsByID(final long id, final boolean collectAll, final  boolean correctStrays ) {
		final List foundNodes = new ArrayList();
		// With collectAll false and a mapped node that belongs to this document, the answer comes
		// from the map with no tree walk.
		if (!collectAll && allElements.containsKey(new Long(id))) {
			DocumentNode node = (DocumentNode)allElements.get(new Long(id));
			if (node.getDocument() == this) {
				foundNodes.add(node);
				return foundNodes;
			}
		}
		DocumentNodeInterface.Visitor finder= new DocumentNodeInterface.Visitor() {
				public boolean visit(DocumentNode n) {
					if (n.getID() == id) {
						foundNodes.add( n);
					}
					// With correctStrays set, any visited node whose document is not this one is
					// logged and moved into this document.
					if (correctStrays && n.getDocument() != DomDocument.this) {
						System.out.println("DomDocument.collectObjectsByID found invalid document tree");
						System.out.println( DomDocument.this);
						System.out.println( n.getClass() +" "+ n);
						if (n.getParent() != null)
							System.out.println( n.getParent().getClass() +" "+ n.getParent());
						else
							System.out.println("no parent");
	                    System.out.println( "---"+ ErrorManager.getStackTrace());
	                    n.setDocument( DomDocument.this);
					}
					// The visitor answers false only once a match exists and neither collectAll
					// nor correctStrays is set.
					if (collectAll || foundNodes.size() == 0 || correctStrays)
						return true;
					return false;
				}
			};
		if (getRoot() != null) {
			getRoot().accept(finder);
		}
		return foundNodes;
	}

	/**
	 * Returns the first match in walk order, or null when no node carries the ID.
	 */
	public DocumentNode getObjectID(long id, boolean correctStrays) {
		List nodes = collectObjectsByID(id, false, correctStrays);
		if (nodes.size() == 0) {
			return null;
		}
		else {
			return (DocumentNode)nodes.get(0);
		}
	}

	public DocumentNode getObjectAtPosition(int[] positions) {
		DocumentNode current = getRoot();
		String history = "";

		// A failing step is logged and skipped, so the remaining indices apply to the last node
		// reached; an empty array yields the root.
		for( int i=0; i<positions.length; i++) {
			try {
				current = current.getChildAt(positions[i]);
				history += " child "+ positions[i] +"->";
			} catch (RuntimeException e) {

				String s = "";
				for( int j=0; j<positions.length; j++)
					s += "[ "+ positions[j] +" ]";
				System.err.println("position: "+ s);
				System.err.println("history: "+ history);
				if (current == null)
					System.err.println("t = null");
				else {
					System.err.println("t.getClass().getName() = "+ current.getClass().getName());
				}
				System.err.println("Document.getClass().getName() = "+ this.getClass().getName());
			}
		}
		return current;
	}
	public DocumentNode getRoot() {
		return root;
	}
	/**
	 * All four value accessors delegate to the root's attributes.
	 */
	public Object getTransientValue(String key) {
		return root.attributes.getTransientValue(key);
	}
	public boolean setTransientValue(String key, Object value) {
		return root.attributes.setTransientValue(key, value);
	}
	public Object getValue(String key) {
		return root.attributes.getValue(key);
	}
	public boolean setValue(String key, Object value) {
		return root.attributes.setValue(key, value);
	}
}
