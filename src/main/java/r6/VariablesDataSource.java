package r6;

import app.core.ApplicationContext;
import app.datasource.DataSource;

import com.obsavio.android.container.RootView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The page variables of the current wire, one row (name, value) each.
 */
public class VariablesDataSource extends DebugViewSource {

	public VariablesDataSource(DataSource context) {
		super(context);
	}

	@Override
	protected JSONArray collect(String[] args) throws JSONException {
		JSONArray rows = new JSONArray();
		RootView root = ApplicationContext.getInstance().getContainer();
		if (root != null && root.getPropertyManager() != null) {
			for (Map.Entry<String, String> e : root.getPropertyManager().getProperties().entrySet())
				rows.put(new JSONObject().put("name", e.getKey()).put("value", e.getValue()));
		}
		return rows;
	}
}
