/*
 * Replaces [param:key] and [ds:key] placeholders in attribute values with the values of a
 * parameter map, giving back a new map with the same keys.
 */
package app.nodes;

import java.util.HashMap;
import java.util.Map;

public class ParamResolver {
	/**
	 * With null params the source map itself is returned, not a copy.
	 */
	public static Map<String, String> substituteAll(Map<String, String> theSrc, Map<String, String> theParams) {
		if (theParams == null) {
			return theSrc;
		}

		Map<String, String > result = new HashMap<>();
		for (String key : theSrc.keySet()) {
			String theStr = theSrc.get(key);
			String newVal = substituteOne(theStr, theParams);
			result.put(key, newVal);
		}
		return result;
	}

	/**
	 * Does a deep mod - looks for all [param:...] or [ds:...] entries in the string
	 * and mods it.
	 */
	private static String substituteOne(String theStr, Map<String, String> theParams) {
		// For example "Hi [param:name]" with name=Bob becomes "Hi Bob"; the loop stops early once
		// no '[' remains.
		if (theStr.contains("[param:") || theStr.contains("[ds:")) {
			for (String theKey : theParams.keySet()) {
				if (theStr.contains("[")) {
					String theQueryParamKey = "[param:" + theKey + "]";
					String theDSKey = "[ds:" + theKey + "]";
					theStr = theStr.replace(theQueryParamKey, theParams.get(theKey));
					theStr = theStr.replace(theDSKey, theParams.get(theKey));
				} else {
					break;
				}
			}
		}
		return theStr;
	}

}
