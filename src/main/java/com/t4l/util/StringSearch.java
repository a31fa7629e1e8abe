package com.t4l.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Matches a user's search query against names and keywords.
 * <P>A weighted search ranks a match, lower being better:
 * <ul><li>0: the text is the query</li>
 * <li>1: the query starts a word of the text</li>
 * <li>2: the query stands elsewhere in the text</li>
 * <li>3: each word of the query stands somewhere in the text</li>
 * <li>-1: no match.</li></ul>
 * Spaces around the query and the text are ignored, and an empty query
 * matches nothing.
 */
public class StringSearch {

    public static final int NO_MATCH = -1;
    public static final int EXACT = 0;
    public static final int WORD_START = 1;
    public static final int CONTAINED = 2;
    public static final int ALL_WORDS = 3;

    /**
     * @return whether the text matches the query at all.
     */
    public static boolean search(String query, String text, boolean ignoreCase) {
        return weightedSearch(query, text, ignoreCase) >= 0;
    }

    /**
     * Searches a list such as "a, b, c": the text is split at any of the
     * delimiter characters and the query is matched against the parts.
     */
    public static boolean search(String query, String text, String delimiters, boolean ignoreCase) {
        if (text == null)
            return false;
        Vector words = new Vector();
        StringTokenizer st = new StringTokenizer(text, delimiters);
        while (st.hasMoreTokens())
            words.add(st.nextToken());
        return weightedSearch(query, words, ignoreCase) >= 0;
    }

    public static int weightedSearch(String query, String text, boolean ignoreCase) {
        if (query == null || text == null)
            return NO_MATCH;
        query = query.trim();
        text = text.trim();
        if (query.length() == 0)
            return NO_MATCH;
        if (ignoreCase) {
            query = query.toLowerCase();
            text = text.toLowerCase();
        }

        if (text.equals(query))
            return EXACT;

        int index = text.indexOf(query);
        if (index != -1) {
            // Any occurrence at a word start gives the better weight.
            while (index != -1) {
                if (index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1)))
                    return WORD_START;
                index = text.indexOf(query, index + 1);
            }
            return CONTAINED;
        }

        StringTokenizer st = new StringTokenizer(query);
        if (st.countTokens() < 2)
            return NO_MATCH;
        while (st.hasMoreTokens()) {
            if (text.indexOf(st.nextToken()) == -1)
                return NO_MATCH;
        }
        return ALL_WORDS;
    }

    /**
     * The best weight of the query against any one of the words; if none
     * matches alone, the query still matches (with ALL_WORDS) when each of
     * its words stands in one of them.
     */
    public static int weightedSearch(String query, Vector words, boolean ignoreCase) {
        if (query == null || words == null)
            return NO_MATCH;
        int best = NO_MATCH;
        for (int i = 0; i < words.size(); i++) {
            Object word = words.get(i);
            if (word == null)
                continue;
            int w = weightedSearch(query, word.toString(), ignoreCase);
            if (w >= 0 && (best < 0 || w < best))
                best = w;
        }
        if (best >= 0)
            return best;

        StringTokenizer st = new StringTokenizer(query);
        if (st.countTokens() < 2)
            return NO_MATCH;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            boolean found = false;
            for (int i = 0; i < words.size() && !found; i++) {
                Object word = words.get(i);
                if (word != null && weightedSearch(token, word.toString(), ignoreCase) >= 0)
                    found = true;
            }
            if (!found)
                return NO_MATCH;
        }
        return ALL_WORDS;
    }
}
