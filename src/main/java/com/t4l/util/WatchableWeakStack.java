package com.t4l.util;

import java.lang.ref.Reference;
import java.util.EmptyStackException;

/**
 * A WatchableVector that holds its elements only weakly, for lists of
 * menus, panels and canvases that must not be kept alive by the list.
 * <P>An element that has been collected keeps its place but reads as null,
 * so callers skip null entries. Elements are compared by identity.
 */
public class WatchableWeakStack extends WatchableVector {

    public WatchableWeakStack() {
        super();
    }

    private static Object dereference(Object obj) {
        if (obj instanceof Reference)
            return ((Reference) obj).get();
        return obj;
    }

    private static Object reference(Object obj) {
        if (obj == null)
            return null;
        return new WeakReferenceKey(obj);
    }

    public boolean add(Object o) {
        return super.add(reference(o));
    }

    public void addElement(Object o) {
        super.addElement(reference(o));
    }

    /**
     * Vector's add(int, Object) comes here too, so the element is wrapped
     * once whichever way it is inserted.
     */
    public void insertElementAt(Object o, int index) {
        super.insertElementAt(reference(o), index);
    }

    public void setElementAt(Object o, int index) {
        super.setElementAt(reference(o), index);
    }

    public Object set(int index, Object o) {
        return dereference(super.set(index, reference(o)));
    }

    public Object get(int index) {
        return dereference(super.get(index));
    }

    public Object elementAt(int index) {
        return dereference(super.elementAt(index));
    }

    public Object remove(int index) {
        return dereference(super.remove(index));
    }

    /**
     * The last element added, or null if it has been collected.
     */
    public Object peek() {
        if (size() == 0)
            throw new EmptyStackException();
        return get(size() - 1);
    }

    public int indexOf(Object o, int index) {
        for (int i = index; i < size(); i++) {
            if (get(i) == o)
                return i;
        }
        return -1;
    }

    public int lastIndexOf(Object o, int index) {
        for (int i = index; i >= 0; i--) {
            if (get(i) == o)
                return i;
        }
        return -1;
    }
}
