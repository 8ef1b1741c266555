// Stand-in for the analytics SDK's collector and in-app message servers, reached under /pyze/<host>/
// (the app's PyzeHost setting): the collector keeps each event post (its "t" kind and its body) and
// lists the kept posts on a GET; the in-app server answers getInAppMessages with the messages of
// stubs/data/pyze/messages.json that the asking app instance ("paid") has not had yet, and gettags with
// the tags of stubs/data/pyze/tags.json. The image URLs in the data name port 8089; each answer names
// the port the server really listens on.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PyzeRoutes {
    private static final String DATA_BASE = "http://127.0.0.1:8089";

    private final Path dir;
    private final JsonArray posts = new JsonArray();
    private final Map<String, Set<String>> given = new HashMap<>();

    private PyzeRoutes(Path dir) {
        this.dir = dir;
    }

    static void install(StubServer server) {
        PyzeRoutes pyze = new PyzeRoutes(server.data.resolve("pyze"));
        server.route("/pyze/collector.analytics.example/", pyze::collect);
        server.route("/pyze/growth.analytics.example/api/inapp/getInAppMessages", pyze::messages);
        server.route("/pyze/growth.analytics.example/api/user-personalization/gettags", pyze::tags);
    }

    private synchronized void collect(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            JsonObject post = new JsonObject();
            post.addProperty("t", ex.getRequestHeaders().getFirst("t"));
            post.add("body", JsonParser.parseString(StubServer.body(ex)));
            posts.add(post);
            StubServer.send(ex, 200, "application/json", "{\"result\":\"OK\"}");
        } else {
            StubServer.send(ex, 200, "application/json", posts.toString());
        }
    }

    /** Each message goes once to each app instance; its templateData goes as a JSON string. */
    private synchronized void messages(HttpExchange ex) throws IOException {
        JsonObject request = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
        Set<String> mids = given.computeIfAbsent(request.get("paid").getAsString(), paid -> new HashSet<>());
        JsonArray payloads = new JsonArray();
        for (JsonElement e : JsonParser.parseString(Files.readString(dir.resolve("messages.json"))).getAsJsonArray()) {
            JsonObject message = e.getAsJsonObject();
            if (mids.add(message.get("mid").getAsString())) {
                message.addProperty("templateData", message.get("templateData").toString());
                payloads.add(message);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "OK");
        answer.add("payloadlist", payloads);
        StubServer.send(ex, 200, "application/json",
                answer.toString().replace(DATA_BASE, "http://127.0.0.1:" + ex.getLocalAddress().getPort()));
    }

    /** The tags go as a JSON string holding {"tags": [...]}. */
    private void tags(HttpExchange ex) throws IOException {
        StubServer.body(ex);
        JsonObject answer = new JsonObject();
        answer.addProperty("tags", JsonParser.parseString(Files.readString(dir.resolve("tags.json"))).toString());
        StubServer.send(ex, 200, "application/json", answer.toString());
    }
}
