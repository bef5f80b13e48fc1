/*
 * Binds a markup-declared data source to a provider and relays property changes and events between
 * the UI tree and that provider. The constructor loads the node's attributes, creates the listener
 * maps and then reads the attributes. That read picks the HTTP method and cache duration, and it
 * asks DataSourceFactory for the provider, failing hard if none matches. accept routes property
 * writes to the provider and re-runs queries, while getProperty serves reads. Providers report
 * back through fireQueryComplete and the other notify and fire methods. These post a message to
 * each registered container or run each registered action.
 */
package app.datasource;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obsavio.android.container.WireContainer;

import app.action.Action;
import app.action.ActionsQueue;
import app.core.ApplicationContext;
import app.nodes.AttributeManager;
import app.nodes.ValueCallback2;
import app.util2.Logger;

public class DataSource implements ValueCallback2 {


	private DataSourceProvider provider;
	private AttributeManager attributeManager;
	private String name;
	String query = null;
	String source = null;
	/**
	 * Each of the four listener maps is keyed by a derived listener name, so registering a second
	 * listener with the same name replaces the first.
	 */
	private Map<String,Object> queryCompleteListeners;
	private Map<String, Object> queryErrorListeners;
	private Map<String, Object> interactionRequestListeners;
	private Map<String, Object> interactionListeners;
	private String queryCompleteAction;
	private String datasourceErrorAction;
	private String errorMessage = null;
    String recordsetStatus = null;
    com.obsavio.android.container.RootView container;
	private StreamSource postFile;
	private String interactionResponse;
    private int httpMethod;
	/**
	 * Cache lifetime in milliseconds, after conversion from the seconds given in configuration.
	 */
	int cacheDuration;

	/* Event type */
	private final static int QUERY_COMPLETE = 0;
	private final static int QUERY_ERROR = 1;
	private final static int INTERACTION_REQUEST = 2;
	private final static int INTERACTION = 3;
    private final static String TAG = "DataSource";


    public DataSource(Map<String, String> attributes, com.obsavio.android.container.RootView node) {
		// The listener maps must exist and the attributes must be loaded before readAttributes
		// runs. That call creates the provider and may throw for an unknown provider type.
		attributeManager = new AttributeManager(node, node);

		attributeManager.setAttributes(attributes);
		container = node;
		initListeners();
		readAttributes();
	}

	private void removeItem(int index) {
		provider.removeAt(index);
	}

	private void handleEvent(String event) {
		if (event.equalsIgnoreCase("querycomplete"))
			fireQueryComplete();
	}

	private void addItem(String value) {
		provider.addItem(value);
	}

	private void readAttributes() {
		String tempName = attributeManager.getAttribute("name", container);
		String tempSource = attributeManager.getAttribute("source", container);
		String tempQuery = attributeManager.getAttribute("query", container);
		String providerType = attributeManager.getAttribute(
                "providertype", container);
        String tempRecordsetStatus = attributeManager.getAttribute(
                "recordsetStatus",
                container);
        String wireHttpMethod = attributeManager.getAttribute(
                "httpmethod", container);

        // A missing or empty httpmethod means GET. An unrecognised value such as "patch" leaves
        // the field at its default 0, which is also GET.
        if (wireHttpMethod == null || wireHttpMethod.isEmpty()) {
            this.httpMethod = HTTP_METHOD.GET;
        } else {
            if (wireHttpMethod.equalsIgnoreCase("post")) {
                this.httpMethod = HTTP_METHOD.POST;
            } else if (wireHttpMethod.equalsIgnoreCase("get")) {
                this.httpMethod = HTTP_METHOD.GET;
            } else if (wireHttpMethod.equalsIgnoreCase("put")) {
                this.httpMethod = HTTP_METHOD.PUT;
            } else if (wireHttpMethod.equalsIgnoreCase("delete")) {
                this.httpMethod = HTTP_METHOD.DELETE;
            }
        }


        queryCompleteAction = attributeManager.getAttribute("querycomplete", container);
		datasourceErrorAction = attributeManager.getAttribute("datasourceerror", container);

		String tempCacheDuration = ApplicationContext
				.getInstance().getProperty(
						"urlcacheduration");
		int duration = 0;

		// The application-wide urlcacheduration is in seconds, so "30" gives 30000 ms. A
		// urlcacheduration attribute on the node, when present, overrides it. A non-numeric
		// application value makes Integer.valueOf throw.
		if (tempCacheDuration != null)
		{
			duration = Integer.valueOf(tempCacheDuration) * 1000;
		}
		if (attributeManager
				.hasAttribute("urlcacheduration"))
		{
			duration = attributeManager.getInt(
					"urlcacheduration",
					container) * 1000;
		}

		String dataSourceName = tempName;
		String dataSourceSource = tempSource;
		// A missing query attribute becomes an empty string. executeQuery then skips the query
		// until one is set.
		String dataSourceQuery = tempQuery != null ? tempQuery : "";

		this.name = dataSourceName;
		this.source = dataSourceSource;
		this.setQuery(dataSourceQuery);

		DataSourceFactory factory = DataSourceFactory.getInstance();

		// The factory receives this DataSource, so the provider can call back into it. The
		// provider has to be set before the null check below, which turns an unknown providertype
		// into a RuntimeException.
		this.setProvider(factory.createDataSource(this, providerType));
        this.setRecordsetStatus(tempRecordsetStatus);

		if (this.getProvider() == null) {
			Logger.error(TAG,
					"Invalid datasource provider type \"" + providerType
							+ "\".  A `providertype` attribute must be specified for each datasource.");
			throw new RuntimeException("Invalid datasource provider type \""
					+ providerType
					+ "\".  A `providertype` attribute must be specified for each datasource.");
		}

		this.cacheDuration = duration;
	}

	private void initListeners() {
		queryCompleteListeners = new HashMap();
		queryErrorListeners = new HashMap();
		interactionRequestListeners = new HashMap();
		interactionListeners = new HashMap();
	}

	/**
	 * Logs at error level and then re-runs the current source and query, the same work reload
	 * does.
	 */
	public void refresh() {
		Logger.error(TAG, "Datasource refreshed");

		this.executeQuery(source,this.getQuery());

	}

	/**
	 * Derives the key the same way addListener does, so a listener must present the same name to
	 * be removed. A WireContainer gives name plus id, an Action gives its name, and any other
	 * object gives "noname".
	 */
	public void removeListener(int i, Object n) {
		String name = "noname";

		if(n instanceof WireContainer) {
			WireContainer wo = (WireContainer) n;
			name = wo.getName() + wo.getId();
		}
        if(n instanceof Action) {
            Action action = (Action)n;
            name = action.getName();
        }
		if(i == QUERY_COMPLETE) {
            Logger.verbose(TAG, "Removing query complete listener " + name + " for " + n + ".");
            queryCompleteListeners.remove(name);
        } else if(i == QUERY_ERROR) {
            Logger.verbose(TAG, "Removing query error listener " + name + " for " + n + ".");
            queryErrorListeners.remove(name);
        } else if(i == INTERACTION_REQUEST) {
            Logger.verbose(TAG, "Removing interaction request listener " + name + " for " + n + ".");
            interactionRequestListeners.remove(name);
        } else if(i == INTERACTION) {
            Logger.verbose(TAG, "Removing interaction request listener " + name + " for " + n + ".");
            interactionListeners.remove(name);
        } else {
            Logger.warn(TAG, "Data source event type for action " + getName() + " not found: " + i);
        }
	}

	void setProvider(DataSourceProvider provider) {
		this.provider = provider;
	}

	public void setQuery(String query) {
		this.query = query;
	}

    public void setRecordsetStatus(String recordsetStatus) {
        this.recordsetStatus = recordsetStatus;
    }

	/**
	 * Passes the value to the provider as inline data with isData true. Some providers reject or
	 * ignore that, as the camera and contacts providers do.
	 */
	public void setData(String data) {
		this.getProvider().loadData(container, data, this.getQuery(), true);
	}

	void clearSocialData(String value) {
		if (this.getProvider() instanceof StudioDataSourceProvider) {
			((StudioDataSourceProvider) this.getProvider()).clear();
		}
		if (this.getProvider() instanceof TwitterDataSourceProvider) {
			((TwitterDataSourceProvider) this.getProvider()).clear();
		}
	}

	void setInteractionResponse(String response) {
		this.interactionResponse = response;
		this.getProvider().setInteractionResponse(response);
	}

	void setPostContent(String postContent) {
		this.getProvider().setPostContent(postContent);
	}

	void setPostFile(String value) {
        // A new StreamSource is built from the value on each call and kept here as well as in the
        // provider.
        postFile = new StreamSource(value, container);
		this.getProvider().setPostFile(postFile);
	}

	void setQueryAndRefresh(String value) {
		this.setQuery(value);

		String q = this.getQuery();
		// executeQuery ignores a blank query, so "1" is substituted to force the new query to run.
		// The stored query stays blank.
		if (q == null || q.trim().length() == 0){
			q = "1"; // placeholder query when none is set
		}
		this.executeQuery(source,q);
	}

	void setSnapshot(String value) {
		if (this.getProvider() instanceof StudioDataSourceProvider) {
			((StudioDataSourceProvider) this.getProvider())
					.createSnapshot(value);
		}
	}

	void setSource(String val) {
		this.source = val;
		this.executeQuery(val, this.getQuery());
	}

	/**
	 * Dispatches a property write by case-insensitive name. Some writes re-run the query (source,
	 * query, recordsetstatus), some forward to the provider (post content, option keys, add,
	 * remove, logout), and unknown names are only logged.
	 */
	@Override
	public void accept(String property, String value) {
        if(property.equalsIgnoreCase("source")) {
            setSource(value);
        } else if(property.equalsIgnoreCase("query")) {
            setQueryAndRefresh(value);
        } else if(property.equalsIgnoreCase("postContent")) {
            setPostContent(value);
        } else if(property.equalsIgnoreCase("postFile")) {
            setPostFile(value);
        } else if(property.equalsIgnoreCase("data")) {
            setData(value);
        } else if(property
                .equalsIgnoreCase("dataSourceInteractionResponse")) {
            setInteractionResponse(value);
        } else if (property
                .equalsIgnoreCase("dataSourceClearSocial")) {
            clearSocialData(value);
        } else if (property
                .equalsIgnoreCase("snapshot")) {
            setSnapshot(value);
        } else if (property
                .equalsIgnoreCase("removeindex")) {
            // Integer.parseInt throws on a non-numeric value, and the index is passed to the
            // provider unchanged.
            removeItem(Integer.parseInt(value));
        } else if (property
                .equalsIgnoreCase("event")) {
            handleEvent(value);
        } else if (property
                .equalsIgnoreCase("add")) {
            addItem(value);
        } else if(property.equalsIgnoreCase("logout")) {
            // Only the exact string "1" clears the provider; any other value just logs a warning.
            if("1".equals(value)) {
                // Logout
                provider.clear();
            } else {
                Logger.warn(TAG, "Invalid logout value - set to \"1\" to log out.");
            }
        } else if (property.equalsIgnoreCase("location") || property.equalsIgnoreCase("accuracy")
                || property.equalsIgnoreCase("distanceFilter") || property.equalsIgnoreCase("eventDuration")) {
            provider.setOption(property, value);
        } else if (property.equalsIgnoreCase("recordsetstatus")) {
            // The new status is stored first, because executeQuery passes it to a recordset
            // provider before querying.
            this.recordsetStatus = value;

            String q = this.getQuery();
            if (q == null || q.trim().length() == 0){
                q = "1"; // placeholder query when none is set
            }
            this.executeQuery(source, q);
        } else {
            Logger.error(TAG, property + " not found value:" + value);
        }
	}

	/**
	 * Add container to listener list for datasource events
	 * 0 = query complete
	 * 1 = error
	 * 2 = interaction requests
	 * 3 = interaction events
	 */
	public void addListener(int i, Object n) {

		String name = "noname";

		if(n instanceof WireContainer) {
			WireContainer wo = (WireContainer) n;
			name = wo.getName() + wo.getId();
		}
        // An Action's name takes priority over the container name if an object is both, since this
        // check runs second.
        if(n instanceof Action) {
            Action action = (Action)n;
            name = action.getName();
        }

        if (i == QUERY_COMPLETE) {
            Logger.verbose(TAG, "Adding query complete listener " + name + " for " + n + ".");
            queryCompleteListeners.put(name, n);
        } else if (i == QUERY_ERROR) {
            Logger.verbose(TAG, "Adding query error listener " + name + " for " + n + ".");
            queryErrorListeners.put(name, n);
        } else if (i == INTERACTION_REQUEST) {
            Logger.verbose(TAG, "Adding interaction request listener " + name + " for " + n + ".");
            interactionRequestListeners.put(name, n);
        } else if (i == INTERACTION) {
            Logger.verbose(TAG, "Adding interaction request listener " + name + " for " + n + ".");
            interactionListeners.put(name, n);
        } else {
            Logger.warn(TAG, "Data source event type for action " + getName() + " not found: " + i);
        }
	}


	/**
	 * The message is kept so that getProperty("errorMessage") can return it. Containers get a
	 * message with code 1, and actions are run against this source's container.
	 */
	public void notifyQueryError(String message) {
		this.errorMessage = message;
		for (Object obj : queryErrorListeners.values()) {
			if (obj instanceof WireContainer) {
				WireContainer wi = (WireContainer) obj;
                Message m = Message.obtain(wi.getHandler(), 1, 1);
                wi.getDataSourceHandler().sendMessage(m);
            } else if(obj instanceof Action) {
                container.getActionManager().runAction((Action) obj, container);
			}
		}
	}

	public void reload() {
		this.executeQuery(source, this.getQuery());
	}

	void executeQuery(final String source, final String query) {

		// Does nothing when either the source or the query is blank. Callers that must force a run
		// substitute a placeholder query first.
		if (source == null || source.length() <= 0 || query == null || query.trim().length() <= 0) {
			return;
		}
		// A recordset provider receives the current status filter and, when the attribute is
		// present, the trimvalues flag before each query runs.
		if(this.provider instanceof RecordsetDataSourceProvider){
			RecordsetDataSourceProvider provider = (RecordsetDataSourceProvider)this.provider;
			provider.setStatusValue(this.recordsetStatus);

            if(attributeManager.hasAttribute("trimvalues"))
            {
                boolean trim = attributeManager.getBoolean("trimvalues", container);
                provider.setTrimValues(trim);
	        }


			Logger.info(TAG, "Executing RecordsetDataSourceProvider with query : " + query + " and status filter : " + this.recordsetStatus);

		}
		this.getProvider().executeQuery(container, source, query);
	}

	public AttributeManager getProperties() {
		return this.attributeManager;
	}

	public int getCacheDuration() {
		return cacheDuration;
	}

	public DataSourceProvider getProvider() {
		return provider;
	}

	public String getQuery() {
		return query;
	}

    public int getHttpMethod() {
        return httpMethod;
    }

	public String getName() {
		return name;
	}

	StreamSource getProviderPostFile() {
		return this.getProvider().getPostFile();
	}

	/**
	 * A name with exactly one dot is read as index.property, so "3.url" asks the provider for
	 * property url of item 3. A non-numeric prefix is logged and falls back to index 0. Other
	 * names are matched against the built-in properties and then handed to the provider.
	 */
	public String getProperty(String name) {
		String[] nameParts = name.split("\\.");

		if (nameParts.length == 2) {
			int index = 0;
			try {
				String intAsString = nameParts[0];
				index = Integer.valueOf(intAsString);
			} catch (NumberFormatException e) {
				Logger.warn("DataSource", "Invalid datasource property request: '" + name + "'.");
			}
			String propertyName = nameParts[1];

			return this.getProvider() != null ? this.getProvider().getItemProperty(propertyName, index) : "";
		}

		if (name.equalsIgnoreCase("errorMessage")) {
			return errorMessage;
		} else if (name.equalsIgnoreCase("dataSourceInteractionRequest")) {
            return this.getProvider().getInteractionRequest();
		} else if (name.equalsIgnoreCase("dataSourceResultCount")) {
			return String.valueOf(this.getProvider().getResultCount());
		} else if (name.equalsIgnoreCase("postFile")) {
			return this.getProviderPostFile().getPath();
		} else if (name.equalsIgnoreCase("query")) {
			return this.getQueryString();
		} else if (name.equalsIgnoreCase("source")) {
			return this.getSource();
		}



        return this.getProvider().getProperty(name);
    }

    /**
     * Maps the provider's fully qualified runtime class name back to a DataSourceType.
     */
    public DataSourceType getProviderType() {
        Class runtimeClass = this.getProvider().getClass();
        String classFqdn = runtimeClass.getName();
        return DataSourceType.fromClassName(classFqdn);
    }

	public String getQueryString() {
		return this.getQuery();
	}

	/**
	 * Returns an empty list when no provider is set, but passes on whatever the provider returns,
	 * which may be null.
	 */
	public List<Object> getInteractionRequests() {
		if(this.provider != null) {
			return this.provider.getRequests();
		}
		return new ArrayList<Object>();
	}

	public int getResultCount() {
		return this.getProvider().getResultCount();
	}

	public Map<String, String> getItemInfo(int itemNumber) {
		return this.getProvider().getItemInfo(itemNumber);
	}

	public String getItemProperty(String key, int itemNumber) {
		return this.getProvider().getItemProperty(key, itemNumber);
	}

	public String getSource() {
		return source;
	}

	public void fireInteractionRequests() {
		for (Object obj : interactionRequestListeners.values()) {
            if (obj instanceof WireContainer) {
                WireContainer wo = (WireContainer) obj;
                Message m = Message.obtain(wo.getHandler(), 2, 2);
                wo.getDataSourceHandler().sendMessage(m);
            } else if(obj instanceof Action) {
                container.getActionManager().runAction((Action) obj, container);
            }
		}
	}

	public void fireInteractionEvents() {
		for (Object obj : interactionListeners.values()) {
            if (obj instanceof WireContainer) {
                WireContainer wo = (WireContainer) obj;
                Message m = Message.obtain(wo.getHandler(), 3, 3);
                wo.getDataSourceHandler().sendMessage(m);
            } else if(obj instanceof Action) {
                container.getActionManager().runAction((Action) obj, container);
            }
		}
	}

	/**
	 * Containers receive a message with code 0, and actions run against this source's container.
	 * Any other registered object is only logged, and an empty listener map only produces a
	 * warning.
	 */
	void fireQueryComplete() {

        if(queryCompleteListeners.values().isEmpty())
            Logger.warn(TAG,"No one needs to be notified   of query complete event");
		for (Object obj : queryCompleteListeners.values()) {
            if (obj instanceof WireContainer) {
                WireContainer wo = (WireContainer) obj;
				Logger.warnFormat("DataSource", "Notifying container `%s` of query complete event", wo.getPath());
                Message m = Message.obtain(wo.getHandler(), 0, 0);
                wo.getDataSourceHandler().sendMessage(m);
            }
            else if(obj instanceof Action) {
                container.getActionManager().runAction((Action) obj, container);
            }
            else
            {
                Logger.error(TAG,"Query complete called on unknown object");
            }
		}
	}

	/**
	 * Integer codes stored in httpMethod, where GET is 0 and is also the fallback for unknown
	 * method names.
	 */
	public static class HTTP_METHOD {
        public final static int GET = 0;
        public final static int POST = 1;
        public final static int PUT = 2;
        public final static int DELETE = 3;
    }
}
