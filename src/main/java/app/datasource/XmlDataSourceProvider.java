/*
 * Supplies rows from an XML document to the data source context. loadData picks the source,
 * parseStream hands the bytes to XmlParseTask, and onPostExecute swaps in the new native document
 * handle and matched rows before firing query completion or reporting an error. A repeat load of
 * the same address and query within the context's cache duration skips the fetch. Item lookups
 * read the matched rows first; getItemProperty can fall back to evaluating the property name as
 * XPath over the whole document. The native document in xmlHandle is released only when a newer
 * parse replaces it.
 */
package app.datasource;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import app.util2.FileUtils;
import app.util2.Logger;

import com.obsavio.android.container.RootView;
import com.obsavio.android.ndk.Xml2Bridge;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads XML from a URL, a "res:/" resource or inline text. The XML is parsed in the background
 * through the native bridge. resultRows holds the nodes matched by xpathQuery, and rows is a slot list
 * that getItemInfo fills and getRequests hands out.
 */
public class XmlDataSourceProvider extends BaseDataSourceProvider {

    private static final String TAG = "XmlDataSourceProvider";

    /**
     * The URL of the XML data source.
     */
    private String url;

    /**
     * The XPath query to execute.
     */
    private String xpathQuery;

    /**
     * The list of result rows from the XML.
     */
    private List<XmlResultRow> resultRows = null;

    /**
     * The time the data was last received.
     */
    private long lastLoadTime;

    /**
     * Only stored and returned by getQuery; nothing here sends it.
     */
    private String postContent;

    /**
     * Index-aligned with resultRows, where a null slot means that row has not been handed out yet;
     * setQuery resets the whole list to null.
     */
    private List<Object> rows;

    /**
     * Text of the last parsed document; getItemProperty returns "" while it is null or empty.
     */
    private String xmlContent;

    /**
     * Native handle of the current document, 0 until the first parse completes.
     */
    private int xmlHandle;

    /**
     * Creates a new data source provider.
     * @param source The source data souce.
     */
    public XmlDataSourceProvider(DataSource source) {
        super(source);
    }

    /**
     * The slot check is made on rows but the map comes from resultRows, the two being kept
     * index-aligned by setRow and onPostExecute.
     */
    private Map<String, String> getRowOrNull(int index) {
        if (!hasRow(index)) {
            return null;
        } else {
            return resultRows.get(index);
        }
    }

    private boolean hasRow(int index) {
        if (rows == null) {
            return false;
        }
        else if (index >= rows.size()) {
            return false;
        }
        else if (rows.get(index) == null) {
            return false;
        }
        return true;
    }

    private void fetchUrl(String url) {
        // The handler runs on the creating thread's looper, so parseStream and reportError are
        // called there.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // 0: connection starting, 1: connection error, 2: connection succeeded
                switch (msg.what) {
                    case 0: {
                        Logger.debug(TAG, "Starting connection.  " + url);
                        break;
                    }
                    case 1: {
                        Exception ex = (Exception)msg.obj;
                        Logger.errorFormat(TAG, "Connection error: " + ex, ex);
                        reportError(ex.getMessage());
                        break;
                    }
                    case 2: {
                        Logger.debug(TAG, "Connection succeeded.  " + url);

                        if (msg.obj instanceof InputStream) {
                            InputStream is = (InputStream)msg.obj;
                            parseStream(is);
                            // The timestamp is taken when the parse starts, not when it finishes,
                            // and feeds the cache check in loadData.
                            lastLoadTime = System.currentTimeMillis();
                        } else if (msg.obj instanceof String) {
                            // Text replies are encoded with the platform default charset before
                            // XmlParseTask decodes them as UTF-8.
                            ByteArrayInputStream is = new ByteArrayInputStream(((String)msg.obj).getBytes());
                            parseStream(is);
                            lastLoadTime = System.currentTimeMillis();
                        } else {
                            String warning = "Unexpected HTTP Connection return value: " + msg.obj.toString();
                            Logger.warn(TAG, warning);
                            reportError(warning);
                        }
                        break;
                    }
                }
            }
        };

        // A null or blank address is dropped with no callback.
        if (url != null && !url.trim().isEmpty()) {
            performRequest(url, handler);
        }
    }

    @SuppressWarnings("unchecked")
    private void setRow(int index, Map<String, String> item) {
        if (rows == null) {
            rows = new ArrayList<Object>();
            int size = resultRows == null ? index : resultRows.size() ;
            for (int i = 0; i <= size; i++) {
                rows.add(null);
            }
        }
        for (int i = rows.size(); i <= index; i++) {
            rows.add(null);
        }

        rows.set(index, item);
    }

    /**
     * Reads the whole stream as UTF-8 text, closing it in any case. The text is parsed natively
     * and xpathQuery is run on the background thread. onPostExecute reports the outcome on the UI
     * thread.
     */
    private class XmlParseTask extends AsyncTask<InputStream, Void, Void> {
        /**
         * These are written on the background thread and read only in onPostExecute, which
         * AsyncTask runs after doInBackground returns.
         */
        private boolean parseFailed = false;
        private String parsedContent;
        private int parsedHandle;
        private List<XmlResultRow> parsedResults;

        @Override
        protected Void doInBackground(InputStream... inputStreams) {
            String xmlContent = null;
            try {
                InputStream is = inputStreams[0];
                // Reads in 1024-character chunks until read returns -1.
                final char[] buffer = new char[1024];
                final Writer writer = new StringWriter();
                try {
                    final Reader reader = new BufferedReader(new InputStreamReader(
                            is, "UTF-8"));
                    int n;

                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }

                } finally {
                    is.close();
                }

                xmlContent = writer.toString();
            } catch (IOException e) {
                Logger.error(TAG, "Error reading XML: " + e);
                // A read failure sets parseFailed, so onPostExecute reports an error.
                parseFailed = true;
                return null;
            }

            parsedContent = xmlContent;

            long time = System.currentTimeMillis();

            Xml2Bridge.init();
            // The new document is parsed here. onPostExecute releases the previously parsed
            // document on the UI thread before replacing it. A handle of 0 means none is held.
            parsedHandle = Xml2Bridge.parseString(xmlContent);
            int xpathContext = Xml2Bridge.getXPathContext(parsedHandle);
            // Failure is flagged only when both the document and the XPath context handles are 0,
            // and the namespace and query calls still run after it.
            if (parsedHandle == 0 && xpathContext == 0) {
                parseFailed = true;
            }
            Xml2Bridge.registerNamespaces(xpathContext, xmlContent);

            List<XmlResultRow> results = Xml2Bridge.queryNodes(xpathContext, xpathQuery);

            long time2 = System.currentTimeMillis();

            // A null result list logs as 0 nodes and leaves the previous rows in place, because
            // onPostExecute replaces them only when results exist.
            int count = results == null ? 0 : results.size();
            Logger.verbose("XmlDataSourceProvider", "Native library took " + (time2 - time) + " ms to return " + count + " nodes for datasource " + context.getName() + " query: " + xpathQuery);

            parsedResults = results;

            return null;
        }

        @Override
        protected void onPostExecute(Void aResult) {
            // parsedContent is null only after a read failure, and in that case the old text,
            // handle and rows are all kept.
            if (parsedContent != null) {
                setXmlContent(parsedContent);
                // Only handles above 0 are released; the new handle takes the slot even when it is
                // 0.
                if (xmlHandle > 0) {
                    Xml2Bridge.cleanUp(xmlHandle);
                }
                xmlHandle = parsedHandle;
                if (parsedResults != null) {
                    resultRows = parsedResults;
                    // rows is rebuilt completely filled, so every matched row at once counts as a
                    // filled slot for hasRow.
                    rows = new ArrayList<Object>();
                    for (Map<String, String> resultRow : resultRows) {
                        rows.add(resultRow);
                    }
                }
            }
            if (parseFailed) {
                reportError("There was an XML parsing error.");
            } else {
                notifyLoaded();
            }
        }
    }

    void reportError(String message) {
        context.notifyQueryError(message);
    }

    void parseStream(InputStream stream) {
        if (stream != null) {
            XmlParseTask task = new XmlParseTask();
            task.execute(stream);
        }
    }

    void notifyLoaded() {
        context.fireQueryComplete();
    }

    /**
     * Clearing rows makes getItemInfo refill its slots from resultRows, which stays until the next
     * parse.
     */
    public void setQuery(String query) {
        rows = null;
        this.xpathQuery = query;
    }

    void setXmlContent(String contents) {
        xmlContent = contents;
    }


    @Override
    public void setOption(String key, String value) {
        throw new UnsupportedOperationException("The setProperty method is not supported for the XmlDataSourceProvider type.");
    }

    /**
     * Does nothing; rows, text and the native document are kept.
     */
    @Override
    public void clear() {
    }

    @Override
    public int getResultCount() {
        if (resultRows == null) {
            return 0;
        }
        return resultRows.size();
    }

    @Override
    public void loadData(RootView container, String source, String query, boolean fromFile) {
        // With fromFile set, source is the XML text itself. xpathQuery and url are then left
        // unchanged.
        if (fromFile) {
            parseStream(new ByteArrayInputStream(source.getBytes()));
        } else {
            // A cache hit needs the same query and address, some rows held, and the last load less
            // than cacheDuration seconds ago. For example, with cacheDuration 60 and a load 30000
            // ms earlier, the query-complete event fires again with no fetch.
            if (query.equals(xpathQuery) &&
                    source.equals(url) &&
                    (resultRows != null || rows != null) &&
                    System.currentTimeMillis() - lastLoadTime < context.cacheDuration * 1000) {
                notifyLoaded();
                return;
            }
            xpathQuery = query;
            url = source;

            // A blank source still records the new url and query but loads nothing and fires no
            // callback.
            if (source != null && source.trim().length() > 0) {
                if (source.startsWith("res:/")) {
                    String urlRest = source.substring(5);
                    if (urlRest.startsWith("/")) {
                        urlRest = urlRest.substring(1);
                    }
                    InputStream is = FileUtils.getInstance().openResource(urlRest, container);
                    if(is != null) {
                        parseStream(is);
                    } else {
                        // A missing resource is logged and reported as an error.
                        Logger.warn(TAG, "File not found: " + source);
                        reportError("File not found: " + source);
                    }
                } else {
                    // Other addresses go through fetchUrl, whose handler starts the parse.
                    XmlDataSourceProvider.this.fetchUrl(source);
                }
            }
        }

    }

    @Override
    public void executeQuery(RootView container, String source, String query) {
        loadData(container, source, query, false);
    }

    /**
     * This value is what getQuery returns, not xpathQuery.
     */
    @Override
    public void setPostContent(String content) {
        postContent = content;
    }

    /**
     * Index is 0-based here. A filled slot is returned at once; otherwise the row is copied from
     * resultRows into its slot so getRequests exposes it. An index past the results, or no results
     * at all, gives null.
     */
    @Override
    public Map<String, String> getItemInfo(int index) {
        if (hasRow(index)) {
            return getRowOrNull(index);
        }
        if (resultRows != null && resultRows.size() != 0) {
            if (resultRows.size() <= index) {
                return null;
            }
            setRow(index, resultRows.get(index));
            return resultRows.get(index);
        }
        return null;
    }

    /**
     * Index is 1-based against resultRows, and 0 means the first node of a document-wide query. If
     * the row lacks the property, propertyName is run as XPath over the whole document and the
     * node at the same position is used: index 2 reads results.get(1). Nothing found yields "".
     */
    @Override
    public String getItemProperty(String propertyName, int index) {
        // index equal to the row count is allowed because the row read is index-1.
        if (resultRows != null && index <= resultRows.size() && index >= 1) {
            Map<String, String> result = resultRows.get(index - 1);
            if (result == null) {
                Logger.warn(TAG,
                        String.format("Requested property %s for row %d of %d.", propertyName, index, rows.size()));
            } else if (result.get(propertyName) != null) {
                return result.get(propertyName);
            }
        }

        String xml = xmlContent;
        if (xml == null || xml.length() == 0) {
            return "";
        }

        long time = System.currentTimeMillis();

        // The handle belongs to the last completed parse, which may differ from the current url
        // while a new load is in progress.
        List<XmlResultRow> results = Xml2Bridge.queryNodes(Xml2Bridge.getXPathContext(xmlHandle), propertyName);

        long time2 = System.currentTimeMillis();

        int count = results == null ? 0 : results.size();
        Logger.verbose(TAG, "Native library took " + (time2 - time) + " ms to return " + count + " nodes for datasource " + context.getName() + " query: " + xpathQuery);

        if (results != null) {
            Logger.warn(TAG, "Found nodes: " + results.toString());
        }

        if (index == 0) {
            if ((results != null ? results.size() : 0) > 0 && results.get(0).get(propertyName) != null) {
                String result = results.get(0).get(propertyName);
                Logger.warn(TAG, "Returning " + result + " for row zero property " + propertyName + ".");
                return result;
            }
            Logger.warn(TAG, "Returning empty string for row zero property " + propertyName + ".");
            return "";
        }

        if ((results != null ? results.size() : 0) >= index && results.get(index - 1).get(propertyName) != null) {
            String result = results.get(index - 1).get(propertyName);
            Logger.warn(TAG, "Returning " + result + " for row " + index + " property " + propertyName + ".");
            return result;
        }

        Logger.warn(TAG, "Returning empty string for row " + index + " property " + propertyName + ".");
        return "";

    }

    /**
     * Returns the live slot list, which is null before any parse or after setQuery; its entries
     * may be null.
     */
    @Override
    public List<Object> getRequests() {
        return rows;
    }

    @Override
    public void setInteractionResponse(String response) {
        throw new UnsupportedOperationException("The interactionResponse method is not supported for the XmlDataSourceProvider type.");
    }

    @Override
    public String getQuery() {
        return postContent;
    }

    @Override
    public String getSource() {
        return url;
    }

    @Override
    public void setSource(String source) {
        this.url = source;
    }

}
