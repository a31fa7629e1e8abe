package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

/**
 * This subclass gets us access to the protected method
 * createDictionary() and the getDictionary() method.
 */
class MySpellDictionaryHashMap extends SpellDictionaryHashMap{

	public MySpellDictionaryHashMap(Reader wordList) throws IOException{
		super(wordList);
	}

	/**
	 * Returns the superclass's own word map rather than a copy, so changes to it change this
	 * dictionary.
	 */
	public Map getDictionary(){
		return mainDictionary;
	}

	//gives us access to this method within this package.
	protected void createDictionary(BufferedReader in) throws IOException{
		super.createDictionary(in);
	}
}
