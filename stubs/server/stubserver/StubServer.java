// Stand-in server: one small program on 127.0.0.1 for every server the project calls (the app's backend,
// the pre-download SDK's policy server, the analytics collector). Each part adds its routes in a class of
// its own beside this one; whatever no route takes is served as a file from stubs/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StubServer {
    public static final int DEFAULT_PORT = 8089;

    public final Path data;
    private final HttpServer http;

    private StubServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serveFile);
    }

    /** Starts the server with every part's routes. */
    public static StubServer start(int port, Path data) throws IOException {
        StubServer server = new StubServer(port, data);
        AppRoutes.install(server);
        VocRoutes.install(server);
        PyzeRoutes.install(server);
        server.http.start();
        return server;
    }

    public void route(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        VocRoutes.stop(this);
        http.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = data.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath().normalize();
        start(port, data);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/ serving " + data);
    }
}
