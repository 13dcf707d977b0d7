/*
 * Stand-in for the relay server (the app's built-in https://203.0.113.10), for the start and the
 * tests on this machine: a small HTTP server on 127.0.0.1 that keeps a zone list, the boss-kill
 * events added to it per zone, and one release file. Zones, player drops, bootstrap, the live
 * stream (server-sent events, one pushed when an event is added), event and history pulls,
 * version.json and the apk download are computed from those; the licence paths always refuse.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayStub {
    public final String serverId;
    private final HttpServer server;
    private final JSONArray zones = new JSONArray();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final List<Live> live = new CopyOnWriteArrayList<>();
    private String version;
    private int versionCode;
    private byte[] apk;

    private static final class Live {
        final String zone;
        final OutputStream out;

        Live(String zone, OutputStream out) {
            this.zone = zone;
            this.out = out;
        }
    }

    public RelayStub(String serverId, int port) throws IOException {
        this.serverId = serverId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        for (Live l : live) {
            try {
                l.out.close();
            } catch (IOException ignored) {
            }
        }
        live.clear();
        server.stop(0);
    }

    public synchronized void addZone(String id, String name, String group) throws Exception {
        zones.put(new JSONObject().put("id", id).put("name", name).put("group", group));
    }

    /** The release that version.json describes and the download serves. */
    public synchronized void setRelease(String version, int versionCode, byte[] apk) {
        this.version = version;
        this.versionCode = versionCode;
        this.apk = apk;
    }

    /** Stores a kill event {id,time,map,boss,player,items,position} and pushes it to the zone's live streams. */
    public void addEvent(String zone, JSONObject event) {
        synchronized (this) {
            events.computeIfAbsent(zone, z -> new ArrayList<>()).add(event);
        }
        byte[] message = ("event: kill\ndata: " + event + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (Live l : live) {
            if (!l.zone.equals(zone)) continue;
            try {
                l.out.write(message);
                l.out.flush();
            } catch (IOException e) {
                live.remove(l);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.startsWith("/v1/license/")) {
                fail(exchange, 403, "激活码无效");
            } else if (path.startsWith("/download/")) {
                download(exchange, path);
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                fail(exchange, 401, "unauthorized");
            } else if (path.equals("/v1/zones") && "read".equals(query.get("role"))) {
                synchronized (this) {
                    send(exchange, 200, new JSONObject().put("serverId", serverId).put("zones", new JSONArray(zones.toString())));
                }
            } else if (path.equals("/v1/mobile/player-drops")) {
                playerDrops(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/v1/mobile/bootstrap")) {
                String zone = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("zone");
                List<JSONObject> list = zoneEvents(zone);
                send(exchange, 200, new JSONObject().put("zone", zone).put("cursor", Integer.toString(list.size())).put("events", new JSONArray(list)));
            } else if (path.equals("/v1/mobile/events")) {
                List<JSONObject> list = zoneEvents(query.getOrDefault("zone", ""));
                String cursor = query.getOrDefault("cursor", "");
                int from = cursor.isEmpty() ? 0 : Math.min(Integer.parseInt(cursor), list.size());
                send(exchange, 200, new JSONObject().put("cursor", Integer.toString(list.size())).put("events", new JSONArray(list.subList(from, list.size()))));
            } else if (path.equals("/v1/mobile/history")) {
                List<JSONObject> list = zoneEvents(query.getOrDefault("zone", ""));
                send(exchange, 200, new JSONObject().put("events", new JSONArray(list.subList(Math.max(0, list.size() - 50), list.size()))));
            } else if (path.equals("/v1/live")) {
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(": open\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                live.add(new Live(query.getOrDefault("zone", ""), out));
            } else {
                fail(exchange, 404, "not found");
            }
        } catch (Exception e) {
            fail(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private synchronized List<JSONObject> zoneEvents(String zone) {
        return new ArrayList<>(events.getOrDefault(zone, new ArrayList<>()));
    }

    /** The items that the named player dropped in the zone on the asked day, newest first. */
    private void playerDrops(HttpExchange exchange, JSONObject request) throws Exception {
        String zone = request.getString("zone");
        long dayStart = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        if ("yesterday".equals(request.optString("day"))) dayStart -= 86400000L;
        long dayEnd = dayStart + 86400000L;
        List<JSONObject> list = zoneEvents(zone);
        if (list.isEmpty()) {
            fail(exchange, 404, "no drops for zone");
            return;
        }
        JSONArray items = new JSONArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject event = list.get(i);
            long time = event.getLong("time");
            if (!request.getString("name").equals(event.optString("player")) || time < dayStart || time >= dayEnd) continue;
            JSONArray dropped = event.optJSONArray("items");
            for (int j = 0; dropped != null && j < dropped.length(); j++) {
                JSONObject item = new JSONObject().put("item", dropped.getString(j)).put("time", time)
                        .put("map", event.getString("map")).put("boss", event.getString("boss"));
                if (request.optBoolean("includePosition")) item.put("position", event.optString("position"));
                items.put(item);
            }
        }
        send(exchange, 200, new JSONObject().put("zone", zone).put("name", request.getString("name")).put("items", items));
    }

    private void download(HttpExchange exchange, String path) throws Exception {
        byte[] file;
        String name;
        int code;
        synchronized (this) {
            file = apk;
            name = version;
            code = versionCode;
        }
        if (file == null) {
            fail(exchange, 404, "no release");
        } else if (path.equals("/download/version.json")) {
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) sha.append(String.format("%02x", b & 255));
            send(exchange, 200, new JSONObject().put("version", name).put("versionCode", code).put("sha256", sha.toString())
                    .put("bytes", file.length).put("url", url() + "/download/files/receiver-" + name + ".apk").put("notes", "版本 " + name));
        } else if (path.equals("/download/files/receiver-" + name + ".apk")) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        } else {
            fail(exchange, 404, "not found");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void fail(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    static void send(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
