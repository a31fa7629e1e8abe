/*
 * Checks how SortedListModel orders elements, with a length comparator and with the default
 * ordering. Elements of equal rank keep the order in which they were added. Setting a new
 * comparator sorts again. removeElement reports whether it removed anything, and clear empties the
 * model.
 */
package com.t4l.swing;

import java.util.Comparator;

import junit.framework.TestCase;

public class SortedListModelTest extends TestCase {

	static final Comparator BY_LENGTH = new Comparator() {
		public int compare(Object a, Object b) {
			// Ranks strings by length only, so "a" and "x" tie and the model alone decides their
			// order.
			return a.toString().length() - b.toString().length();
		}
	};

	private static String contents(SortedListModel m) {
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < m.getSize(); a++) {
			if (a > 0) sb.append(' ');
			sb.append(m.getElementAt(a));
		}
		return sb.toString();
	}

	public void testKeepsOrderAndEqualsStayInArrivalOrder() {
		SortedListModel m = new SortedListModel(BY_LENGTH);
		m.add("ccc");
		m.add("a");
		m.add("bb");
		m.add("x");
		assertEquals("a x bb ccc", contents(m));
		m.addAll(new Object[] {"dddd", "y", "zz"});
		// "y" joins the length-1 group after "a" and "x", and "zz" comes after "bb": ties keep
		// arrival order through both add and addAll.
		assertEquals("a x y bb zz ccc dddd", contents(m));
	}

	public void testNewComparatorSortsAgainAndRemoval() {
		SortedListModel m = new SortedListModel();
		m.addAll(new Object[] {"pear", "apple", "fig"});
		assertEquals("apple fig pear", contents(m));
		m.setComparator(BY_LENGTH);
		// Under the length comparator, fig (3) comes before pear (4) and apple (5).
		assertEquals("fig pear apple", contents(m));
		assertTrue(m.removeElement("pear"));
		assertFalse(m.removeElement("pear"));
		m.clear();
		assertEquals(0, m.getSize());
	}
}
