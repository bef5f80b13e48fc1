/*
 * Stand-in for the identity provider behind single sign-on (Okta-style authorize and SAML
 * request addresses). It signs in no one by itself: it hands a one-time code for the hinted user,
 * if the user table knows that user, to the address the client watches for.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * GET /okta/authorize?redirect_uri=R&login_hint=U  redirects to R?code=C&state=1.
 * GET /saml/sso?login_hint=U                       redirects to /saml/done?saml=JWT whose payload
 *                                                  carries the code as "jti".
 * The client then signs in with the code, which the platform server accepts once for U.
 */
public class IdentityProvider {
    private final ServerData data;
    private final HttpServer http;

    public IdentityProvider(ServerData data, int port) throws IOException {
        this.data = data;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/okta/authorize", this::authorize);
        http.createContext("/saml/sso", this::saml);
        http.createContext("/okta/callback", ex -> page(ex, 200, "Signed in"));
        http.createContext("/saml/done", ex -> page(ex, 200, "Signed in"));
        http.createContext("/help/", this::help);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        String q = uri.getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI());
        String user = data.knownUser(q.get("login_hint"));
        String redirect = q.get("redirect_uri");
        if (user == null || redirect == null) {
            page(ex, 403, "Unknown user");
            return;
        }
        redirect(ex, redirect + "?code=" + data.issueCode(user) + "&state=1");
    }

    private void saml(HttpExchange ex) throws IOException {
        String user = data.knownUser(query(ex.getRequestURI()).get("login_hint"));
        if (user == null) {
            page(ex, 403, "Unknown user");
            return;
        }
        Base64.Encoder b64 = Base64.getUrlEncoder();
        String header = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"jti\":\"" + data.issueCode(user) + "\",\"sub\":\"" + user + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        redirect(ex, getBaseUrl() + "/saml/done?saml=" + header + "." + payload + ".");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** GET /help/<name>.html serves that help page from the data folder. */
    private void help(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/help/".length());
        java.io.File file = name.endsWith(".html") ? data.helpPage(name.substring(0, name.length() - 5)) : null;
        if (file == null || !file.isFile()) {
            page(ex, 404, "No help page " + name);
            return;
        }
        byte[] body = java.nio.file.Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void page(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = ("<html><head><title>" + text + "</title></head><body><p>" + text + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
