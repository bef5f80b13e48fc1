/*
 * Turns nested LinkedHashMap trees into XML text and builds such trees from flat maps keyed by
 * dotted paths. extractValues and extractList follow a RecordTree's field list, pulling each value
 * from src at a path like "Order.Id" and nesting records and lists. toXmlString then renders the
 * tree: '-' keys become attributes, "#text" becomes element text, Map values become child elements
 * and ArrayList values become repeated elements. The LinkedHashMaps' insertion order sets the
 * order of attributes and elements.
 */
package app.drawing;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import app.flow.TypedValue2;
import app.flow.RecordTree;

import util.StringUtils;

public class XmlMapper {

	/**
	 * Writes what follows "<name" of one element: attributes, then ">", then child elements, then
	 * its own text; the caller appends the closing tag. Example:
	 * {"-id":"7","Name":"A&B","#text":"hi"} yields  id="7"><Name>A&amp;B</Name>hi. Because ">" is
	 * written at the first non-attribute entry, '-' entries must come first in the map to land
	 * inside the start tag.
	 */
	private static StringBuilder buildElementBody(LinkedHashMap<String, Object> root) {

		StringBuilder xmlBody = new StringBuilder();

		boolean isEmpty = true;
		boolean hasValue = false;
		String textValue = null;

		for (Map.Entry<String, Object> entry : root.entrySet()) {

			// Only String, Double and Date count as values; null or any other type is skipped, so
			// a missing field produces no element at all.
			hasValue = entry.getValue() instanceof String
					|| (entry.getValue() instanceof Double) || (entry.getValue() instanceof Date);

			if (hasValue) {

				if (entry.getKey().startsWith("-")) {
					xmlBody.append(" ");
					xmlBody.append(entry.getKey().substring(1));
					xmlBody.append("=");
					xmlBody.append("\"" + escapeXml(entry.getValue()) + "\"");
				} else if (entry.getKey().equals("#text")) {
					textValue = entry.getValue().toString();
				} else {
					if (isEmpty) {
						xmlBody.append(">");
						isEmpty = false;
					}

					xmlBody.append(openingTag(entry.getKey())).append(">");
					Object value_ = entry.getValue();
					// Double child values go through StringUtils.stripTrailingZeros, while Double
					// attributes and text use String.valueOf, where 5.0 stays "5.0".
					if(value_ instanceof Double) xmlBody.append(StringUtils.stripTrailingZeros((Double)value_));
					else xmlBody.append(escapeXml(entry.getValue()));
					xmlBody.append(closingTag(entry.getKey()));
				}

			}

			if (entry.getValue() instanceof Map<?, ?>) {
				if (isEmpty) {
					xmlBody.append(">");
					isEmpty = false;
				}
				xmlBody.append(openingTag(entry.getKey()));

				LinkedHashMap<String, Object> children = (LinkedHashMap<String, Object>) entry.getValue();
				xmlBody.append(buildElementBody(children));

				xmlBody.append(closingTag(entry.getKey()));
			} else if (entry.getValue() instanceof ArrayList<?>) {
				if (isEmpty) {
					xmlBody.append(">");
					isEmpty = false;
				}
				ArrayList<LinkedHashMap<String, Object>> list = (ArrayList<LinkedHashMap<String, Object>>) entry
						.getValue();
				String keyName = entry.getKey();
				xmlBody.append(buildElementList(list, keyName));
			}
		}

		// An element with no children still gets ">" here, so output is always <name></name> and
		// never self-closing.
		if (isEmpty) {
			xmlBody.append(">");
		}
		if (textValue != null) {
			xmlBody.append(escapeXml(textValue));
		}

		return xmlBody;
	}

	private static StringBuilder buildElementList(ArrayList<LinkedHashMap<String, Object>> listObject, String keyName) {

		StringBuilder sb = new StringBuilder();

		for (LinkedHashMap<String, Object> tree : listObject) {
			sb.append(openingTag(keyName));
			sb.append(buildElementBody(tree));
			sb.append(closingTag(keyName));
		}

		return sb;
	}

	/**
	 * For a single entry whose value is a Map, writes the root with the namespace:
	 * {"Req":{"-v":"1","A":"x"}} with "urn:x" gives <Req xmlns="urn:x" v="1"><A>x</A></Req>. The
	 * root name is always the map's first key, and an empty map throws NoSuchElementException from
	 * rootKey.
	 */
	private static StringBuilder buildDocumentBody(LinkedHashMap<String, Object> parse, String namespace) {

		StringBuilder docBody = new StringBuilder();

		boolean hasValue = false;
		boolean validNode = false;
		boolean isEmpty = true;
		String value = null;

		for (Map.Entry<String, Object> entry : parse.entrySet()) {

			validNode = (entry.getValue() instanceof String) || (entry.getValue() instanceof Double)
					|| (entry.getValue() instanceof Date);

			if (validNode) {

				if (entry.getKey().startsWith("-")) {
					if (!hasValue) {
						docBody.append("<");
						docBody.append(rootKey(parse));
						hasValue = true;
					}
					docBody.append(" ");
					docBody.append(entry.getKey().substring(1));
					docBody.append("=");
					docBody.append("\"" + escapeXml(entry.getValue()) + "\"");
				} else if (entry.getKey().equals("#text")) {
					value = entry.getValue().toString();
				} else {
					if (isEmpty) {
						docBody.append(">");
						isEmpty = false;
					}

					docBody.append(openingTagWithNamespace(rootKey(parse), namespace));

					docBody.append(escapeXml(entry.getValue()));
				}

			}

			if (entry.getValue() instanceof Map<?, ?>) {
				docBody.append(openingTagWithNamespace(rootKey(parse), namespace));

				LinkedHashMap<String, Object> children = (LinkedHashMap<String, Object>) entry.getValue();
				docBody.append(buildElementBody(children));
			} else if (entry.getValue() instanceof ArrayList<?>) {
				docBody.append(openingTagWithNamespace(rootKey(parse), namespace));

				ArrayList<LinkedHashMap<String, Object>> list = (ArrayList<LinkedHashMap<String, Object>>) entry
						.getValue();
				String keyName = entry.getKey();
				docBody.append(buildElementList(list, keyName));
			}

		}

		if (value != null) {
			docBody.append(escapeXml(value));
		}

		docBody.append(closingTag(rootKey(parse)));

		return docBody;
	}

	//--------------------Public Methods --------------------------

	public static String toXmlString(LinkedHashMap<String, Object> root, String nameSpace) {

		StringBuilder xmlString = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		xmlString.append(buildDocumentBody(root, nameSpace));

		return xmlString.toString();
	}

	/**
	 * For each field of the node named xmlName, or of the tree root when findNode returns null,
	 * looks up src at the path xmlName.field, so src is flat with full-path keys. Types 1, 5 and 6
	 * copy the value, types 2 and 3 recurse into a map or a list, and other types are ignored.
	 * Example: xmlName "Order", a constant field "Id" and isRequest true put src.get("Order.Id")
	 * under "-Id", which renders as an attribute.
	 */
	public static LinkedHashMap<String, Object> extractValues(LinkedHashMap<String, Object> src, RecordTree recTree,
			String xmlName,boolean isRequest) {

		LinkedHashMap<String, Object> target = new LinkedHashMap<String, Object>();

		TypedValue2 currTypedValue = recTree.findNode(xmlName);

		ArrayList<TypedValue2> listTypedValues =  (currTypedValue == null) ? recTree.getRoot().fields : currTypedValue.source.fields;
		for (TypedValue2 tv : listTypedValues) {
			StringBuffer sb = new StringBuffer(xmlName);
			sb.append('.').append(tv.text);

			switch (tv.type) {
			case 1:
			case 6:
			case 5:
				// plain values, optionally written as attributes
				StringBuilder sbKey = new StringBuilder(tv.text);
				if(tv.isConstant)
				{
					if(isRequest) sbKey.insert(0, "-");
				}
				target.put(sbKey.toString(), src.get(sb.toString()));
				break;
			case 2:
				LinkedHashMap<String, Object> nested = extractValues(src, recTree, sb.toString(),isRequest);
				target.put(tv.text, nested);
				break;
			case 3:
				ArrayList<Object> list = extractList((ArrayList<LinkedHashMap<String, Object>>) src.get(sb.toString()),
						recTree, sb.toString(),isRequest);
				target.put(tv.text, list);
				break;
			}
		}
		return target;
	}

	// ----------------------------Private Methods----------------------------

	private static StringBuilder closingTag(String name) {

		return new StringBuilder().append("</").append(name).append(">");
	}

	/**
	 * Replaces the five XML special characters with entities and copies everything else, so a<"b"
	 * becomes a&lt;&quot;b&quot;; null becomes the text "null".
	 */
	private static String escapeXml(Object value) {

		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String rootKey(LinkedHashMap<String, Object> parse) {

		String root = parse.keySet().iterator().next();

		return root;
	}

	private static StringBuilder openingTag(String keyName) {

		return new StringBuilder().append("<").append(keyName);
	}

	/**
	 * The namespace is appended without escaping; a null namespace writes xmlns="null".
	 */
	private static StringBuilder openingTagWithNamespace(String keyName, String namespace) {

		return new StringBuilder("<").append(keyName).append(" xmlns=\"").append(namespace).append("\"");
	}

	/**
	 * Reduces each record in src to the fields of the node named xmlName, keyed as in
	 * extractValues. A null src gives an empty list, and a nested list missing from a record is
	 * looked up with findNestedList instead.
	 */
	private static ArrayList<Object> extractList(ArrayList<LinkedHashMap<String, Object>> src, RecordTree recTree, String xmlName, boolean isRequest) {

		ArrayList<Object> result = new ArrayList<Object>();

		TypedValue2 currTypedValue = recTree.findNode(xmlName);
		ArrayList<TypedValue2> listTypedValues =  currTypedValue.source.fields;

		if (src == null) {
			return result;
		}

		for (LinkedHashMap<String, Object> map : src) {

			LinkedHashMap<String, Object> temp = new LinkedHashMap<String, Object>();

			for (TypedValue2 tv : listTypedValues) {

				StringBuffer sb = new StringBuffer(xmlName);
				sb.append('.').append(tv.text);

				switch (tv.type) {
				case 1:
				case 6:
				case 5:
					// plain values, optionally written as attributes
					StringBuilder sbKey = new StringBuilder(tv.text);
					if(tv.isConstant)
					{
						if(isRequest) sbKey.insert(0, "-");	
					}
					
					temp.put(sbKey.toString(), map.get(sb.toString()));
					break;
				case 2:
					temp.put(tv.text, extractValues(map, recTree, sb.toString(),isRequest));
					break;
				case 3:
					ArrayList<LinkedHashMap<String, Object>> nested = (ArrayList<LinkedHashMap<String, Object>>) map
							.get(sb.toString());
					if (nested == null) {
						nested = findNestedList(xmlName, tv.text);
					}
					temp.put(tv.text, extractList(nested, recTree, sb.toString(),isRequest));
					break;
				}

			}

			result.add(temp);
		}

		return result;
	}

	/**
	 * Walks cumulative prefixes of xmlName, starting from the app-state attribute named by its
	 * first segment. For "Order.Lines" it looks up "Order", then "Order.Lines", stepping into a
	 * map or into the last record of a list, and keeps its position for anything else.
	 */
	private static ArrayList<LinkedHashMap<String, Object>> findNestedList(String xmlName, String listName) {

		String[] hierarchy = StringUtils.split(xmlName, '.');

		LinkedHashMap<String, Object> mostRecent = (LinkedHashMap<String, Object>) AppMain.controller.appState.attributes
				.get(hierarchy[0]);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hierarchy.length; ++i) {
			sb.append(hierarchy[i]);

			Object obj = mostRecent.get(sb.toString());
			if (obj instanceof ArrayList<?>) {
				ArrayList<LinkedHashMap<String, Object>> listObj = (ArrayList<LinkedHashMap<String, Object>>) obj;
				mostRecent = listObj.get(listObj.size() - 1);
			} else if (obj instanceof LinkedHashMap<?, ?>) {
				mostRecent = (LinkedHashMap<String, Object>) obj;
			}
			sb.append('.');
		}
		// now mostRecent is the newest record on the path, which holds the list
		// under its path in the tree with its key name at the end
		return (ArrayList<LinkedHashMap<String, Object>>) mostRecent.get(xmlName + "." + listName);
	}

}
