/*
 * An undoable change to whether shapes are closed, acting only on VisualShape nodes that have
 * exactly one path. On its first run doWork records each such shape's prior closed flag, then sets
 * path 0 to closedState. undoWork puts the recorded flags back, so it needs a prior doWork.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

public class CloseShapeAction extends Action
{
   boolean closedState;
   /**
    * Indexed in the same order as getChangedObjects(); entries for skipped nodes stay false and
    * are never read.
    */
   boolean[] prevStates;
   
   public CloseShapeAction( DocumentEditor docEditor, boolean closedState )
   throws LockedException
   {
      this( docEditor, docEditor.getSelectionModel().getSelection(), closedState );
   }
   
   public CloseShapeAction( DocumentEditor docEditor, VisualShape shape, boolean closedState )
      throws LockedException
   {
      this(docEditor, new DocumentNode[]
           {shape}, closedState);
   }

   protected CloseShapeAction( DocumentEditor docEditor, DocumentNode[] nodes, boolean closedState )
      throws LockedException
   {
      super(docEditor, nodes);
      this.closedState = closedState;
   }

   public boolean concatenateAfter(Action earlierAction)
   {
      return false;
   }

   public void doWork()
   {
      Object[] changed = getChangedObjects();
      
      // Recorded only once, so a redo keeps the state from before the first run.
      if (prevStates == null)
      {
         prevStates = new boolean[changed.length];
         for (int i = 0; i < changed.length; i++)
         {
            if( changed[i] instanceof VisualShape && ((VisualShape)changed[i]).getPathCount() == 1 )
            {
               prevStates[i] = ((VisualShape)changed[i]).isPathClosed( 0 );
            }
         }
      }

      for (int i = 0; i < changed.length; i++)
      {
         if( changed[i] instanceof VisualShape && ((VisualShape)changed[i]).getPathCount() == 1 )
         {
            ((VisualShape)changed[i]).setPathClosed( 0, closedState );
         }
      }
   }

   public void undoWork()
   {
      if( prevStates == null )
      {
         throw new NullPointerException( "Illegal call to undo before do was called." );
      }
      
      Object[] changed = getChangedObjects();
      
      for (int i = 0; i < changed.length; i++)
      {
         if( changed[i] instanceof VisualShape && ((VisualShape)changed[i]).getPathCount() == 1 )
         {
            ((VisualShape)changed[i]).setPathClosed( 0, prevStates[i] );
         }
      }
   }
}
