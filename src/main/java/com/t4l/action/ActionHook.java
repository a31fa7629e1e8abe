package com.t4l.action;

/**
 * A task that an Action runs after it has been performed, undone or redone.
 * Unlike a plain Runnable it receives the action that ran it.
 */
public interface ActionHook {

    public void run(Action action);
}
