/*
 * An undoable edit of grid settings on one or more canvases: visibility, print state, color, size
 * or snap alignment. Each constructor fixes the kind of change in type and stores the one new
 * value that kind needs. On its first run only, doWork saves each canvas's prior setting into
 * originals, keyed by canvas ID, then applies the new value. undoWork walks originals and writes
 * the saved values back, so it needs a prior doWork or a merge that supplied originals.
 * Consecutive edits of the same type with an equal eventKey merge and share the earliest saved
 * state.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChangeGridAction extends Action
{
   /**
    * Values for type; the boolean constructors accept only STATE, PRINTSTATE and AUTOALIGN, while
    * COLOR and SIZE are set by the color and size constructors.
    */
   public static final int TYPE_CHANGE_STATE = 0;
   public static final int TYPE_CHANGE_COLOR = 1;
   public static final int TYPE_CHANGE_SIZE = 2;
   public static final int TYPE_CHANGE_PRINTSTATE = 3;
   public static final int TYPE_CHANGE_AUTOALIGN = 4;

   int type;

   /**
    * Merge key: null turns merging off in concatenateAfter, otherwise same-type actions with equal
    * keys merge.
    */
   Object eventKey;
   /**
    * Maps a Long canvas ID to that canvas's prior setting, whose class depends on type: Color,
    * MeasuredDimension2D, Integer bit flags or Boolean. Null until the first doWork or a merge.
    */
   Hashtable originals;

   Color newColor;
   boolean newBoolean;
   MeasuredDimension2D newGridSize;
   DocumentEditor docEditor;

   /**
    * Wraps the single canvas in a one-element array and delegates to the array form.
    */
   public ChangeGridAction(DocumentEditor docEditor, VisualCanvas vm, int type, boolean newState)
      throws LockedException
   {
      this(docEditor, new VisualCanvas[]
         {vm}, type, newState);
   }

   public ChangeGridAction(DocumentEditor docEditor, VisualCanvas[] canvases, int type, boolean newState)
      throws LockedException
   {
      super(docEditor, canvases);

      // Rejects COLOR and SIZE here, because those kinds need a value other than a boolean.
      if( (type != TYPE_CHANGE_PRINTSTATE) && (type != TYPE_CHANGE_STATE) && (type != TYPE_CHANGE_AUTOALIGN) )
      {
         throw new IllegalArgumentException("The type should be either TYPE_CHANGE_PRINTSTATE or TYPE_CHANGE_STATE");
      }

      this.type = type;
      this.docEditor = docEditor;
      newBoolean = newState;
   }

   public ChangeGridAction(DocumentEditor docEditor, VisualCanvas vm, Color newColor, Object eventKey)
      throws LockedException
   {
      this(docEditor, new VisualCanvas[]
         {vm}, newColor, eventKey);
   }

   public ChangeGridAction(DocumentEditor docEditor, VisualCanvas[] canvases, Color newColor, Object eventKey)
      throws LockedException
   {
      super(docEditor, canvases);
      type = TYPE_CHANGE_COLOR;
      this.docEditor = docEditor;
      this.eventKey = eventKey;
      this.newColor = newColor;
   }

   public ChangeGridAction(DocumentEditor docEditor, VisualCanvas vm, MeasuredDimension2D newSize, Object eventKey)
      throws LockedException
   {
      this(docEditor, new VisualCanvas[]
         {vm}, newSize, eventKey);
   }

   public ChangeGridAction(DocumentEditor docEditor, VisualCanvas[] canvases, MeasuredDimension2D newSize, Object eventKey)
      throws LockedException
   {
      super(docEditor, canvases);
      type = TYPE_CHANGE_SIZE;
      this.docEditor = docEditor;
      this.eventKey = eventKey;
      // Holds newSize.clone() rather than the caller's reference; a null newSize throws here.
      this.newGridSize = (MeasuredDimension2D) newSize.clone();
   }

   /**
    * Merges only when both actions have a non-null eventKey, the same type and equal keys, and the
    * earlier action must be a ChangeGridAction or the cast throws. On a merge this action takes
    * over the earlier originals. For example, three color edits to red, green and blue under one
    * key undo in one step to the color from before red.
    */
   public boolean concatenateAfter(Action earlierAction)
   {
      ChangeGridAction other = (ChangeGridAction) earlierAction;
      if( (other.eventKey == null) || (eventKey == null) )
      {
         return false;
      }

      if( type != other.type )
      {
         return false;
      }

      if( !other.eventKey.equals(eventKey) )
      {
         return false;
      }

      originals = other.originals;

      return true;

   }

   public void doWork()
   {
      Object[] changed = getChangedObjects();

      if( type == TYPE_CHANGE_COLOR )
      {
         // The snapshot is taken only once, so a redo after an undo, or a merged action, keeps the
         // earliest state.
         if( originals == null )
         {
            originals = new Hashtable();
            for( int i = 0; i < changed.length; i++ )
            {
               VisualCanvas canvas = (VisualCanvas) changed[i];
               Color color = canvas.getGridColor();
               // A canvas whose grid color is null gets no entry, so undo does not touch its
               // color.
               if( color != null )
               {
                  originals.put(new Long(canvas.getID()), color);
               }
            }
         }
         for( int i = 0; i < changed.length; i++ )
         {
            VisualCanvas canvas = (VisualCanvas) changed[i];
            canvas.setGridColor(newColor);
         }
      }
      else if( type == TYPE_CHANGE_SIZE )
      {
         if( originals == null )
         {
            originals = new Hashtable();
            for( int i = 0; i < changed.length; i++ )
            {
               VisualCanvas canvas = (VisualCanvas) changed[i];
               MeasuredDimension2D size = canvas.getGridSize();
               if( size != null )
               {
                  originals.put(new Long(canvas.getID()), size);
               }
            }
         }
         for( int i = 0; i < changed.length; i++ )
         {
            VisualCanvas canvas = (VisualCanvas) changed[i];
            canvas.setGridSize(newGridSize);
            // Also passes the new size and the canvas resolution to the guides, keeping the guide
            // grid in step with the canvas grid size.
            canvas.getGuides().setGrid(newGridSize, canvas.getResolution());
         }
      }
      else if( type == TYPE_CHANGE_STATE )
      {
         if( originals == null )
         {
            originals = new Hashtable();
            for( int i = 0; i < changed.length; i++ )
            {
               VisualCanvas canvas = (VisualCanvas) changed[i];
               boolean showGrid = canvas.isGridVisible();
               boolean printGrid = canvas.isGridPermanent();
               // Packs both flags into one Integer: bit 1 is visible and bit 2 is printed. A
               // visible, printed grid is stored as 3, and a printed but hidden one as 2.
               int val = 0;
               if( showGrid ) val = 1;
               if( printGrid ) val += 2;

               originals.put(new Long(canvas.getID()), new Integer(val));
            }
         }
         for( int i = 0; i < changed.length; i++ )
         {
            VisualCanvas canvas = (VisualCanvas) changed[i];
            // Only visibility is changed, but both flags recorded above are restored on undo.
            canvas.setGridVisible(newBoolean);
         }
      }
      else if( type == TYPE_CHANGE_AUTOALIGN )
      {
         if( originals == null )
         {
            originals = new Hashtable();
            for( int i = 0; i < changed.length; i++ )
            {
               VisualCanvas canvas = (VisualCanvas) changed[i];
               // Records whether the guides currently have a grid; undo later passes this flag to
               // setGridSnapOn.
               if( canvas.getGuides().getGrid() != null )
               {
                  originals.put(new Long(canvas.getID()), Boolean.TRUE);
               }
               else
               {
                  originals.put(new Long(canvas.getID()), Boolean.FALSE);
               }
            }
         }
         for( int i = 0; i < changed.length; i++ )
         {
            VisualCanvas canvas = (VisualCanvas) changed[i];
            // Rebuilds the guide grid from the canvas's current grid size and resolution before
            // switching snapping on or off.
            canvas.getGuides().setGrid( canvas.getGridSize(), canvas.getResolution() );
            canvas.getGuides().setGridSnapOn( newBoolean );
         }
      }
      else if( type == TYPE_CHANGE_PRINTSTATE )
      {
         if( originals == null )
         {
            originals = new Hashtable();
            for( int i = 0; i < changed.length; i++ )
            {
               VisualCanvas canvas = (VisualCanvas) changed[i];
               boolean showGrid = canvas.isGridVisible();
               boolean printGrid = canvas.isGridPermanent();
               int val = 0;
               if( showGrid ) val = 1;
               if( printGrid ) val += 2;

               originals.put(new Long(canvas.getID()), new Integer(val));
            }
         }
         for( int i = 0; i < changed.length; i++ )
         {
            VisualCanvas canvas = (VisualCanvas) changed[i];
            // Changing the print state also forces the grid visible, whatever newBoolean is; undo
            // restores both bits.
            canvas.setGridVisible( true );
            canvas.setGridPermanent(newBoolean);
         }
      }

   }

   public void undoWork()
   {
      Object[] changed = getChangedObjects();
      // Reads originals directly, so an undo before any doWork or merge throws
      // NullPointerException.
      Enumeration keys = originals.keys();

      if( type == TYPE_CHANGE_COLOR )
      {
         while (keys.hasMoreElements())
         {
            Long key = (Long) keys.nextElement();
            // Finds each canvas by its saved ID through the document of the first changed canvas.
            // If that lookup gives null and exactly one canvas was changed, that canvas is used
            // instead.
            VisualCanvas canvas = (VisualCanvas) ((VisualCanvas) changed[0]).getDocument().getObjectID(key.longValue());
            if( (canvas == null) && (changed.length == 1) )
            {
               canvas = (VisualCanvas) changed[0];
            }
            canvas.setGridColor( (Color) originals.get(key));
         }
      }
      // This is a plain if rather than else-if, but the type tests exclude each other, so at most
      // one branch runs.
      if( type == TYPE_CHANGE_AUTOALIGN )
      {
         while (keys.hasMoreElements())
         {
            Long key = (Long) keys.nextElement();
            VisualCanvas canvas = (VisualCanvas) ((VisualCanvas) changed[0]).getDocument().getObjectID(key.longValue());
            if( (canvas == null) && (changed.length == 1) )
            {
               canvas = (VisualCanvas) changed[0];
            }
            boolean snapOn = ((Boolean) originals.get(key)).booleanValue();
            canvas.getGuides().setGrid( canvas.getGridSize(), canvas.getResolution() );
            canvas.getGuides().setGridSnapOn( snapOn );
         }
      }
      else if( type == TYPE_CHANGE_SIZE )
      {
         while (keys.hasMoreElements())
         {
            Long key = (Long) keys.nextElement();
            VisualCanvas canvas = (VisualCanvas) ((VisualCanvas) changed[0]).getDocument().getObjectID(key.longValue());
            if( (canvas == null) && (changed.length == 1) )
            {
               canvas = (VisualCanvas) changed[0];
            }
            MeasuredDimension2D size = (MeasuredDimension2D) originals.get(key);
            canvas.setGridSize(size);
            canvas.getGuides().setGrid(size, canvas.getResolution());
         }
      }
      else if( (type == TYPE_CHANGE_STATE) || (type == TYPE_CHANGE_PRINTSTATE) )
      {
         while (keys.hasMoreElements())
         {
            Long key = (Long) keys.nextElement();
            VisualCanvas canvas = (VisualCanvas) ((VisualCanvas) changed[0]).getDocument().getObjectID(key.longValue());
            if( (canvas == null) && (changed.length == 1) )
            {
               canvas = (VisualCanvas) changed[0];
            }
            
            int val = ((Integer) originals.get(key)).intValue();
            
            // Decodes the flags. For 3, 3&1 is 1 and 3&2 is 2, so the grid becomes visible and
            // permanent; for 2 it becomes hidden but permanent.
            canvas.setGridVisible( (val&1) > 0 );
            canvas.setGridPermanent( (val&2) > 0 );
         }
      }
   }
}
