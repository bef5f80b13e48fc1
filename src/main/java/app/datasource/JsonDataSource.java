/*
 * Loads JSON from an inline string, a local file or an HTTP response, and turns it into a list of
 * ResultRecord maps. loadData sets the query path on the context and picks the input. Streams go
 * to a JsonLoadTask, which reads UTF-8 text in the background, parses an object or array, walks
 * the query path to build records, then fires query completion. Errors go through setErrorMessage
 * to the context. Records are addressed 1-based by getItemProperty and removeAt but 0-based by
 * getItemInfo.
 */
package app.datasource;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.obsavio.android.container.RootView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.ApplicationContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.nodes.LayoutTask;
import app.util2.FileUtils;
import app.util2.Logger;

public class JsonDataSource extends BaseDataSourceProvider {

	/**
	 * Set by loadData and cleared when a load ends or an error is reported; while it is true,
	 * loadStream defers starting the task.
	 */
	private boolean loading = false;
	private String rawJson;
	/**
	 * The raw text of the last load, returned for the "content" keys at position 0.
	 */
	private String content;
	private List<Object> values;
	/**
	 * Returned by the getQuery override, so performRequest uses it as the request body and picks
	 * the body branch whenever it is non-empty.
	 */
	private String postContent;

	/**
	 * Package-visible so DebugDataSource can clear it; populateRecords replaces the list object on
	 * each completed load.
	 */
	List<ResultRecord> records = new ArrayList<ResultRecord>();

	public JsonDataSource(DataSource context) {
		super(context);
	}

	/**
	 * All reading, parsing, record building and the completion callback happen in doInBackground,
	 * on the AsyncTask worker thread.
	 */
	private class JsonLoadTask extends AsyncTask<InputStream, Void, Void> {

		final JsonDataSource owner;

		public JsonLoadTask(JsonDataSource owner) {
			this.owner = owner;
		}

		@Override
		protected Void doInBackground(InputStream... streams) {

			try {
				InputStream is = streams[0];
				char[] buffer = new char[1024];

				Writer writer = new StringWriter();
				try {
					Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					// The stream is closed even when reading fails, and the IOException is then
					// reported as an error.
					is.close();
				}
				rawJson = writer.toString();
			} catch (IOException e) {
				Logger.error("JSONDataSourceProvider", "Error reading JSON: " + e);
				owner.setErrorMessage("Error reading JSON: " + e.getMessage());
				return null;
			}

			values = new ArrayList<Object>();
			owner.content = rawJson;
			// Text that is neither a JSON object nor an array produces the "Invalid JSON data."
			// error and no records.
			if (parseJson(rawJson) == null) {
				owner.setErrorMessage("Invalid JSON data.");
				return null;
			}

			// The path comes from the context, which loadData set via context.setQuery.
			populateRecords(rawJson, owner.getContext().getQuery());
			Object[] means = new Object[3];
			int i = 0;
			means[i++] = context.getName();
			means[i++] = context.query;
			means[i++] = records.size();

			Logger.infoFormat("JSONDataSourceProvider", "Datasource %s completed query %s with %d records.", means);
			loading = false;
			owner.context.fireQueryComplete();
			return null;
		}

		/**
		 * A top-level array yields one record per element with index i; a non-object element gives
		 * a record with null JSON. Otherwise the query is a slash path. A null query gives no
		 * records, and "/" or "" gives one record for the root. For "/items/list", the split gives
		 * ["", "items", "list"]: the empty segment is skipped but still counted. If "list" is an
		 * object it becomes one record; an array at any segment becomes one record per element,
		 * and the walk stops.
		 */
		private void populateRecords(String json, String query) {
			Object jsonObject = parseJson(json);
			Logger.debug("JSONDataSourceProvider", "JSON RESULT: " + json);
			synchronized (records) {
				records = new ArrayList<ResultRecord>();

				if (jsonObject instanceof JSONArray) {
					Logger.warn("JSONDataSourceProvider", "json ARRAY");
					for (int i = 0; i < ((JSONArray) jsonObject).length(); i++) {
						JSONObject item = ((JSONArray) jsonObject).optJSONObject(i);
						owner.getRecords().add(new ResultRecord(item, i, owner));
					}
					return;
				}

				if(query == null) {
					Logger.warn("JSONDataSourceProvider", "Null query found in browseToPath.");
					return;
				}
				if(query.equals("/") || query.length() == 0) {
					owner.getRecords().add(new ResultRecord((JSONObject) jsonObject, 0, owner));
					return;
				}
				
				String[] rawPathElements = query.split("\\/");
				int actualLength = rawPathElements.length;
				int counter = 0;
				for(String pathSegment : rawPathElements) {
					if(pathSegment != null && pathSegment.length() > 0) {
						if(pathSegment.equals("/")) {
							if(actualLength == 1) {
								owner.getRecords().add(new ResultRecord((JSONObject) jsonObject, 0, owner));
							}
						} else {
							if(!(pathSegment.equals("/"))) {
								// A missing key makes the current node null, so later segments
								// resolve to nothing and no record is added.
								Object returnedChild = getChildJson((JSONObject) jsonObject, pathSegment);
								jsonObject = returnedChild;
								if(returnedChild instanceof JSONObject) {
									if(counter == actualLength - 1) {
										owner.getRecords().add(new ResultRecord((JSONObject) returnedChild, 0, owner));
										return;
									}
								} else if(returnedChild instanceof JSONArray) {
									for(int i = 0; i < ((JSONArray) returnedChild).length(); i++) {
										JSONObject item = ((JSONArray) returnedChild).optJSONObject(i);
										owner.getRecords().add(new ResultRecord(item, i, owner));
									}									
									return;
								}
							}
						}
					}
					counter++;
				}
			}
			
		}
		/**
		 * Tries the key as an object, then as an array; returns null and logs if it is neither.
		 */
		private Object getChildJson(JSONObject json, String path) {
			if(json == null) {
				Logger.error("JSONDataSourceProvider", "getJSONObject: json object passed in was null.");
				return null;
			}
			Object childObject = null;
			try {
				childObject = json.getJSONObject(path);
			} catch (JSONException e) {
				try {
					childObject = json.getJSONArray(path);
				} catch (JSONException e1) {
					Logger.errorWithThrowable("JSONDataSourceProvider", e1, "getJSONOBJECT Invalid JSON query: " + context.getQuery());
				}
			}
			return childObject;
		}

		private Object parseJson(String json) {
			Object jsonObject = null;
			try {
				jsonObject = new JSONObject(json);
			} catch (JSONException e) {
				try {
					jsonObject = new JSONArray(json);
				} catch (JSONException e1) {
					Logger.errorWithThrowable("JSONDataSourceProvider", e1, "Invalid JSON query: " + context.getQuery());
					return null;
				}
			}
			return jsonObject;
		}
	}

	void setErrorMessage(String message) {
		loading = false;
		context.notifyQueryError(message);
	}

	List<ResultRecord> getRecords() {
		return records;
	}

	/**
	 * A null stream is ignored. loadData sets loading before it gets here, so a load started by
	 * loadData is queued as a LayoutTask on the session store instead of starting at once.
	 */
	void loadStream(final InputStream stream) {
		if(stream != null) {
			if (loading) {
				ApplicationContext.getInstance().getSessionStore().postAction(new LayoutTask(null) {
					@Override
					protected void execute() {
						new JsonLoadTask(JsonDataSource.this).execute(stream);
					}
				});
			} else {
				new JsonLoadTask(this).execute(stream);
			}
		}
	}

	/**
	 * The string is encoded as UTF-8 bytes so it takes the same stream path as file and HTTP data.
	 */
	void loadString(String data) {
		if(data != null) {
			try {
				loadStream(new ByteArrayInputStream(data.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				Logger.error("JSONDataSourceProvider", "Somehow, Android suddenly doesn't support UTF-8.");
				throw new RuntimeException("Error processing a JSON string.");
			}
		}
	}

	/**
	 * No option is accepted; every call throws.
	 */
	@Override
	public void setOption(String key, String value) {
		throw new UnsupportedOperationException("Tried to set property " + key + " to value " + value + ".  This is not supported.");
	}

	@Override
	public void clear() {
		Logger.info("JSONDataSourceProvider", "Clearing tokens: doing nothing.");
	}

	@Override
	public int getResultCount() {
		return (records == null ? 0 : records.size());
	}

	/**
	 * The content is cast to JSONObject and added with index 0; completion is fired so listeners
	 * see the new item immediately.
	 */
	@Override
	public void addItem(String content) {

		if (records != null) {
			Object jsonObject = parseJson(content);
			records.add(new ResultRecord((JSONObject) jsonObject, 0, this));
			context.fireQueryComplete();
		}
	}

	private Object parseJson(String src) {
		Object jsonObject = null;
		try {
			jsonObject = new JSONObject(src);
		} catch (JSONException e) {
			try {
				jsonObject = new JSONArray(src);
			} catch (JSONException e1) {
				Logger.errorWithThrowable("JSONDataSourceProvider", e1, "Invalid JSON query: " + context.getQuery());
				return null;
			}
		}
		return jsonObject;
	}
	
	@Override
	public void loadData(RootView container, String source, String query, boolean sourceIsJson) {
        loading = true;

		// An empty or null source returns right after loading has been set, leaving records and
		// the query unchanged.
		if(source == null || source.isEmpty()) return;

		if (records != null && records.size() > 0) {
			records.clear();
		}
		// Must be set before the load finishes, because the background task reads the path from
		// the context.
		context.setQuery(query);
		this.source = source;
		if(sourceIsJson) {
			loadString(source);
		} else {
			if(source.length() > 0) {
				// Local files are opened directly; every other non-empty source goes to
				// performRequest, with JsonMessageHandler receiving the result.
				if(FileUtils.getInstance().isLocalFile(source)) {
					try {
						loadStream(FileUtils.getInstance().openFile(source));
					} catch(FileNotFoundException e) {
						Logger.error("JSONDataSourceProvider", "File not found: " + e.getMessage());
						setErrorMessage("File not found: " + e.getMessage());
						return;
					} catch (IOException e) {
						Logger.error("JSONDataSourceProvider", "Error reading file from source " + source + ".  " + e.getMessage());
						setErrorMessage("Error reading file from source " + source + ".  " + e.getMessage());
						return;
					}
				} else {
					performRequest(source, new JsonMessageHandler());
				}
			}
		}
		return;
		
	}

	private class JsonMessageHandler extends Handler {
		
		public JsonMessageHandler() {
			super();
		}

		@Override
		public void handleMessage(Message message) {
			switch(message.what) {
			case 0:  //STARTING message from HttpConnection
				Logger.debug("JSONDataSourceProvider", "Starting connection. ");
				break;
			// A connection error whose message is itself a JSON object is loaded as data; a null
			// or non-JSON message is reported as a query error instead.
			case 1:  //ERROR message from HttpConnection
				Exception e = (Exception) message.obj;
				Logger.errorFormatWithThrowable("JSONDataSourceProvider",e, "Connection error: %s.", e.getMessage());

				String requestResult = e.getMessage();

				try {
					if(requestResult == null) {
						setErrorMessage(e.getMessage());
						Logger.errorFormatWithThrowable("JSONDataSourceProvider", e, "Error handling JSON data: %s.", e.getMessage());
						return;
					}

					// an error body that is valid JSON is loaded as a result
					new JSONObject(requestResult);
				} catch (JSONException e1) {
					setErrorMessage(e1.getMessage());
					Logger.errorFormatWithThrowable("JSONDataSourceProvider", e1, "Error handling JSON datasource error: %s.", e1.getMessage());
					return;
				}
				loadString(requestResult);

				break;
			case 2:  //RESULT message from HttpConnection
				Logger.debug("JSONDataSourceProvider", "Connection succeeded. ");
				// InputStream, String and StringBuilder payloads are accepted; any other payload
				// type is reported as an error.
				if(message.obj instanceof InputStream) {
                    InputStream stream = (InputStream) message.obj;
					loadStream(stream);
				} else if(message.obj instanceof String) {
                    String temp = (String) message.obj;
					loadString(temp);
				} else if(message.obj instanceof StringBuilder) {
                    StringBuilder builder = (StringBuilder) message.obj;
					String temp = builder.toString();
					loadString(temp);
				} else {
					Logger.warn("JSONDataSourceProvider", "Unexpected non-stream HTTP Connection return value: " + message.obj.toString());
					setErrorMessage("Unexpected HTTP Connection return value: " + message.obj.toString());
				}
				break;
			}
		}

	}

	@Override
	public void executeQuery(RootView container, String source, String query) {
		loadData(container, source, query, false);

	}

	@Override
	public void setPostContent(String data) {
		postContent = data;
		
	}

	/**
	 * Positions are 1-based here: position 1 removes index 0, and 0 or negative values do nothing.
	 */
	@Override
	public void removeAt(int position) {
		if(records != null && position >= 1) {
			records.remove(position - 1);
		}
	}

	@Override
	public Map<String, String> getItemInfo(int position) {
		// Unlike getItemProperty, this uses 0-based positions; out-of-range positions return null.
		if(records != null && position < records.size() && position >= 0) {
			return records.get(position);
		} else {
			return null;
		}
	}

	@Override
	public String getItemProperty(String key, int position) {
		if(position == 0 && "content".equalsIgnoreCase(key)) {
			return content;
		}
		if(position == 0 && "dataSourceResultContent".equalsIgnoreCase(key)) {
			return content;
		} 
		// Positions 1 to size map to index position - 1; with 3 records, position 3 reads
		// records.get(2). Anything else returns "".
		if(records != null && position <= records.size() && position -1 >= 0) {
			ResultRecord rec = records.get(position - 1);
			return rec.get(key);
		} else {
			return "";
		}
	}

	@Override
	public List<Object> getRequests() {
		List<Object> results = new ArrayList<Object>();
		// Collects the JSON text of each record, skipping null records and records without JSON.
		for(ResultRecord rec : records) {
			if(rec != null) {
                Object object = rec.getJson();
                if(object != null) {
                    results.add(object.toString());
                }
			}
		}

		return results;
	}

    @Override
    public void setInteractionResponse(String response) {
        Logger.warn("JSONDataSourceProvider", "Ignoring an interaction response: " + response);
    }

	/**
	 * Overrides the base query, so requests send postContent and not the base query field.
	 */
	@Override
	public String getQuery() {
		return postContent;
	}


}
