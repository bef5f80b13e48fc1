/*
 * Walks a list of strings, splitting each at its first delimiter into a key and a value. Call
 * next() and check its result before reading getKey or getValue, which start null and become null
 * again once the list is used up.
 */
package app.drawing;

import java.util.ArrayList;

/**Extracts key-value pair from strings.*/
public final class PairIterator {
	private char delimiter;
	private String key;
	private String value;
	private int index;
	private ArrayList<String> items;

	public PairIterator(ArrayList<String> _items, char _delimiter) {
		// A null list is treated as empty, so the first next() returns false.
		items = _items == null? new ArrayList<String>(): _items;
		delimiter = _delimiter;
		index = -1;
		key = null;
		value = null;
	}

	public boolean keyEquals(String otherKey) {
		return (key == null && otherKey == null) || (key != null && otherKey != null && key.equals(otherKey));
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * With '=' as delimiter, "a=b=c" gives key "a" and value "b=c", "flag" gives key "flag" and a
	 * null value, and "=x" gives an empty key.
	 */
	public boolean next() {
		boolean moved = ++index < items.size();
		if (moved) {
			String raw = items.get(index);

			int delimited = raw.indexOf(delimiter);
			if (delimited < 0) {
				key = raw;
				value = null;
			} else {
				key = raw.substring(0, delimited);
				value = raw.substring(delimited + 1);
			}
		} else {
			key = null;
			value = null;
		}
		return moved;
	}
}
