package s6;

import com.obsavio.android.container.RootView;

import app.datasource.DataSource;
import app.datasource.JsonDataSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The `salesforce` data source: the query is sent as the q parameter of the source address (a
 * query endpoint of the REST interface) and the JSON answer is read as a JSON data source reads
 * it, one record per element of its "records" list.
 */
public class SalesforceDataSource extends JsonDataSource {

	public SalesforceDataSource(DataSource context) {
		super(context);
	}

	@Override
	public void loadData(RootView container, String source, String query, boolean sourceIsJson) {
		if (sourceIsJson || source == null || query == null || query.isEmpty()) {
			super.loadData(container, source, "records", sourceIsJson);
			return;
		}
		try {
			String url = source + (source.contains("?") ? "&" : "?") + "q=" + URLEncoder.encode(query, "UTF-8");
			super.loadData(container, url, "records", false);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
