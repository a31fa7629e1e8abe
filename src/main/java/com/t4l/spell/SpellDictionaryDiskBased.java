package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryASpell;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A jazzy SpellDictionary over a word map that is already built: each key is a phonetic code
 * (DoubleMetaphone) and each value the Vector of the words with that code, as
 * SpellDictionaryHashMap builds it. Suggestions and checks read the map; no word list is parsed
 * again.
 */
public class SpellDictionaryDiskBased extends SpellDictionaryASpell {
	Map wordMap;

	public SpellDictionaryDiskBased(Map wordMap) throws IOException {
		// A null phonetic file selects the DoubleMetaphone codes that the map was built with.
		super((File) null);
		this.wordMap = wordMap;
	}

	/**
	 * Returns the words with the given phonetic code, or an empty list.
	 */
	protected List getWords(String phoneticCode) {
		Vector words = (Vector) wordMap.get(phoneticCode);
		if (words == null)
			return new Vector();
		return words;
	}

	/**
	 * Adds the word for this session; the map, not the dictionary file, is changed.
	 */
	public void addWord(String word) {
		String code = getCode(word);
		synchronized (wordMap) {
			Vector words = (Vector) wordMap.get(code);
			if (words == null) {
				words = new Vector();
				wordMap.put(code, words);
			}
			if (!words.contains(word))
				words.addElement(word);
		}
	}
}
