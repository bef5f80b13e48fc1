/*
 * Stand-in for the Twitter REST service that a wire's `twitter` data source calls
 * (app/datasource/TwitterDataSourceProvider, which signs its requests with OAuth 1.0a through
 * signpost). It listens on loopback and checks every HMAC-SHA1 signature against the consumer it
 * was started with and the tokens it issued:
 *   POST /oauth/request_token          -> oauth_token=..&oauth_token_secret=..&oauth_callback_confirmed=true
 *   GET  /oauth/authorize?oauth_token= -> oauth_verifier=..  (the user's "allow" step)
 *   POST /oauth/access_token           -> oauth_token=..&oauth_token_secret=..  (needs the verifier)
 *   GET  /1.1/<path>                   -> the file <dataDir>/<path> (for example statuses/user_timeline.json)
 *   POST /1.1/statuses/update.json     -> the new status as JSON
 * A request without a valid signature answers 401. The data source's `source` gives the address
 * of the data requests; the token addresses (https://api.twitter.com/oauth/...) reach it through
 * the app's "twitterserver" setting (rwconfig.properties, e.g. http://127.0.0.1:9300), or a wire
 * uses an access token it already holds (issueAccessToken hands one out, as a finished sign-in would).
 *
 * Run: java -cp target/classes stubs.twitter.TwitterService [port] [dataDir] [consumerKey] [consumerSecret]
 */
package stubs.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterService {
    private final File dataDir;
    private final String consumerKey;
    private final String consumerSecret;
    private final HttpServer server;
    /** token -> secret, for request tokens and access tokens. */
    private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    public TwitterService(int port, File dataDir, String consumerKey, String consumerSecret) throws IOException {
        this.dataDir = dataDir;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public TwitterService start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** An access token and its secret, as a completed sign-in leaves them: {token, secret}. */
    public String[] issueAccessToken() {
        String[] pair = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        accessTokens.put(pair[0], pair[1]);
        return pair;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new TreeMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("application/x-www-form-urlencoded".equals(ex.getRequestHeaders().getFirst("Content-Type")))
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            if (path.equals("/oauth/authorize")) {
                String token = params.get("oauth_token");
                if (token == null || !requestTokens.containsKey(token)) {
                    send(ex, 401, "text/plain", "unknown request token");
                    return;
                }
                String verifier = UUID.randomUUID().toString();
                verifiers.put(token, verifier);
                send(ex, 200, "text/plain", "oauth_verifier=" + verifier);
                return;
            }
            Map<String, String> oauth = parseAuthorization(ex.getRequestHeaders().getFirst("Authorization"));
            String token = oauth.get("oauth_token");
            if (path.equals("/oauth/request_token")) {
                if (!verify(ex, params, oauth, "")) {
                    send(ex, 401, "text/plain", "invalid signature");
                    return;
                }
                String[] pair = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
                requestTokens.put(pair[0], pair[1]);
                send(ex, 200, "text/plain", "oauth_token=" + pair[0] + "&oauth_token_secret=" + pair[1] + "&oauth_callback_confirmed=true");
            } else if (path.equals("/oauth/access_token")) {
                String secret = token == null ? null : requestTokens.get(token);
                String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
                if (secret == null || !verify(ex, params, oauth, secret) || verifier == null || !verifier.equals(verifiers.get(token))) {
                    send(ex, 401, "text/plain", "invalid request token or verifier");
                    return;
                }
                requestTokens.remove(token);
                verifiers.remove(token);
                String[] pair = issueAccessToken();
                send(ex, 200, "text/plain", "oauth_token=" + pair[0] + "&oauth_token_secret=" + pair[1]);
            } else if (path.startsWith("/1.1/")) {
                String secret = token == null ? null : accessTokens.get(token);
                if (secret == null || !verify(ex, params, oauth, secret)) {
                    send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                } else if (path.equals("/1.1/statuses/update.json") && "POST".equals(ex.getRequestMethod())) {
                    String status = params.getOrDefault("status", "");
                    send(ex, 200, "application/json", "{\"id_str\":\"" + UUID.randomUUID() + "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
                } else {
                    File f = new File(dataDir, path.substring("/1.1/".length()));
                    if (f.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) && f.isFile())
                        send(ex, 200, "application/json", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    else
                        send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
                }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    /** Checks the HMAC-SHA1 signature of OAuth 1.0a over the method, address and parameters. */
    private boolean verify(HttpExchange ex, Map<String, String> params, Map<String, String> oauth, String tokenSecret) {
        if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")))
            return false;
        Map<String, String> all = new TreeMap<>(params);
        for (Map.Entry<String, String> e : oauth.entrySet())
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
                all.put(e.getKey(), e.getValue());
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet())
            normalized.append(normalized.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = ex.getRequestMethod() + "&" + encode("http://" + host.toLowerCase() + ex.getRequestURI().getPath()) + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(oauth.get("oauth_signature"));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static Map<String, String> parseAuthorization(String header) {
        Map<String, String> values = new TreeMap<>();
        if (header == null || !header.startsWith("OAuth "))
            return values;
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0)
                continue;
            String value = part.substring(eq + 1).trim();
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)
                value = value.substring(1, value.length() - 1);
            values.put(decode(part.substring(0, eq).trim()), decode(value));
        }
        return values;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9300;
        File dir = new File(args.length > 1 ? args[1] : "src/test/resources/wire/twitter");
        TwitterService s = new TwitterService(port, dir, args.length > 2 ? args[2] : "wire-test-key",
                args.length > 3 ? args[3] : "wire-test-secret").start();
        String[] token = s.issueAccessToken();
        System.out.println("Twitter stand-in on 127.0.0.1:" + port + "; access token " + token[0] + " secret " + token[1]);
    }
}
