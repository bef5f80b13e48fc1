package app.datasource;

import app.util2.Logger;

/**
 * The `rws` data source: a JSON data source on the content server. A snapshot request posts the
 * snapshot name to the source address, and the server's answer replaces the records.
 */
public class StudioDataSourceProvider extends JsonDataSource {

	public StudioDataSourceProvider(DataSource context) {
		super(context);
	}

	/**
	 * Forgets any snapshot request, so the next query is a plain read again.
	 */
	@Override
	public void clear() {
		setPostContent(null);
	}

	public void createSnapshot(String name) {
		if (name == null || name.isEmpty())
			return;
		Logger.info("StudioDataSourceProvider", "Creating snapshot " + name + " of " + context.getName());
		setPostContent("snapshot=" + name);
		executeQuery(context.container, context.getSource(), context.getQuery());
	}
}
