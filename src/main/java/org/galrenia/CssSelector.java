/*
 * Turns a CSS selector string into an XPath expression. CssSelector keeps the selector and hands
 * it to the nested converter. It prints any RuntimeException from the converter and yields an
 * empty string instead. toRelativeXpathString goes through the overridable toXpathString(String),
 * so subclasses change both absolute and relative output. The converter reads the selector from
 * left to right with anchored patterns, removing each recognised piece and appending XPath steps
 * and predicates to one buffer.
 */
package org.galrenia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple CSS Selector class
 */
public class CssSelector {
	private String selector;

	public CssSelector(String selector) {
		this.selector = selector;
	}

	public String toXpathString() {
		return toXpathString(selector);
	}

	/**
	 * On any conversion failure, such as IllegalSelectorFormatException, the result is "", not a
	 * thrown exception.
	 */
	protected String toXpathString(String selector) {
		String xpath = "";
		try {
			xpath = CssToXPathConverter.toXpath(selector);
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}

		return xpath;
	}

	public String toRelativeXpathString() {
		String xpath = toXpathString(selector);
		// Strips the leading slash of each union branch. For example, "/descendant::a |
		// /descendant::b" becomes "descendant::a | descendant::b". It relies on the exact " | /"
		// spacing written by the comma branch.
		xpath = xpath.replaceFirst("^/", "").replaceAll("\\| /", "| ");
		return xpath;
	}

	@Override
	public String toString() {
		return selector;
	}

	static class CssToXPathConverter {
		/**
		 * Besides "*" or a name, this matches an empty lookahead before #, :, . or [, so ".x" gets
		 * an implicit "*" element.
		 */
		private static final Pattern ELEMENT = Pattern.compile("^(\\*|[a-zA-Z_][a-zA-Z0-9_-]*|(?=[#:.\\[]))");
		private static final Pattern ID_CLASS = Pattern.compile("^([#.])([a-zA-Z0-9*_-]*)");
		private static final Pattern ATTRIBUTE = Pattern
				.compile("^\\[\\s*([^\\*\\$\\^~|=\\s]+)\\s*([\\*\\$\\^~|]?=)\\s*\"?((?<=\")[^\"]+|[^\"\\]\\s]+)\"?\\s*\\]");
		private static final Pattern ATTR_BOX = Pattern.compile("^\\[([^\\]]*)\\]");
		private static final Pattern ATTR_NOT = Pattern.compile("^:not\\(([^)]*)\\)");
		private static final Pattern PSEUDO = Pattern
				.compile("^:([a-zA-Z0-9_-]+)(\\(\\s*([a-zA-Z0-9_\\s+-]+)\\s*\\))?");
		/**
		 * Optional spaces, then one of >, +, ~, a whitespace character or a comma; a trimmed empty
		 * result means a descendant space.
		 */
		private static final Pattern COMBINATOR_OR_COMMA = Pattern.compile("^(\\s*[>+~\\s,])");

		/**
		 * Converts a CSS string to an XPath string
		 * 
		 * @param cssSelector
		 *            The CSS string to be converted
		 * @return The XPath string
		 */
		public static String toXpath(final String cssSelector) throws RuntimeException {
			final StringBuilder buf = new StringBuilder();
			buf.append("/descendant::");

			Matcher m = null;
			String target = cssSelector.trim();
			String lastTarget = "";
			boolean hasMoreElement = true;
			// Stops when nothing is left or a whole pass consumed nothing, so unrecognised
			// trailing text is dropped rather than looping forever.
			while (!target.isEmpty() && !lastTarget.equals(target)) {
				target = target.trim();
				lastTarget = target;

				// An element test is parsed only at the start or after a combinator; later passes
				// without one handle further parts, e.g. ".y" in "a.x.y".
				if (hasMoreElement) {
					m = ELEMENT.matcher(target);
					if (m.find()) {
						final String e = m.group(1).trim();
						// "Div" becomes *[local-name() = "div" or local-name() = "DIV"], matching
						// all-lower or all-upper names.
						buf.append(e.isEmpty() || "*".equals(e) ? "*" : "*[local-name() = \"" + e.toLowerCase()
								+ "\" or local-name() = \"" + e.toUpperCase() + "\"]");
						target = m.replaceFirst("");
					} else {
						// Reached when text after a combinator starts badly: "a > >b" leaves ">b",
						// which ELEMENT cannot match.
						throw new IllegalSelectorFormatException("parser error: '" + cssSelector
								+ " is not valid selector.(missing element)");
					}
				}

				// id or class
				m = ID_CLASS.matcher(target);
				if (m.find()) {
					final String idClass = m.group(1);
					if (".".equals(idClass)) {
						// Padding both sides with spaces keeps class "x" from matching "xy".
						buf.append("[contains(concat(\" \",@class,\" \"), \" " + m.group(2) + " \")]");
					} else if ("#".equals(idClass)) {
						buf.append("[@id=\"" + m.group(2) + "\"]");
					} else {
						throw new IllegalSelectorFormatException("Unexpected flow occured. please conntact authors.");
					}
				}
				// When find failed, replaceFirst returns the text unchanged.
				target = m.replaceFirst("");

				m = ATTRIBUTE.matcher(target);
				if (m.find()) {
					final String operator = m.group(2);
					if ("!=".equals(operator)) {
						buf.append("[@" + m.group(1) + "!=" + m.group(3) + "]");
					} else if ("~=".equals(operator)) {
						buf.append("[contains(concat(\" \",@" + m.group(1) + ",\" \"), \" " + m.group(3) + " \")]");
					} else if ("|=".equals(operator)) {
						buf.append("[@" + m.group(1) + "=\"" + m.group(3) + "\" or starts-with(@" + m.group(1)
								+ ", concat( \"" + m.group(3) + "\", \"-\"))]");
					} else if ("^=".equals(operator)) {
						buf.append("[@" + m.group(1) + "=\"" + m.group(3) + "\" or starts-with(@" + m.group(1) + ", \""
								+ m.group(3) + "\")]");
					} else if ("*=".equals(operator)) {
						buf.append("[@" + m.group(1) + "=\"" + m.group(3) + "\" or contains(@" + m.group(1) + ", \""
								+ m.group(3) + "\")]");
					} else if ("$=".equals(operator)) {
						// Suffix test: for value "abc" and suffix "bc", 3 - 2 + 1 = 2, and
						// substring from 2 is "bc".
						buf.append("[@" + m.group(1) + "=\"" + m.group(3) + "\" or substring(@" + m.group(1)
								+ ", string-length(@" + m.group(1) + ") - string-length(\"" + m.group(3) + "\") + 1) = \""
								+ m.group(3) + "\"]");
					} else {
						buf.append("[@" + m.group(1) + "=\"" + m.group(3) + "\"]");
					}
				} else {
					m = ATTR_BOX.matcher(target);
					if (m.find()) {
						buf.append("[@" + m.group(1) + "]");
					}
				}
				// m is whichever matcher was assigned last, ATTRIBUTE or ATTR_BOX.
				target = m.replaceFirst("");

				// extension(not)
				m = ATTR_NOT.matcher(target);
				if (m.find()) {
					// The :not content is parsed with ATTRIBUTE, so it needs brackets:
					// :not([type=hidden]) gives [@type!="hidden"].
					Matcher m2 = ATTRIBUTE.matcher(m.group(1));
					if (m2.find()) {
						final String operator = m2.group(2);
						if ("=".equals(operator)) {
							buf.append("[@" + m2.group(1) + "!=\"" + m2.group(3) + "\"]");
						} else if ("~=".equals(operator)) {
							buf.append("[not(contains(concat(\" \",@" + m2.group(1) + ",\" \"), \" " + m2.group(3)
									+ " \"))]");
						} else if ("|=".equals(operator)) {
							buf.append("[not(@" + m2.group(1) + "=\"" + m2.group(3) + "\" or starts-with(@"
									+ m2.group(1) + ", concat( \"" + m2.group(3) + "\", \"-\")))]");
						} else if ("^=".equals(operator)) {
							buf.append("[not(starts-with(@" + m2.group(1) + ", \"" + m2.group(3) + "\"))]");
						} else if ("*=".equals(operator)) {
							buf.append("[not(contains(@" + m2.group(1) + ", \"" + m2.group(3) + "\"))]");
						} else if ("$=".equals(operator)) {
							buf.append("[not(substring(@" + m2.group(1) + ", string-length(@" + m2.group(1)
									+ ") - string-length(\"" + m2.group(3) + "\") + 1) = \"" + m2.group(3) + "\")]");
						}
					} else {
						m2 = ATTR_BOX.matcher(m.group(1));
						if (m2.find()) {
							buf.append("[not(@" + m2.group(1) + ")]");
						}
					}
				}
				target = m.replaceFirst("");

				m = PSEUDO.matcher(target);
				if (m.find()) {
					final String pseudo = m.group(1);
					if ("first-child".equals(pseudo)) {
						buf.append("[not(preceding-sibling::*)]");
					} else if ("last-child".equals(pseudo)) {
						buf.append("[not(following-sibling::*)]");
					} else if ("nth-child".equals(pseudo)) {
						final String arg = m.group(3).trim();
						if (isNumeric(arg)) {
							// nth-child(3) requires exactly two preceding element siblings.
							buf.append("[count(preceding-sibling::*) = " + arg + " - 1]");
						} else if ("odd".equals(arg)) {
							// Odd positions 1, 3, 5 have 0, 2, 4 preceding siblings.
							buf.append("[count(preceding-sibling::*) mod 2 = 0]");
						} else if ("even".equals(arg)) {
							buf.append("[count(preceding-sibling::*) mod 2 = 1]");
						} else {
							// The an+b form: group 1 is the leading sign, group 2 the coefficient
							// (empty means 1), groups 4 and 5 the sign and value of the constant.
							Pattern p2 = Pattern.compile("^([+-]?)(\\d*)n(\\s*([+-])\\s*(\\d+))?\\s*$");
							Matcher m2 = p2.matcher(arg);
							if (m2.find()) {
								int coefficient = m2.group(2).isEmpty() ? 1 : Integer.valueOf(m2.group(2));
								int n = m2.group(5) != null ? Integer.valueOf(m2.group(5)) : 0;
								int constantTerm = "+".equals(m2.group(4)) ? n : -n;

								// For -n+3: coefficient 1, constant 3, giving position <= 3, i.e.
								// the first three children.
								if ("-".equals(m2.group(1))) {
									buf.append("[(count(preceding-sibling::*) + 1) <= " + constantTerm + " and ("
											+ constantTerm + " - count(preceding-sibling::*) - 1) mod " + coefficient + " = 0]");
								} else {
									// For 3n+5: (5 % 3 + 3) % 3 = 2, and 5 > 3 adds a lower bound,
									// so positions 5, 8, 11. For 2n-1: (-1 % 2 + 2) % 2 = 1, so
									// odd positions.
									buf.append("[(count(preceding-sibling::*) + 1) "
											+ (coefficient == 0 ? "" : "mod " + coefficient + " ") + "= "
											+ (coefficient == 0 ? constantTerm
													: (constantTerm % coefficient + coefficient) % coefficient)
											+ (constantTerm > coefficient ? " and count(preceding-sibling::*) + 1 >= " + constantTerm
													: "") + "]");
								}
							}
						}
					} else if ("lang".equals(pseudo)) {
						buf.append("[@xml:lang=\"" + m.group(3) + "\" or starts-with(@xml:lang, \"" + m.group(3)
								+ "-\")]");

					}
				}
				// Pseudo names not handled above are consumed without adding a predicate.
				target = m.replaceFirst("");

				m = COMBINATOR_OR_COMMA.matcher(target);
				if (m.find()) {
					final String coc = m.group(1).trim();
					if (",".equals(coc)) {
						// A comma starts a new union branch with its own descendant axis.
						buf.append(" | " + "/descendant::");
					} else if (">".equals(coc)) {
						buf.append("/");
					} else if ("+".equals(coc)) {
						// The first following element sibling, narrowed by the next pass's element
						// test through self::.
						buf.append("/following-sibling::*[1]/self::");
					} else if ("~".equals(coc)) {
						buf.append("/following-sibling::");
					} else {
						buf.append("/descendant::");
					}
					// Forces an element test on the next pass.
					hasMoreElement = true;
				} else {
					hasMoreElement = false;
				}
				target = m.replaceFirst("").trim();
			}
			return buf.toString();
		}

		final static boolean isNumeric(String str) {
			// Accepts a sign, so "-2" takes the numeric branch.
			return str.matches("^[-+]?[0-9]+$");
		}

		/**
		 * Unchecked, so it passes through toXpath without a throws clause and is caught as a
		 * RuntimeException in toXpathString.
		 */
		public static class IllegalSelectorFormatException extends RuntimeException {
			private static final long serialVersionUID = 5365910155408805588L;

			public IllegalSelectorFormatException(String msg) {
				super(msg);
			}
		}
	}
}
