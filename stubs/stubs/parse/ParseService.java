/*
 * Stand-in for the Parse REST service that a wire's `parse` data source reads
 * (app/datasource/ParseDataSourceProvider, a JSON data source). It listens on loopback and answers
 *   GET /1/classes/<ClassName>   {"results": <the JSON array in <dataDir>/<ClassName>.json>}
 * only when the request carries the X-Parse-Application-Id this service was started with (the
 * wire sends it through an <httpheader> that the data source names); otherwise 401 with a Parse
 * error body. The wire's data source `source` gives this service's address, so a wire points at
 * it as it points at the real service.
 *
 * Run: java -cp target/classes stubs.parse.ParseService [port] [dataDir] [applicationId]
 */
package stubs.parse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ParseService {
    private final File dataDir;
    private final String applicationId;
    private final HttpServer server;

    public ParseService(int port, File dataDir, String applicationId) throws IOException {
        this.dataDir = dataDir;
        this.applicationId = applicationId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/1/classes/", this::handle);
    }

    public ParseService start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The loopback address of a class's objects. */
    public String classUrl(String className) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/1/classes/" + className;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String className = ex.getRequestURI().getPath().substring("/1/classes/".length());
            File data = new File(dataDir, className + ".json");
            if (!applicationId.equals(ex.getRequestHeaders().getFirst("X-Parse-Application-Id"))) {
                send(ex, 401, "{\"error\":\"unauthorized\"}");
            } else if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"code\":100,\"error\":\"method not supported here\"}");
            } else if (className.isEmpty() || className.contains("/") || !data.isFile()) {
                send(ex, 404, "{\"code\":101,\"error\":\"object not found\"}");
            } else {
                String objects = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8).trim();
                send(ex, 200, "{\"results\":" + objects + "}");
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        File dir = new File(args.length > 1 ? args[1] : "src/test/resources/wire/parse");
        String appId = args.length > 2 ? args[2] : "wire-test-app";
        new ParseService(port, dir, appId).start();
        System.out.println("Parse stand-in on 127.0.0.1:" + port + " serving " + dir);
    }
}
