/*
 * Runs a loopback HTTP/1.1 server whose constructor binds the socket and starts an accept loop on
 * a pool of daemon threads. Each accepted connection is served on its own pool thread and tracked
 * until it ends, so close() can shut the listener, every open connection and the pool. On each
 * connection, requests are parsed and passed to the Handler one after another. A 101 response to
 * an upgrade request switches that connection to the websocket frame loop until either side
 * closes.
 */
package stubs.nvr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

/**
 * Part of the stand-ins for the recorder (NVR) server, see {@link NvrStandIn}, and for the sign-in
 * and cloud service ({@code stubs.cloud.CloudStandIn}): a small HTTP/1.1
 * server (keep-alive, Content-Length bodies) with the websocket upgrade and framing of RFC 6455,
 * over plain sockets or TLS, listening on 127.0.0.1 only. The JDK's own HTTP server cannot hand a
 * connection over to a websocket, hence this one.
 */
public final class MiniHttpServer {

    public interface Handler {
        /** A websocket request is accepted by a Response with status 101 and an onOpen callback. */
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public String method;
        public String path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = query.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        public String cookie(String name) {
            String header = headers.get("cookie");
            if (header == null) {
                return null;
            }
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
            return null;
        }

        public boolean isWebSocket() {
            return "websocket".equalsIgnoreCase(headers.get("upgrade"));
        }
    }

    public static final class Response {
        final int status;
        final String type;
        final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public Consumer<WebSocket> onOpen;

        public Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static final class WebSocket {
        private final Socket socket;
        private final OutputStream out;
        volatile boolean open = true;
        public Runnable onClose;
        /** Gets each text message the client sends. */
        public Consumer<String> onText;
        /** Gets each binary message the client sends. */
        public Consumer<byte[]> onBinary;

        WebSocket(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        /** Server frames are never masked. */
        synchronized void send(int opcode, byte[] data) throws IOException {
            out.write(0x80 | opcode);
            if (data.length < 126) {
                out.write(data.length);
            } else if (data.length < 65536) {
                out.write(126);
                out.write(data.length >> 8);
                out.write(data.length);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    out.write((int) ((long) data.length >> shift));
                }
            }
            out.write(data);
            out.flush();
        }

        public void sendText(String text) throws IOException {
            send(1, text.getBytes(StandardCharsets.UTF_8));
        }

        public void close() {
            try {
                if (open) {
                    send(8, new byte[0]);
                }
            } catch (IOException ignored) {
            }
            open = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final ServerSocket serverSocket;
    private final Handler handler;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "nvr-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    public MiniHttpServer(int port, SSLContext ssl, Handler handler) throws IOException {
        this.handler = handler;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (ssl != null) {
            serverSocket = ssl.getServerSocketFactory().createServerSocket();
        } else {
            serverSocket = new ServerSocket();
        }
        serverSocket.setReuseAddress(true);
        serverSocket.bind(address);
        pool.execute(this::acceptLoop);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                // closed, or one failed accept
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                Request request = readRequest(in);
                if (request == null) {
                    return;
                }
                Response response;
                try {
                    response = handler.handle(request);
                } catch (Exception e) {
                    response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                if (response.status == 101 && request.isWebSocket()) {
                    runWebSocket(socket, request, response, in, out);
                    return;
                }
                writeResponse(out, request, response);
                // Only an explicit "Connection: close" ends the loop, so an HTTP/1.0 client is
                // kept open here, where HTTP/1.0 closes by default.
                if ("close".equalsIgnoreCase(request.headers.get("connection"))) {
                    return;
                }
            }
        } catch (IOException e) {
            // client went away or the TLS handshake failed (e.g. certificate not trusted)
        } finally {
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        String[] parts = line.split(" ");
        Request request = new Request();
        request.method = parts[0];
        target(request, parts.length > 1 ? parts[1] : "/");
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        String length = request.headers.get("content-length");
        if (length != null) {
            request.body = readFully(in, Integer.parseInt(length));
        }
        return request;
    }

    /** Sets the request's path and query from a request target ("/path?a=1&b=2"), URL-decoded. */
    static void target(Request request, String target) throws IOException {
        int q = target.indexOf('?');
        request.path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8");
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                request.query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, long length) throws IOException {
        byte[] data = new byte[(int) length];
        int read = 0;
        while (read < data.length) {
            int n = in.read(data, read, data.length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return data;
    }

    private static void writeResponse(OutputStream out, Request request, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
                .append(reason(response.status)).append("\r\n");
        if (response.type != null) {
            head.append("Content-Type: ").append(response.type).append("\r\n");
        }
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(request.method)) {
            out.write(response.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 499: return "Two-factor Required";
            default: return "Internal Server Error";
        }
    }

    private void runWebSocket(Socket socket, Request request, Response response, InputStream in, OutputStream out)
            throws IOException {
        String accept;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((request.headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                    .getBytes(StandardCharsets.ISO_8859_1));
            accept = Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IOException(e);
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n")
                .append("Connection: Upgrade\r\nSec-WebSocket-Accept: ").append(accept).append("\r\n");
        String protocol = request.headers.get("sec-websocket-protocol");
        if (protocol != null) {
            head.append("Sec-WebSocket-Protocol: ").append(protocol.split(",")[0].trim()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        WebSocket webSocket = new WebSocket(socket, out);
        try {
            response.onOpen.accept(webSocket);
            while (webSocket.open) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    break;
                }
                long length = b1 & 0x7f;
                if (length == 126 || length == 127) {
                    length = new java.math.BigInteger(1, readFully(in, length == 126 ? 2 : 8)).longValue();
                }
                byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : null;
                byte[] payload = readFully(in, length);
                for (int i = 0; mask != null && i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // Continuation frames (opcode 0) and pongs match no branch and are dropped, so a
                // fragmented message never reaches onText or onBinary, where RFC 6455 joins the
                // fragments into one message.
                int opcode = b0 & 0x0f;
                if (opcode == 8) {
                    break;
                } else if (opcode == 1 && webSocket.onText != null) {
                    webSocket.onText.accept(new String(payload, StandardCharsets.UTF_8));
                } else if (opcode == 2 && webSocket.onBinary != null) {
                    webSocket.onBinary.accept(payload);
                } else if (opcode == 9) {
                    webSocket.send(10, payload);
                }
            }
        } finally {
            webSocket.close();
            if (webSocket.onClose != null) {
                webSocket.onClose.run();
            }
        }
    }
}
