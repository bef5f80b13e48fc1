package app.nodes;

import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireNode;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * A parsed wire: the XML document as a tree of WireNodes, with look-ups of its top-level sections
 * (main, styles, datasources, actions) and of its named class nodes.
 */
public class WireFile {

	private WireNode root;

	/**
	 * Parses the wire XML into a new node tree; element names are kept as written, attribute
	 * names are lowercased.
	 */
	public void load(InputStream inputStream, RootView rootView) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		final Deque<WireNode> stack = new ArrayDeque<WireNode>();
		final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		final WireNode[] top = new WireNode[1];

		parser.parse(new InputSource(inputStream), new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				String name = (localName != null && localName.length() > 0) ? localName : qName;
				WireNode node = new WireNode(name);
				for (int i = 0; i < attributes.getLength(); i++) {
					String key = attributes.getLocalName(i);
					if (key == null || key.length() == 0)
						key = attributes.getQName(i);
					node.putAttribute(key.toLowerCase(), attributes.getValue(i));
				}
				if (stack.isEmpty()) {
					top[0] = node;
					node.setLevel(0);
				} else {
					stack.peek().addChild(node);
					node.setLevel(stack.size());
				}
				stack.push(node);
				texts.push(new StringBuilder());
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (!texts.isEmpty())
					texts.peek().append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				WireNode node = stack.pop();
				String text = texts.pop().toString().trim();
				if (text.length() > 0)
					node.setText(text);
			}
		});
		root = top[0];
	}

	public WireNode getRoot() {
		return root;
	}

	public void setRoot(WireNode root) {
		this.root = root;
	}

	private WireNode getSection(String name) {
		if (root == null)
			return null;
		if (name.equalsIgnoreCase(root.getName()))
			return root;
		for (WireNode child : root.getChildren()) {
			if (name.equalsIgnoreCase(child.getName()))
				return child;
		}
		return null;
	}

	public WireNode getMain() {
		return getSection("main");
	}

	public WireNode getStyles() {
		return getSection("styles");
	}

	public WireNode getDatasources() {
		return getSection("datasources");
	}

	public WireNode getActions() {
		return getSection("actions");
	}

	/**
	 * The first node named `class` (anywhere in the wire) whose name attribute is className.
	 */
	public WireNode getClassNode(String className) {
		return find(root, "class", className);
	}

	public WireNode findClassNode(String className) {
		return getClassNode(className);
	}

	/**
	 * A template is a class node or a `template` node of that name.
	 */
	public WireNode findTemplate(String name) {
		WireNode node = getClassNode(name);
		return node != null ? node : find(root, "template", name);
	}

	private static WireNode find(WireNode node, String tag, String name) {
		if (node == null || name == null)
			return null;
		if (tag.equalsIgnoreCase(node.getName()) && name.equals(node.getAttribute("name")))
			return node;
		for (WireNode child : node.getChildren()) {
			WireNode found = find(child, tag, name);
			if (found != null)
				return found;
		}
		return null;
	}
}
