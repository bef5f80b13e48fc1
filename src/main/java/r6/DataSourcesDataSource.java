package r6;

import app.core.ApplicationContext;
import app.datasource.DataSource;

import com.obsavio.android.container.RootView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data sources of the current wire: name, type, source, query and result count.
 */
public class DataSourcesDataSource extends DebugViewSource {

	public DataSourcesDataSource(DataSource context) {
		super(context);
	}

	@Override
	protected JSONArray collect(String[] args) throws JSONException {
		JSONArray rows = new JSONArray();
		RootView root = ApplicationContext.getInstance().getContainer();
		if (root != null) {
			for (DataSource ds : root.getDataSourceMap().values()) {
				if (ds == null)
					continue;
				rows.put(new JSONObject()
						.put("name", ds.getName())
						.put("type", String.valueOf(ds.getProviderType()))
						.put("source", ds.getSource())
						.put("query", ds.getQuery())
						.put("count", ds.getResultCount()));
			}
		}
		return rows;
	}
}
