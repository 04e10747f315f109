package org.galrenia;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * NodeExplorer wraps Node with a jsoup-like API.
 * 
 * This class wraps a Node object and searches nodes in its tree by CSS selector.
 */
public class NodeExplorer {
	private final Log logger = LogFactory.getLog(NodeExplorer.class);
	
	private final Node node;	// wrapped node
	private Map<String, String> attributes = null;	// cache of attributes
	private String toStringCache = null;	// cache of toString method
	private String innerTextCache = null;

	public NodeExplorer(Node node) {
		this.node = node;
	}

	/**
	 * find node from this node by CSS selector and returns first node.
	 * 
	 * This method can use CSS selector for searching Node.
	 * If no matched node found, this method returns null.
	 * @param selector	CSS selector
	 * @return Matched NodeExplorer object.
	 */
	public NodeExplorer findOne(String selector) {
		NodeExplorer[] nodes = this.find(selector);
		NodeExplorer result = null;
		// find returns null when XPath evaluation fails, not only an empty array.
		if(nodes != null && nodes.length > 0) {
			result =  nodes[0];
		}
		return result;
	}
	
	/**
	 * find nodes in this node by CSS selector.
	 * 
	 * This method can use CSS selector for searching Node.
	 * If no matched node found, this method returns empty array.
	 * If the XPath evaluation fails, this method returns null.
	 * @param selector	CSS selector
	 * @return	Matched array of NodeExplorer object.
	 */
	public NodeExplorer[] find(String selector) {
		CssSelector cssSelector = new CachedCssSelector(selector);
		// The relative path keeps the search within the descendants of the wrapped node.
		String xpath = cssSelector.toRelativeXpathString();
		NodeExplorer[] result = null;
		try {
			result = findByXPath(xpath, node);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return result;
	}

	public NodeExplorer[] findByXPath(String xpath) throws TransformerException {
		return findByXPath(xpath, node);
	}

	private final NodeExplorer[] findByXPath(String xpath, final Node root) throws TransformerException {
		NodeIterator it = XPathAPI.selectNodeIterator(root, xpath);
		ArrayList<NodeExplorer> nodeArrayList = new ArrayList<NodeExplorer>();
		Node node;
		while((node = it.nextNode()) != null) {
			// Each match is deep-cloned, so results are detached from this tree: edits to them do
			// not reach the source document, and a clone has no parent or siblings.
			nodeArrayList.add(new NodeExplorer(node.cloneNode(true)));
		}
		NodeExplorer[] nodes = nodeArrayList.toArray(new NodeExplorer[nodeArrayList.size()]);
		return nodes;
	}

	public String value() {
		// Non-text nodes use the DOM implementation's own toString.
		String value = node.toString();
		if(node.getNodeType() == Node.TEXT_NODE) {
			value = node.getNodeValue();
		}
		return value;
	}
	
	public String val() {
		return attributes().get("value");
	}
	
	/**
	 * Result all descendant text.<br>
	 * @return Inner text
	 */
	public String text() {
		// Computed once; later changes to the node are not reflected.
		if(innerTextCache == null) {
			StringWriter sw = new StringWriter();
			BufferedWriter writer = new BufferedWriter(sw);
			Deque<Node> stack = new ArrayDeque<Node>();
			// An explicit stack avoids recursion; children are pushed last to first so they pop in
			// document order. Only element and text nodes are visited, so CDATA and comments add
			// nothing.
			stack.push(node);
			while(!stack.isEmpty()) {
				Node targetNode = stack.pop();
				switch(targetNode.getNodeType()) {
				case Node.ELEMENT_NODE:
					for(Node child = targetNode.getLastChild(); child != null; child = child.getPreviousSibling()) {
						stack.push(child);
					}
					break;
				case Node.TEXT_NODE:
					try {
						writer.write(targetNode.getNodeValue());
					} catch (DOMException e) {
						logger.error(e);
					} catch (IOException e) {
						logger.error(e);
					}
					break;
				}
			}
			try{
				writer.flush();
				// The cache is set only after a successful flush; on IOException null is returned
				// and the next call retries.
				innerTextCache = sw.toString();
				writer.close();
			}catch(IOException e){
				writer = null;
				sw = null;
			}
		}
		return innerTextCache;
	}

	/**
	 * Result only child text nodes.<br>
	 * @return Child text nodes
	 */
	public NodeExplorer[] textNodes() {
		ArrayList<NodeExplorer> nodeArray = new ArrayList<NodeExplorer>();
		NodeList nodes = this.node.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if(node != null && node.getNodeType() == Node.TEXT_NODE) {
				// Wraps the live child, unlike find, which returns copies.
				nodeArray.add(new NodeExplorer(node));
			}
		}
		return nodeArray.toArray(new NodeExplorer[nodeArray.size()]);
	}

	public String innerHTML() {
		// Strips only the first opening tag and the last closing tag of toString's output.
		return this.toString().replaceFirst("^<[^>]*>", "").replaceFirst("<[^>]*>$", "");
	}

	public boolean contains(String string) {
		logger.debug(".*?"+string+".*");
		// Whitespace is removed from the text but not from the argument, so an argument containing
		// whitespace never matches. Quoting makes regex characters literal.
		return this.text().replaceAll("\\s", "").matches(".*"+Pattern.quote(string)+".*");
	}

	public Map<String, String> attributes() {
		// Read once and cached; attributes added or changed later are not seen.
		if(attributes == null){
			attributes = new HashMap<String, String>();
			NamedNodeMap attrs = node.getAttributes();
			if(attrs != null) {
				for(int i = 0; i < attrs.getLength(); i++) {
					Node attr = attrs.item(i);
					attributes.put(attr.getNodeName(), attr.getNodeValue());
				}
			}
		}
		return attributes;
	}

	public String attr(String key, String defaultValue) {
		// The default applies only when the key is absent; a present but empty value is returned
		// as is.
		if(this.attributes().containsKey(key)) {
			return attr(key);
		}
		return defaultValue;
	}

	public String attr(String key) {
		return this.attributes().get(key);
	}

	public Map<String, String> attr() {
		return this.attributes();
	}

	public String name() {
		return node.getNodeName();
	}

	public Node body() {
		return node;
	}

	public NodeExplorer[] children() {
		ArrayList<NodeExplorer> nodeArray = new ArrayList<NodeExplorer>();
		NodeList nodes = this.node.getChildNodes();
		for(int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Everything except text nodes is kept, so comments and CDATA sections are included.
			if(node != null && node.getNodeType() != Node.TEXT_NODE) {
				nodeArray.add(new NodeExplorer(node));
			}
		}
		return nodeArray.toArray(new NodeExplorer[nodeArray.size()]);
	}

	@Override
	public String toString() {
		if(toStringCache == null) { 
			StringBuilder buffer = new StringBuilder();
			switch(node.getNodeType()) {
			case Node.ELEMENT_NODE:
				buffer.append(String.format("<%s", name()));
				NamedNodeMap attributes = node.getAttributes();
				for(int i = 0;i < attributes.getLength();i++) {
					Node attribute = attributes.item(i);
					buffer.append(String.format(" %s=\"%s\"",attribute.getNodeName(), attribute.getNodeValue()));
				}
				buffer.append(">");
				for(Node child = node.getFirstChild();child != null;child = child.getNextSibling()){
					NodeExplorer childExplorer = new NodeExplorer(child);
					buffer.append(childExplorer.toString());
				}
				buffer.append(String.format("</%s>", name()));
				break;
			case Node.TEXT_NODE:
				// Text nodes return their value directly and are not cached.
				return node.getNodeValue();
			}
			toStringCache = buffer.toString();
		}
		return toStringCache;
	}
}
