// Stand-in for the app's web-service hosts (files.example, api1.example, api3.example, ...): a small
// HTTP server on the loopback interface. GET /HOST/PATH serves root/HOST/PATH (a folder serves its
// index.json); POST and PUT keep the body, so a later GET of the same path returns it, and answer
// with the file of that path (empty without one).
// start() sets the system property goevent.server, which GOWebServiceUtils.openConnection follows.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalWebServer {

    private final File root;
    private final Map<String, byte[]> posted = new ConcurrentHashMap<>();
    private HttpServer server;

    public LocalWebServer(File root) {
        this.root = root;
    }

    /**
     * Starts the server on a free loopback port and points goevent.server at it.
     *
     * @return The port.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        final int port = server.getAddress().getPort();
        System.setProperty("goevent.server", "http://127.0.0.1:" + port);
        return port;
    }

    public void stop() {
        System.clearProperty("goevent.server");
        server.stop(0);
    }

    /**
     * @param hostAndPath e.g. "api3.example/account/sampleevent-2016/user/"
     * @return The last body posted there, or null.
     */
    public String posted(String hostAndPath) {
        final byte[] body = posted.get(hostAndPath);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring(1);
        final String method = exchange.getRequestMethod();
        byte[] body = null;
        if ("POST".equals(method) || "PUT".equals(method)) {
            posted.put(path, exchange.getRequestBody().readAllBytes());
            // The answer is the file kept for that path, if any.
            body = new byte[0];
        } else {
            body = posted.get(path);
        }
        if (body == null || body.length == 0) {
            File file = new File(root, path);
            if (file.isDirectory()) {
                file = new File(file, "index.json");
            }
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type",
                        file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            final OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }
}
