package com.t4l.util;

import java.lang.ref.WeakReference;

/**
 * A weak reference that can be used as a key or list entry: two keys are
 * equal when they refer to the same object, so a new key made for an object
 * finds the one stored earlier.
 */
public class WeakReferenceKey extends WeakReference {

    private final int hash;

    public WeakReferenceKey(Object referent) {
        super(referent);
        hash = System.identityHashCode(referent);
    }

    public int hashCode() {
        return hash;
    }

    /**
     * Keys whose objects have been collected are equal only to themselves.
     */
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof WeakReferenceKey))
            return false;
        Object mine = get();
        return mine != null && mine == ((WeakReferenceKey) obj).get();
    }
}
