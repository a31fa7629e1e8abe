/*
 * Replaces a set of visual members that share a parent with one new VisualShape. doWork saves each
 * member in a ChildData and removes it. It then builds an even-odd path from every VisualShape and
 * from the direct VisualShape children of every VisualGroup. The new shape takes stroke and fill
 * from the first member that has each and goes where the members were, and it becomes the
 * selection. undoWork removes that shape and reinserts the saved members as the selection from
 * before the action.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
  Combines the paths of multiple shapes in to a single shape,
  including paths from any VisualShapes and VisualGroups found
  in the list of selected items.
 */
public class CombineShapesAction
   extends Action
{
   VisualCanvas oldParent;
   VisualCanvas newParent;
   VisualCanvas parent;
   ImageFilter filter;
   ChildData[] originals;

   public CombineShapesAction( DocumentEditor docEditor, Object[] members )
      throws LockedException
   {
      // Drops anything that is not a VisualMember first; if nothing remains, the array constructor
      // throws IllegalArgumentException.
      this( docEditor, isolateVisualMembers( members ) );
   }
   
   public CombineShapesAction(DocumentEditor docEditor, VisualMember member)
      throws LockedException
   {
      this(docEditor, new VisualMember[]
           {member});
   }

   public CombineShapesAction( DocumentEditor docEditor, VisualMember[] members )
      throws LockedException
   {
      super( docEditor, (DocumentNode[])members);
      
      if( members.length == 0 )
      {
         throw new IllegalArgumentException( "Illegal attempt to flattern zero members." );
      }
   }
   
   public void setImageFilter( ImageFilter filter )
   {
      this.filter = filter;
   }
   
   
   /**
    * Uses two passes: it counts the matches, then fills an array of exactly that size in the
    * original order. For [shape, text, group] where text is not a VisualMember, the result is
    * [shape, group].
    */
   public static VisualMember[] isolateVisualMembers( Object[] array )
   {
      int ctr = 0;
      for( int i = 0; i < array.length; i++ )
      {
         if( array[i] instanceof VisualMember )
         {
            ctr++;
         }
      }
      VisualMember[] result = new VisualMember[ctr];

      ctr = 0;
      for( int i = 0; i < array.length; i++ )
      {
         if( array[i] instanceof VisualMember )
         {
            result[ctr++] = (VisualMember)array[i];
         }
      }
   
      return result;
   }

   public boolean concatenateAfter(Action earlierAction)
   {
      return false;
   }

   /**
    * Stays -1 until the first doWork, then holds the new shape's ID; each redo requests that ID
    * again so the rebuilt shape keeps it.
    */
   long newGuyID = -1;

   protected void doWork()
      throws Exception
   {
      DocumentNode[] changed = getChangedObjects();

      // Add all of the previous children data objects...
      originals = new ChildData[ changed.length ];
      for( int i = 0; i < changed.length; i++ )
      {
         if( changed[i] == null )
         {
            throw new NullPointerException( "There was no object" );
         }
         // Each member must have a parent, and the first member's parent is taken as the parent of
         // all of them.
         if( ((VisualMember)changed[i]).getParent() == null )
         {
            throw new NullPointerException( "There was no parent" );
         }
         originals[i] = new ChildData( ((VisualMember)changed[i]));
      }
      
      VisualComponent parent = (VisualComponent)((VisualMember)changed[0]).getParent();

      //ensure that the list remains in order
      changed = parent.sortChildren( changed );
      
      //get the position of the lowest
      DocumentNode[] own = parent.isolateSortedChildren( changed );
      // Index for the new shape once the members are gone: the last sorted member's index minus
      // the number of members before it. For members at 2, 5 and 7 this is 7 - 2 = 5, the slot the
      // topmost member moves to after the two below it are removed.
      int highestIndex = parent.getIndex( own[own.length-1] )-(own.length-1);

      // Remove all of the components in the original
      // since we hope to import them back in if there
      // is any reason why we would have to perform an undo.
      for( int i = originals.length-1; i >= 0; i-- )
      {
         originals[i].remove();
      }
      
      // Create a new general path with every visual shape
      // and every shape of every VisualGroup...
      GeneralPath path = new GeneralPath( GeneralPath.WIND_EVEN_ODD );
      // Outlines are appended unconnected in sorted order; a group nested inside a group adds
      // nothing.
      for( int i = 0; i < changed.length; i++ )
      {
         if( changed[i] instanceof VisualShape )
         {
            appendVisualShape(path, (VisualShape)changed[i]);
         }
         else if( changed[i] instanceof VisualGroup )
         {
            DocumentNode[] children = ((VisualGroup)changed[i]).getChildArray();
            for( int j = 0; j < children.length; j++ )
            {
               if( children[j] instanceof VisualShape )
               {
                  appendVisualShape( path, (VisualShape)children[j]);
               }
            }
         }
      }
      
      VisualShape newShape = new VisualShape( path, false );
      
      // figure out the stroke and fill
      boolean strokeset = false;
      boolean fillset = false;
      // If no member is HasStroke or Fillable, the new shape keeps its own default stroke or fill.
      for (int i = 0; i < changed.length; i++)
      {
         if( !strokeset )
         {
            if( changed[i] instanceof HasStroke )
            {
               newShape.setStroke( ((HasStroke)changed[i]).getStroke() );
               strokeset = true;
            }
         }
         if( !fillset )
         {
            if( changed[i] instanceof Fillable )
            {
               newShape.setFill( ((Fillable)changed[i]).getFill() );
               fillset = true;
            }
         }
      }

      if( parent instanceof VisualCanvas )
      {
         ((VisualCanvas)parent).insert( newShape, highestIndex, false );
      }
      else
      {
         parent.insert( newShape, highestIndex );
      }

      if( newGuyID == -1 )
      {
         newGuyID = newShape.getID();
      }
      else
      {
         newShape.requestID( newGuyID );
      }
      
      setSelectionAfterAction( new DocumentNode[]{newShape} );
   }

   private void appendVisualShape(GeneralPath path, VisualShape shape)
   {
      Shape outline = shape.getOutline(false); 
      path.append( outline, false );
   }

   protected void undoWork()
      throws Exception
   {
      DocumentNode[] theGroup = getSelectionAfterAction();  // the combined shape created by doWork
      
      // The combined shape is removed through its canvas rather than through the parent it was
      // inserted into.
      VisualCanvas canvas = ((VisualMember)theGroup[0]).getCanvas();
      canvas.remove( (VisualMember)theGroup[0] );

      // Reinsert them and store the reinserted values in the selection list.
      DocumentNode[] newSelection = new DocumentNode[originals.length];
      for( int i = 0; i < originals.length; i++ )
      {
         DocumentNode reinserted = originals[i].reinsert();
         newSelection[i] = reinserted;
      }

      setSelectionBeforeAction( newSelection );
      // Cleared so that the next doWork builds a fresh ChildData list.
      originals = null;
   }

}
