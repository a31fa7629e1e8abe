/*
 * Checks a vector that reports changes to list listeners: events keep firing after a failed move,
 * and several adjacent items move as one block.
 */
package com.t4l.util;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import junit.framework.TestCase;

public class WatchableVectorTest extends TestCase {

    public void testEventsStillFireAfterMovingAMissingObject() {
        WatchableVector v = new WatchableVector();
        v.add("a");
        final int[] added = new int[1];
        v.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                added[0]++;
            }
            public void intervalRemoved(ListDataEvent e) {
            }
            public void contentsChanged(ListDataEvent e) {
            }
        });
        // moveUp on an item the vector does not hold throws IllegalArgumentException, and the
        // later add must still reach the listener exactly once.
        try {
            v.moveUp("x");
            fail("x is not in the list");
        } catch (IllegalArgumentException e) {
        }
        v.add("b");
        assertEquals(1, added[0]);
    }

    public void testMoveUpAdjacentObjects() {
        WatchableVector v = new WatchableVector();
        v.add("a");
        v.add("b");
        v.add("c");
        v.add("d");
        // b and c at indexes 1 and 2 move together as one block; moveUp returns true and the order
        // becomes a, d, b, c.
        assertTrue(v.moveUp(new Object[] { v.get(1), v.get(2) }));
        assertEquals("[a, d, b, c]", v.toString());
    }
}
