/*
 * Builds a tiny word list, wraps it in a disk-based dictionary, and checks what checkSpelling
 * returns in three cases. It returns null for correct text and suggestions that include "hello"
 * for "helo". After "helo" is added to the dictionary, it returns null again.
 */
package com.t4l.spell;

import java.io.StringReader;
import java.util.Arrays;

import junit.framework.TestCase;

public class SimpleSpellCheckTest extends TestCase {

	public void testSuggestsForMisspeltWord() throws Exception {
		MySpellDictionaryHashMap words = new MySpellDictionaryHashMap(new StringReader("hello\nworld\nyellow\nbox\n"));
		SpellDictionaryDiskBased dictionary = new SpellDictionaryDiskBased(words.getDictionary());

		assertNull(SimpleSpellCheck.checkSpelling("hello world", dictionary));
		String[] suggestions = SimpleSpellCheck.checkSpelling("helo", dictionary);
		assertTrue(Arrays.asList(suggestions).contains("hello"));

		dictionary.addWord("helo");
		assertNull(SimpleSpellCheck.checkSpelling("helo", dictionary));
	}
}
