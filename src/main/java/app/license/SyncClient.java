/*
 * One remote receive session of ReceiveService: built from the service's current config (configText
 * keeps its JSON text, so a changed config makes the service start a new session), it runs
 * UpdateTask kind 2 on its own scheduler until closed. That tick bootstraps the zone's rules,
 * keeps one live stream (GET /v1/live?zone=, server-sent events) open, and pulls events and
 * history into the BossDatabase. An event on the stream sets ready, so the next tick pulls; a
 * closed or failed stream is opened again 2 seconds later.
 */
package app.license;

import android.content.Context;

import app.auth.AuthChecker;

import com.vallerio.receiver.ReceiveService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncClient {
    private final ReceiveService service;
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .build();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final Context context;
    public final String configText;
    public final JSONObject config;
    public final BossDatabase database;
    public final Runnable onChange;
    public final EventSource.Factory streamFactory = EventSources.createFactory(http);
    public final AtomicBoolean ready = new AtomicBoolean();
    public volatile boolean closed;
    /** Needs a bootstrap before anything else. */
    public volatile boolean needsBootstrap = true;
    /** The rules text of the last bootstrap. */
    public volatile String bootstrapRules;
    /** elapsedRealtime before which no bootstrap is retried. */
    public volatile long bootstrapRetryAt;
    /** The live stream is open. */
    public volatile boolean streamOpen;
    /** A live stream has been asked for and has not ended. */
    public volatile boolean streamRequested;
    /** Wall-clock time before which no live stream is opened. */
    public volatile long nextRetryAt;
    public volatile long nextPollAt;
    public volatile long nextHistoryAt;
    public volatile EventSource stream;
    public volatile String cursor = "";
    public final EventSourceListener streamListener = new EventSourceListener() {
        @Override
        public void onOpen(EventSource source, Response response) {
            streamOpen = true;
        }

        @Override
        public void onEvent(EventSource source, String id, String type, String data) {
            ready.set(true);
        }

        @Override
        public void onClosed(EventSource source) {
            streamEnded();
        }

        @Override
        public void onFailure(EventSource source, Throwable error, Response response) {
            streamEnded();
        }
    };

    public SyncClient(ReceiveService service, Runnable onChange) {
        this.service = service;
        this.context = service;
        this.onChange = onChange;
        this.config = DeviceInfo.buildConfig(service);
        this.configText = config.toString();
        this.database = BossDatabase.get(service);
        scheduler.scheduleWithFixedDelay(new UpdateTask(2, this), 500, 500, TimeUnit.MILLISECONDS);
    }

    private void streamEnded() {
        streamOpen = false;
        streamRequested = false;
        nextRetryAt = System.currentTimeMillis() + 2000;
    }

    /**
     * Not closed, still the service's session, and still licensed.
     */
    public boolean canSync() {
        return !closed && service.remoteSession == this && AuthChecker.isAuthorized(context);
    }

    public Request.Builder newRequest(String path) {
        return new Request.Builder()
                .url(DeviceInfo.normalizeUrl(config.optString("url")) + path)
                .header("Authorization", "Bearer " + config.optString("key"))
                .header("X-Device-Id", LicenseManager.deviceId(context));
    }

    /**
     * Runs the request; any status outside 2xx is an IOException. Returns the JSON body.
     */
    public JSONObject execute(Request request) throws IOException, JSONException {
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("中转返回" + response.code());
            return new JSONObject(response.body().string());
        }
    }

    public void updateStatus(JSONObject json) {
        database.status = "服务器实时接收";
        database.statusDetail = config.optString("zoneName");
        database.error = "";
    }

    /**
     * Takes the zone's events after the cursor, then keeps the new cursor.
     */
    public void pullEvents() throws IOException, JSONException {
        JSONObject batch = execute(newRequest("/v1/mobile/events?zone=" + URLEncoder.encode(config.optString("zone"), "UTF-8")
                + "&cursor=" + URLEncoder.encode(cursor, "UTF-8")).build());
        if (!canSync()) return;
        database.applyEvents(batch.put("keepCursor", true));
        updateStatus(batch);
        cursor = batch.getString("cursor");
        onChange.run();
    }

    /**
     * Takes the zone's recent history; the events already stored are skipped.
     */
    public void pullHistory() throws IOException, JSONException {
        JSONObject batch = execute(newRequest("/v1/mobile/history?zone=" + URLEncoder.encode(config.optString("zone"), "UTF-8")).build());
        if (!canSync()) return;
        database.applyEvents(batch.put("keepCursor", true));
        updateStatus(batch);
        onChange.run();
    }

    public void close() {
        closed = true;
        EventSource current = stream;
        if (current != null) current.cancel();
        scheduler.shutdownNow();
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
    }
}
