package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.Word;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Checks a short text, such as a search word, without any dialog.
 */
public class SimpleSpellCheck {
	/**
	 * Checks every word of the text. Returns null when every word is spelled correctly (or when
	 * there is no dictionary to check with); otherwise returns the suggestions for the first
	 * misspelled word, best first, which may be an empty array.
	 *
	 * @param dictionary the dictionary to use, or null for the one SpellCheck loaded.
	 */
	public static String[] checkSpelling(String text, SpellDictionary dictionary) {
		if (dictionary == null) {
			if (!SpellCheck.isActive())
				return null;
			dictionary = SpellCheck.dict;
		}
		if (dictionary == null || text == null)
			return null;
		int threshold = Configuration.getConfiguration().getInteger(Configuration.SPELL_THRESHOLD);
		StringTokenizer tokenizer = new StringTokenizer(text, " \t\n\r\f.,;:!?\"()[]{}");
		while (tokenizer.hasMoreTokens()) {
			String word = tokenizer.nextToken();
			if (dictionary.isCorrect(word) || dictionary.isCorrect(word.toLowerCase()))
				continue;
			List suggestions = dictionary.getSuggestions(word, threshold);
			String[] s = new String[suggestions.size()];
			for (int i = 0; i < s.length; i++) {
				Object o = suggestions.get(i);
				s[i] = (o instanceof Word) ? ((Word) o).getWord() : String.valueOf(o);
			}
			return s;
		}
		return null;
	}
}
