package r6;

import app.datasource.DataSource;
import app.datasource.DebugDataSource;
import app.util2.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One internal view of the `debug` data source: collects its rows as JSON objects and hands them
 * to the debug provider of the data source, one record per row.
 */
public abstract class DebugViewSource {

	protected final DataSource context;

	protected DebugViewSource(DataSource context) {
		this.context = context;
	}

	protected abstract JSONArray collect(String[] args) throws JSONException;

	public void load(String[] args) {
		try {
			JSONArray rows = collect(args == null ? new String[0] : args);
			if (context.getProvider() instanceof DebugDataSource)
				((DebugDataSource) context.getProvider()).resetAndLoad(rows.toString());
		} catch (JSONException e) {
			Logger.errorWithThrowable("DebugDataSource", e, "Error building debug data: " + e.getMessage());
		}
	}
}
