package com.t4l.io;

import java.util.Comparator;

/**
 * Orders strings the way people expect: runs of digits compare by their value, so "Page 2"
 * comes before "Page 10". Other text compares character by character, with or without case.
 * Strings that only differ in case or in leading zeros then fall back to the plain order, so
 * only equal strings compare as equal. Null comes first.
 */
public class NaturalStringComparator implements Comparator {

	boolean caseSensitive = true;

	public NaturalStringComparator() {
	}

	public NaturalStringComparator(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public void setCaseSensitive(boolean b) {
		caseSensitive = b;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public int compare(Object obj1, Object obj2) {
		return compare(obj1 == null ? null : obj1.toString(), obj2 == null ? null : obj2.toString());
	}

	public int compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			if (s1 == s2)
				return 0;
			return s1 == null ? -1 : 1;
		}
		int i1 = 0, i2 = 0;
		int n1 = s1.length(), n2 = s2.length();
		while (i1 < n1 && i2 < n2) {
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = i1, e2 = i2;
				while (e1 < n1 && Character.isDigit(s1.charAt(e1)))
					e1++;
				while (e2 < n2 && Character.isDigit(s2.charAt(e2)))
					e2++;
				// compare the values: without leading zeros, the longer number is larger
				int z1 = i1, z2 = i2;
				while (z1 < e1 - 1 && Character.digit(s1.charAt(z1), 10) == 0)
					z1++;
				while (z2 < e2 - 1 && Character.digit(s2.charAt(z2), 10) == 0)
					z2++;
				int len1 = e1 - z1, len2 = e2 - z2;
				if (len1 != len2)
					return len1 < len2 ? -1 : 1;
				for (int k = 0; k < len1; k++) {
					int d1 = Character.digit(s1.charAt(z1 + k), 10);
					int d2 = Character.digit(s2.charAt(z2 + k), 10);
					if (d1 != d2)
						return d1 < d2 ? -1 : 1;
				}
				i1 = e1;
				i2 = e2;
			} else {
				if (c1 != c2) {
					if (!caseSensitive) {
						c1 = Character.toLowerCase(Character.toUpperCase(c1));
						c2 = Character.toLowerCase(Character.toUpperCase(c2));
					}
					if (c1 != c2)
						return c1 < c2 ? -1 : 1;
				}
				i1++;
				i2++;
			}
		}
		if (i1 < n1)
			return 1;
		if (i2 < n2)
			return -1;
		return s1.compareTo(s2);
	}
}
