/*
 * Checks how CssSelector turns CSS selectors into XPath strings, absolute and relative, and that
 * CachedCssSelector gives the same strings.
 */
package org.galrenia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CssSelectorTest {
	@Test
	public void convertsToAbsoluteAndRelativeXpath() {
		CssSelector selector = new CssSelector("#a, #b");
		// A comma becomes an XPath union joined by " | "; the relative form only drops the leading
		// slash.
		assertEquals("/descendant::*[@id=\"a\"] | /descendant::*[@id=\"b\"]", selector.toXpathString());
		assertEquals("descendant::*[@id=\"a\"] | descendant::*[@id=\"b\"]", selector.toRelativeXpathString());
	}

	@Test
	public void givesEmptyXpathForInvalidSelector() {
		assertEquals("", new CssSelector("!!!").toXpathString());
	}

	@Test
	public void cachedGivesTheSameXpath() {
		for (String selector : new String[] { "ul > li:nth-child(odd)", "input:not([disabled]), #a + p", "!!!" }) {
			String expected = new CssSelector(selector).toXpathString();
			// Built twice per selector, the invalid one included, so a repeated build must also
			// match the plain result.
			assertEquals(expected, new CachedCssSelector(selector).toXpathString());
			assertEquals(expected, new CachedCssSelector(selector).toXpathString());
		}
	}
}
