/*
 * Removes listed words from text before it is spoken. On the first call, the word list is read one
 * word per line from a resource next to the class. The nested tokenizer splits the input into runs
 * of letters or runs of digits. Each token that matches a listed word, ignoring case, is dropped,
 * and the rest are rejoined with single spaces. Finding a match prints a warning to standard
 * error.
 */
package com.t4l.audio.tts;

import com.t4l.error.ErrorManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

public class TTSUtils
{
	/**
	 * Null until the first filter call. If loading fails, this stays an empty list, so nothing is
	 * filtered and the file is not read again.
	 */
	private static Vector badWords;

public static String badwordFilter(String text)
{
	if (badWords==null) loadBadWordList();
	
	StringBuffer cleanBuffer = new StringBuffer();

	TTSTokenizer st = new TTSTokenizer(text);
	boolean foundBadWord = false;

	while (st.hasMoreTokens())
	{
		String testWord = st.nextToken();
		boolean clean = !isBadWord(testWord);

		if (clean)
		{
			cleanBuffer.append(" ");
			cleanBuffer.append(testWord);
		}
		else
		{
			foundBadWord = true;
		}
	}

	// Each kept token gets a space in front of it, so a non-empty result starts with a space: "Hi,
	// Bob!" gives " Hi Bob".
	String ret = cleanBuffer.toString();

	if (foundBadWord)
	{
		System.err.println("TEACHER, TEACHER, TEACHER, This student is trying to make the computer say bad words!");
	}

	return ret;
}

/**
 * Linear, case-insensitive scan of the whole list for every token.
 */
private static boolean isBadWord(String word)
{
	for (int i = 0; i < badWords.size(); i++)
	{
		String badWord = (String) badWords.get(i);

		if (badWord.equalsIgnoreCase(word))
		{
			return true;
		}
	}
	return false;
}

private static void loadBadWordList()
{
	badWords = new Vector();

	try
	{
		URL resource = TTSUtils.class.getResource("resources/badwords.txt");
		BufferedReader br = new BufferedReader(new InputStreamReader(resource.openStream()));
		try
		{
			String line = br.readLine();

			while (line != null)
			{
				badWords.add(line);
				line = br.readLine();
			}
		}
		finally
		{
			br.close();
		}
	}
	catch (Exception e)
	{
		ErrorManager.println(e);
	}
}

/**
 * Splits at whitespace and at every change between letter, digit and other characters, and drops
 * the other characters; for example "abc123 x-y" yields "abc", "123", "x", "y".
 */
static class TTSTokenizer
{
Vector vector = new Vector();

public TTSTokenizer(String input)
{
	// The appended newline flushes the last token, so text that ends in a word still emits it.
	input = input + "\n";
	// This local list shadows the field; raw tokens are gathered here, and only non-empty ones are
	// copied into the field below.
	Vector vector = new Vector();
	StringBuffer token = new StringBuffer();
	boolean lastWasLetter = false;
	boolean lastWasDigit = false;
	for (int i = 0; i < input.length(); i++)
	{
		char c = input.charAt(i);
		boolean isLetter = Character.isLetter(c);
		boolean isDigit = Character.isDigit(c);
		boolean add = isLetter || isDigit;
		if ((i > 0) && ((lastWasDigit != isDigit) || (lastWasLetter != isLetter)))
		{
			if (token.length() > 0)
			{
				vector.add(new String(token));
				token = new StringBuffer();
			}
		}
		if ((c == ' ') || (c == '\t') || (c == '\n'))
		{
			if (token.length() > 0)
			{
				vector.add(new String(token));
				token = new StringBuffer();
			}
		}
		else if (add)
		{
			token.append(c);
		}
		lastWasDigit = isDigit;
		lastWasLetter = isLetter;
	}
	for (int i = 0; i < vector.size(); i++)
	{
		String s = vector.elementAt(i).toString();
		if (s.length() > 0)
		{
			this.vector.add(s);
		}
	}
}

public int countTokens()
{
	return vector.size();
}

public boolean hasMoreTokens()
{
	if (vector.size() > counter) return true;
	return false;
}

private int counter = 0;

/**
 * Returns null once the tokens are used up instead of throwing.
 */
public String nextToken()
{
	try
	{
		String s = vector.elementAt(counter).toString();
		counter++;
		return s;
	}
	catch (Exception e)
	{
		return null;
	}
}
}
}
