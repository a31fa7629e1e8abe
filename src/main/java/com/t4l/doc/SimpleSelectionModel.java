package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The SimpleSelectionModel implements the SelectionModel using
  * a Vector.  When new objects are added to the selection, the "leading
  * selection" is moved to the last item in the array.  <br><br>
  * <h5> The <i>leading selection</i> </h5>
  *    As objects are manipulated within the selection, the leading
  *    selection will be moved also.  For example, a call to addObjects() will
  *    set the leading selection to be the last object added.  Each of the
  *    (three) methods that can alter the selection take this into account
  *    and will move the leading selection as needed.  The leading selection
  *    can also be changed directly; see the
  *    {@link #setLeadingSelection} method for this.
  */
public class SimpleSelectionModel extends SelectionModel
{
   /**
    * All three listener lists and the selection itself are guarded by the monitor of this Vector,
    * so every synchronized block below locks on it.
    */
   Vector changeListeners;
   Vector preChangeListeners;
   Vector selection = new Vector();

   /** Attach a listener for ChangeEvents. */
   @Override
public void addChangeListener( ChangeListener listener )
   {
      synchronized( selection )
      {
         if( changeListeners == null )
            changeListeners = new Vector();

         if( !changeListeners.contains( listener ))
            changeListeners.add( listener );
      }
   }

   /** Attach a listener that is notified before a final selection change.
     */
   @Override
public void addPreChangeListener( ChangeListener listener )
   {
      synchronized( selection )
      {
         if( preChangeListeners == null )
            preChangeListeners = new Vector();

         if( !preChangeListeners.contains( listener ))
            preChangeListeners.add( listener );
      }
   }

   /** Returns the size of the selection, same as if the object
     * was an instance of Vector.
     */
   @Override
public int getSelectionSize()
   {  return selection.size();   }

   /** Returns if the selection contains all of the objects asked for.
   */
   @Override
public boolean contains( DocumentNode []nodes )
   {
      synchronized( selection )
      {
         Object current;
         // Membership is tested by identity (==), not equals(). An empty nodes array returns true.
         main_loop:
            for( int j = 0 ; j < nodes.length ; j++ )
            {
               boolean hit = false;
               for( int i = 0 ; i < selection.size() ; i++ )
               {
                  current = selection.get(i);
                  if( current == (nodes[j]))
                  {  hit = true;  }
               }
               if( hit )
                  continue main_loop;
               else
                  return false;
            }

         return true;
      }
   }

   /** Removes a listener for ChangeEvents. */
   @Override
public void removeChangeListener( ChangeListener listener )
   {
      synchronized( selection )
      {
         if( changeListeners == null )
            return;
         changeListeners.remove( listener );
      }
   }

   /** Removes a listener that is notified before a final selection change.
     */
   @Override
public void removePreChangeListener( ChangeListener listener )
   {
      synchronized( selection )
      {
         if( preChangeListeners == null )
            return;
         preChangeListeners.remove( listener );
      }
   }

   /** Used by firePreChangeListeners() to call each listener.
     */
   Runnable firePreListenersRunnable = new Runnable()
      {
         @Override
public void run()
         {
            // Each listener gets its own ChangeEvent. A listener that throws is only logged, so
            // the listeners after it are still notified.
            for( int i = 0 ; i < preChangeListeners.size() ; i++ )
            {
               try
               {  ((ChangeListener) preChangeListeners.get( i )).stateChanged( new ChangeEvent( SimpleSelectionModel.this ));  }
               catch( Throwable e )
               {  e.printStackTrace();   }
            }
         }
      };

   /** Used by fireChangeListeners() to call each listener.
     */
   Runnable fireListenersRunnable = new Runnable()
      {
         @Override
public void run()
         {
            for( int i = 0 ; i < changeListeners.size() ; i++ )
            {
               try
               {  ((ChangeListener) changeListeners.get( i )).stateChanged( new ChangeEvent( SimpleSelectionModel.this ));  }
               catch( Throwable e )
               {  e.printStackTrace();   }
            }
         }
      };

   /** Whether or not to fire the ChangeEvents to listeners in the AWT event dispatch thread.
     */
   protected boolean invokeInEventThread = true;

   /** Calls the stateChanged() method on every ChangeListener, passing a new
     * ChangeEvent with the source object being this instance.
     */
   protected void fireChangeListeners()
   {
      synchronized( selection )
      {
         if( changeListeners == null )
            return;

         // The call stays inside the selection lock either way. When invokeInEventThread is false,
         // listeners run synchronously while the lock is held.
         if( invokeInEventThread )
            MiscAWT.runInEventDispatchThread( true, false, fireListenersRunnable );
         else
            fireListenersRunnable.run(); // It will execute in this thread.
      }
   }

   /** Calls the stateChanged() method on every pre-change listener, passing a new
     * ChangeEvent with the source object being this instance.
     */
   protected void firePreChangeListeners()
   {
      synchronized( selection )
      {
         if( preChangeListeners == null )
            return;

         if( invokeInEventThread )
            MiscAWT.runInEventDispatchThread( true, false, firePreListenersRunnable );
         else
            firePreListenersRunnable.run(); // It will execute in this thread.
      }
   }

   transient DocumentNode leadingSelection = null;
   /** Returns the object that is focused in the selection. If the selection
     * is empty this will return null.
     * @return The currently selected object.
     */
   @Override
public DocumentNode getLeadingSelection()
   {
      synchronized( selection )
      {  return leadingSelection;   }
   }

   /* Turn on to print individual "calls" to the model, for debugging purposes.
    */
   public static boolean debug = false;

   /** Set the current object that is the object <b>in</b> the
     * selection that has the focus.  If the object is not part of the
     * selection, the selection is set to contain only this object.
     * @param node The object that has the focus.
     * @return true if the leading selection changed.
     */
   @Override
public boolean setLeadingSelection( DocumentNode node )
   {
      // The pre-change listeners are fired before leadingSelection is assigned, so they still see
      // the old leading node.
      synchronized( selection )
      {
         // A node outside the selection replaces the whole selection. This path always returns
         // true.
         if( !selection.contains( node ))
         {
            if( debug )
               System.err.println( "Asked to setLeadingSelection, but the object wasn't part of the selection, so I deferred to setSelection().  obj=" + node );

            setSelection( new DocumentNode[]{node} );
            return true;
         }

         if( debug )
            System.err.println( "setLeadingSelection( " + node + " )" );

         boolean change = leadingSelection != node;
         if( change )
            firePreChangeListeners();

         leadingSelection = node;

         if( change )
         {
            // The leaf cache is cleared only when the leading node actually changed.
            LEAF_OBJECTS_CACHE = null;
            fireChangeListeners();
         }
         return change;
      }
   }

   /** This method allocates an extra array!  You've been warned ;-)
     */
   private DocumentNode []removeDuplicates( DocumentNode []array )
   {
      int ctr = 0;
      for( int i = 0 ; i < array.length ; i++ )
      {
         if( array[i] == null )
            continue;
         ctr++;
         for( int j = i+1 ; j < array.length ; j++ )
         {
            if( array[i] == array[j] )
               array[j] = null;
         }
      }
      // If every entry is null, the same array is returned with its nulls still in it.
      if( ctr == 0 )
         return array; // Every element is null.

      DocumentNode []toReturn = new DocumentNode[ ctr ];
      ctr = 0;
      for( int i = 0 ; i < array.length ; i++ )
      {
         if( array[i] == null )
            continue;
         toReturn[ ctr++ ] = array[i];
      }

      // Each distinct stack trace is printed once. listedTraces is static and keeps every distinct
      // trace for the life of the class.
      if( Debugger.isDebugging() )
      {
         String s = ErrorManager.getStackTrace();
         System.err.println( "An array was passed to the SimpleSelectionModel that contained duplicate items." );
         if( listedTraces.contains( s ))
            System.err.println( "The stack trace has already been printed." );
         else
         {
            listedTraces.add( s );
            System.err.println( s );
         }
      }

      return toReturn;

   }
   static Vector listedTraces = new Vector();

   /** Sets the selection to contain only the specified objects.
     */
   @Override
public boolean setSelection( DocumentNode []nodes )
   {
      // Strip duplicate entries before comparing with the current selection.
      for( int i = 0 ; nodes != null && i < nodes.length ; i++ )
      {
         for( int j = i+1 ; j < nodes.length ; j++ )
         {
            if( nodes[i] == nodes[j] )
            {
               // After the first duplicate is found, the whole array is deduplicated once and both
               // loops end.
               nodes = removeDuplicates( nodes );
               j = nodes.length;
               i = nodes.length;
            }
         }
      }

      if( debug )
         System.err.println( "setSelection( " + toString(nodes) + " )" );

      if( nodes == null )
         nodes = new DocumentNode[0];

      synchronized( selection )
      {
         Object []oldSelection = getSelection();
         Object current;
         boolean selectionChanged = false;

         // Count the old objects that stay selected; only the ones that are
         //  dropped from the selection remain in oldSelection.
         int ctr = 0;
         for( int i = 0 ; i < oldSelection.length ; i++ )
         {
            current = oldSelection[i];
            boolean hit = false;
            for( int j = 0 ; j < nodes.length ; j++ )
            {
               if( nodes[j] == current )
               {
                  hit = true;
               }
            }

            if( hit )
            {
               ctr++;
               oldSelection[i] = null;
            }
         }

         // Because nodes is duplicate-free here, equal counts and equal lengths mean the same set
         // of objects. For example, old [A,B] and new [B,A] gives ctr 2, so nothing changes and
         // the old order is kept. Old [A,B] and new [A] gives lengths 2 and 1, so it changes.
         if(( ctr != nodes.length ) || ( oldSelection.length != nodes.length ))
            selectionChanged = true;

         if( selectionChanged )
         {
            // Only objects dropped from the selection are deselected. Kept objects were set to
            // null in oldSelection above. This happens before the pre-change listeners are fired.
            for( int j = 0 ; j < oldSelection.length ; j++ )
            {
               if( oldSelection[j] instanceof Selectable )
               {
                  ((Selectable) oldSelection[j]).setSelected( false );
               }
            }
         }

         if( !selectionChanged )
            return selectionChanged;

         firePreChangeListeners();

         LEAF_OBJECTS_CACHE = null;
         selection.clear();
         boolean foundLead = false;

         for( int i = 0 ; i < nodes.length ; i++ )
         {
            if( nodes[i] == leadingSelection )
               foundLead = true;
            selection.add( nodes[i] );
            if( nodes[i] instanceof Selectable )
               ((Selectable) nodes[i]).setSelected( true );
         }

         // The leading node is kept if it is still selected. Otherwise it becomes the last new
         // node, or null for an empty selection.
         if( !foundLead )
         {
            if( nodes.length > 0 )
               leadingSelection = nodes[ nodes.length-1 ];
            else
               leadingSelection = null;
         }

         fireChangeListeners();

         return selectionChanged;
      }
   }

   /** Returns an array of <i>all</i> objects in the selection. */
   @Override
public DocumentNode[] getSelection()
   {
      synchronized( selection )
      {  return (DocumentNode[]) selection.toArray( new DocumentNode[ selection.size() ]);  }
   }

   private Vector tempV = new Vector();  // For use by methods in this class.

   DocumentNode []LEAF_OBJECTS_CACHE;

   /** Convenience method of setSelection() that only adds the objects to the
     * selection.  Does not unselect any objects in the current selection.
     */
   @Override
public void addObjects( DocumentNode []nodes )
   {
      if( debug )
         System.err.println( "addObjects( " + toString(nodes) + " )" );

      synchronized( selection )
      {
         // The cache is cleared even when nothing new is added.
         LEAF_OBJECTS_CACHE = null;
         DocumentNode newLeading = null;

         // tempV is a shared scratch Vector. It may only be used while holding the selection lock.
         tempV.clear();
         for( int i = 0 ; i < nodes.length ; i++ )
         {
            boolean hit = false;
            for( int j = 0 ; j < selection.size() ; j++ )
            {
               // The check is by identity against the current selection and the objects already collected.
               if( selection.get(j) == (nodes[i]))
               {
                  hit = true;
               }
            }
            for( int j = 0 ; j < tempV.size() ; j++ )
            {
               if( tempV.get(j) == nodes[i] )
                  hit = true;
            }
            if( !hit )
               tempV.add( nodes[i] );
         }
         // First we collect the objects that aren't already in the
         //  selection.  Next, we add them en masse with no checking; this is
         //  done because we already ensured that they will be unique.

         if( tempV.size() > 0 )
            firePreChangeListeners();

         selection.addAll( tempV );
         for( int i = 0 ; i < tempV.size() ; i++ )
         {
            DocumentNode node = (DocumentNode) tempV.get(i);
            if( node instanceof Selectable )
               node.setSelected( true );

            newLeading = node;
         }
         if( newLeading != null )
            leadingSelection = newLeading;
         // If no new objects were added, newLeading is null and the leading
         //  selection is left unchanged.  Otherwise it is pointing to the
         //  last object we added.

         if( tempV.size() > 0 )
            fireChangeListeners();
      }
   }

   /** Returns the selected DocumentNodes with every selected node that is an
     * ancestor of another selected node left out.  For example, if you choose
     * 3 objects, and two of the objects happen to be children of the third
     * object, this method would return the 2 child objects.
     */
   @Override
public DocumentNode[] getLeafObjects()
   {
      // The cached array is returned directly, so every caller shares the same instance until the
      // selection changes.
      if( LEAF_OBJECTS_CACHE != null )
         return LEAF_OBJECTS_CACHE;

      Object []items = getSelection();

      // Each pair is compared once (j < i). The ancestor in a pair is set to null, so a nulled
      // slot fails instanceof and is skipped in later passes.
      for( int i = 0 ; i < items.length ; i++ )
      {
         if( items[i] instanceof DocumentNode )
            for( int j = 0 ; j < i ; j++ )
            {
               if( !(items[j] instanceof DocumentNode))
                  continue;

               DocumentNode a = (DocumentNode) items[i];
               DocumentNode b = (DocumentNode) items[j];
               if(( a == null ) || ( b == null ))
                  continue;

               if( a.isDescendantOf( b ))  // b is bigger
                  items[j] = null;
               else if( b.isDescendantOf( a ))  // a is bigger
                  items[i] = null;
            }
      }

      // Now, copy the remaining DocumentNodes into an array with no empty
      //  slots in it.

      int ctr = 0;
      for( int i = 0 ; i < items.length ; i++ )
      {
         if( items[i] instanceof DocumentNode )
            ctr++;
      }

      DocumentNode []leaves = new DocumentNode[ ctr ];
      ctr = 0;
      for( int i = 0 ; i < items.length ; i++ )
      {
         if( items[i] instanceof DocumentNode )
            leaves[ctr++] = (DocumentNode) items[i];
      }

      LEAF_OBJECTS_CACHE = leaves; // So we don't have to re-create this array unnecessarily if the selection doesn't change!

      return LEAF_OBJECTS_CACHE;
   }

   /** Remove objects from the selection.
     */
   @Override
public void removeObjects( DocumentNode []objects )
   {
      if( debug )
         System.err.println( "removeObjects( " + toString(objects) + " )" );

      synchronized( selection )
      {
         LEAF_OBJECTS_CACHE = null;
         boolean fireListeners = false;
         boolean removedLeading = false;

         for( int i = 0 ; i < objects.length ; i++ )
         {
            // Listeners are fired only if at least one of the objects is currently selected.
            if( selection.contains((Object) objects[i] ))
            {  fireListeners = true;   break;   }
         }
         if( fireListeners )
            firePreChangeListeners();

         for( int i = 0 ; i < objects.length ; i++ )
         {
            // Vector.remove(Object) removes only the first element equal to the argument.
            selection.remove((Object) objects[i] );

            if(( leadingSelection != null ) && ( objects[i] == leadingSelection ))
               removedLeading = true;
            // setSelected(false) is called even on objects that were not selected.
            if( objects[i] instanceof Selectable )
               ((Selectable) objects[i] ).setSelected( false );
         }
         if( removedLeading )
         {
            // A removed leading node is replaced by the last remaining selected node, or by null.
            int size = selection.size();
            if( size > 0 )
               leadingSelection = (DocumentNode) selection.get( size - 1 );
            else
               leadingSelection = null;
         }
         if( fireListeners )
            fireChangeListeners();
      }
   }

   private static String toString( Object []items )
   {
      if( items == null ) return "null";
      if( items.length == 0 ) return "[ ]";
      if( items.length == 1 ) return "[ " + items[0] + " ]";
      String s = "[ " + items[0];
      for( int i = 1 ; i < items.length ; i++ )
         s += ", " + items[i];
      s += " ]";

      return s;
   }

} // class
