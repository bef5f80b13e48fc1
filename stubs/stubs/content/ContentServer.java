/*
 * Stand-in for the content server that wire packages and wire files come from
 * (app/util2/WireDownloader, app/action/DownloadAction, IncludeContainer). It listens on loopback
 * and serves a data directory:
 *   GET  /<path>                                            the file <dir>/<path>
 *   POST /api/v2/buildservice/package/release/<token>       a zip of the folder <dir>/<token>
 *   GET  /api/v3/buildservice/package/android/<type>/<token>[/<version>]   the same zip
 * A wire reaches it through the addresses its own tags give (download url=, datasource source=,
 * include file=); the packages that WireDownloader fetches (also for DownloadAction's content
 * store path) reach it through the app's "contentserver" setting (rwconfig.properties, e.g.
 * http://127.0.0.1:9100), which takes the place of the code's https://content.appserver.example.
 *
 * Run: java -cp target/classes stubs.content.ContentServer [port] [dataDir]
 * From a test: ContentServer s = new ContentServer(0, dir).start(); s.url("x.json"); s.stop();
 */
package stubs.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
    private final File root;
    private final HttpServer server;

    public ContentServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public ContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The loopback address of a file under the data directory. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.split("/");
            byte[] body;
            String type = "application/octet-stream";
            if (path.startsWith("/api/v2/buildservice/package/release/") && "POST".equals(ex.getRequestMethod())) {
                ex.getRequestBody().readAllBytes();
                body = zipFolder(parts[6]);
            } else if (path.startsWith("/api/v3/buildservice/package/android/") && parts.length >= 8) {
                body = zipFolder(parts[7]);
            } else {
                File f = resolve(path.substring(1));
                body = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                if (path.endsWith(".json"))
                    type = "application/json";
                else if (path.endsWith(".xml") || path.endsWith(".wire"))
                    type = "text/xml";
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /** A file inside the data directory, or null for a path that leaves it. */
    private File resolve(String relative) throws IOException {
        File f = new File(root, relative).getCanonicalFile();
        return f.getPath().startsWith(root.getPath()) ? f : null;
    }

    private byte[] zipFolder(String token) throws IOException {
        File dir = resolve(token);
        if (dir == null || !dir.isDirectory())
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File dir = new File(args.length > 1 ? args[1] : "src/test/resources/wire");
        ContentServer s = new ContentServer(port, dir).start();
        System.out.println("Content server on 127.0.0.1:" + s.port() + " serving " + dir);
    }
}
