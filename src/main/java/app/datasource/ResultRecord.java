/*
 * Presents one JSONObject as a Map<String, String>. get treats each key as a path into the JSON
 * and never reads the map's own entries. Special keys give the 1-based index, the provider's
 * result count, or the whole JSON text, and keySet lists the object's top-level keys.
 * JsonDataSource creates one per result, and getItemProperty reads values through get.
 */
package app.datasource;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.util2.Logger;

public class ResultRecord extends HashMap<String, String> {
	
	private final String tag = "JSONDataSourceResultMap";

	
	private JSONObject json;
	/**
	 * The 0-based position given by the provider; get reports it as index + 1.
	 */
	private final int index;
	private final JsonDataSource provider;

	public ResultRecord(JSONObject json, int i, JsonDataSource provider) {
		super();
		this.json = json;
		this.index = i;
		this.provider = provider;
	}

	//This routine should be fishy and unusual because JSON is fishy and unusual.
	private String resolvePath(String query) throws JSONException {
		String[] rawPathElements;

		// Brackets become slashes: "items[0][name]" becomes "items/0/name/". The split then drops
		// the trailing empty segment and gives ["items", "0", "name"].
		query = query.replaceAll("\\]\\[", "/").replace("[", "/").replaceAll("\\]/", "/").replace("]", "/");

		Object object = json;
		if(object == null) {
			return null;
		}
		if(query == null) {
			Logger.warn(tag, "Null query found in browseToPath.");
			return null;
		}

		rawPathElements = query.split("\\/");
		int actualLength = rawPathElements.length;
		int counter = 0;
		for(String pathSegment : rawPathElements) {
			// A single segment is a key on an object or a numeric index on an array. A JSON null
			// gives null, and a missing key throws JSONException, which get catches.
			if(actualLength == 1) {
				if (object instanceof JSONObject) {
					JSONObject jobject = (JSONObject)object;
					if (jobject.isNull(pathSegment)) {
						return null;
					}
					return jobject.getString(pathSegment);

				} else if(object instanceof JSONArray) {
					return ((JSONArray)object).getString(Integer.parseInt(pathSegment));
				}
			} else {
				if(!(pathSegment.equals("/"))) {
					JSONObject jobject;
					if (object instanceof JSONObject) {

						jobject  = (JSONObject)object;
						if(counter == actualLength - 1) {
							if (!jobject.isNull(pathSegment)) {

								return jobject.getString(pathSegment);
							} else {

								return null;
							}
						} else {
							// Intermediate object segments descend by key; a segment that is
							// neither object nor array makes later segments resolve to null.
							object = getChildJson((JSONObject) object, pathSegment);
						}

					} else {
						if (object instanceof JSONArray) {
							if(counter == actualLength - 1) {

								return ((JSONArray)object).getString(Integer.parseInt(pathSegment));
							}

							// Array segments must parse as integers; other text throws
							// NumberFormatException, which get's catch handles.
							object = ((JSONArray)object).get(Integer.parseInt(pathSegment));

						}
					}

				}
			}
			counter++;
		}
		// Reached when the path never lands on a final readable value.
		return null;
	}

	private Object getChildJson(JSONObject json, String path) {
		if(json == null) {
			return null;
		}
		Object childObject = null;
		try {
			childObject = json.getJSONObject(path);
		} catch (JSONException e) {
			try {
				childObject = json.getJSONArray(path);
			} catch (JSONException e1) {
				Logger.errorWithThrowable(tag, e1, "getJSONOBJECT Invalid JSON query: " + path);
			}
		}
		return childObject;
	}

	@Override
	public String get(Object key) {
		String keyString = (String)key;
		// Special keys are checked before the JSON, so a JSON field with the same name is never
		// returned.
		if("dataSourceIndex".equalsIgnoreCase(keyString)) {
			return String.valueOf(index + 1);
		}
		if("dataSourceResultCount".equalsIgnoreCase(keyString)) {
			return String.valueOf(provider.getResultCount());
		}
		String returnValue = null;
		try {
			returnValue = resolvePath(keyString);
			
			// A real "content" field in the JSON wins; only when it resolves to null is the whole
			// JSON text returned.
			if(returnValue == null && "content".equalsIgnoreCase(keyString)) {
				return json.toString();
			}
			if(returnValue == null && "dataSourceResultContent".equalsIgnoreCase(keyString)) {
				return json.toString();
			}
			
		} catch (Exception e) {
			if("content".equalsIgnoreCase(keyString)) {
				return json.toString();
			}
			if("dataSourceResultContent".equalsIgnoreCase(keyString)) {
				return json.toString();
			}
		}
		// get returns "" in place of null, so callers see "" for missing keys.
		returnValue = returnValue == null ? "" : returnValue;
		return returnValue;
	}

	public JSONObject getJson() {
		return json;
	}
	
	/**
	 * Built fresh from the JSON's top-level keys on each call; keys added through put are not
	 * included.
	 */
	@Override
	public java.util.Set<String> keySet() {
		java.util.Set<String> keyset = new HashSet<String>();
		java.util.Iterator<String> jsonKeys = json.keys();
		while(jsonKeys.hasNext()) {
			String key = jsonKeys.next();
			keyset.add(key);
		}
		return keyset;
	}
	
	@Override
	public String toString() {
		return json == null ? "null" : json.toString();
	}


}
