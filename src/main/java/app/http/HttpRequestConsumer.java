/*
 * Plugs Apache HttpClient requests into the Signpost OAuth consumer. The inherited signing code
 * calls wrap on the request it is given, and wrap returns an HttpRequestMessage adapter or throws
 * for any other object.
 */
package app.http;

import oauth.signpost.AbstractOAuthConsumer;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestConsumer extends AbstractOAuthConsumer {
    public HttpRequestConsumer(String url, String httpMethod) {
        super(url, httpMethod);
    }

    @Override
    protected oauth.signpost.http.HttpRequest wrap(Object request) {
        if (request instanceof HttpRequest) {
            return new HttpRequestMessage((HttpUriRequest) request);
        }

        throw new IllegalArgumentException("This consumer expects requests of type " + HttpRequest.class.getCanonicalName());
    }
}
