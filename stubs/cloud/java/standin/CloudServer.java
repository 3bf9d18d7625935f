// Stand-in for the Estimote Cloud REST API (the paths CloudRestApi names) that
// EstimoteCloudManager calls: a small HTTP server on 127.0.0.1.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Estimote Cloud REST API used by EstimoteCloudManager (the paths CloudRestApi names).
 * A small HTTP server on 127.0.0.1 that answers from a store loaded from a JSON data file
 * (stubs/cloud/data/cloud.json: "devices" and "mesh_messages") and keeps the settings-version updates.
 */
public final class CloudServer {
    private static final Pattern DEVICE = Pattern.compile("/v2/devices/([^/]+)");
    private static final Pattern SETTINGS_VERSION = Pattern.compile("/v2/devices/([^/]+)/settings_version");
    private static final Pattern MESH_MESSAGE = Pattern.compile("/v2/mesh/(-?\\d+)/message");

    private final JsonObject store;
    private final List<JsonObject> updates = new ArrayList<>();
    private final HttpServer http;

    private CloudServer(JsonObject store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static CloudServer start(String dataFile, int port) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new CloudServer(JsonParser.parseString(json).getAsJsonObject(), port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Long settingsVersion(String deviceId) {
        JsonObject device = find("devices", "identifier", deviceId);
        return device == null ? null : device.get("settings_version").getAsLong();
    }

    /** Each settings-version update received: {"path_identifier": ..., "body": {...}}. */
    public synchronized List<JsonObject> updates() {
        return new ArrayList<>(updates);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Matcher m;
        if (method.equals("GET") && (m = DEVICE.matcher(path)).matches()) {
            JsonObject device = find("devices", "identifier", m.group(1));
            if (device == null) { reply(ex, 404, error("unknown device " + m.group(1))); return; }
            JsonObject reply = new JsonObject();
            reply.add("data", device.deepCopy());
            reply(ex, 200, reply);
        } else if (method.equals("GET") && (m = MESH_MESSAGE.matcher(path)).matches()) {
            JsonObject message = find("mesh_messages", "mesh_id", m.group(1));
            if (message == null) reply(ex, 404, error("no message for mesh " + m.group(1)));
            else reply(ex, 200, message.deepCopy());
        } else if (method.equals("PUT") && (m = SETTINGS_VERSION.matcher(path)).matches()) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject device = find("devices", "identifier", m.group(1));
            JsonElement bodyId = body.get("identifier");
            if (device == null) { reply(ex, 404, error("unknown device " + m.group(1))); return; }
            if (bodyId == null || !bodyId.getAsString().equals(m.group(1)) || !body.has("settings_version")) {
                reply(ex, 400, error("body must name the device of the path and a settings_version"));
                return;
            }
            device.addProperty("settings_version", body.get("settings_version").getAsLong());
            JsonObject update = new JsonObject();
            update.addProperty("path_identifier", m.group(1));
            update.add("body", body);
            updates.add(update);
            reply(ex, 204, null);
        } else {
            reply(ex, 404, error("no such path: " + method + " " + path));
        }
    }

    private JsonObject find(String list, String key, String value) {
        JsonArray items = store.getAsJsonArray(list);
        for (JsonElement item : items) {
            JsonElement v = item.getAsJsonObject().get(key);
            if (v != null && v.getAsString().equals(value)) return item.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject error(String text) {
        JsonObject e = new JsonObject();
        e.addProperty("error", text);
        return e;
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
