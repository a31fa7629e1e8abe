/*
 * Each callback reads the weak referent into a local once and checks its type before forwarding.
 * The two overloads of dragEnter, dragOver and dropActionChanged are chosen by event type: drag
 * source events go to the DragSourceListener side and drop target events go to the
 * DropTargetListener side. A drop that no listener can take is rejected rather than ignored.
 */
package com.t4l.util;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Registers a listener without keeping it alive: events are handed on to
 * the listener while it is still reachable elsewhere, and dropped once it
 * has been collected.
 * <P>Each event is handed on only if the listener implements the matching
 * interface. Two wrappers are equal when they wrap the same listener, so a
 * new wrapper removes the one added earlier.
 */
public class WeaklyReferencedListener extends WeakReferenceKey
        implements ChangeListener, DragGestureListener, DragSourceListener,
        DropTargetListener, KeyListener {

    public WeaklyReferencedListener(Object listener) {
        // A null listener is allowed; every instanceof test then fails, so all events are ignored
        // and every drop is rejected.
        super(listener);
    }

    public void stateChanged(ChangeEvent e) {
        // Holding the referent in a local keeps it strongly reachable for the rest of the call, so
        // it cannot be cleared between the type check and the forwarded call.
        Object l = get();
        if (l instanceof ChangeListener)
            ((ChangeListener) l).stateChanged(e);
    }

    public void dragGestureRecognized(DragGestureEvent e) {
        Object l = get();
        if (l instanceof DragGestureListener)
            ((DragGestureListener) l).dragGestureRecognized(e);
    }

    /**
     * This is the drag source overload; the DropTargetDragEvent overload below handles the drop
     * target side of the same gesture.
     */
    public void dragEnter(DragSourceDragEvent e) {
        Object l = get();
        if (l instanceof DragSourceListener)
            ((DragSourceListener) l).dragEnter(e);
    }

    public void dragOver(DragSourceDragEvent e) {
        Object l = get();
        if (l instanceof DragSourceListener)
            ((DragSourceListener) l).dragOver(e);
    }

    public void dropActionChanged(DragSourceDragEvent e) {
        Object l = get();
        if (l instanceof DragSourceListener)
            ((DragSourceListener) l).dropActionChanged(e);
    }

    public void dragExit(DragSourceEvent e) {
        Object l = get();
        if (l instanceof DragSourceListener)
            ((DragSourceListener) l).dragExit(e);
    }

    public void dragDropEnd(DragSourceDropEvent e) {
        Object l = get();
        if (l instanceof DragSourceListener)
            ((DragSourceListener) l).dragDropEnd(e);
    }

    public void dragEnter(DropTargetDragEvent e) {
        Object l = get();
        if (l instanceof DropTargetListener)
            ((DropTargetListener) l).dragEnter(e);
    }

    public void dragOver(DropTargetDragEvent e) {
        Object l = get();
        if (l instanceof DropTargetListener)
            ((DropTargetListener) l).dragOver(e);
    }

    public void dropActionChanged(DropTargetDragEvent e) {
        Object l = get();
        if (l instanceof DropTargetListener)
            ((DropTargetListener) l).dropActionChanged(e);
    }

    public void dragExit(DropTargetEvent e) {
        Object l = get();
        if (l instanceof DropTargetListener)
            ((DropTargetListener) l).dragExit(e);
    }

    /**
     * A DropTargetDropEvent must be answered with accept or reject, so when the listener is gone
     * or cannot take drops, the drop is refused instead of being left pending.
     */
    public void drop(DropTargetDropEvent e) {
        Object l = get();
        if (l instanceof DropTargetListener)
            ((DropTargetListener) l).drop(e);
        else
            e.rejectDrop();
    }

    /**
     * Key events reach the listener only while it is still reachable; once it is collected, the
     * wrapper stays registered and typing does nothing here.
     */
    public void keyTyped(KeyEvent e) {
        Object l = get();
        if (l instanceof KeyListener)
            ((KeyListener) l).keyTyped(e);
    }

    public void keyPressed(KeyEvent e) {
        Object l = get();
        if (l instanceof KeyListener)
            ((KeyListener) l).keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        Object l = get();
        if (l instanceof KeyListener)
            ((KeyListener) l).keyReleased(e);
    }
}
