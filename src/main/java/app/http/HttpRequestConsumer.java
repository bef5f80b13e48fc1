package app.http;

import app.consumer.RequestConsumerBase;
import app.outbound.OutboundMessage;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestConsumer extends RequestConsumerBase {
    public HttpRequestConsumer(String url, String httpMethod) {
        super(url, httpMethod);
    }

    @Override
    protected OutboundMessage wrapRequest(Object request) {
        if (request instanceof HttpRequest) {
            return new HttpRequestMessage((HttpUriRequest) request);
        }

        // Anything that is not an HttpRequest fails here, including null, since instanceof is
        // false for null.
        throw new IllegalArgumentException("This consumer expects requests of type " + HttpRequest.class.getCanonicalName());
    }
}
