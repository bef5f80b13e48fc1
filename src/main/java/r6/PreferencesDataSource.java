package r6;

import app.core.ApplicationContext;
import app.datasource.DataSource;

import com.obsavio.android.container.RootView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The stored preferences of the current wire's app, one row (name, value) each.
 */
public class PreferencesDataSource extends DebugViewSource {

	public PreferencesDataSource(DataSource context) {
		super(context);
	}

	@Override
	protected JSONArray collect(String[] args) throws JSONException {
		JSONArray rows = new JSONArray();
		RootView root = ApplicationContext.getInstance().getContainer();
		if (root != null) {
			for (Map.Entry<String, String> e : root.getPreferences().entrySet())
				rows.put(new JSONObject().put("name", e.getKey()).put("value", e.getValue()));
		}
		return rows;
	}
}
