/*
 * Maps a datasource type string to a new provider instance bound to the given DataSource. The type
 * is matched case-insensitively against a fixed chain of names. The "json" and "push" types both
 * produce a JsonDataSource.
 */
package app.datasource;

import s6.SalesforceDataSource;

public class DataSourceFactory {

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static DataSourceFactory instance;
	private DataSourceFactory() {}

	public static DataSourceFactory getInstance() {
		if(instance == null) {
			instance = new DataSourceFactory();
		}
		return instance;
	}

	/**
	 * Each call builds a fresh provider, so providers are never shared between contexts. A type
	 * that matches no branch, including a null type, returns null, and callers must handle that.
	 */
	public DataSourceProvider createDataSource(DataSource context, String dataSourceType) {
		if("json".equalsIgnoreCase(dataSourceType)) {
			return new JsonDataSource(context);
		} else if("rws".equalsIgnoreCase(dataSourceType)) {
			return new StudioDataSourceProvider(context);
		} else if("sql".equalsIgnoreCase(dataSourceType)) {
			return new SqlDataSourceProvider(context);
		} else if("xml".equalsIgnoreCase(dataSourceType)) {
			return new XmlDataSourceProvider(context);
		} else if("twitter".equalsIgnoreCase(dataSourceType)) {
			return new TwitterDataSourceProvider(context);
		} else if("camera".equalsIgnoreCase(dataSourceType)) {
			return new CameraDataSourceProvider(context);
		} else if("debug".equalsIgnoreCase(dataSourceType)) {
			return new DebugDataSource(context);
		} else if("contacts".equalsIgnoreCase(dataSourceType)) {
			return new ContactsDataSourceProvider(context);
        } else if("salesforce".equalsIgnoreCase(dataSourceType)) {
            return new SalesforceDataSource(context);
        } else if ("text".equalsIgnoreCase(dataSourceType)) {
			return new TextDataSourceProvider(context);
		}else if ("parse".equalsIgnoreCase(dataSourceType)) {
			return new ParseDataSourceProvider(context);
		}else if ("location".equalsIgnoreCase(dataSourceType)) {
			return new LocationDataSource(context);
		}else if ("recordSet".equalsIgnoreCase(dataSourceType)) {
			return new RecordsetDataSourceProvider(context);
		} else if ("push".equalsIgnoreCase(dataSourceType)) {
			return new JsonDataSource(context);
		}
		return null;
	}

}
