package com.vallerio.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.license.BossDatabase;
import app.license.LicenseManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.RelayStub;

@RunWith(RobolectricTestRunner.class)
public class RemoteReceiveTest {
    private RelayStub relay;
    private ReceiveService service;

    @After
    public void stop() {
        if (service != null) service.onDestroy();
        if (relay != null) relay.stop();
        RelayJobsTest.unlicense();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
            // The session's deadlines run on elapsedRealtime, which Robolectric moves only with the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static JSONObject kill(String id, String boss) throws Exception {
        return new JSONObject().put("id", id).put("time", System.currentTimeMillis()).put("map", "远程图").put("boss", boss)
                .put("player", "乙").put("items", new JSONArray()).put("position", "");
    }

    private static long killOf(BossDatabase db, String boss) throws Exception {
        JSONArray bosses = new JSONObject(db.snapshot()).getJSONArray("bosses");
        for (int i = 0; i < bosses.length(); i++) {
            if (bosses.getJSONObject(i).getString("k").equals("远程图|" + boss)) return bosses.getJSONObject(i).getLong("kill");
        }
        return 0;
    }

    @Test
    public void liveEventIsAppliedAndAStoppedRelayIsReconnected() throws Exception {
        relay = new RelayStub("YOUR_SERVER_ID", 0);
        System.setProperty("receiver.relay", relay.url());
        LicenseManager.initialized = true;
        RelayJobsTest.license();
        service = Robolectric.buildService(ReceiveService.class).create().get();
        await("the live stream", () -> service.remoteSession != null && service.remoteSession.streamOpen && !service.remoteSession.needsBootstrap);
        // The session's own store: a thread left from an earlier test can move BossDatabase's shared instance.
        BossDatabase db = service.remoteSession.database;
        assertEquals("服务器实时接收", db.status);

        JSONObject first = kill("r1", "白野猪");
        relay.addEvent("zone-1", first);
        await("the pushed event", () -> killOf(db, "白野猪") == first.getLong("time"));

        int port = Integer.parseInt(relay.url().substring(relay.url().lastIndexOf(':') + 1));
        relay.stop();
        await("the reconnect message", () -> "同步等待网络重连".equals(db.error));
        relay = new RelayStub("YOUR_SERVER_ID", port);
        JSONObject second = kill("r2", "黑野猪");
        relay.addEvent("zone-1", second);
        await("the resumed session", () -> killOf(db, "黑野猪") == second.getLong("time"));
        assertTrue(db.error.isEmpty());
    }
}
