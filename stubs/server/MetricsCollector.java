/*
 * Stand-in for the platform server's HTTP listener that takes platform metrics
 * (app/comm/PlatformMetricsReporter posts to http://host:HOST_HTTP_PORT/HttpTC). It unwraps the
 * posted LogPlatformMetrics message, keeps each metrics record and appends it to
 * metrics-received.txt in the data directory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The body is the client's frame, UTF-8: BOM "~S|key|HEXLEN" 0x1E message "~E", where the message
 * is a header, 0x1E and the body field DATA^records|. Records end with 0x01; within a record the
 * fields (name 0x03 value) are separated by the protocol delimiter (0x04 with a current server).
 * Each record is written as one line with its fields as name=value separated by tabs.
 */
public class MetricsCollector {
    private final File dir;
    private final HttpServer http;
    private final List<String> records = new ArrayList<>();

    public MetricsCollector(File dir, int port) throws IOException {
        this.dir = dir;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/HttpTC", this::receive);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The records received so far, each as name=value fields separated by tabs. */
    public synchronized List<String> received() {
        return new ArrayList<>(records);
    }

    private void receive(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int start = body.indexOf('\u001e');
        int end = body.lastIndexOf("~E");
        int status = 400;
        if ("POST".equals(ex.getRequestMethod()) && start >= 0 && end > start) {
            String message = body.substring(start + 1, end);
            int data = message.indexOf("DATA^");
            if (data >= 0) {
                String records = message.substring(data + 5);
                int bar = records.indexOf('|');
                store(bar < 0 ? records : records.substring(0, bar));
                status = 200;
            }
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    private synchronized void store(String data) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String record : data.split("\u0001")) {
            if (record.isEmpty()) {
                continue;
            }
            String line = record.replace('\u0003', '=').replace('\u0004', '\t').replace('\u0009', '\t');
            records.add(line);
            lines.append(line).append('\n');
        }
        Files.write(new File(dir, "metrics-received.txt").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
