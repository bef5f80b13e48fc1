/*
 * Adapts an Apache HttpClient request to Signpost's HttpRequest interface, so OAuth signing code
 * can read its URL, method, headers and body and write headers or a new URL back. All reads and
 * writes go to the wrapped request, except the body entity, which is captured once at
 * construction.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.http.HttpRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestMessage implements HttpRequest {
    private HttpUriRequest request;
    /**
     * Stays null when the request cannot carry a body or has none set; both body getters then
     * return null.
     */
    private HttpEntity entity;

    public HttpRequestMessage(HttpUriRequest request) {
        this.request = request;
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest ehr = (HttpEntityEnclosingRequest) request;
            this.entity = ehr.getEntity();
        }
    }

    @Override
    public String getRequestUrl() {
        return request.getURI().toString();
    }

    @Override
    public InputStream getMessagePayload() throws IOException {
        if (entity == null) {
            return null;
        }

        return entity.getContent();
    }

    @Override
    public String getHeader(String name) {
        // For a repeated name, only the first value is returned.
        Header header = request.getFirstHeader(name);
        if (header == null) {
            return null;
        }

        return header.getValue();
    }

    @Override
    public String getContentType() {
        if (entity == null) {
            return null;
        }

        Header header = entity.getContentType();
        if (header == null) {
            return null;
        }

        return header.getValue();
    }

    @Override
    public String getMethod() {
        return request.getRequestLine().getMethod();
    }

    @Override
    public void setHeader(String name, String value) {
        request.setHeader(name, value);
    }

    /**
     * Points the request at a new address (a signer that puts its parameters into the query
     * string does this).
     */
    @Override
    public void setRequestUrl(String url) {
        ((HttpRequestBase) request).setURI(URI.create(url));
    }

    @Override
    public Map<String, String> getAllHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Put overwrites, so a repeated header keeps only its last value; keys keep their sent
        // case.
        for (Header header : request.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        return headers;
    }

    @Override
    public Object unwrap() {
        // Returns the same request object, now holding any header or URL the signer set.
        return request;
    }
}
