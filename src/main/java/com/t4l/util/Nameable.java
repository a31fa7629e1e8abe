package com.t4l.util;

/**
 * An object with a name that the user can see and change.
 */
public interface Nameable {

    public String getName();

    /**
     * @return whether the name was taken.
     */
    public boolean setName(String name);
}
