package app.http;

import java.io.IOException;
import java.io.InputStream;

import app.outbound.OutboundMessage;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestMessage implements OutboundMessage {
    private HttpUriRequest request;
    private HttpEntity entity;

    public HttpRequestMessage(HttpUriRequest request) {
        this.request = request;
        // Only entity-enclosing requests carry a body; for the rest entity stays null, so getBody
        // and getContentType return null.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest ehr = (HttpEntityEnclosingRequest) request;
            // The entity is read once, here; an entity set on the request afterwards is not seen
            // by this message.
            this.entity = ehr.getEntity();
        }
    }

    @Override
    public String getUrl() {
        return request.getURI().toString();
    }

    @Override
    public InputStream getBody() throws IOException {
        if (entity == null) {
            return null;
        }

        return entity.getContent();
    }

    @Override
    public String getHeader(String name) {
        // Only the first header with this name is returned; any later duplicates are ignored.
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
}
