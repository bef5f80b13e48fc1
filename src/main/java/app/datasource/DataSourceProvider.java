package app.datasource;

import android.os.Handler;

import java.util.List;
import java.util.Map;

import app.action.ActionRunner;

/**
 * One implementation exists per providertype, created by DataSourceFactory for a DataSource.
 * loadData with isData true carries inline data; executeQuery runs a query against a source.
 */
public interface DataSourceProvider {
	public void clear();
	public String getProperty(String name);
	public void setInteractionResponse(String response);
	public int getResultCount();
	public Map<String,String> getItemInfo(int itemNumber);
	public String getItemProperty(String key, int itemNumber);
	public List<Object> getRequests();
	public String getInteractionRequest();
	public void loadData(com.obsavio.android.container.RootView node, String data, String query, boolean isData);
	public void addItem(String data);
	public void executeQuery(com.obsavio.android.container.RootView node, String data, String query);
	public void removeAt(int index);
	void setOption(String key, String value);

	public void setPostContent(String value);

	public void setPostFile(StreamSource value);

	public StreamSource getPostFile();

    void sendRequest(String method, String location, ActionRunner success, ActionRunner error);

    void sendRequestWithHandler(String method, String location, ActionRunner success, ActionRunner error, Handler resultHandler);
}
