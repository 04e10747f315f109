package org.galrenia;

import org.galrenia.util.Computable;
import org.galrenia.util.Memoizer;

/**
 * CSS Selector class that caches the XPath conversion of each selector.
 * 
 * This class wraps {@link CssSelector} with a shared {@link Memoizer}.
 */
public class CachedCssSelector extends CssSelector {
	// Cache of converted selectors, shared by all instances
	private static final Computable<String, String> cache = new Memoizer<String, String>(
			new Computable<String, String>() {
				public String compute(String arg) throws InterruptedException {
					return toXpathStringSuper(arg);
				}
			});

	/**
	 * Builds a plain CssSelector so the conversion runs through the superclass path rather than
	 * back into this cache.
	 */
	private static final String toXpathStringSuper(String selector) {
		// A selector that fails to parse comes back as an empty string, because CssSelector
		// catches the parse error.
		return new CssSelector(selector).toXpathString();
	}

	public CachedCssSelector(String selector) {
		super(selector);
	}

	@Override
	protected String toXpathString(String selector) {
		try {
			return cache.compute(selector);
		} catch (final InterruptedException e) {
			// Rethrown unchecked because the overridden method declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unused")
	class CachableCssToXPathConverter extends CssToXPathConverter implements Computable<String, String> {
		public String compute(String arg) throws InterruptedException {
			return toXpath(arg);
		}
	}
}
