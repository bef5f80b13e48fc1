/*
 * Runs Twitter's three-legged OAuth flow and then fetches or posts to a Twitter address, handing
 * the reply to the JSON loading inherited from JsonDataSource. loadData needs the app's consumer
 * key and secret and reads any stored access pair; with both parts present it goes straight to
 * performRequest, otherwise fetchRequestToken gets a request token and parseRequestToken builds
 * the authorize address and fires the context's interaction requests. The verifier returns through
 * setInteractionResponse, verifyAccessToken exchanges it, and parseAccessToken stores the access
 * pair and retries the original request. Every network step reports back through a Handler using
 * message codes 0, 1 and 2.
 */
package app.datasource;

import android.os.Handler;
import android.os.Message;

import app.core.ApplicationContext;
import app.http.HttpRequestConsumer;
import app.util2.Logger;
import app.web.HttpConnection;

import com.obsavio.android.container.RootView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.http.HttpParameters;

public class TwitterDataSourceProvider extends JsonDataSource {

    private static final String TAG = "TwitterDataSourceProvider";

    /**
     * The consumer used for HTTP requests.
     */
    private HttpRequestConsumer oauthConsumer = null;

    /**
     * The consumer key of the token to use in a HTTP request.
     */
    private String accessToken;

    /**
     * The consumer secret of the token to use in an HTTP request.
     */
    private String accessTokenSecret;

    /**
     * The request consumer key to use for initial authentication with Twitter.
     */
    private String requestToken;

    /**
     * The request consumer secret to use for initial authentication with Twitter.
     */
    private String requestTokenSecret;

    /**
     * The consumer key of this Twitter application.
     */
    private String consumerKey;

    /**
     * The consumer secret of this Twitter application.
     */
    private String consumerSecret;

    /**
     * Creates a new data source provider.
     * @param source The data source.
     */
    public TwitterDataSourceProvider(DataSource source) {
        super(source);
    }

    /**
     * Fetches a request token from the datasource service.
     * @param url The web service URL.
     */
    private void fetchRequestToken(String url, OAuthConsumer consumer) {
        // A Handler built with no arguments binds to the looper of the creating thread, so the
        // token parsing in case 2 runs there and not on the connection's thread.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // 0: connection starting, 1: connection error, 2: connection succeeded
                switch (msg.what) {
                    case 0: {
                        Logger.debug(TAG, "Getting request token - Starting Connection");
                        break;
                    }
                    case 1: {
                        Exception ex = (Exception)msg.obj;
                        Logger.errorFormatWithThrowable(TAG, ex, "Error getting request token: %s.", ex.getMessage());
                        break;
                    }
                    case 2: {
                        Scanner scanner = new Scanner((InputStream)msg.obj);
                        // The "\A" delimiter matches only at the start of input, so next() returns
                        // the whole stream as one string; on an empty stream next() throws
                        // NoSuchElementException.
                        String response = scanner.useDelimiter("\\A").next();
                        parseRequestToken(response);
                        break;
                    }
                }
            }
        };

        HttpConnection conn = new HttpConnection(handler);
        // The request is signed with the consumer that loadData built from the app key and secret,
        // before any token is set on it.
        conn.postOAuth(url, consumer, "test");
    }

    /**
     * A null url falls back to context.source, and if that is null too the call ends with no
     * callback.
     */
    private void performRequest(String url) {
        if (url == null) {
            Logger.warn(TAG, "Null `source` in Twitter datasource.");
            url = this.context.source;
            if (url == null) {
                return;
            }
        }

        // A fresh consumer is built here so it carries the access pair, not the request token that
        // parseRequestToken may have set on the one loadData created.
        oauthConsumer = new HttpRequestConsumer(consumerKey, consumerSecret);
        oauthConsumer.setTokenWithSecret(accessToken, accessTokenSecret);

        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // 0: connection starting, 1: connection error, 2: connection succeeded
                switch (msg.what) {
                    case 0: {
                        Logger.debug(TAG, "Making Twitter request - Starting Connection");
                        break;
                    }
                    case 1: {
                        Exception ex = (Exception)msg.obj;
                        Logger.error(TAG, "HTTP connection error: " + ex.getMessage() + ".");
                        if (ex instanceof HttpResponseException) {
                            HttpResponseException responseException = (HttpResponseException)ex;
                            // A 401 only clears the stored access pair through reauthorize; no new
                            // authorization is started from here.
                            if (responseException.getStatusCode() == 401) {
                                reauthorize();
                            }
                        }
                        break;
                    }
                    case 2: {
                        // The connection may deliver either a stream or text already read; any
                        // other object is ignored.
                        if (msg.obj instanceof InputStream) {
                            InputStream is = (InputStream)msg.obj;
                            loadStream(is);
                        } else if (msg.obj instanceof String) {
                            String content = (String)msg.obj;
                            loadString(content);
                        }
                        break;
                    }
                }
            }
        };

        // Status updates are posted, with the text after "?status=" moved into a form parameter:
        // "x/update.json?status=hi" posts status=hi to "x/update.json". Without "?status=" the
        // split has one part and the call stops.
        if (url.contains("update.xml") || url.contains("update.json")) {
            String[] split = url.split("\\?status=");
            if (split.length <= 1) {
                Logger.error(TAG, "Bad URL format for Twitter updates.");
                return;
            }
            url = split[0];
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("status", split[1]));
            HttpConnection conn = new HttpConnection(handler);
            conn.postOAuthParams(url, oauthConsumer, params);
        }
        else {
            // Every other address is fetched with a signed GET.
            HttpConnection conn = new HttpConnection(handler);
            conn.getOAuth(url, oauthConsumer);
        }
    }

    /**
     * Takes the token as the shortest text between "oauth_token=" and "&oauth_token_secret=", and
     * the secret up to the next '&' or the end: "oauth_token=ab&oauth_token_secret=cd&user_id=1"
     * gives ab and cd. With no match both stay null and are stored that way.
     */
    private void parseAccessToken(String input) {
        Logger.debug(TAG, "Processing access token.");
        String criteria = "oauth_token=(.*?)&oauth_token_secret=([^&]*)";
        Pattern regEx = Pattern.compile(criteria);
        Matcher matcher = regEx.matcher(input);
        String token = null;
        String tokenSecret = null;
        if (matcher.find()) {
            token = matcher.group(1);
            tokenSecret = matcher.group(2);
        }
        Logger.verbose(TAG, "Access token received.");
        accessToken = token;
        accessTokenSecret = tokenSecret;

        // The pair is saved under the attribute names that loadCredentials reads and that clear
        // and reauthorize reset.
        context.container.setRootAttribute("twitterconsumerkey", accessToken);
        context.container.setRootAttribute("twitterconsumersecret", accessTokenSecret);

        // The original request is retried now that an access token is held.
        performRequest(getSource());
    }

    /**
     * Same parsing as parseAccessToken; the pair is set on the consumer loadData created, so the
     * later access-token exchange is signed with the request token.
     */
    private void parseRequestToken(String input) {
        Logger.debug(TAG, "Processing request token response.");
        Pattern regEx = Pattern.compile("oauth_token=(.*?)&oauth_token_secret=([^&]*)");
        Matcher matcher = regEx.matcher(input);
        String token = null;
        String tokenSecret = null;
        if (matcher.find()) {
            token = matcher.group(1);
            tokenSecret = matcher.group(2);
        }
        requestToken = token;
        requestTokenSecret = tokenSecret;
        oauthConsumer.setTokenWithSecret(token, tokenSecret);
        // The request token is appended to the authorize address, whose scheme and host twitterUrl
        // may replace, and the result goes to the inherited name field before the context fires
        // its interaction requests.
        name = twitterUrl("https://api.twitter.com/oauth/authorize?oauth_token=" + token);
        context.fireInteractionRequests();
    }

    /**
     * Only the stored attributes are cleared; accessToken and accessTokenSecret keep their values
     * until loadCredentials reads them again.
     */
    private void reauthorize() {
        Logger.debug(TAG, "Reauthorizing Twitter for datasource " + context.getName());
        context.container.setRootAttribute("twitterconsumerkey", null);
        context.container.setRootAttribute("twitterconsumersecret", null);
    }

    /**
     * The token service's address: the app property "twitterserver" (its rwconfig setting or a
     * wire's `app:twitterserver`; scheme, host and port) stands in for the scheme and host of the
     * given address; without it the address stays as it is.
     */
    private static String twitterUrl(String url) {
        String server = ApplicationContext.getInstance().getProperty("twitterserver");
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    private void loadCredentials() {
        // Either value may be null when nothing is stored, which sends loadData down the
        // request-token path.
        accessToken = context.container.getPropertyValue("twitterconsumerkey");
        accessTokenSecret = context.container.getPropertyValue("twitterconsumersecret");
    }

    private void verifyAccessToken(String url, String verifier) {
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // 0: connection starting, 1: connection error, 2: connection succeeded
                switch (msg.what) {
                    case 0: {
                        Logger.debug(TAG, "Verifying access token - Starting Connection");
                        break;
                    }
                    case 1: {
                        Exception ex = (Exception)msg.obj;
                        Logger.errorFormatWithThrowable(TAG, ex, "Error verifying access token: %s.", ex.getMessage());
                        break;
                    }
                    case 2: {
                        Scanner scanner = new Scanner((InputStream)msg.obj);
                        String response = scanner.useDelimiter("\\A").next();
                        parseAccessToken(response);
                        break;
                    }
                }
            }
        };

        HttpConnection conn = new HttpConnection(handler);
        HttpParameters params = new HttpParameters();
        params.put("oauth_verifier", verifier);
        // The verifier is added to the consumer as an extra OAuth parameter and is also passed to
        // the connection; the consumer must be the one that holds the request token.
        oauthConsumer.setAdditionalParameters(params);
        conn.postOAuthVerifier(url, oauthConsumer, verifier);
    }

    /**
     * Clears the stored Twitter access token.
     */
    @Override
    public void clear() {
        // Same effect as reauthorize, without the log line.
        context.container.setRootAttribute("twitterconsumerkey", null);
        context.container.setRootAttribute("twitterconsumersecret", null);
    }

    /**
     * Gets a specified data source property string.
     * @param name The name of the data source property.
     * @return The property string value, or an empty string for an unknown name.
     */
    @Override
    public String getProperty(String name) {
        // Names match ignoring case; both values are null until credentials are loaded or after a
        // token reply that did not match.
        if (name.equalsIgnoreCase("oauth_token")) {
            return accessToken;
        } else if (name.equalsIgnoreCase("oauth_token_secret")) {
            return accessTokenSecret;
        } else {
            Logger.warn(TAG, "Invalid datasource property string provided for datasource " + this.getClass().toString() + ": " + name);
            return "";
        }
    }

    @Override
    public void loadData(RootView container,String source, String query, boolean fromFile) {
        // Stored credentials are read first so the branch at the end can choose between a direct
        // request and the authorization flow.
        loadCredentials();
        this.context.source = source;
        this.context.setQuery(query);
        Logger.warn(TAG, "executeQuery(" + source + ", " + query + ", "  + fromFile + ")");
        // A missing or empty app key or secret throws before any network call is made.
        consumerKey = ApplicationContext.getInstance().getProperty("twitterconsumerkey");
        if (consumerKey == null || consumerKey.length() <= 0) {
            Logger.warn(TAG, "Twitter consumer key was not found.");
            throw new RuntimeException("Twitter consumer key was not found.");
        }
        consumerSecret = ApplicationContext.getInstance().getProperty("twitterconsumersecret");
        if (consumerSecret == null || consumerSecret.length() <= 0) {
            Logger.warn(TAG, "Twitter consumer secret was not found");
            throw new RuntimeException("Twitter consumer secret was not found.");
        }
        oauthConsumer = new HttpRequestConsumer(consumerKey, consumerSecret);
        // Both parts of the access pair are needed to skip authorization; if either is missing the
        // flow starts again from a request token.
        if (accessTokenSecret != null && accessToken != null) {
            oauthConsumer.setTokenWithSecret(accessToken, accessTokenSecret);
            performRequest(source);
        } else {
            fetchRequestToken(twitterUrl("https://api.twitter.com/oauth/request_token"), this.oauthConsumer);
        }
    }

    /**
     * Executes the query against the data source.
     * @param source  The source URL.
     * @param query The query string.
     */
    @Override
    public void executeQuery(RootView container, String source, String query) {
        Logger.warn(TAG, "executeQuery(" + source + ", " + query + ")");
        // fromFile is passed as false; loadData only logs it.
        loadData(container, source, query, false);
    }

    /**
     * Sets the response from an interaction request.
     * @param response The response string to set.
     */
    @Override
    public void setInteractionResponse(String response) {
        // The response is taken as the OAuth verifier and exchanged at the access-token address,
        // which twitterUrl may redirect.
        verifyAccessToken(twitterUrl("https://api.twitter.com/oauth/access_token"), response);
    }

}
