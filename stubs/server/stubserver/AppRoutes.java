// Stand-in for the app's news-video backend (the server behind config_url): the config, the home,
// category, search and liked feeds with paging, filtering and sorting, the category list, the counts
// and device-token POSTs and the story pages, from the data files under stubs/data/app (media, images
// and the terms page are served there as plain files). The URLs in the data name port 8089; each
// answer names the port the server really listens on.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class AppRoutes {
    private static final String DATA_BASE = "http://127.0.0.1:8089";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Path dir;
    private final List<JsonObject> videos = new ArrayList<>();
    private final List<JsonObject> categories = new ArrayList<>();
    private final List<String> deviceTokens = new ArrayList<>();

    private AppRoutes(Path dir) throws IOException {
        this.dir = dir;
        for (JsonElement e : JsonParser.parseString(Files.readString(dir.resolve("videos.json"))).getAsJsonArray()) {
            videos.add(e.getAsJsonObject());
        }
        for (JsonElement e : JsonParser.parseString(Files.readString(dir.resolve("categories.json"))).getAsJsonArray()) {
            categories.add(e.getAsJsonObject());
        }
    }

    static void install(StubServer server) throws IOException {
        AppRoutes app = new AppRoutes(server.data.resolve("app"));
        server.route("/app/config.json", ex -> app.send(ex, Files.readString(app.dir.resolve("config.json"))));
        server.route("/app/api/", app::api);
        server.route("/app/story/", app::story);
    }

    private void api(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/app/api/".length());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (name) {
            case "home":
            case "videos":
                feed(ex, query, v -> true);
                break;
            case "search":
                String keyword = query.getOrDefault("keyword", "").trim().toLowerCase();
                feed(ex, query, v -> !keyword.isEmpty() && (text(v, "title").contains(keyword)
                        || text(v, "media:category").contains(keyword)));
                break;
            case "liked":
                List<String> ids = Arrays.asList(query.getOrDefault("ids", "").split(","));
                feed(ex, query, v -> ids.contains(v.get("id").getAsString()));
                break;
            case "categories":
                send(ex, page(categories, query));
                break;
            case "counts":
                counts(ex);
                break;
            case "device-token":
                deviceToken(ex);
                break;
            default:
                StubServer.send(ex, 404, "text/plain", "not found");
        }
    }

    /**
     * The videos that match, narrowed by category id and trending window (today, week, month, counted
     * back from the newest video, so that the fixed data keeps its answers) and sorted by
     * order_on_field (like, share, loop: highest first; else newest first), one page of them.
     */
    private void feed(HttpExchange ex, Map<String, String> query, Predicate<JsonObject> match) throws IOException {
        String category = query.getOrDefault("category", "");
        int days = Map.of("today", 1, "week", 7, "month", 30).getOrDefault(query.getOrDefault("trending", ""), 0);
        ZonedDateTime newest = videos.stream().map(AppRoutes::date).max(Comparator.naturalOrder()).orElseThrow();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : videos) {
            if (match.test(v) && (category.isEmpty() || category.equals(v.get("category_id").getAsString()))
                    && (days == 0 || date(v).isAfter(newest.minusDays(days)))) {
                found.add(v);
            }
        }
        String field = Map.of("like", "media:like", "share", "media:share", "loop", "media:loopCount")
                .get(query.getOrDefault("order_on_field", ""));
        if (field != null) {
            found.sort(Comparator.comparingLong((JsonObject v) -> v.get(field).getAsLong()).reversed());
        } else {
            found.sort(Comparator.comparing(AppRoutes::date).reversed());
        }
        send(ex, page(found, query));
    }

    /** Page @page (from 1) of @size entries, with the total that the app pages by. */
    private static JsonObject page(List<JsonObject> all, Map<String, String> query) {
        int size = number(query.get("size"), 10);
        int from = Math.min(all.size(), (number(query.get("page"), 1) - 1) * size);
        JsonArray results = new JsonArray();
        all.subList(from, Math.min(all.size(), from + size)).forEach(results::add);
        JsonObject page = new JsonObject();
        page.addProperty("total", all.size());
        page.add("results", results);
        return page;
    }

    /** Adds the posted like, share and loop counts ({"videos":[{"id","like","share","loop"}]}) to the videos. */
    private void counts(HttpExchange ex) throws IOException {
        JsonObject body = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
        int updated = 0;
        for (JsonElement e : body.getAsJsonArray("videos")) {
            JsonObject count = e.getAsJsonObject();
            for (JsonObject v : videos) {
                if (v.get("id").getAsString().equals(count.get("id").getAsString())) {
                    add(v, "media:like", count.get("like").getAsLong(), true);
                    add(v, "media:share", count.get("share").getAsLong(), true);
                    add(v, "media:loopCount", count.get("loop").getAsLong(), false);
                    updated++;
                }
            }
        }
        send(ex, "{\"status\":\"success\",\"updated\":" + updated + "}");
    }

    /**
     * POST keeps the posted token (a form field "token", a JSON "token", or the plain body) once; GET
     * lists the tokens kept.
     */
    private void deviceToken(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            send(ex, GSON.toJson(deviceTokens));
            return;
        }
        String body = StubServer.body(ex).trim();
        String token = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject().get("token").getAsString()
                : query(body).getOrDefault("token", body);
        if (token.isEmpty()) {
            StubServer.send(ex, 400, "application/json", "{\"status\":\"failure\"}");
            return;
        }
        if (!deviceTokens.contains(token)) {
            deviceTokens.add(token);
        }
        send(ex, "{\"status\":\"success\"}");
    }

    /** The story page of a video, /app/story/<id>.html. */
    private void story(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().replaceAll(".*/|\\.html$", "");
        for (JsonObject v : videos) {
            if (v.get("id").getAsString().equals(id)) {
                StubServer.send(ex, 200, "text/html", "<!DOCTYPE html><html><body><h1>" + v.get("title").getAsString()
                        + "</h1><p>" + v.get("media:by_line").getAsString() + "</p></body></html>");
                return;
            }
        }
        StubServer.send(ex, 404, "text/plain", "not found");
    }

    private static void add(JsonObject v, String key, long delta, boolean asString) {
        long sum = Math.max(0, v.get(key).getAsLong() + delta);
        if (asString) {
            v.addProperty(key, String.valueOf(sum));
        } else {
            v.addProperty(key, sum);
        }
    }

    private static String text(JsonObject v, String key) {
        return v.get(key).getAsString().toLowerCase();
    }

    private static ZonedDateTime date(JsonObject v) {
        return ZonedDateTime.parse(v.get("pubDate").getAsString(), DateTimeFormatter.RFC_1123_DATE_TIME);
    }

    private static int number(String value, int otherwise) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private void send(HttpExchange ex, Object json) throws IOException {
        String text = json instanceof String ? (String) json : GSON.toJson((JsonElement) json);
        StubServer.send(ex, 200, "application/json",
                text.replace(DATA_BASE, "http://127.0.0.1:" + ex.getLocalAddress().getPort()));
    }
}
