/*
 * Stand-in for the platform server that app/comm/CommClient talks to. It listens on a loopback
 * port, reads requests framed the way CommClient and app/license frame them, and answers from the
 * data files in its data directory (users.txt, apps.txt, files/).
 *
 * Run as its own process:  java -cp target/classes server.PlatformServer [port] [dataDir]
 * or from a test:           new PlatformServer(port, dataDir).start(); ... stop();
 * The identity provider that single sign-on goes through is a plain stand-in endpoint on the next
 * port (IdentityProvider).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Framing, both ways (all text UTF-16LE):
 *   FF FE "~S|" key "|" HEXLEN 0x1E message "~E"
 * where HEXLEN is the message's length in chars and key is empty (no encryption). A request
 * message is a header "HDR7C5E|MSG^name|TSTMP^...|USER^...|AUTH^...|...|" then 0x1E and a body of
 * NAME^value| fields. A text reply message is "OK|MSG^name|TSTMP^ts|" (or "ER|..." for an error;
 * to a signed-in user followed by the message center's "NOTIF^newest date|NMNEW^unread count|")
 * then 0x1E, the body, 0x1E. An error body is "ResultCodeName^text". A file reply is US-ASCII:
 * "~S||HEXLEN" 0x1E "OK|MSG^..|TSTMP^..|CTF^0|" 0x1E "FILE|" size 0x1E, the file's bytes, then
 * 0x1E "~E".
 */
public class PlatformServer {
    private final int port;
    private final ServerData data;
    private ServerSocket serverSocket;
    private IdentityProvider identityProvider;
    private Thread acceptThread;
    private volatile boolean running;

    public PlatformServer(int port, File dataDir) {
        this.port = port;
        this.data = new ServerData(dataDir);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("platform.port", "9000"));
        File dataDir = new File(args.length > 1 ? args[1] : System.getProperty("platform.data", "stubs/server/data"));
        PlatformServer server = new PlatformServer(port, dataDir);
        server.start();
        System.out.println("Platform server stand-in listening on 127.0.0.1:" + server.getPort() + ", data " + dataDir.getAbsolutePath()
                + ", identity provider " + server.identityProvider.getBaseUrl());
        server.acceptThread.join();
    }

    /** Binds to 127.0.0.1 (port 0 picks a free port) and serves connections on a background thread. */
    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        running = true;
        acceptThread = new Thread(this::acceptLoop, "platform-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
        identityProvider = new IdentityProvider(data, port == 0 ? 0 : port + 1);
        identityProvider.start();
        data.setIdentityProvider(identityProvider.getBaseUrl());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public ServerData getData() {
        return data;
    }

    public synchronized void stop() {
        running = false;
        if (identityProvider != null) {
            identityProvider.stop();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "platform-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("accept failed: " + e);
                }
            }
        }
    }

    /** One connection carries any number of requests, one after another. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                String message = readFrame(in);
                if (message == null) {
                    return;
                }
                Request request = Request.parse(message);
                Reply reply = data.handle(request);
                out.write(reply.toBytes(request));
                out.flush();
                if (request.name().equals("SendFileToServer") && reply.ok) {
                    // The file follows raw: "~S", its FS bytes, "~E"; it is kept and answered Complete.
                    byte[] raw = in.readNBytes(Integer.parseInt(request.get("FS")) + 4);
                    data.upload(request, java.util.Arrays.copyOfRange(raw, 2, raw.length - 2));
                    out.write(Reply.text("Complete").toBytes(request));
                    out.flush();
                }
            }
        } catch (EOFException | SocketException e) {
            // client went away
        } catch (IOException e) {
            System.err.println("connection failed: " + e);
        }
    }

    private static int readChar(InputStream in) throws IOException {
        int lo = in.read();
        if (lo < 0) {
            return -1;
        }
        int hi = in.read();
        if (hi < 0) {
            throw new EOFException();
        }
        return (hi << 8) | lo;
    }

    /**
     * Reads one "~S|key|LEN" 0x1E message "~E" frame and returns the message; null at end of stream.
     */
    static String readFrame(InputStream in) throws IOException {
        int c = readChar(in);
        if (c < 0) {
            return null;
        }
        if (c == 0xFEFF) {
            c = readChar(in);
        }
        if (c != '~' || readChar(in) != 'S') {
            throw new IOException("frame does not start with ~S");
        }
        StringBuilder prefix = new StringBuilder();
        while ((c = readChar(in)) != 0x1E) {
            if (c < 0) {
                throw new EOFException();
            }
            prefix.append((char) c);
        }
        // prefix is "|key|HEXLEN"
        String[] parts = prefix.toString().split("\\|", -1);
        int length = Integer.parseInt(parts[parts.length - 1].trim(), 16);
        StringBuilder message = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            c = readChar(in);
            if (c < 0) {
                throw new EOFException();
            }
            message.append((char) c);
        }
        if (readChar(in) != '~' || readChar(in) != 'E') {
            throw new IOException("frame does not end with ~E");
        }
        return message.toString();
    }

    /** A parsed request: the header fields and the body fields (NAME^value). */
    public static final class Request {
        public final Map<String, String> header = new LinkedHashMap<>();
        public final Map<String, String> body = new LinkedHashMap<>();

        static Request parse(String message) {
            Request r = new Request();
            int sep = message.indexOf('\u001e');
            String head = sep < 0 ? message : message.substring(0, sep);
            String rest = sep < 0 ? "" : message.substring(sep + 1);
            fields(head, r.header);
            fields(rest.replace('\u001e', '|'), r.body);
            return r;
        }

        private static void fields(String text, Map<String, String> into) {
            for (String field : text.split("\\|")) {
                int caret = field.indexOf('^');
                if (caret > 0) {
                    into.put(field.substring(0, caret), field.substring(caret + 1));
                }
            }
        }

        public String name() {
            return header.getOrDefault("MSG", "");
        }

        public String get(String field) {
            return body.getOrDefault(field, "");
        }
    }

    /** What the server sends back: a text body, an error or a file. */
    public static final class Reply {
        final boolean ok;
        final String messageName;
        final String body;
        final byte[] file;
        /** Header fields after the time stamp of a text reply, e.g. the message center's NOTIF^..|NMNEW^..| */
        private String notice = "";

        private Reply(boolean ok, String messageName, String body, byte[] file) {
            this.ok = ok;
            this.messageName = messageName;
            this.body = body;
            this.file = file;
        }

        public static Reply text(String body) {
            return new Reply(true, null, body, null);
        }

        /** code is a ResultCode constant name, which the client maps back with fromMessage. */
        public static Reply error(String code, String text) {
            return new Reply(false, null, code + "^" + text, null);
        }

        /** A reply naming another message, e.g. UnknownMessageType. */
        public static Reply named(String messageName) {
            return new Reply(true, messageName, "", null);
        }

        public static Reply file(byte[] content) {
            return new Reply(true, null, null, content);
        }

        /** A table update: US-ASCII "~S||HEXLEN" 0x1E header with IBR^1 0x1E, the rows, "~E"; HEXLEN counts all after the first 0x1E. */
        public static Reply tableUpdate(byte[] rows) {
            return new Reply(true, "IBR", null, rows);
        }

        /** This reply with the given header fields (a text reply carries them after its time stamp). */
        public Reply withNotice(String fields) {
            notice = fields;
            return this;
        }

        byte[] toBytes(Request request) throws IOException {
            String header = (ok ? "OK" : "ER") + "|MSG^" + (messageName != null ? messageName : request.name())
                    + "|TSTMP^" + request.header.getOrDefault("TSTMP", "") + "|";
            if ("IBR".equals(messageName)) {
                String head = "OK|MSG^" + request.name() + "|TSTMP^" + request.header.getOrDefault("TSTMP", "") + "|IBR^1|";
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(("~S||" + Integer.toHexString(head.length() + 1 + file.length + 2).toUpperCase() + '\u001e' + head + '\u001e')
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(file);
                out.write(new byte[]{'~', 'E'});
                return out.toByteArray();
            }
            if (file != null) {
                String head = header + "CTF^0|";
                String message = head + '\u001e' + "FILE|" + file.length;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(("~S||" + Integer.toHexString(message.length() + file.length).toUpperCase() + '\u001e' + message + '\u001e')
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(file);
                out.write(new byte[]{0x1e, '~', 'E'});
                return out.toByteArray();
            }
            String message = header + notice + '\u001e' + body + '\u001e';
            String framed = "\ufeff~S||" + Integer.toHexString(message.length()).toUpperCase() + '\u001e' + message + "~E";
            return framed.getBytes(StandardCharsets.UTF_16LE);
        }
    }
}
