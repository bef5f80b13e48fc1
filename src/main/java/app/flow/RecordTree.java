/*
 * Keeps a field layout tree and mirrors its records in session attributes as flat maps keyed by
 * full dotted paths such as "rec.addr.city". flatten builds a map of default values from a layout,
 * and clearRecord stores such a map under a session key. appendRecord and setField walk a dotted
 * prefix through that stored map, stepping into the last row of each list and creating rows or
 * lists where they are missing. findField, findNode and getType resolve dotted paths against the
 * layout, skipping the first segment, which names the root record.
 */
package app.flow;

import flow.UserAction;
import formula.Formula;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import session.ClientSession;
import util.ItemHolder;
import util.ServiceRegistry;
import util.StringUtils;

public class RecordTree {
	/**
	 * Layout where path lookups start and that getRecordMap flattens.
	 */
	FieldLayout root;

	public RecordTree(FieldLayout root) {
		this.root = root;
	}

	/**
	 * Returns a new insertion-ordered map of defaults for the fields of record, each key prefixed
	 * by appendItem.
	 */
	public static Map<String, Object> flatten(ArrayList<TypedValue2> record,
		String appendItem) {
		return flattenInto(record, appendItem, new LinkedHashMap<String, Object>());
		
	}

	public static Map<String, Object> flattenInto(ArrayList<TypedValue2> record,
		String appendItem, Map<String, Object> inInfo) {
		// Writes into the caller's map and returns that same instance; e.g. prefix "rec" with
		// string field "name" and nested record "addr" holding number "zip" yields "rec.name" ->
		// "" and "rec.addr.zip" -> 0.0.
		Map<String, Object> newMap = inInfo;
		for (TypedValue2 anItem : record) {
			// 1 string, 2 nested record, 3 list, 5 number, 6 date
			switch (anItem.type) {
			case 1:
				newMap.put(joinPath(appendItem, anItem.text), "");
				break;
			case 6:
				// Date fields default to the time of flattening.
				newMap.put(joinPath(appendItem, anItem.text), new Date());
				break;
			case 5:
				newMap.put(joinPath(appendItem, anItem.text), 0d);
				break;
			case 3:
				// Lists start empty; rows are added later by appendRecord or setField.
				ArrayList<Map<String, Object>> arrObj = new ArrayList<Map<String, Object>>();
				newMap.put(joinPath(appendItem, anItem.text), arrObj);
				break;
			case 2:
				// Nested record fields land in the same flat map under the longer prefix, not in a
				// nested map.
				newMap.putAll(RecordTree.flatten(anItem.source.fields,
						joinPath(appendItem, anItem.text)));
				break;
			default:
				break;
			}
		}
		return newMap;
	}

	private static String joinPath(String source, String toAppend) {
		return (new StringBuffer(source)).append('.').append(toAppend).toString();
	}

	/**
	 * Strips bracketed indices, e.g. "rec.items[2].qty" becomes "rec.items.qty"; each pass removes
	 * the text from the first '[' to the first ']', along with every equal occurrence. On an
	 * exception it logs the error and returns the input unchanged.
	 */
	private String removeLevelIndices(String fieldPath) {
		try {
			if (!StringUtils.isEmpty(fieldPath)) {
				String tempPath = fieldPath;
				while (tempPath.indexOf('[') != -1) {
					System.out.println("Starting with  --" + tempPath);
					String toRemove = tempPath.substring(tempPath.indexOf('['),
							tempPath.indexOf(']') + 1);
					System.out.println("Replacing --" + toRemove);
					tempPath = tempPath.replace(toRemove, "");
				}
				fieldPath = tempPath;
			}
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1, getClass().getName() + "::: Error Occured in removeLevelIndices ", ex);
		}
		return fieldPath;
	}

	/*
	 * Appends a record to the list at basePath, creating missing intermediate lists.
	 */
	public void appendRecord(ClientSession session, String basePath,
			Map<String, Object> newRecord) {
		// paths[0] is the session attribute key holding the flat record map; an attribute that is
		// not a map is left untouched.
		String[] paths = StringUtils.split(basePath, '.');
		Object currentRecObj = session.appState.attributes.get(paths[0]);

		if (currentRecObj instanceof Map<?, ?>) {
			Map<String, Object> currentMap = (Map<String, Object>) currentRecObj;
			// When the full path is already a key, its value is taken as the list and the record
			// is appended directly.
			if (currentMap.containsKey(basePath)) {
				ArrayList<Map<String, Object>> arr = (ArrayList<Map<String, Object>>) currentMap
						.get(basePath);
				arr.add(newRecord);
			} else {
				StringBuffer pathBuffer = new StringBuffer(paths[0]);
				ArrayList<Map<String, Object>> arListTmp = null;
				// Walks each longer prefix, e.g. "rec.orders" then "rec.orders.items". At each
				// step it moves into the last row of an existing list or into a nested map; for a
				// missing key it creates a new one-row list.
				for (int i = 1; i < paths.length; i++) {
					pathBuffer.append('.');
					pathBuffer.append(paths[i]);
					Object chkObj = currentMap.get(pathBuffer.toString());

					if (chkObj instanceof ArrayList<?>) {
						arListTmp = (ArrayList<Map<String, Object>>) chkObj;
						if (arListTmp.isEmpty()) {
							arListTmp.add(new LinkedHashMap<String, Object>());
						}
						currentMap = arListTmp.get(arListTmp.size() - 1);
					} else if (chkObj instanceof Map<?, ?>) {
						currentMap = ((Map<String, Object>) chkObj);
					} else if (chkObj == null) {
						// create!
						arListTmp = new ArrayList<Map<String, Object>>();

						arListTmp.add(new LinkedHashMap<String, Object>());
						currentMap.put(pathBuffer.toString(), arListTmp);
						currentMap = arListTmp.get(0);
					}
				}
				// A list created above starts with an empty placeholder map. Removing it lets
				// newRecord take its place instead of following an empty row.
				if (currentMap.isEmpty()) {
					arListTmp.remove(arListTmp.size() - 1);
				}
				arListTmp.add(newRecord);
			}
		}
	}

	/**
	 * Replaces the stored record with fresh defaults from the layout, using basePath both as the
	 * attribute key and as the key prefix.
	 */
	public void clearRecord(ClientSession session, String basePath) {
		session.appState.attributes.remove(basePath);
		UserAction.addSessionObject(session, basePath, getRecordMap(basePath));
	}

	public Map<String, Object> getRecordMap(String prefix) {
		return RecordTree.flatten(root.fields, prefix);
	}

	/**
	 * Walks the segments of key after the first, with indices removed, to choose a layout, then
	 * resolves basePath in it; e.g. key "rec.addr" with basePath "city" resolves city inside addr.
	 * When a segment's item is null the walk stays on the current layout, and a key without a dot
	 * resolves basePath in the root.
	 */
	public TypedValue2 findField(String basePath, String key) {
		ItemHolder oitm = new ItemHolder();
		FieldLayout curLayout = this.root;
		key = removeLevelIndices(key);
		if (!StringUtils.isEmpty(key) && key.indexOf('.') != -1) {
			String paths[] = StringUtils.split(key, '.');

			for (int i = 1; i < paths.length; i++) {
				if (paths[i].indexOf('[') != -1 && paths[i].indexOf(']') != -1) {
					String subKey = paths[i];
					curLayout.resolveField(
						subKey.substring(0, subKey.indexOf('[')), oitm);
				} else {
					curLayout.resolveField(paths[i], oitm);
				}
				TypedValue2 t = oitm.item;
				if (t != null) {
					curLayout = t.source;
				}
			}
			curLayout.resolveField(basePath, oitm);
		} else {
			this.root.resolveField(basePath, oitm);
		}
		return oitm.item;
	}

	/**
	 * Returns the item at the last segment of nodePath, or null when the path has no dot.
	 */
	public TypedValue2 findNode(String nodePath) {
		ItemHolder oitm = new ItemHolder();
		FieldLayout curLayout = this.root;
		if (nodePath.indexOf('.') != -1) { // is not presented as a field
			String[] paths = StringUtils.split(nodePath, '.');
			for (int i = 1; i < paths.length; i++) {
				curLayout.resolveField(paths[i], oitm);
				curLayout = oitm.item.source;
			}
			return oitm.item;
		}
		return null; // not found;
	}

	/**
	 * Returns the type code of the item reached by nodePath, walking the layout the same way as
	 * findNode.
	 */
	public int getType(String nodePath) {
		ItemHolder oitm = new ItemHolder();
		FieldLayout curLayout = this.root;
		if (nodePath.indexOf('.') != -1) { // is not presented as a field
			String[] paths = StringUtils.split(nodePath, '.');
			for (int i = 1; i < paths.length; i++) {
				curLayout.resolveField(paths[i], oitm);
				curLayout = oitm.item.source;
			}
		}
		return oitm.item.type;
	}

	public FieldLayout getRoot() {
		return this.root;
	}

	/**
	 * Sets prefix.fieldName in the stored record. An existing key keeps its value type: a String
	 * gets getString, a Date getDate and a Double getNumber, while other types are left as they
	 * are. A key that is present with a null value throws.
	 */
	public void setField(ClientSession session, String fieldName, Formula value,
		String prefix) throws Exception {
		String[] paths = StringUtils.split(prefix, '.');
		Object currentRecObj = session.appState.attributes.get(paths[0]);
		StringBuffer pathBuffer = new StringBuffer(prefix).append('.').append(fieldName);
		if (currentRecObj instanceof Map<?, ?>) {
			Map<String, Object> baseRecord = (Map<String, Object>) currentRecObj;
			String fieldPath = pathBuffer.toString();
			if (baseRecord.containsKey(fieldPath)) {
				Object chkObj = baseRecord.get(fieldPath);
				if (chkObj == null) {
					throw new Exception("Invalid FieldName " + fieldPath);
				}
				if (chkObj instanceof String) {
					baseRecord.put(fieldPath, value.getString());
				} else if (chkObj instanceof Date) {
					baseRecord.put(fieldPath, value.getDate());
				} else if (chkObj instanceof Double) {
					baseRecord.put(fieldPath, value.getNumber());
				}
			} else {
				StringBuffer razzle = new StringBuffer(paths[0]);
				Map<String, Object> currentMap = baseRecord;
				for (int i = 1; i < paths.length; i++) {
					razzle.append('.');
					razzle.append(paths[i]);
					Object chkObj = currentMap.get(razzle.toString());
					// Within a list, a new row starts when the last row already holds fieldPath,
					// so setting "qty" twice under "rec.items" fills two rows.
					if (chkObj instanceof ArrayList<?>) {
						{
							ArrayList<Map<String, Object>> arr = (ArrayList<Map<String, Object>>) chkObj;
							if (arr.size() == 0) {
								arr.add(new LinkedHashMap<String, Object>());
							} else {
								Map<String, Object> x = arr.get(arr.size() - 1);
								if (x.containsKey(fieldPath)) {
									arr.add(new LinkedHashMap<String, Object>());
								}
							}
							currentMap = arr.get(arr.size() - 1);
						}
					} else if (chkObj instanceof Map<?, ?>) {
						currentMap = (Map<String, Object>) chkObj;
					} else if (chkObj == null) {
						String match = razzle.toString();
						// create a list only for list nodes
						if (getType(match) == 3) {
							ArrayList<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();
							arr.add(new LinkedHashMap<String, Object>());
							currentMap.put(razzle.toString(), arr);
							currentMap = arr.get(0);
						}
					}
				}
				// A new key is stored as the formula's string value, whatever the field's type.
				currentMap.put(fieldPath, value.getString());
			}
		}
	}
}
