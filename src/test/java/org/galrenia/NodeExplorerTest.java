/*
 * Runs NodeExplorer against one small XHTML page, covering CSS and XPath searches, text and
 * attribute reading, serialization and tree walking. The page is parsed once before any test and
 * shared by all, and every test only reads it. Most checks reduce the found nodes to their id
 * attributes in the order returned, so each expected string also fixes that order.
 */
package org.galrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class NodeExplorerTest {
	private static final String PAGE = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><div id=\"main\" class=\"box big\"><ul id=\"u\" class=\"list long-list\">"
			+ "<li id=\"a\" class=\"x\">one</li><li id=\"b\" xml:lang=\"en-US\">two</li><li id=\"c\" title=\"hello world\">three</li>"
			+ "<li id=\"d\" lang=\"fr\">four</li><li id=\"e\">five (5|V)</li><li id=\"f\">six</li></ul>"
			+ "<p id=\"p\">Hello <b id=\"g\">bold</b> end</p>"
			+ "<input id=\"t\" type=\"text\" value=\"v1\"/><input id=\"k\" type=\"checkbox\" disabled=\"disabled\" value=\"v2\"/>"
			+ "</div></body></html>";

	private static NodeExplorer page;

	@BeforeClass
	public static void parse() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Namespace-aware parsing is what lets getLocalName give "li" in walksTheTree; without it
		// the DOM leaves local names null.
		page = new NodeExplorer(factory.newDocumentBuilder().parse(new ByteArrayInputStream(PAGE.getBytes("UTF-8"))));
	}

	private static String ids(NodeExplorer[] nodes) {
		StringBuilder buf = new StringBuilder();
		for (NodeExplorer node : nodes) {
			// Single spaces with none leading, so an empty result gives "".
			buf.append(buf.length() == 0 ? "" : " ").append(node.attr("id"));
		}
		return buf.toString();
	}

	private static void assertFinds(String expectedIds, String selector) {
		assertEquals(selector, expectedIds, ids(page.find(selector)));
	}

	@Test
	public void findsByCssSelectorInDocumentOrderAndInsideAFoundNode() {
		assertFinds("a b c d e f", "ul > li");
		assertEquals("a", page.findOne("li").attr("id"));
		NodeExplorer paragraph = page.findOne("#p");
		// A search from a found node stays inside it, and the li elements lie outside the
		// paragraph.
		assertEquals("g", ids(paragraph.find("b")));
		assertEquals("", ids(paragraph.find("li")));
	}

	@Test
	public void findsByXPath() throws Exception {
		assertEquals("d e f", ids(page.findByXPath("//*[@id='c']/following-sibling::*")));
	}

	@Test
	public void readsText() {
		NodeExplorer paragraph = page.findOne("#p");
		assertEquals("Hello bold end", paragraph.text());
		// Only the paragraph's own text children count: "bold" sits inside b, which leaves "Hello
		// " and " end".
		NodeExplorer[] texts = paragraph.textNodes();
		assertEquals(2, texts.length);
		assertEquals(" end", texts[1].value());
		// "obolde" is not in "Hello bold end" as written, so the test expects contains to pass
		// over the spaces.
		assertTrue(paragraph.contains("obolde"));
		assertFalse(paragraph.contains("three"));
		assertTrue(page.findOne("#e").contains("5|V)"));
	}

	@Test
	public void writesHtml() {
		NodeExplorer paragraph = page.findOne("#p");
		// toString gives the element with its own tags; innerHTML drops only the outer p tags.
		assertEquals("<p id=\"p\">Hello <b id=\"g\">bold</b> end</p>", paragraph.toString());
		assertEquals("Hello <b id=\"g\">bold</b> end", paragraph.innerHTML());
		assertEquals("Hello ", paragraph.textNodes()[0].value());
	}

	@Test
	public void readsAttributes() {
		NodeExplorer checkbox = page.findOne("#k");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("id", "k");
		expected.put("type", "checkbox");
		expected.put("disabled", "disabled");
		expected.put("value", "v2");
		assertEquals(expected, checkbox.attributes());
		assertEquals(expected, checkbox.attr());
		assertEquals("checkbox", checkbox.attr("type", "none"));
		assertEquals("none", checkbox.attr("title", "none"));
		assertEquals("v2", checkbox.val());
	}

	@Test
	public void walksTheTree() {
		NodeExplorer list = page.findOne("ul");
		assertEquals("ul", list.name());
		assertEquals("a b c d e f", ids(list.children()));
		// children holds elements only, so the paragraph's text nodes are left out.
		assertEquals("g", ids(page.findOne("#p").children()));
		assertEquals("li", list.children()[0].body().getLocalName());
	}

	@Test
	public void matchesElementsIdsAndClasses() {
		assertFinds("a b c d e f", "LI");
		assertFinds("c", "#c");
		assertFinds("main", "div.box.big");
		assertFinds("", "div.box.small");
	}

	@Test
	public void matchesAttributeOperators() {
		assertFinds("c", "[title]");
		assertFinds("c", "li[title=\"hello world\"]");
		assertFinds("c", "li[title~=\"world\"]");
		// ~= matches whole space-separated words, so "wor" inside "world" fails.
		assertFinds("", "li[title~=\"wor\"]");
		assertFinds("d", "li[lang|=\"fr\"]");
		// |= needs the whole value or a prefix followed by a hyphen; "fr" is neither for "f".
		assertFinds("", "li[lang|=\"f\"]");
		assertFinds("c", "li[title^=\"hel\"]");
		assertFinds("c", "li[title*=\"lo w\"]");
		assertFinds("c", "li[title$=\"rld\"]");
		assertFinds("", "li[title$=\"hel\"]");
		assertFinds("u", "ul[class$=\"list\"]");
		assertFinds("k", "input[type=checkbox]");
	}

	@Test
	public void matchesNot() {
		assertFinds("t", "input:not([disabled])");
		assertFinds("k", "input:not([type=\"text\"])");
		assertFinds("a b d e f", "li:not([title~=\"world\"])");
		assertFinds("a b c e f", "li:not([lang|=\"fr\"])");
		assertFinds("a b d e f", "li:not([title^=\"hel\"])");
		assertFinds("a b d e f", "li:not([title*=\"lo w\"])");
		assertFinds("t", "input:not([type$=box])");
	}

	@Test
	public void matchesStructuralPseudoClassesAndLang() {
		assertFinds("a", "li:first-child");
		assertFinds("f", "li:last-child");
		assertFinds("b", "li:nth-child(2)");
		assertFinds("a c e", "li:nth-child(odd)");
		assertFinds("b d f", "li:nth-child(even)");
		// Of positions 1 to 6, 3n+2 gives 2 and 5 for n = 0 and 1, that is b and e.
		assertFinds("b e", "li:nth-child(3n+2)");
		assertFinds("a b c", "li:nth-child(-n+3)");
		// -2n+5 counts down: 5, 3 and 1 for n = 0, 1, 2, listed in document order as a, c, e.
		assertFinds("a c e", "li:nth-child(-2n+5)");
		assertFinds("e f", "li:nth-child(n+5)");
		// 3n-4 gives -4, -1, 2, 5 for n = 0 to 3; only 2 and 5 are real positions.
		assertFinds("b e", "li:nth-child(3n-4)");
		// b has no lang attribute, only xml:lang="en-US", so :lang is expected to read xml:lang
		// and accept the en prefix.
		assertFinds("b", "li:lang(en)");
	}

	@Test
	public void matchesCombinatorsAndComma() {
		assertFinds("a", "div .x");
		assertFinds("g", "p > b");
		assertFinds("", "div > b");
		assertFinds("b", "#a + li");
		assertFinds("", "#a + p");
		assertFinds("c d e f", "#b ~ li");
		// Results come in document order, not selector order: b (g) precedes input t.
		assertFinds("g t", "#t, b");
	}

	@Test
	public void answersNullOrEmptyWhenNothingIsFound() {
		// An unreadable selector gives null, while a valid one matching nothing gives an empty
		// array; findOne gives null for no match.
		assertNull(page.find("!!!"));
		assertEquals(0, page.find("ol").length);
		assertNull(page.findOne("ol"));
	}
}
