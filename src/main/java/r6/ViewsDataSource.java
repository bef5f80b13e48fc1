package r6;

import android.view.View;

import app.core.ApplicationContext;
import app.datasource.DataSource;

import com.obsavio.android.container.WireContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The container tree of the current wire, depth first: path, type, visibility and size.
 */
public class ViewsDataSource extends DebugViewSource {

	public ViewsDataSource(DataSource context) {
		super(context);
	}

	@Override
	protected JSONArray collect(String[] args) throws JSONException {
		JSONArray rows = new JSONArray();
		add(rows, ApplicationContext.getInstance().getContainer());
		return rows;
	}

	private void add(JSONArray rows, WireContainer container) throws JSONException {
		if (container == null)
			return;
		rows.put(new JSONObject()
				.put("path", container.getPath())
				.put("type", container.getClass().getSimpleName())
				.put("visible", container.getVisibility() == View.VISIBLE)
				.put("width", container.getWidth())
				.put("height", container.getHeight()));
		for (WireContainer child : container.getChildrenArray())
			add(rows, child);
	}
}
