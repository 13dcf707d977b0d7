/*
 * Stand-in for the local collector (the companion game's side, http://127.0.0.1:18763/events):
 * keeps the events added to it and pages them after the asked cursor, a few at a time, to a
 * caller that sends the pairing key in X-Xmg-Key; a wrong key gets 403.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CollectorStub {
    public static final int PAGE = 20;
    private final HttpServer server;
    private final String key;
    private final List<JSONObject> events = new ArrayList<>();

    public CollectorStub(String key, int port) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/events", this::handle);
        server.start();
    }

    public synchronized void addEvent(JSONObject event) {
        events.add(event);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!key.equals(exchange.getRequestHeaders().getFirst("X-Xmg-Key"))) {
                RelayStub.fail(exchange, 403, "bad key");
                return;
            }
            Map<String, String> query = RelayStub.query(exchange.getRequestURI().getRawQuery());
            String cursor = query.getOrDefault("cursor", "");
            JSONObject page;
            synchronized (this) {
                int from = cursor.isEmpty() ? 0 : Math.min(Integer.parseInt(cursor), events.size());
                int to = Math.min(from + PAGE, events.size());
                page = new JSONObject().put("events", new JSONArray(events.subList(from, to)))
                        .put("cursor", Integer.toString(to)).put("more", to < events.size());
            }
            RelayStub.send(exchange, 200, page);
        } catch (Exception e) {
            RelayStub.fail(exchange, 400, String.valueOf(e.getMessage()));
        }
    }
}
