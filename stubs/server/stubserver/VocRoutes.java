// Stand-in for the pre-download SDK's policy and lookup servers: the REST endpoints under /Anaina/v0/
// (over TLS, as the SDK calls them, on the port after the main one, with the self-signed key in
// stubs/data/voc/server.p12 that the SDK's trust store res/raw/server holds) answered from the data
// files under stubs/data/voc. Lookup and Register carry the licence key: this stand-in refuses every
// one of them. The URLs in the data name port 8089; each answer names the port the server really
// listens on. Media and thumbnails are served as plain files over http from stubs/data/voc.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VocRoutes {
    private static final String DATA_BASE = "http://127.0.0.1:8089";
    private static final char[] KEY_PASSWORD = "stubserver".toCharArray();
    private static final Map<StubServer, HttpsServer> HTTPS = new ConcurrentHashMap<>();

    private final Path dir;
    private final int httpPort;

    private VocRoutes(Path dir, int httpPort) {
        this.dir = dir;
        this.httpPort = httpPort;
    }

    static void install(StubServer server) throws IOException {
        VocRoutes voc = new VocRoutes(server.data.resolve("voc"), server.port());
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(voc.dir.resolve("server.p12"))) {
                keys.load(in, KEY_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            int port = server.port() == StubServer.DEFAULT_PORT ? StubServer.DEFAULT_PORT + 1 : 0;
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", ex -> {
                try {
                    voc.handle(ex);
                } catch (RuntimeException e) {
                    StubServer.send(ex, 500, "text/plain", String.valueOf(e));
                }
            });
            https.start();
            HTTPS.put(server, https);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The TLS port of the policy server that runs beside this server. */
    public static int httpsPort(StubServer server) {
        return HTTPS.get(server).getAddress().getPort();
    }

    static void stop(StubServer server) {
        HttpsServer https = HTTPS.remove(server);
        if (https != null) {
            https.stop(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/Anaina/v0/")) {
            sendFile(ex, path.substring(1));
            return;
        }
        readBody(ex);
        switch (path.substring("/Anaina/v0/".length())) {
            case "Lookup":
            case "Register":
                StubServer.send(ex, 403, "application/json", "{\"Error\":\"Licence key refused\"}");
                break;
            case "Status":
                sendFile(ex, "voc/status.json");
                break;
            case "Provider-List":
                sendFile(ex, "voc/providers.json");
                break;
            case "topic_list":
                sendFile(ex, "voc/topics.json");
                break;
            case "Download-Manifest":
                sendFile(ex, "voc/downloadmanifest.json");
                break;
            default:
                StubServer.send(ex, 200, "application/json", "{}");
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A file under stubs/data (path given from there), with the data's port made the real one. */
    private void sendFile(HttpExchange ex, String relative) throws IOException {
        Path file = dir.getParent().resolve(relative).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file) || file.endsWith("server.p12")) {
            StubServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        String text = Files.readString(file);
        StubServer.send(ex, 200, "application/json", text.replace(DATA_BASE, "http://127.0.0.1:" + httpPort));
    }
}
