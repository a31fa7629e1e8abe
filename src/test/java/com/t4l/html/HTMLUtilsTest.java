/*
 * Checks how HTMLUtils formats numbers, handles entities and percent escapes, converts HTML to
 * text, names pages and marks up links, and how Links classifies link targets.
 */
package com.t4l.html;

import java.io.File;
import java.util.Locale;

import junit.framework.TestCase;

public class HTMLUtilsTest extends TestCase {

	public void testFormatDoubleIgnoresLocale() {
		Locale old = Locale.getDefault();
		// The German locale writes a decimal comma, so the expected dots show that formatting
		// ignores the default locale; finally restores the old locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("12.5", HTMLUtils.formatDouble(12.5));
			assertEquals("100", HTMLUtils.formatDouble(100.0));
			// Two decimals by default and four when the flag is true; 100.0 prints with no
			// fraction.
			assertEquals("33.33", HTMLUtils.formatDouble(100.0 / 3));
			assertEquals("33.3333", HTMLUtils.formatDouble(100.0 / 3, true));
		} finally {
			Locale.setDefault(old);
		}
	}

	public void testEncodeAndDecode() {
		String s = "Tom & \"Jerry\" <caf\u00e9>";
		assertEquals("Tom &amp; &quot;Jerry&quot; &lt;caf&#233;&gt;", HTMLUtils.encode(s));
		assertEquals(s, HTMLUtils.decode(HTMLUtils.encode(s), false));
		// With true, percent escapes are decoded; with false, as on the next line, they are left
		// alone.
		assertEquals("/Users/me/My Music/caf\u00e9.mp3", HTMLUtils.decode("/Users/me/My%20Music/caf%C3%A9.mp3", true));
		assertEquals("a%20b", HTMLUtils.decode("a%20b", false));
		// The head content is dropped, br becomes a newline, the run of spaces collapses to one,
		// and the entity is decoded.
		assertEquals("Hello\nWorld & more", HTMLUtils.HTMLtoText("<html><head><title>x</title></head><body>Hello<br>World &amp;   more</body></html>"));
	}

	public void testHeaderElementTextIsKept() {
		assertEquals("News\nHello", HTMLUtils.HTMLtoText("<html><header>News</header><p>Hello</p></html>"));
	}

	public void testPageNamesAndLinks() {
		assertEquals("My_Site", HTMLUtils.strip("My Site!"));
		assertEquals("about_us.html", HTMLUtils.getPrefferedHTMLName(new TestPage("About Us!", null)));
		// A title with no usable characters falls back to page.html.
		assertEquals("page.html", HTMLUtils.getPrefferedHTMLName(new TestPage("???", null)));

		assertEquals("<a href=\"about_us.html\">", HTMLUtils.formatLinking(new TestPage("About Us", null), Links.LINK_ANOTHERPAGE, null));
		assertEquals("<a href=\"http://www.host.com/?a=1&amp;b=2\">", HTMLUtils.formatLinking("www.host.com/?a=1&b=2", Links.LINK_URL, null));
		assertEquals("<a href=\"mailto:me@host.com\">", HTMLUtils.formatLinking("me@host.com", Links.getLinkType("me@host.com"), null));
		assertEquals("<a href=\"javascript:history.back()\">", HTMLUtils.formatLinking(Links.LINK_BACK, Links.LINK_BACK, null));
		// LINK_NEXT yields null instead of an anchor.
		assertNull(HTMLUtils.formatLinking(Links.LINK_NEXT, Links.LINK_NEXT, null));

		assertEquals(Links.LINK_FILE, Links.getLinkType(new File("a.txt")));
		assertEquals(Links.LINK_URL, Links.getLinkType("http://host.com"));
		assertEquals(Links.LINK_NEXT, Links.getLinkType(Links.LINK_NEXT));
		assertNull(Links.getLinkType(""));
	}
}
