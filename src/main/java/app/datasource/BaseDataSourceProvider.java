/*
 * Shared base for the datasource providers. It holds the owning DataSource, a query string that
 * doubles as the request body, the source URL and an optional file to post. Most interface methods
 * here are no-ops or defaults that subclasses override. performRequest looks at the context's HTTP
 * method code, the body, the post file and an optional named header set, then issues exactly one
 * HttpConnection call. The response goes to the Handler the subclass passes in.
 */
package app.datasource;

import android.os.Handler;

import com.obsavio.android.datasources.HttpHeader;

import app.action.ActionRunner;
import app.util2.Logger;
import app.web.HttpConnection;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseDataSourceProvider implements DataSourceProvider {
	
	/**
	 * Owning DataSource, which supplies the HTTP method code, cache duration, properties and
	 * container read by performRequest.
	 */
	DataSource context;
	/**
	 * Starts as "" so getQuery is non-null until setPostContent(null) is called; a non-empty value
	 * turns a request into one that sends a body.
	 */
	String query = "";
	String source;
	String name;
	String label;
	private StreamSource postData;
	
	BaseDataSourceProvider(DataSource context) {
		this.context = context;
	}
	
	/**
	 * Options are ignored by default; subclasses that accept options override this.
	 */
	public void setOption(String key, String value) {
		return;
	}


	public void sendRequest(String url, String method, ActionRunner completionAction, ActionRunner alternateAction) {
		sendRequestWithHandler(url, method, completionAction, alternateAction, null);
	}
	
	/**
	 * In this base class the alternate action always runs at once, and the completion action and
	 * handler are never used. So callers of this default always take the fallback path.
	 */
	public void sendRequestWithHandler(String url, String method, ActionRunner completionActionRunner, ActionRunner alternateActionRunner, Handler handler) {
		alternateActionRunner.run();
		 Logger.error("DataSourceProviderImpl", "This datasource type doesn't support authenticated downloads.");
	}

	@Override
	public StreamSource getPostFile() {
		return postData;
	}
	
	public void addItem(String item) {
		return;
	}

	/**
	 * No property is known at this level, so every lookup logs a warning and yields "".
	 */
	public String getProperty(String property) {
		Logger.warn("DataSourceProviderImpl", "Invalid datasource property string provided for datasource " + this.getClass().toString() + ": " + property);
		return "";
	}

	public void setPostContent(String data) {
		query = data;
	}

	public void removeAt(int position) {
		return;
	}
	
	public String getInteractionRequest() {
		return this.name;
	}
	
	public void setPostFile(StreamSource file) {
		this.postData = file;
	}
	
	DataSource getContext() {
		return this.context;
	}

	public String getQuery() {
		return query;
	}

	String getSource() {
		return source;
	}

	/**
	 * Perform an HTTP request using the current query or post data.  If the
	 * query string is null or empty and the request is not one of the following
	 * HTTP methods:  POST, PUT, DELETE, the request will be a GET request.
	 * 
	 * @param source A String containing the URL to request.  
	 * @param responseHandler The handler for the HttpConnection to use to process the response
	 */
	void performRequest(String source, Handler responseHandler) {
		// The body branch is taken when getQuery() is non-empty or the method code is 1, 2 or 3.
		// For example, method code 0 with query "a=1" still reaches postStream. Subclasses that
		// override getQuery, as JsonDataSource does, change which branch is chosen.
		if((getQuery() != null && getQuery().length() > 0) || context.getHttpMethod() == 3 || context.getHttpMethod() == 1 || context.getHttpMethod() == 2) {
			Map<String, String> requestHeaders;
	        // The "httpheader" property names a header set that is resolved through the container;
	        // a missing set aborts with a RuntimeException instead of sending without headers.
	        if(context.getProperties().hasProperty("httpheader")) {
	            String headerName = context.getProperties().getProperty("httpheader", context.container);
	            HttpHeader httpHeader = context.container.getHttpHeader(headerName);
	            if(httpHeader == null) throw new RuntimeException("httpheader " + headerName + " couldn't be found.");
	            requestHeaders = httpHeader.copyValues();
	        } else {
	            requestHeaders = new HashMap<String, String>();
	        }
	        // Code 2 maps to put and code 3 to delete; every other code in this branch posts.
	        if(context.getHttpMethod() == 2) {
				new HttpConnection(responseHandler).put(source, context.getCacheDuration(), getQuery(), requestHeaders);
			} else if(context.getHttpMethod() == 3) {
				new HttpConnection(responseHandler).delete(source, context.getCacheDuration(), getQuery(), requestHeaders);				
			} else if (getPostFile() != null) {
				try {
					new HttpConnection(responseHandler).postFile(source, context.getCacheDuration(), getPostFile().openStream(), getPostFile().getLength(), requestHeaders);			
				} catch( FileNotFoundException e) {
					// A missing file is rethrown unchecked, with the file path in the message.
					throw new RuntimeException(String.format("File to be posted (%s) couldn't be found.", getPostFile().getPath()), e);
				}
	        } else {
				new HttpConnection(responseHandler).postStream(source, context.getCacheDuration(), getQuery(), requestHeaders);
	        }

		} else {
            // Headers are attached to the GET only when the method code is 0; any other code in
            // this branch gets a plain getStream without headers.
            if(context.getProperties().hasProperty("httpheader") && context.getHttpMethod() == 0) {
                String headerName = context.getProperties().getProperty("httpheader", context.container);
                HttpHeader httpHeader = context.container.getHttpHeader(headerName);
                if(httpHeader == null) throw new RuntimeException("httpheader " + headerName + " couldn't be found.");
                Map<String, String> requestHeaders = httpHeader.copyValues();
                new HttpConnection(responseHandler).getStreamWithHeaders(source, context.getCacheDuration(), requestHeaders);
            } else {
                new HttpConnection(responseHandler).getStream(source, context.getCacheDuration());
            }
		}		
	}

	public void setSource(String source) {
		this.source = source;
	}
}
