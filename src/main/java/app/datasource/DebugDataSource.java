/*
 * A JSON-backed provider that serves one of five named views of the app's internal state instead
 * of fetching data. The source string picks the view, and the query is passed to that view's load
 * call. An unknown name reports a query error through setErrorMessage.
 */
package app.datasource;

import com.obsavio.android.container.RootView;

import r6.DataSourcesDataSource;
import r6.LogDataSource;
import r6.PreferencesDataSource;
import r6.VariablesDataSource;
import r6.ViewsDataSource;
import app.util2.Logger;

public class DebugDataSource extends JsonDataSource {
	
	public DebugDataSource(DataSource dataSource) {
		super(dataSource);
	}
	
	/**
	 * Empties the current records before loading, so the new JSON replaces rather than extends
	 * them.
	 */
	public void resetAndLoad(String jsonString) {
		records.clear();
		loadString(jsonString);
	}

	public void loadData(RootView container, String source, String query, boolean sourceIsJson) {
        // Supplied data is only logged as an error; execution continues and still treats source as
        // a view name.
        if(sourceIsJson) {
            Logger.error("DebugDataSource", "The `debug` datasource does not support being provided data.");
        }
		String requestedDebugSource = source;
		// Accepted names are compared case-insensitively; anything else notifies the context of a
		// query error and loads nothing.
		if (!("variables".equalsIgnoreCase(requestedDebugSource)
				|| "log".equalsIgnoreCase(requestedDebugSource)
				|| "datasources".equalsIgnoreCase(requestedDebugSource)
				|| "views".equalsIgnoreCase(requestedDebugSource)
				|| "preferences".equalsIgnoreCase(requestedDebugSource))) {
			Logger.error("DebugDataSource", "Unknown `debug` datasource view.");
			setErrorMessage("Unknown `debug` datasource view: " + source);
			return;
		}
		("variables".equalsIgnoreCase(requestedDebugSource) ? new VariablesDataSource(context)
				: "log".equalsIgnoreCase(requestedDebugSource) ? new LogDataSource(context)
				: "datasources".equalsIgnoreCase(requestedDebugSource) ? new DataSourcesDataSource(context)
				: "views".equalsIgnoreCase(requestedDebugSource) ? new ViewsDataSource(context)
				: "preferences".equalsIgnoreCase(requestedDebugSource) ? new PreferencesDataSource(context) : null)
				.load(new String[]{query});
	}
	
	

	/**
	 * Always passes sourceIsJson as false, so the "provided data" error is never logged on this
	 * path.
	 */
	@Override
	public void executeQuery(RootView container, String source, String query) {
		loadData(container, source, query, false);
	}

}
