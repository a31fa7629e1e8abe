/*
 * An undoable general edit that keeps whole-object snapshots of the changed nodes. The constructor
 * writes a before snapshot of each Serializable root node with writeObject, keyed by node ID. The
 * first doWork writes the after snapshot, so it belongs after the edit has been made. Later redo
 * and undo calls read a snapshot back as a File and assign it to the node, which must be
 * Assignable.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

public class ChangeObjectsAction
   extends Action
{
   /**
    * Maps a Long node ID to the snapshot File written for that node; after stays null until the
    * first doWork.
    */
   Hashtable before = new Hashtable();
   Hashtable after;

   public ChangeObjectsAction( DocumentEditor d )
   throws LockedException
   {
      this( d, d.getSelectionModel().getSelection() );
   }
   
   public ChangeObjectsAction( DocumentEditor d, DocumentNode[] t )
      throws LockedException
   {
      super(d, isolate(t) );
      
      DocumentNode[] changed = getChangedObjects();

      for (int i = 0; i < changed.length; i++)
      {
         DocumentNode node = changed[i];
         before.put( new Long( node.getID() ), writeObject( node ) );
      }
   }

   public static DocumentNode[] isolate(DocumentNode[] objects)
   {
      DocumentNode[] nodes = objects;

      // Find all objects that are instanceof Serializable
      objects = DocumentNodeUtils.isolateInstancesOf( nodes, Serializable.class);

      // Reduce that list to its root objects
      objects = DocumentNodeUtils.filterRootObjects( objects );

      return objects;
   }
   

   /**
    * Never merges, so each change stays a separate undo step.
    */
   protected boolean concatenateAfter( Action earlierAction )
   {
      return false;
   }

   protected void doWork()
      throws Exception
   {
      DocumentNode[] changed = getChangedObjects();

      // The first run only captures the current state and does not change the nodes.
      if (after == null)
      {
         after = new Hashtable();
         for (int i = 0; i < changed.length; i++)
         {
            DocumentNode node = changed[i];
            after.put( new Long( node.getID() ), writeObject( node ) );
         }
      }
      else
      {
         for (int i = 0; i < changed.length; i++)
         {
            DocumentNode node = changed[i];
            File file = (File) after.get(new Long(node.getID()));
            ((Assignable) node).assign( readObject( file ) );
         }
      }
   }

   protected void undoWork()
      throws Exception
   {
      DocumentNode[] changed = getChangedObjects();

      {
         for (int i = 0; i < changed.length; i++)
         {
            DocumentNode node = changed[i];
            File file = (File) before.get(new Long(node.getID()));
            ((Assignable) node).assign( readObject( file ) );
         }
      }

   }
}
