/*
 * Pins down the numbers StringSearch.weightedSearch gives each kind of match, with -1 for no
 * match, and the list search that splits a string on a delimiter.
 */
package com.t4l.util;

import java.util.Vector;

import junit.framework.TestCase;

public class StringSearchTest extends TestCase {

    public void testWeights() {
        // Scores: an exact match ignoring case and outer spaces is 0, a word beginning with the
        // phrase 1, a piece inside a word 2, all words in another order 3. No match, the last
        // argument false for dog against Dogs, or an empty phrase give -1.
        assertEquals(0, StringSearch.weightedSearch(" Dogs ", "dogs", true));
        assertEquals(1, StringSearch.weightedSearch("dog", "Big Dogs", true));
        assertEquals(2, StringSearch.weightedSearch("og", "Big Dogs", true));
        assertEquals(3, StringSearch.weightedSearch("dogs big", "Big Dogs", true));
        assertEquals(-1, StringSearch.weightedSearch("cat", "Big Dogs", true));
        assertEquals(-1, StringSearch.weightedSearch("dog", "Big Dogs", false));
        assertEquals(-1, StringSearch.weightedSearch("", "Big Dogs", true));
    }

    public void testWordLists() {
        Vector words = new Vector();
        words.add("Week_1 notes.txt");
        words.add("notes");
        // The result is 0 because the second entry, notes, matches Notes exactly.
        assertEquals(0, StringSearch.weightedSearch("Notes", words, true));
        Vector split = new Vector();
        split.add("Week");
        split.add("notes");
        assertEquals(3, StringSearch.weightedSearch("week notes", split, true));
        // The item Algebra still matches algebra although spaces surround it between the commas.
        assertTrue(StringSearch.search("algebra", "math, Algebra ,geometry", ",", true));
        assertFalse(StringSearch.search("physics", "math, Algebra ,geometry", ",", true));
    }
}
