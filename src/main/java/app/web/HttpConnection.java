/*
 * Runs one HTTP request at a time and reports its progress and result to an Android Handler. The
 * public helpers copy the method, URL, cache window, body, headers or upload stream into fields
 * and enqueue the instance with ConnectionManager, so each enqueue overwrites the fields of the
 * previous one. When run() executes, it sends what 0, tries to answer from cacheManager, checks
 * the network and builds a fresh client. It then dispatches on the method, validates the status
 * and stores cookies. A response method finishes the run by sending what 2 with the result; errors
 * are sent as what 1 with the exception. retry() and the chunk-retry path in handleStreamResponse
 * share retryCount and statusCode.
 */
package app.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obsavio.android.container.ProgressContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import app.nodes.WireTask;

import app.util2.BitmapLoader;
import app.util2.FileUtils;
import app.util2.Logger;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.http.HttpParameters;
import app.wire.AppConfig;
import app.wire.WireFragment;
import app.core.ApplicationContext;
import app.datasource.MultiPartEntity;

/**
 * Each call to run() performs whatever request the fields describe at that moment, so a helper
 * must have filled them before the instance is run.
 */
public class HttpConnection implements Runnable {

    /**
     * The value picks both the HTTP verb and the response path in run(). For example, GET and PUT
     * pass the body to handleStringResponse, while POST, PUT_STREAM and the OAuth methods pass it
     * to handleStreamResponse. The two *_TO_FILE methods pass it to saveToFile instead.
     */
    private enum RequestMethod {
        GET,
        POST,
        PUT,
        DELETE,
        BITMAP,
        GET_STREAM,
        POST_OAUTH,
        POST_STREAM,
        GET_OAUTH,
        GET_STREAM_TO_FILE,
        POST_STREAM_TO_FILE,
        PUT_STREAM,
        POST_FILE,
        POST_MULTI_PART
    }

    /**
     * Any http status codes listed in this array will be retried in {@link HttpConnection#retry}.
     */
    public static final int[] retryableStatusCodes = {
            HttpStatus.SC_REQUEST_TIMEOUT
    };

    /**
     * The number of times the connection has already been retried.
     */
    private int retryCount;
    /**
     * Receives what 0 when run() starts, then either what 2 carrying the result object or what 1
     * carrying the exception.
     */
    private Handler handler;
    /**
     * Replaced by a new client on every run() and shut down in that run's finally block.
     */
    private DefaultHttpClient httpClient;
    private String url;
    /**
     * Passed to cacheManager.putStream. When nonzero, run() also uses it unchanged as the
     * freshness window in milliseconds.
     */
    private int cacheDuration;
    private RequestMethod method;
    /**
     * Set by enqueueFull() when cacheDuration <= 0 and by postOAuthParams(). enqueueFull() clears
     * it again for a positive duration.
     */
    private boolean cacheDisabled = false;
    /**
     * The most recent status code.
     */
    private int statusCode;

    /**
     * Sent as a StringEntity by the POST, PUT and stream-posting branches, and printed in full by
     * logRequest.
     */
    private String body;
    /**
     * Only filled by setupRequest, and read only by the POST_FILE and POST_MULTI_PART branches.
     */
    private InputStream inputStream;
    /**
     * Declared length handed to InputStreamEntity for POST_FILE.
     */
    private long streamLength;
    /**
     * Target path for saveToFile. If it is null, nothing is written and no result message is sent.
     */
    private String filePath;

    // OAuth(ish) support
    private OAuthConsumer oauthSigner = null;

    /**
     * Not read by any of the shown methods.
     */
    private HttpParameters requestBuilder = null;

    /**
     * Taken from WireFragment.instance in the constructor. It is the shared store that run() and
     * the response methods write to and read from by URL.
     */
    private CacheManager cacheManager;
    /**
     * Replaced wholesale by each enqueue helper and can become null (postOAuthParams passes null),
     * so every branch in run() checks it first.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * When non-null, it becomes a UrlEncodedFormEntity in PUT and POST_OAUTH. Because it is set
     * after the body, it replaces any body entity.
     */
    private List<BasicNameValuePair> formParams;

    private BitmapLoader imageLoader = null;
    /**
     * Used as the cache window by the OAuth helpers, which take no cacheDuration argument.
     */
    private final int defaultCacheDuration;
    /**
     * Read once per instance, so a later change to the config does not affect connections that
     * already exist.
     */
    private boolean loggingEnabled = AppConfig.isDebugHttpConnections();

    /**
     * The "urlcacheduration" property is parsed into defaultCacheDuration. For example, "300"
     * gives 300, a missing property gives 0, and "abc" is logged and also gives 0. The finally
     * block assigns the final field on both paths. WireFragment.instance must already be set, or
     * the cacheManager lookup fails.
     */
    public HttpConnection(Handler handler) {
        String cacheDurationValue;
        int durationValue = 0;
        try {
            cacheDurationValue = ApplicationContext.getInstance().getProperty("urlcacheduration");

            if (cacheDurationValue != null) {
                durationValue = Integer.valueOf(cacheDurationValue);
            }
        } catch (NumberFormatException e) {
            Logger.errorWithThrowable("HttpConnection",
                    e,
                    "Invalid 'urlcacheduration' value in ObsaVio application configuration file.  Defaulting to 0 (no caching).");
        } finally {
            defaultCacheDuration = durationValue;
        }

        this.handler = handler;
        cacheManager = WireFragment.instance.getEngine();
    }

    /**
     * Prepare this connection for another attempt by counting the retry and clearing the most recent status code.
     *
     * @throws RetryException if the retry limit is reached or the status code is not retryable.
     */
    public void retry() throws RetryException {

        // The limit check comes first, so once three retries have been counted, a fourth call
        // always throws here whatever the status is. The chunk-retry path in handleStreamResponse
        // increments the same counter.
        if (retryCount == 3) {
            throw new RetryException("Connection to " + url + " failed with status " + statusCode + " on retry number " + retryCount + ".");
        }

        // Example: after a 408 response, retry() raises retryCount from 0 to 1. After a 500
        // response, it throws without counting.
        if (!isRetryable()) {
            throw new RetryException("Status " + statusCode + " is not retryable.");
        }
        retryCount++;
        // Resetting to 0 makes isRetryable() true and isErrorStatus() false until the next
        // response arrives.
        statusCode = 0;
    }

    public void delete(String url, int cacheDuration, String data, Map<String, String> headers) {
        enqueueWithHeaders(RequestMethod.DELETE, url, cacheDuration, data, headers);
    }

    /**
     * Only method, URL, cache window, body and path are set. headers, formParams and cacheDisabled
     * keep whatever an earlier request on this instance left in them.
     */
    public void enqueueFileRequest(RequestMethod method, String url, int cacheDuration, String data, String filePath) {
        this.method = method;
        this.cacheDuration = cacheDuration;
        this.url = url;
        this.body = data;
        this.filePath = filePath;

        ConnectionManager.getInstance().enqueue(this);
    }

    public void enqueueWithHeaders(RequestMethod method, String url, int cacheDuration, String data, Map<String, String> headers) {
        enqueueFull(method, url, cacheDuration, data, headers, null);

    }

    /**
     * A positive cacheDuration clears a cacheDisabled flag set by an earlier request.
     */
    public void enqueueFull(RequestMethod method, String url, int cacheDuration, String data, Map<String, String> headers, List<BasicNameValuePair> formParams) {
        this.method = method;
        this.url = url;
        this.cacheDuration = cacheDuration;
        // For example, a duration of 0 sets the flag so run() skips the cache lookup, while 60000
        // clears it.
        cacheDisabled = cacheDuration <= 0;
        this.body = data;
        // Stored by reference, so the caller's map is the one read later in run() and in
        // logRequest.
        this.headers = headers;
        this.formParams = formParams;

        ConnectionManager.getInstance().enqueue(this);
    }

    /**
     * The signer is stored before enqueueing because the GET_OAUTH branch in run() signs with it.
     * request() then routes through enqueueFull with defaultCacheDuration.
     */
    public void getOAuth(String url, OAuthConsumer oauthSigner) {
        this.oauthSigner = oauthSigner;
        this.request(HttpConnection.RequestMethod.GET_OAUTH, url, defaultCacheDuration, null);
    }

    public void getStream(String url, int cacheDuration) {
        request(RequestMethod.GET_STREAM, url, cacheDuration, null);
    }

    public void getStreamWithHeaders(String url, int cacheDuration, Map<String, String> headers) {
        enqueueFull(RequestMethod.GET_STREAM, url, cacheDuration, body, headers, null);
    }

    public void post(String url, int cacheDuration, String data, Map<String, String> headers) {
        enqueueWithHeaders(RequestMethod.POST, url, cacheDuration, data, headers);
    }

    /**
     * The header is looked up under two spellings, and only the exact value selects multipart. For
     * example, "multipart/form-data" goes to POST_MULTI_PART, while "multipart/form-data;
     * boundary=x", a missing header or a null map goes to POST_FILE.
     */
    public void postFile(String url, int cacheDuration, InputStream inputStream, long streamLength, Map<String, String> headers) {

        String contentType = null;

        if (headers != null) {
            contentType = headers.get("Content-Type");
            if (contentType == null) {
                contentType = headers.get("content-type");
            }
        }

        if ("multipart/form-data".equals(contentType)) {
            setupRequest(RequestMethod.POST_MULTI_PART, url, cacheDuration, inputStream, streamLength, headers);
        } else {
            setupRequest(RequestMethod.POST_FILE, url, cacheDuration, inputStream, streamLength, headers);
        }
    }

    /**
     * The verifier is sent twice: as an "oauth_verifier" request header and as a form-style body
     * string.
     */
    public void postOAuthVerifier(String url, OAuthConsumer oauthSigner, String verifier) {
        this.oauthSigner = oauthSigner;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("oauth_verifier", verifier);
        enqueueFull(RequestMethod.POST_OAUTH, url, defaultCacheDuration, "oauth_verifier=" + verifier, headers, null);
    }

    public void postOAuthWithAccept(String url, OAuthConsumer oauthSigner, String accept, String userData) {
        this.oauthSigner = oauthSigner;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", accept);
        enqueueFull(RequestMethod.POST_OAUTH,
                url,
                defaultCacheDuration,
                userData,
                headers,
                null);
    }

    public void postOAuth(String url, OAuthConsumer oauthSigner, String userData) {
        this.oauthSigner = oauthSigner;

        Map<String, String> headers = new HashMap<String, String>();

        // Ask for an XML response.
        headers.put("Accept", "application/xml");

        enqueueFull(RequestMethod.POST_OAUTH,
                url,
                defaultCacheDuration,
                userData,
                headers,
                null);
    }

    /**
     * enqueueFull sets the flag again anyway, because the duration passed is 0. The body and
     * headers are null, so the request entity comes only from the name/value list.
     */
    public void postOAuthParams(String url, OAuthConsumer oauthSigner, List<BasicNameValuePair> nameValuePairList) {
        this.oauthSigner = oauthSigner;
        this.cacheDisabled = true;

        enqueueFull(RequestMethod.POST_OAUTH,
                url,
                0,
                null,
                null,
                nameValuePairList);
    }

    public void postStream(String url, int cacheDuration, String body, Map<String, String> headers) {
        enqueueWithHeaders(RequestMethod.POST_STREAM, url, cacheDuration, body, headers);
    }

    /**
     * The listener is stored before enqueueing so saveToFile can report percentages during the
     * download.
     */
    public void postStreamToFile(String url, int cacheDuration, String body, String filePath, ProgressContainer progressView) {
        this.progressListener = progressView;

        enqueueFileRequest(RequestMethod.POST_STREAM_TO_FILE, url, cacheDuration, body, filePath);
    }

    /**
     * Current url of this connection.
     *
     * @return fully-qualified URL of the current connection request.
     */
    public String getUrl() {
        return url;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * @return true if the most recent status code returned by this connection is in the error (client or server) range.
     */
    public boolean isErrorStatus() {
        // A statusCode of 0 (no response yet, or cleared by retry) counts as non-error.
        return statusCode >= 400;
    }

    /**
     * Log details about the current connection request.
     */
    public void logRequest() {
        if (!loggingEnabled) {
            return;
        }
        StringBuilder messageStringBuilder = new StringBuilder();

        messageStringBuilder.append("HTTP Request\n");
        messageStringBuilder.append("---------------------\n");
        messageStringBuilder.append("URL: ").append(url).append("\n");
        messageStringBuilder.append("Method: ").append(method).append("\n");

        // The headers, parameters and body are printed unmasked whenever HTTP debugging is on.
        if (headers != null && !headers.isEmpty()) {
            messageStringBuilder.append("Headers:\n");
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                messageStringBuilder.append("     ").append(key).append(": ").append(value).append("\n");
            }
        }

        if (formParams != null && !formParams.isEmpty()) {
            messageStringBuilder.append("Parameters:\n");
            for (BasicNameValuePair pair : formParams) {
                messageStringBuilder.append("     ").append(pair.getName()).append(": ")
                        .append(pair.getValue()).append("\n");
            }
        }

        if (body != null && !body.isEmpty()) {
            messageStringBuilder.append("\nData:\n").append(body).append("\n");
        }

        messageStringBuilder.append("=====================\n");

        Logger.debug("HttpConnection", messageStringBuilder.toString());
    }

    /**
     * Log details of the given response.
     *
     * @param response from the current request.
     */
    public void logResponse(HttpResponse response) {
        // Called by checkResponse after statusCode is assigned, so the printed status matches this
        // response.
        if (!loggingEnabled) {
            return;
        }
        StringBuilder messageStringBuilder = new StringBuilder();

        messageStringBuilder.append("HTTP Response\n");
        messageStringBuilder.append("---------------------\n");
        messageStringBuilder.append("URL: ").append(url).append("\n");
        messageStringBuilder.append("Method: ").append(method).append("\n");
        messageStringBuilder.append("Status code: ").append(statusCode).append("\n");
        messageStringBuilder.append("Message: ").append(response.getStatusLine().getReasonPhrase()).append("\n");
        // HttpEntity reports -1 here when the length is unknown, for example with chunked
        // transfer.
        messageStringBuilder.append("Length: ").append(response.getEntity().getContentLength()).append("\n");
        messageStringBuilder.append("Headers: ").append("\n");

        for (Header header : response.getAllHeaders()) {
            messageStringBuilder.append("     ").append(header.getName()).append(": ").append(header.getValue()).append("\n");
        }

        messageStringBuilder.append("=====================\n");

        Logger.debug("HttpConnection", messageStringBuilder.toString());
    }

    /**
     * Process streamed data from a response entity.
     *
     * @param entity containing the streamed data.
     * @throws IOException if a problem is encountered reading the entity input stream.
     */
    private void handleStreamResponse(HttpEntity entity) throws IOException {
        // The network stream is written into the cache before anything is sent. The handler then
        // gets a stream reopened from the cache rather than the live one, so the response is
        // stored even when the duration is 0.
        InputStream inputStream = entity.getContent();
        try {
            cacheManager.putStream(url, cacheDuration, inputStream);
            handler.sendMessage(Message.obtain(handler, 2, cacheManager.getCachedStream(url)));
        } catch (MalformedChunkCodingException mcse) {
            // When the limit is reached, the exception is rethrown so run() reports it as what 1.
            if (retryCount >= 3) {
                throw mcse;
            }
            retryCount++;
            Logger.warnFormat("HttpConnection",
                    "Had a chunking error.  Retrying URL %s.",
                    url);
            // Re-enqueues the same instance and counts the retry. No what 1 or what 2
            // message is sent for this attempt; after three retries the error reaches run().
            ConnectionManager.getInstance().enqueue(this);
        }
    }


    /**
     * Process streamed data from a response entity and save it to a local file.
     *
     * @param entity containing the streamed data.
     * @throws IOException if a problem is encountered reading the entity input stream.
     */
    private void saveToFile(HttpEntity entity) throws IOException {
        if (filePath == null) {
            return;
        }

        FileUtils fu = new FileUtils();
        File f = fu.getFile(filePath);
        InputStream inputStream = entity.getContent();
        // Used only for the progress percentage.
        long contentLength = entity.getContentLength();
        FileOutputStream fos = null;

        try {
            byte[] buffer = new byte[65536];
            int bytesRead;
            long totalWritten = 0;

            fos = new FileOutputStream(f);

            while ((bytesRead = inputStream.read(buffer)) > 0) {

                totalWritten += bytesRead;

                // Example: with a length of 200000, the first 65536-byte read gives 32.768, which
                // is reported as 32.
                double progress = (totalWritten / (double) contentLength) * 100;

                // Set the progress bar, if one is set.
                if (progressListener != null) {
                    progressListener.setProgress((int) progress);

                }

                fos.write(buffer, 0, bytesRead);
                // Flushing after each chunk keeps the file size in step with the progress that has
                // been reported.
                fos.flush();

            }
        } catch (Exception ioe) {
            // Errors while copying are logged and reported to the handler as what 1, and the
            // file may be partly written.
            Logger.error("HttpConnection", ioe.getMessage());
            handler.sendMessage(Message.obtain(handler, 1, ioe));
            return;
        } finally {
            if (fos != null) {
                // Runs on both the error path and the success path. An IOException from close
                // propagates out to run()'s catch.
                fos.close();
            }
        }
        // Sent only after read() returns 0 or less, that is, after the whole entity has been
        // copied.
        handler.sendMessage(Message.obtain(handler, 2, filePath));
    }


    public void put(String url, int cacheDuration, String body, Map<String, String> headers) {
        enqueueWithHeaders(RequestMethod.PUT, url, cacheDuration, body, headers);
    }

    public void getToFile(String url, int cacheDuration, String filePath) {
        enqueueFileRequest(RequestMethod.GET_STREAM_TO_FILE, url, cacheDuration, null, filePath);
    }

    /**
     * Set only by the two progress-aware helpers and never cleared, so later file requests on this
     * instance keep reporting to it.
     */
    private ProgressContainer progressListener;

    public void getToFileWithProgress(String url, int cacheDuration, String filePath, ProgressContainer progressView) {

        this.progressListener = progressView;
        enqueueFileRequest(RequestMethod.GET_STREAM_TO_FILE, url, cacheDuration, null, filePath);

    }

    /**
     * Because no headers or form parameters are given, both fields become null. cacheDisabled
     * follows the sign of cacheDuration.
     */
    public void request(RequestMethod method, String url, int cacheDuration, String body) {
        enqueueFull(method, url, cacheDuration, body, null, null);
    }

    /**
     * The bytes are decoded with the platform default charset. On an IOException the method
     * returns "" rather than partial text, because the assignment comes after writeTo.
     */
    private String readEntityAsString(HttpEntity entity) {
        String entityString = "";
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            entity.writeTo(outputStream);
            entityString = outputStream.toString();
            outputStream.close();
        } catch (IOException ioe) {
            Logger.errorWithThrowable("HttpConnection",
                    ioe,
                    "Error writing entity to output string.");
        }

        return entityString;
    }

    /**
     * Check the http response for error codes.
     *
     * @param response the current response from the server.
     * @throws HttpResponseException containing the status code and message reported by the server.
     */
    private void checkResponse(HttpResponse response) throws HttpResponseException {
        // The status is recorded first so that logResponse, isErrorStatus and a later retry() all
        // see the current value.
        statusCode = response.getStatusLine().getStatusCode();
        logResponse(response);

        if (isErrorStatus()) {
            // Get the response body into a string.
            String message = readEntityAsString(response.getEntity());
            throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                    message);
        } else {
            // Cookies are copied only from non-error responses.
            storeCookies(response);
        }
    }

    /**
     * Check whether the current connection may be retried.
     *
     * @return true if no status code has been received yet or the status code matches a code in {@link HttpConnection#retryableStatusCodes}.
     */
    private boolean isRetryable() {
        // 0 means no response has been received yet, or retry() has just cleared the status.
        if (statusCode == 0) return true;

        // For example, 408 matches and returns true, while 500 falls through to false.
        for (int code : retryableStatusCodes) {
            if (code == statusCode) {
                return true;
            }
        }

        return false;
    }

    /**
     * Helper to initialize instance and add the connection to the connection queue for processing.
     *
     * @param requestMethod   GET, POST, DELETE, etc.
     * @param url             absolute url of the resource.
     * @param cacheDuration   cache duration of the resource.
     * @param inputStream     input stream to send with the request.
     * @param streamLength    total size of stream to send to server.
     * @param requestHeaders  extra HTTP headers to include in the request, or null if none.
     */
    private void setupRequest(RequestMethod requestMethod,
                              String url,
                              int cacheDuration,
                              InputStream inputStream,
                              long streamLength,
                              Map<String, String> requestHeaders) {
        // The body, formParams and cacheDisabled are not touched, so values from an earlier
        // request on this instance remain.
        method = requestMethod;
        this.url = url;
        this.cacheDuration = cacheDuration;
        this.inputStream = inputStream;
        this.streamLength = streamLength;
        this.headers = requestHeaders;

        ConnectionManager.getInstance().enqueue(this);
    }

    private void handleBitmapResponse(HttpEntity entity) throws IOException {
        Bitmap imageBitmap = null;

        // The entity is cached before any decoding, so the bitmap is read back from the cache
        // rather than from the network stream.
        cacheManager.putStream(url, cacheDuration, entity.getContent());
        // When useCache is false, the bitmap stays null and the handler gets what 2 with null
        // after the in-memory copy is evicted.
        if (useCache) {
            if (imageLoader != null) {
                String fileName = cacheManager.getCachedPath(url);
                // Decodes from the cached file path with automatic sampling, and bypasses the
                // loader's own cache.
                imageLoader.loadWithOptions(fileName, BitmapLoader.CacheMode.DO_NOT_CACHE, BitmapLoader.SampleMode.SAMPLE_AUTO);
                imageBitmap = imageLoader.getBitmap();
            } else {
                imageBitmap = cacheManager.getCachedBitmap(url);
            }
        } else {
            cacheManager.evictFromMemory(url);
        }

        handler.sendMessage(Message.obtain(handler, 2, imageBitmap));
    }

    /**
     * Cache a response entity and send its text to the handler.
     *
     * @param entity containing the streamed data.
     * @throws IOException if a problem is encountered reading the entity input stream.
     */
    private void handleStringResponse(HttpEntity entity) throws IOException {
        // With a duration > 0 the result comes from the cache. With a duration <= 0 the
        // response is not stored and is read from the entity.
        StringBuilder result;
        if (cacheDuration > 0) {
            cacheManager.putStream(url, cacheDuration, entity.getContent());
            // The network path sends a StringBuilder, while loadFromCache sends a String, so
            // handlers receive different types for the same URL.
            result = new StringBuilder().append(cacheManager.getCachedString(url));
        } else {
            result = new StringBuilder().append(readEntityAsString(entity));
        }
        Message message = Message.obtain(handler, 2, result);
        handler.sendMessage(message);
    }

    /**
     * Read only by handleBitmapResponse.
     */
    private boolean useCache;

    /**
     * Send the cached response for the current url to the handler.
     */
    private void loadFromCache() {
        // Only GET_STREAM and POST_OAUTH are served as streams here. Other stream methods such as
        // POST, GET_OAUTH and PUT_STREAM fall into the string branch below.
        if (method == RequestMethod.GET_STREAM || method == RequestMethod.POST_OAUTH) {
            InputStream cacheStream = cacheManager.getCachedStream(url);
            if (cacheStream != null) {
                handler.sendMessage(Message.obtain(handler, 2, cacheStream));
            } else {
                // The exception is caught in run(), logged as a cache failure, and the request
                // then goes to the network.
                throw new RuntimeException("Null cache found while loading input stream.");
            }
        } else if (method == RequestMethod.BITMAP) {
            Bitmap imageBitmap;
            if (imageLoader != null) {
                String fileName = cacheManager.getCachedPath(url);
                imageLoader.load(fileName);
                imageBitmap = imageLoader.getBitmap();
            } else {
                imageBitmap = cacheManager.getCachedBitmap(url);
            }
            handler.sendMessage(Message.obtain(handler, 2, imageBitmap));
        } else {
            String json = cacheManager.getCachedString(url);
            if (json != null) {
                Message message = Message.obtain(handler, 2, json);
                handler.sendMessage(message);
            } else {
                throw new RuntimeException("Null cache found while loading string.");
            }
        }
    }

    @Override
    public void run() {
        try {
            // Notify the handler that processing has started.
            handler.sendMessage(Message.obtain(handler, 0));

            try {
                // Any exception in this block, such as a bad property value or a null cache entry,
                // is logged and the network request proceeds.
                if (cacheManager.isCached(url) && !cacheDisabled) {
                    String cacheDurationInSeconds = ApplicationContext.getInstance().getProperty("urlcacheduration");
                    long cacheTimeInMilliseconds;

                    // Use default if nothing was explicitly given.
                    if (cacheDuration != 0) {
                        // Example: a cacheDuration of 60000 gives a 60000 ms window. A
                        // cacheDuration of 0 with the property "300" gives 300000 ms, and with no
                        // property gives 0.
                        cacheTimeInMilliseconds = cacheDuration;
                    } else {
                        cacheTimeInMilliseconds = cacheDurationInSeconds == null ? 0 : Long.valueOf(cacheDurationInSeconds) * 1000;
                    }

                    CacheElement element = new CacheElement(url, cacheTimeInMilliseconds);
                    if (!element.isExpired()) {
                        Logger.verboseFormat("HttpConnection", "Loading URL from cache: %s.", url);
                        loadFromCache();
                        // Returning here still runs the outer finally block, so
                        // ConnectionManager.execute is called for cache hits too.
                        return;
                    }
                }
            } catch (Exception e) {
                Logger.warnFormatWithThrowable("HttpConnection", e, "Cache load failed: %s.", e.getMessage());
            }

            // Offline runs send what 1 and make no request; they also skip building the client.
            if (!ApplicationContext.getInstance().isNetworkAvailable()) {
                this.handler.sendMessage(
                        Message.obtain(this.handler, 1,
                                new RuntimeException("No internet connection is present."))
                );
                return;
            }

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            // A fresh client is created on every run, and the field keeps a reference to it.
            final DefaultHttpClient client = httpClient = new DefaultHttpClient(params);

            // Allow redirects that lead back to an earlier location.
            HttpParams clientParams = httpClient.getParams();
            clientParams.setParameter("http.protocol.allow-circular-redirects", Boolean.TRUE);

            // This sets a 30-second socket read timeout. No connect timeout is set here.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);


            // The client's own cookie jar starts empty on every run. Response cookies are copied
            // to the WebView CookieManager by storeCookies.
            httpClient.setCookieStore(new BasicCookieStore());

            // Register the custom socket factory for HTTPS.
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new TlsSniSocketFactory(), 443));

            try {
                switch (method) {
                    case GET:
                        HttpGet get = new HttpGet(url);
                        // This branch applies no custom headers and returns the body as text.
                        HttpResponse response = httpClient.execute(get, ApplicationContext.getInstance().getHttpContext());

                        checkResponse(response);
                        handleStringResponse(response.getEntity());
                        break;

                    case BITMAP:
                        HttpGet getImage = new HttpGet(url);
                        // This is the only branch executed without the shared HttpContext from
                        // ApplicationContext.
                        HttpResponse imageResponse = httpClient.execute(getImage);

                        checkResponse(imageResponse);
                        handleBitmapResponse(imageResponse.getEntity());
                        break;

                    case GET_STREAM:
                        HttpGet getStream = new HttpGet(url);

                        // If specific headers were sent, apply them to the request.
                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                getStream.setHeader(key, headers.get(key));
                            }
                        }
                        // Set after the caller's headers, so it replaces any User-Agent the caller
                        // supplied.
                        getStream.setHeader("User-Agent", "ObsaVio/1.0");

                        HttpResponse getStreamResponse = httpClient.execute(getStream, ApplicationContext.getInstance().getHttpContext());
                        checkResponse(getStreamResponse);
                        handleStreamResponse(getStreamResponse.getEntity());
                        break;

                    case GET_OAUTH:
                        HttpGet getOAuth = new HttpGet(url);

                        // oauthSigner must be non-null here. Signing happens before execute so the
                        // signature travels with the request.
                        oauthSigner.sign(getOAuth);

                        HttpResponse getOAuthResponse = httpClient.execute(getOAuth, ApplicationContext.getInstance().getHttpContext());
                        checkResponse(getOAuthResponse);
                        handleStreamResponse(getOAuthResponse.getEntity());
                        break;

                    case POST_STREAM:
                        HttpPost postStream = new HttpPost(url);
                        if (body != null) {
                            postStream.setEntity(new StringEntity(body));
                        }

                        // If specific headers were sent, apply them to the request.
                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                postStream.setHeader(key, headers.get(key));
                            }
                        }

                        HttpResponse postStreamResponse = httpClient.execute(postStream, ApplicationContext.getInstance().getHttpContext());

                        checkResponse(postStreamResponse);
                        handleStreamResponse(postStreamResponse.getEntity());
                        break;

                    case PUT_STREAM:
                        HttpPut putStream = new HttpPut(url);
                        if (body != null) {
                            putStream.setEntity(new StringEntity(body));
                        }

                        // If specific headers were sent, apply them to the request.
                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                putStream.setHeader(key, headers.get(key));
                            }
                        }

                        HttpResponse putStreamResponse = httpClient.execute(putStream, ApplicationContext.getInstance().getHttpContext());

                        checkResponse(putStreamResponse);
                        handleStreamResponse(putStreamResponse.getEntity());
                        break;

                    case POST:
                        HttpPost post = new HttpPost(url);
                        // Unlike POST_STREAM, there is no null check here, so a POST needs a body.
                        post.setEntity(new StringEntity(body));

                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                post.setHeader(key, headers.get(key));
                            }
                        }

                        HttpResponse postResponse = httpClient.execute(post, ApplicationContext.getInstance().getHttpContext());

                        checkResponse(postResponse);
                        handleStreamResponse(postResponse.getEntity());
                        break;

                    case POST_MULTI_PART:
                        HttpPost postMultiPart = new HttpPost(url);

                        // Add MultiPart Entity with the appropriate header for the content disposition.
                        if (inputStream != null) {


                            MultiPartEntity multiPartEntity = new MultiPartEntity();
                            // Both spellings are checked. If both are present, the lower-case one
                            // is applied second and wins.
                            if (headers.get("Content-Disposition") != null) {
                                // Single quotes are replaced with double quotes.
                                String contentDisposition = headers.get("Content-Disposition").replaceAll("\'", "\"");
                                multiPartEntity.setContentDisposition(contentDisposition);
                            }

                            // Lower-case header name.
                            if (headers.get("content-disposition") != null) {
                                // Single quotes are replaced with double quotes.
                                String contentDisposition = headers.get("content-disposition").replaceAll("\'", "\"");
                                multiPartEntity.setContentDisposition(contentDisposition);
                            }

                            // If specific headers were sent, apply them to the request.
                            if (headers != null) {
                                for (String key : headers.keySet()) {

                                    // Content type and disposition are kept off the request
                                    // headers; the disposition was handed to the multipart entity
                                    // above.
                                    if (key.equals("Content-Type") || key.equals("content-type"))
                                        continue;

                                    if (key.equals("Content-Disposition") || key.equals("content-disposition"))
                                        continue;

                                    postMultiPart.setHeader(key, headers.get(key));
                                }
                            }

                            // Add the stream as the file part.
                            multiPartEntity.addFilePart("filename", "filename.png", inputStream, "image/png");
                            // The stream is always sent as a part named "filename" with the file
                            // name "filename.png" and type image/png, whatever the headers say.
                            postMultiPart.setEntity(multiPartEntity);

                            HttpResponse postMultiPartResponse = httpClient.execute(postMultiPart,
                                    ApplicationContext.getInstance().getHttpContext());

                            checkResponse(postMultiPartResponse);
                            handleStreamResponse(postMultiPartResponse.getEntity());
                        }
                        // With a null inputStream, no request is made and the handler gets no what
                        // 1 or what 2 for this run.
                        break;

                    case PUT:
                        HttpPut put = new HttpPut(url);

                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                put.setHeader(key, headers.get(key));
                            }
                        }

                        if (body != null) {
                            put.setEntity(new StringEntity(body));
                        }

                        if (formParams != null) {
                            // Applied after the body, so form parameters replace a string body
                            // when both are set.
                            put.setEntity(new UrlEncodedFormEntity(formParams));
                        }

                        HttpResponse putResponse = httpClient.execute(put, ApplicationContext.getInstance().getHttpContext());

                        checkResponse(putResponse);
                        // PUT and DELETE return text through handleStringResponse, unlike
                        // PUT_STREAM.
                        handleStringResponse(putResponse.getEntity());
                        break;

                    case DELETE:
                        HttpDelete delete = new HttpDelete(url);

                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                delete.setHeader(key, headers.get(key));
                            }
                        }

                        HttpResponse deleteResponse = httpClient.execute(delete, ApplicationContext.getInstance().getHttpContext());

                        checkResponse(deleteResponse);
                        handleStringResponse(deleteResponse.getEntity());
                        break;

                    case POST_FILE:
                        HttpPost postFile = new HttpPost(url);

                        if (inputStream != null) {
                            // Passing streamLength lets the entity report its content length to
                            // the client.
                            postFile.setEntity(new InputStreamEntity(inputStream, streamLength));
                        }

                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                postFile.setHeader(key, headers.get(key));
                            }
                        }

                        HttpResponse postFileResponse = httpClient.execute(postFile, ApplicationContext.getInstance().getHttpContext());

                        checkResponse(postFileResponse);
                        handleStreamResponse(postFileResponse.getEntity());
                        break;

                    case POST_OAUTH:

                        HttpPost postOAuth = new HttpPost(url);

                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                postOAuth.setHeader(key, headers.get(key));
                            }
                        }

                        if (body != null) {
                            postOAuth.setEntity(new StringEntity(body));
                        }

                        if (formParams != null) {
                            // Assigned after the body, so form parameters replace any string body
                            // when both are set.
                            postOAuth.setEntity(new UrlEncodedFormEntity(formParams));
                        }

                        // Signing after the headers and entity are set means the signer sees the
                        // finished request.
                        oauthSigner.sign(postOAuth);

                        HttpResponse postOAuthResponse = httpClient.execute(postOAuth, ApplicationContext.getInstance().getHttpContext());

                        checkResponse(postOAuthResponse);
                        handleStreamResponse(postOAuthResponse.getEntity());
                        break;

                    case GET_STREAM_TO_FILE:
                        Logger.infoFormat("HttpConnection", "URL: %s", url);
                        HttpGet get2 = new HttpGet(url);

                        HttpResponse getToFileResponse = httpClient.execute(get2, ApplicationContext.getInstance().getHttpContext());
                        checkResponse(getToFileResponse);

                        // saveToFile sends its own what 1 or what 2 instead of going through the
                        // cache.
                        saveToFile(getToFileResponse.getEntity());
                        break;

                    case POST_STREAM_TO_FILE:
                        HttpPost postStreamToFile = new HttpPost(url);
                        // The body is not null-checked, so callers of postStreamToFile must supply
                        // one.
                        postStreamToFile.setEntity(new StringEntity(body));

                        if (headers != null) {
                            for (String key : headers.keySet()) {
                                postStreamToFile.setHeader(key, headers.get(key));
                            }
                        }

                        HttpResponse postStreamToFileResponse = httpClient.execute(postStreamToFile, ApplicationContext.getInstance().getHttpContext());
                        checkResponse(postStreamToFileResponse);

                        saveToFile(postStreamToFileResponse.getEntity());
                        break;

                }
            } catch (IllegalArgumentException ie) {
                // HttpGet, HttpPost and the other request classes throw this when the URL cannot
                // be parsed as a URI.
                this.handler.sendMessage(Message.obtain(this.handler, 1,
                        ie));
                Logger.warnFormat("HttpConnection",
                        "Illegal address passed for HTTP connection: %s. %s",
                        url,
                        ie.getMessage());
            } catch (Exception e) {
                // Also catches the HttpResponseException from checkResponse, so error statuses
                // reach the handler as what 1.
                this.handler.sendMessage(Message.obtain(this.handler, 1, e));
                Logger.warnFormat("HttpConnection",
                        "Error connecting to URL: %s. %s",
                        url,
                        e.getMessage());
            } finally {
                // The response methods read or cache the entity inside the switch, before this
                // shutdown releases the connections.
                client.getConnectionManager().shutdown();
            }
        } finally {
            // Runs on every path, including cache hits, offline returns and errors.
            ConnectionManager.getInstance().execute(this);
        }
    }

    /**
     * Each Set-Cookie header is copied into the WebView CookieManager. The cookie is keyed by the
     * request URL's host only.
     */
    private void storeCookies(HttpResponse response) {
        Header[] headers = response.getHeaders("Set-Cookie");

        for (Header header : headers) {
            CookieManager.getInstance().setCookie(Uri.parse(url).getHost(), header.getValue());

            // One task is started per header. Each sleeps 1000 ms in the background and then syncs
            // in onResult, so three headers lead to three syncs.
            new WireTask<Void, Void, Void>() {

                @Override
                protected Void runInBackground(Void... params) {
                    SystemClock.sleep(1000);
                    return null;

                }

                @Override
                protected void onResult(Void entity) {
                    CookieSyncManager.getInstance().sync();
                }
            }.executeOnThreadPool((Void) null);
        }
    }

}
