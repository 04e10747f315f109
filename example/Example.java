import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.galrenia.NodeExplorer;

/**
 * Prints the text of each element of an XHTML file that a CSS selector finds.
 * Usage: java Example.java FILE SELECTOR
 */
public class Example {
	public static void main(String[] args) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		NodeExplorer page = new NodeExplorer(factory.newDocumentBuilder().parse(new File(args[0])));
		NodeExplorer[] found = page.find(args[1]);
		// find answers null for a selector it cannot parse; a valid selector that matches nothing
		// gives an empty array instead.
		if (found == null) {
			System.out.println("invalid selector: " + args[1]);
			return;
		}
		for (NodeExplorer node : found) {
			System.out.println(node.text());
		}
	}
}
