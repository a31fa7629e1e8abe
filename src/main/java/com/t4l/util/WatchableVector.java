package com.t4l.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A watchable vector provides the events notifcation to list data listeners.
 *
 * It will do the correct notification when the operation successfully takes
 * place so one listener can call to another who then calls the first, and the
 * originating event will be successful with "add" statements resulting from the
 * second event.
 */
public class WatchableVector extends Vector implements ListModel {
  /**
   * Holds each thread that is inside a mutating call. Only the call that adds the thread (the
   * outermost one) fires events, so nested calls such as the clear and addAll inside replaceAll
   * are reported as one event instead of several.
   */
  protected Vector reservations = new Vector();
  private TableModel model;
  /**
   * This is created on first registration. Both listener vectors stay null until then, which the
   * fire and remove paths check for.
   */
  private Vector listeners;
  private Vector tableListeners;

  public WatchableVector() {
  }

  public void addListDataListener(ListDataListener l) {
    if (listeners == null) listeners = new Vector();
    listeners.add(l);
  }

  public void removeListDataListener(ListDataListener l) {
    if (listeners == null) { return; }
    listeners.remove(l);
  }

  public void addTableModelListener(TableModelListener l) {
    if (tableListeners == null) tableListeners = new Vector();
    tableListeners.add(l);
  }

  public void removeTableModelListener(TableModelListener l) {
    if (tableListeners == null) { return; }
    tableListeners.remove(l);
  }

  public Object getElementAt(int i) {
    return get(i);
  }

  public int getSize() {
    return size();
  }

  /**
   * the event type should be one of: <ul><li>ListDataEvent.CONTENTS_CHANGED
   * <li>ListDataEvent.INTERVAL_ADDED <li>ListDataEvent.INTERVAL_REMOVED </ul>
   *
   * @param eventType one of the static final ListDataEvent types repesenting the
   * event which take place
   * @param start the first index effected by the change
   * @param end the last index effected by the change
   */
  public void fireListeners(int eventType, int start, int end) {
    //report to the list data listeners
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        ListDataListener l = (ListDataListener) listeners.get(i);
        ListDataEvent e = new ListDataEvent(this, eventType, start, end);
        // Each listener gets its own event object. Throwables are caught per listener so that one
        // failing listener does not stop delivery to the rest.
        try {
          if (eventType == ListDataEvent.CONTENTS_CHANGED) {
            l.contentsChanged(e); //try the standard notification
          }
          else if (eventType == ListDataEvent.INTERVAL_ADDED) {
            l.intervalAdded(e);
          }
          else if (eventType == ListDataEvent.INTERVAL_REMOVED) {
            l.intervalRemoved(e);
          }
        }
        catch (Throwable t) {
          // A listener that changes this list from inside its callback can recurse back here. The
          // extra line names the listener class and the callback so that such a loop can be
          // traced.
          if (t instanceof StackOverflowError) {
            if (eventType == ListDataEvent.CONTENTS_CHANGED) {
              System.err.println( "The following StackOverflowError was triggered "
                                + "when notifying " + l.getClass().getName() +
                  " (contentsChanged)"
              );
            }
            else if (eventType == ListDataEvent.INTERVAL_ADDED) {
              System.err.println( "The following StackOverflowError was triggered "
                                + "when notifying " + l.getClass().getName() +
                  " (intervalAdded)"
              );
            }
            else if (eventType == ListDataEvent.INTERVAL_REMOVED) {
              System.err.println( "The following StackOverflowError was triggered "
                                + "when notifying " + l.getClass().getName() +
                  " (intervalRemoved)"
              );
            }
          }
          t.printStackTrace();
        }
      }
    }
    //report to the table model listeners
    if (tableListeners != null) {
      for (int i = 0; i < tableListeners.size(); i++) {
        TableModelListener l = (TableModelListener) tableListeners.get(i);
        try {
          TableModelEvent tme;
          // Table events name the model set by setTableModel, which is null until that call.
          // CONTENTS_CHANGED becomes an update of rows start to end over all columns. Any other
          // event type returns from the whole method, so the remaining table listeners are not
          // told either.
          if (eventType == ListDataEvent.CONTENTS_CHANGED) {
            tme = new TableModelEvent(model, start, end);
          }
          else if (eventType == ListDataEvent.INTERVAL_ADDED) {
            tme = new TableModelEvent(model, start, end, TableModelEvent.
                ALL_COLUMNS, TableModelEvent.INSERT);
          }
          else if (eventType == ListDataEvent.INTERVAL_REMOVED) {
            tme = new TableModelEvent(model, start, end, TableModelEvent.
                ALL_COLUMNS, TableModelEvent.DELETE);
          }
          else { return; }
          l.tableChanged(tme);
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }

  public void add(int index, Object element) {
    // The thread is marked before the change and released in finally, so a throwing call does not
    // leave it marked and silence every later event on this thread.
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    try {
      super.add(index, element);
    }
    finally {
      if (outerMost) {
        // Firing before the reservation is released means a listener that changes this list on the
        // same thread during this callback fires no events of its own.
        fireListeners(ListDataEvent.INTERVAL_ADDED, index, index);
        reservations.remove(thread);
      }
    }
  }

  public boolean add(Object o) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    boolean b = false;
    try {
      b = super.add(o);
    }
    finally {
      if (outerMost) {
        // After appending, the new element sits at size() - 1. For example, with 3 elements before
        // the call, the event covers index 3.
        fireListeners(ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1);
        reservations.remove(thread);
      }
    }
    return b;
  }

  public boolean addAll(Collection c) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    // The size is taken before adding so that the event covers exactly the new tail. For example,
    // 3 elements plus 2 gives indices 3 to 4.
    int origSize = size();
    boolean b = false;
    try {
      b = super.addAll(c);
    }
    finally {
      if (outerMost) {
        // An empty collection changes nothing, so no event is sent.
        if (c.size() > 0) {
          fireListeners(ListDataEvent.INTERVAL_ADDED, origSize, size() - 1);
        }
        reservations.remove(thread);
      }
    }
    return b;
  }

  public boolean addAll(int i, Collection c) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    boolean b = false;
    //if the index to add them after is bigger than the list size reset it
    if (i > getSize()) {
      i = getSize();
    }
    try {
      b = super.addAll(i, c);
    }
    finally {
      if (outerMost) {
        // Here the reservation is released before firing, so a listener that changes the list
        // during this callback does fire its own events.
        reservations.remove(thread);
        if (c.size() > 0) {
          fireListeners(ListDataEvent.INTERVAL_ADDED, i, i + c.size() - 1);
        }
      }
    }
    return b;
  }

  public void addElement(Object element) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    try {
      super.addElement(element);
    }
    finally {
      if (outerMost) {
        fireListeners(ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1);
        reservations.remove(thread);
      }
    }
  }

  public void clear() {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    // The last index is taken before clearing. On an empty list it is -1 and no event fires; with
    // 5 elements the event covers 0 to 4.
    int _size = size() - 1;
    try {
      super.clear();
    }
    finally {
      if (outerMost) {
        if (_size != -1)
        fireListeners(ListDataEvent.INTERVAL_REMOVED, 0, _size);
        reservations.remove(thread);
      }
    }
  }

  public void insertElementAt(Object obj, int index) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    try {
      super.insertElementAt(obj, index);
    }
    finally {
      if (outerMost) {
        fireListeners(ListDataEvent.INTERVAL_ADDED, index, index);
        reservations.remove(thread);
      }
    }
  }

  public Object remove(int i) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    Object obj = null;
    try {
      obj = super.remove(i);
    }
    finally {
      if (outerMost) {
        fireListeners(ListDataEvent.INTERVAL_REMOVED, i, i);
        reservations.remove(thread);
      }
    }
    return obj;
  }

  public boolean remove(Object o) {
    // The index must be found before the removal, since the element is gone afterwards.
    int index = indexOf(o);
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    boolean b = false;
    try {
      b = super.remove(o);
    }
    finally {
      if (outerMost) {
        if (b) {
          fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index);
        }
        reservations.remove(thread);
      }
    }
    return b;
  }

  public void replaceAll(Collection what) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    try {
      // clear and addAll run with this thread already marked, so they fire nothing; the single
      // CONTENTS_CHANGED below stands for both.
      clear();
      addAll(what);
    }
    finally {
      if (outerMost) {
        fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
        reservations.remove(thread);
      }
    }
  }

  public boolean replaceAll(Object[] oo, int start, int end) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    /* check for changes
     */
    boolean changes = size() != end;
    if (!changes) {
      for (int i = 0; i < end; i++) {
        // Elements are compared by identity, so an equal but distinct object counts as a change.
        if (get(i) != oo[start + i]) {
          changes = true;
          break;
        }
      }
    }
    try {
      // When nothing differs the list is left untouched, and since changes is false the finally
      // block sends no event.
      if (changes) {
        clear();
        for (int i = 0; i < end; i++) {
          add(oo[start + i]);
        }
      }
      else return changes;
    }
    finally {
      if (outerMost) {
        if (changes) {
         fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
         }
        reservations.remove(thread);
      }
    }
    return changes;
  }

  public boolean removeAll(Collection c) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    boolean b = false;
    try {
      b = super.removeAll(c);
    }
    finally {
      if (outerMost) {
        // One CONTENTS_CHANGED over the whole list is sent whether or not anything was removed.
        fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
        reservations.remove(thread);
      }
    }
    return b;
  }

  public void removeAllElements() {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    // The last index is taken before the elements are removed, as in clear.
    int _size = size() - 1;
    try {
      super.removeAllElements();
    }
    finally {
      if (outerMost) {
        if (_size != -1)
        fireListeners(ListDataEvent.INTERVAL_REMOVED, 0, _size);
        reservations.remove(thread);
      }
    }
  }

  public boolean removeElement(Object obj) {
    // The index is found before the element is removed, as in remove(Object).
    int index = indexOf(obj);
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    boolean b = false;
    try {
      b = super.removeElement(obj);
    }
    finally {
      if (outerMost) {
        if (b) {
          fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index);
        }
        reservations.remove(thread);
      }
    }
    return b;
  }

  public void removeElementAt(int index) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    try {
      super.removeElementAt(index);
    }
    finally {
      if (outerMost) {
        fireListeners(ListDataEvent.INTERVAL_REMOVED, index, index);
        reservations.remove(thread);
      }
    }
  }

  protected void removeRange(int fromIndex, int toIndex) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    try {
      super.removeRange(fromIndex, toIndex);
    }
    finally {
      if (outerMost) {
        fireListeners(ListDataEvent.INTERVAL_REMOVED, fromIndex, toIndex - 1);
        reservations.remove(thread);
      }
    }
  }

  public boolean retainAll(Collection c) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    boolean b = false;
    try {
      b = super.retainAll(c);
    }
    finally {
      if (outerMost) {
        fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size() - 1);
        reservations.remove(thread);
      }
    }
    return b;
  }

  public void setElementAt(Object obj, int index) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    try {
      super.setElementAt(obj, index);
    }
    finally {
      if (outerMost) {
        fireListeners(ListDataEvent.CONTENTS_CHANGED, index, index);
        reservations.remove(thread);
      }
    }
  }

  /**
   * Moves the specified object up one position in the list if possible and
   * calls all the affected listeners.
   *
   * @param obj
   *
   * @return true iff the entry was successfully moved
   */
  public boolean moveUp(Object obj) {

    System.out.println("moveUp: " + obj);

    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    int oldIndex = indexOf(obj);
    if (oldIndex == -1) {
      if (outerMost) reservations.remove(thread);
      throw new IllegalArgumentException(
          "This list does not contain the object: " + obj);
    }
    // In this class "up" means toward higher indices: the last element is the top and index 0 is
    // the bottom.
    if (oldIndex == size() - 1) { //already at top
      if (outerMost) reservations.remove(thread);
      return false;
    }
    Object objAbove = get(oldIndex + 1);
    // A null neighbour counts as no neighbour, so an object never swaps with a null element.
    if (objAbove == null) { //there isn't one
      if (outerMost) reservations.remove(thread);
      return false;
    }
    //perform the exchange
    setElementAt(objAbove, oldIndex);
    setElementAt(obj, oldIndex + 1);
    //the entry was successfully moved up
    if (outerMost) {
      // The two setElementAt calls above fire nothing while this thread is marked; this single
      // event reports the swap of both slots.
      fireListeners(ListDataEvent.CONTENTS_CHANGED, oldIndex, oldIndex + 1);
      reservations.remove(thread);
    }
    return true;
  }

  /**
   * Moves the specified objects up one position in the list if possible and
   * calls all the affected listeners.
   *
   * @param objs
   *
   * @return true iff the entry was successfully moved
   */
  public boolean moveUp(Object[] objs) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    int requested = objs.length;
    // This puts the array into list order and drops anything not in the list, so a shorter result
    // means some object was missing.
    objs = isolateSortedElements(objs);
    if (objs.length != requested) {
      if (outerMost) reservations.remove(thread);
      throw new IllegalArgumentException(
          "At least one of the objects provided was not an element of this list."
      );
    }
    boolean b = true;
    for (int i = objs.length - 1; i >= 0; i--) {
      // b ends up holding the result of the last move only.
      b = moveUp(objs[i]);
    }
    if (outerMost) {
      fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
      reservations.remove(thread);
    }
    return b;
  }

  /**
   * Moves the specified objects to the bottom of the list if possible and calls
   * all the affected listeners if there are any movements.
   *
   * @param objs
   *
   * @return true iff the entry was successfully moved
   */
  public boolean toBack(Object[] objs) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    int requested = objs.length;
    objs = isolateSortedElements(objs);
    if (objs.length != requested) {
      if (outerMost) reservations.remove(thread);
      throw new IllegalArgumentException(
          "At least one of the objects provided was not an element of this list."
      );
    }
    // Working from the highest selected position down and pushing each object to index 0 keeps the
    // selected objects in their old relative order. For example, [A, b, C, d] with A and C
    // selected becomes [A, C, b, d].
    boolean b = false;
    //loop through and move them down until they can't be moved anymore. To back!
    for (int i = objs.length - 1; i >= 0; i--) {
      boolean moved = true;
      while (moved) {
        moved = moveDown(objs[i]);
        if (moved) {
          b = true;
        }
      }
    }
    if (outerMost) {
      if (b) {
        fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
      }
      reservations.remove(thread);
    }
    return b;
  }

  /**
   * Moves the specified objects to the specified index if possible and calls all
   * the affected listeners if there are any movements.
   *
   * @param objs
   * @param index that the objects will contain if possible but may be off if
   * there are multiple items near it that need to be moved in front of it
   *
   * @return true iff the entry was successfully moved
   */
  public boolean toIndex(Object[] objs, int index) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    int requested = objs.length;
    objs = isolateSortedElements(objs);
    if (objs.length != requested) {
      if (outerMost) reservations.remove(thread);
      throw new IllegalArgumentException(
          "At least one of the objects provided was not an element of this list."
      );
    }
    boolean changeOccurred = false;
    //mark the old indeces
    int beforeLimit = 0;
    // Old positions are recorded before removal so that the check after re-insertion can tell
    // whether anything moved.
    int[] oldIndeces = new int[objs.length];
    for (int i = 0; i < objs.length; i++) {
      int oldIndex = indexOf(objs[i]);
      oldIndeces[i] = oldIndex;
      if (oldIndex < index) beforeLimit++;
    }
    //remove them
    removeAll(Arrays.asList(objs));
    //adjust the index
    int indexAdjustment = index;
    if (beforeLimit > 0) {
      indexAdjustment -= beforeLimit - 1;
    }
    if (indexAdjustment > getSize()) {
      indexAdjustment = getSize();
    }
    //place the objects
    addAll(indexAdjustment, Arrays.asList(objs));
    //see if any were moved
    for (int i = 0; i < objs.length; i++) {
      int currentIndex = indexOf(objs[i]);
      if (currentIndex != oldIndeces[i]) {
        changeOccurred = true;
      }
    }
    if (outerMost) {
      if (changeOccurred) {
        fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
      }
      reservations.remove(thread);
    }
    return changeOccurred;
  }

  /**
   * Moves the specified objects to the top of the list if possible and calls all
   * the affected listeners if there are any movements.
   *
   * @param objs
   *
   * @return true iff the entry was successfully moved
   */
  public boolean toFront(Object[] objs) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    int requested = objs.length;
    objs = isolateSortedElements(objs);
    if (objs.length != requested) {
      if (outerMost) reservations.remove(thread);
      throw new IllegalArgumentException(
          "At least one of the objects provided was not an element of this list."
      );
    }
    // Working in list order and pushing each object to the last index keeps the selected objects
    // in their old relative order. For example, [a, B, c, D] with B and D selected becomes [a, c,
    // B, D].
    boolean b = false;
    //loop through and move them up until they can't be moved anymore. To front!
    for (int i = 0; i < objs.length; i++) {
      boolean moved = true;
      while (moved) {
        moved = moveUp(objs[i]);
        if (moved) {
          b = true;
        }
      }
    }
    if (outerMost) {
      if (b) {
        fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
      }
      reservations.remove(thread);
    }
    return b;
  }

  /**
   * Moves the specified objects down one position in the list if possible and
   * calls all the affected listeners.
   *
   * @param objs
   *
   * @return true iff the entry was successfully moved
   */
  public boolean moveDown(Object[] objs) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    int requested = objs.length;
    objs = isolateSortedElements(objs);
    if (objs.length != requested) {
      if (outerMost) reservations.remove(thread);
      throw new IllegalArgumentException(
          "At least one of the objects provided was not an element of this list."
      );
    }
    boolean b = true;
    for (int i = 0; i < objs.length; i++) {
      b = moveDown(objs[i]);
    }
    if (outerMost) {
      fireListeners(ListDataEvent.CONTENTS_CHANGED, 0, size());
      reservations.remove(thread);
    }
    return b;
  }

  /**
   * Iterates through the entries in this list and returns an array that is as
   * large as the number of objects in the specified objects array that are
   * contained within the list but they are listed in the order they appear
   * within the list, not in the same way they are listed in the input array.
   *
   * @param objs the objects which will be used to isolate and sort the
   * elements in this list that are referenced therein.
   *
   * @return an array of objects that is as large as the number of objects in the
   * specified objects array that are contained within the list, and they are
   * listed in the order they appear within the list, not in the same way they
   * are listed in the input array.
   */
  private Object[] isolateSortedElements(Object[] objs) {
    // Matching is by identity, and the result follows list order rather than the order of objs. An
    // object held twice in this list appears twice in the result.
    Object[] me = toArray();
    Vector v = new Vector(objs.length);
    for (int i = 0; i < me.length; i++) {
      for (int j = 0; j < objs.length; j++) {
        if (me[i] == objs[j]) {
          v.add(objs[j]);
        }
      }
    }
    return v.toArray();
  }

  /**
   * Moves the specified object down one position in the list if possible and
   * calls all the affected listeners.
   *
   * @param obj
   *
   * @return true iff the entry was successfully moved
   */
  public boolean moveDown(Object obj) {
    Thread thread = Thread.currentThread();
    boolean outerMost = false;
    if (!reservations.contains(thread)) {
      reservations.add(thread);
      outerMost = true;
    }
    int oldIndex = indexOf(obj);
    if (oldIndex == -1) {
      if (outerMost) reservations.remove(thread);
      throw new IllegalArgumentException(
          "This list does not contain the element: " + obj);
    }
    // Index 0 is the bottom, so the element there cannot move down.
    if (oldIndex == 0) { //already at bottom
      if (outerMost) reservations.remove(thread);
      return false;
    }
    Object objBelow = get(oldIndex - 1);
    if (objBelow == null) { //there isn't one
      if (outerMost) reservations.remove(thread);
      return false;
    }
    //perform the exchange
    setElementAt(objBelow, oldIndex);
    setElementAt(obj, oldIndex - 1);
    //the entry was successfully moved down
    if (outerMost) {
      fireListeners(ListDataEvent.CONTENTS_CHANGED, oldIndex, oldIndex - 1);
      reservations.remove(thread);
    }
    return true;
  }

  /**
   * The model is only named as the source in table events; no data is read from it.
   */
  public void setTableModel(TableModel model) {
    this.model = model;
  }

}
