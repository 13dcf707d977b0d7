/*
 * Exposes methods to JavaScript in a WebView so the page can read a combined state snapshot,
 * change settings and boss rows in BossDatabase, pick a remote receiving zone, drive license
 * activation and update prompts, and move or resize the overlay. Most writing methods first check
 * AuthChecker.isAuthorized and either return silently or return a status message when it fails.
 * Database writes synchronize on the BossDatabase instance, because page calls arrive on a WebView
 * background thread. UI work is posted to the main looper as small task objects, and network work
 * goes to single-thread executors so that requests of one kind run in order.
 */
package app.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.auth.AuthChecker;

import com.vallerio.receiver.ReceiveService;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridge {
    public final Context context;
    public final boolean receiverEnabled;
    public final WebView webView;
    /**
     * Both executors are static, so all bridge instances share them; with a single thread each,
     * zone refreshes run one at a time in call order, and so do drop queries.
     */
    public static final ExecutorService zoneExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService dropExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so the request id written on the bridge thread is visible to any other thread that
     * reads it.
     */
    public volatile int dropRequestId;
    public JsBridge(Context context, boolean receiverEnabled, WebView webView) {
        this.context = context;
        this.receiverEnabled = receiverEnabled;
        this.webView = webView;
    }

    @JavascriptInterface
    public String snapshot() {
        try {
            // The database snapshot is the base object; receiver status keys are copied over it
            // afterwards, so any key present in both takes the receiver's value.
            JSONObject state = new JSONObject(BossDatabase.get(context).snapshot());
            if (receiverEnabled && ReceiveService.instance != null) {
                JSONObject received = ReceiveService.instance.buildStatus();
                Iterator<String> i = received.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    state.put(key, received.get(key));
                }
            }
            JSONObject link = DeviceInfo.buildConfig(context);
            state.put("license", LicenseManager.buildStatus(context));
            state.put("profile", DeviceInfo.databaseName(context));
            // mode and zoneName fall back to "local" and the fixed default name when the built
            // config lacks them.
            state.put("receiveMode", link.optString("mode", "local"))
                    .put("zoneName", link.optString("zoneName", "同机"));
            // Reads the same preferences file and key that settings() writes, defaulting to 100
            // percent.
            state.put("miniOpacity", context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE).getInt("miniOpacity", 100))
                    .put("floatFont", BossDatabase.get(context).getSetting("floatFont", "small"))
                    .put("floatOpacity", BossDatabase.get(context).getSetting("floatOpacity", "95"));
            return state.toString();
        } catch (Exception e) {
            // Any failure yields an empty object, so the page always receives parseable JSON.
            return "{}";
        }
    }

    @JavascriptInterface
    public void settings(String key, String value) {
        if (!AuthChecker.isAuthorized(context)) return;
        if ("miniOpacity".equals(key)) {
            try {
                // Clamped to 20..100: "5" becomes 20 and "150" becomes 100, while "abc" throws and
                // is ignored with nothing saved.
                int percent = Math.max(20, Math.min(100, Integer.parseInt(value)));
                context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE).edit().putInt("miniOpacity", percent).apply();
                // The new alpha is applied on the main looper because bridge calls do not run on
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(new OverlayAlphaTask(percent));
            } catch (NumberFormatException ignored) {
            }
            return;
        }
        // Only these five keys are stored, and only with values under 4000 characters; any other
        // key is dropped without error.
        if (("watch".equals(key) || "itemSearch".equals(key) || "font".equals(key) || "floatFont".equals(key) || "floatOpacity".equals(key)) && value.length() < 4000) {
            BossDatabase.get(context).putSetting(key, value);
            // Every accepted write also resets itemOffset to "0".
            if (!"itemOffset".equals(key)) BossDatabase.get(context).putSetting("itemOffset", "0");
        }
    }

    @JavascriptInterface
    public void action(String itemName) {
        // Runs ActionTask kind 1 on the main thread; unlike most methods here, there is no
        // authorization check.
        new Handler(Looper.getMainLooper()).post(new ActionTask(this, itemName, 1));
    }

    @JavascriptInterface
    public void undoDelete() {
        if (!AuthChecker.isAuthorized(context)) return;
        BossDatabase database = BossDatabase.get(context);
        synchronized (database) {
            // lastDeleted is set by deleteBoss; clearing it after the update means only the most
            // recent deletion can be undone, and only once.
            String key = database.getSetting("lastDeleted", "");
            ContentValues values = new ContentValues();
            values.put("deleted", 0);
            values.put("ignoreAuto", 0);
            database.getWritableDatabase().update("bosses", values, "k=?", new String[]{key});
            database.putSetting("lastDeleted", "");
        }
    }

    @JavascriptInterface
    public void schedule(String key, int minutes, long groupStart, long manualDue) {
        if (!AuthChecker.isAuthorized(context)) return;
        BossDatabase database = BossDatabase.get(context);
        synchronized (database) {
            // minutes must fall in 0..43200, which is 30 days. The check runs inside the lock and
            // before any write, so a rejected call changes nothing.
            if (minutes < 0 || minutes > 43200 || manualDue < 0) return;
            database.setInterval(key, minutes, groupStart);
            ContentValues values = new ContentValues();
            values.put("manualDue", manualDue);
            // manualSetAt records when a manual due time was set; a manualDue of 0 clears both
            // fields. This update touches only after_kill rows, while setInterval above is applied
            // regardless of mode.
            values.put("manualSetAt", manualDue > 0 ? System.currentTimeMillis() : 0L);
            database.getWritableDatabase().update("bosses", values, "k=? AND mode='after_kill'", new String[]{key});
        }
    }

    @JavascriptInterface
    public void add(String name, String map, int level) {
        // Name and map must each be under 120 characters; longer input is dropped without any
        // message.
        if (AuthChecker.isAuthorized(context) && name.length() < 120 && map.length() < 120) BossDatabase.get(context).addBoss(name, map, level);
    }

    @JavascriptInterface
    public void interval(String key, int minutes, long stamp) {
        if (AuthChecker.isAuthorized(context)) BossDatabase.get(context).setInterval(key, minutes, stamp);
    }

    @JavascriptInterface
    public void refreshLinkZones(int requestId) {
        // ProgressTask kind 0 carries requestId onto the shared zone executor.
        zoneExecutor.execute(new ProgressTask(this, requestId, 0));
    }

    @JavascriptInterface
    public String saveLink(String json) {
        if (!AuthChecker.isAuthorized(context)) return LicenseManager.statusMessage(context);
        try {
            // The chosen id must equal the id of an entry in the loaded catalog; otherwise a
            // selection error message is returned.
            String zoneId = new JSONObject(json).optString("zone");
            JSONArray zones = DeviceInfo.loadCatalog(context);
            JSONObject target = null;
            for (int i = 0; i < zones.length(); i++) {
                JSONObject zone = zones.getJSONObject(i);
                if (zoneId.equals(zone.optString("id"))) {
                    target = zone;
                    break;
                }
            }
            if (target == null) return "请选择有效区服";
            // commit() is synchronous, so a failed write can be reported to the page. The cached
            // "config" entry is removed in the same edit as the new zone and name.
            if (!context.getSharedPreferences("remote-link", Context.MODE_PRIVATE).edit()
                    .putString("zone", zoneId).putString("zoneName", target.getString("name"))
                    .remove("config").commit()) return "保存接收区服失败，请重试";
            if (ReceiveService.instance != null) {
                // Drop the current remote connection so the service reconnects to the new zone
                ReceiveService service = ReceiveService.instance;
                SyncClient session = service.remoteSession;
                // The field is cleared before close() runs, so the service no longer sees the old
                // session while it shuts down.
                service.remoteSession = null;
                if (session != null) {
                    session.close();
                }
                HttpURLConnection connection = service.activeConnection;
                if (connection != null) {
                    connection.disconnect();
                }
                // Kind 6 falls into ReceiveTask's default branch and polls events on the worker;
                // kind 5 on the handler refreshes the overlay page.
                service.scheduler.execute(new ReceiveTask(service, 6));
                service.handler.post(new ReceiveTask(service, 5));
            }
            // An empty string means success; any other return value is a message for the page to
            // show.
            return "";
        } catch (Exception e) {
            return "区服配置无效";
        }
    }

    @JavascriptInterface
    public String itemCatalog() {
        if (!AuthChecker.isAuthorized(context)) return "[]";
        BossDatabase database = BossDatabase.get(context);
        synchronized (database) {
            JSONArray items = new JSONArray();
            try (Cursor c = database.getReadableDatabase().rawQuery(
                    "SELECT name,hidden,priority FROM item_catalog ORDER BY priority DESC,name", null)) {
                // The integer columns hidden and priority become booleans, and rows come back with
                // priority items first, then ordered by name.
                while (c.moveToNext()) items.put(new JSONObject().put("name", c.getString(0))
                        .put("hidden", c.getInt(1) != 0).put("priority", c.getInt(2) != 0));
            } catch (JSONException e) {
                return "[]";
            }
            return items.toString();
        }
    }

    @JavascriptInterface
    public String linkConfig() {
        JSONObject config = DeviceInfo.buildConfig(context);
        // key, url and serverId are stripped before the config reaches the page, and the zone
        // catalog is then added.
        config.remove("key");
        config.remove("url");
        config.remove("serverId");
        try {
            config.put("zones", DeviceInfo.loadCatalog(context));
        } catch (JSONException e) {
            // A JSON failure is rethrown as an unchecked exception rather than returned as a
            // message.
            throw new IllegalStateException(e);
        }
        return config.toString();
    }

    @JavascriptInterface
    public void activateLicense(String code, boolean confirmTransfer) {
        OwnerRef callback = new OwnerRef(this);
        // Only one activation may run at a time
        if (!LicenseManager.busy) {
            // The flag is set on the bridge thread before the task is queued, so further calls are
            // ignored while it stays true.
            LicenseManager.busy = true;
            LicenseManager.scheduler.execute(new LicenseActivation(context, code, confirmTransfer, callback));
        }
    }

    @JavascriptInterface
    public void checkLicense() {
        LicenseManager.scheduler.execute(new DeferredTask(1));
    }

    @JavascriptInterface
    public void checkUpdate() {
        UpdateManager.checkForUpdates(context);
    }

    @JavascriptInterface
    public String updateState() {
        JSONObject state;
        try {
            // The shared state is copied through a string round trip so that the returned text
            // comes from a separate object; a parse failure yields "{}".
            state = new JSONObject(UpdateManager.status.toString());
        } catch (Exception e) {
            state = new JSONObject();
        }
        return state.toString();
    }

    @JavascriptInterface
    public void openUpdate() {
        new Handler(Looper.getMainLooper()).post(new UpdateTask(1, this));
    }

    @JavascriptInterface
    public boolean takeUpdateOffer() {
        return UpdateManager.shouldPrompt(context);
    }

    @JavascriptInterface
    public void deferUpdate() {
        synchronized (UpdateManager.class) {
            // Version and date are written together under the UpdateManager.class lock. Using
            // Locale.ROOT keeps the yyyy-MM-dd digits ASCII whatever the device locale.
            context.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit()
                    .putInt("deferredVersion", UpdateManager.notifiedVersion)
                    .putString("deferredDate", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()))
                    .apply();
        }
    }

    @JavascriptInterface
    public String saveRule(String json) {
        Context appContext = context;
        if (!AuthChecker.isAuthorized(appContext)) return LicenseManager.statusMessage(appContext);
        try {
            JSONObject rule = new JSONObject(json);
            // Missing fields arrive as empty strings and missing minutes as -1; the database's
            // reply string is passed back to the page unchanged.
            return BossDatabase.get(appContext).saveRule(rule.optString("old"), rule.optString("map"), rule.optString("boss"),
                    rule.optInt("minutes", -1), rule.optString("trigger"), rule.optString("item"));
        } catch (Exception e) { return "输入格式错误"; }
    }

    @JavascriptInterface
    public String saveFakeRule(String json) {
        Context appContext = context;
        if (!AuthChecker.isAuthorized(appContext)) return LicenseManager.statusMessage(appContext);
        try {
            JSONObject rule = new JSONObject(json);
            // A missing manual value arrives as -1, alongside -1 for missing minutes.
            return BossDatabase.get(appContext).saveFakeRule(rule.optString("old"), rule.optString("map"), rule.optString("boss"),
                    rule.optInt("minutes", -1), rule.optString("item"), rule.optLong("manual", -1));
        } catch (Exception e) { return "输入格式错误"; }
    }

    @JavascriptInterface
    public String saveItems(String json) {
        if (!AuthChecker.isAuthorized(context)) return LicenseManager.statusMessage(context);
        BossDatabase database = BossDatabase.get(context);
        synchronized (database) {
            SQLiteDatabase writable = database.getWritableDatabase();
            try {
                JSONArray changes = new JSONArray(json);
                // All items are saved in one transaction. An empty or over-200-character name
                // throws inside it, so endTransaction runs without success, every change rolls
                // back, and the outer catch returns the failure message.
                writable.beginTransaction();
                try {
                    for (int i = 0; i < changes.length(); i++) {
                        JSONObject item = changes.getJSONObject(i);
                        String name = item.getString("name").trim();
                        if (name.isEmpty() || name.length() > 200) throw new JSONException("物品名称无效");
                        // ensureItem runs before the UPDATE so that a name not yet in the catalog
                        // gets a row to update.
                        BossDatabase.ensureItem(writable, name);
                        writable.execSQL("UPDATE item_catalog SET hidden=?,priority=? WHERE name=?",
                                new Object[]{item.getBoolean("hidden") ? 1 : 0, item.getBoolean("priority") ? 1 : 0, name});
                    }
                    // The revision is bumped once per save, for example from "4" to "5", before
                    // the transaction is marked successful.
                    database.putSetting("item-rules-revision", Long.toString(Long.parseLong(database.getSetting("item-rules-revision", "0")) + 1));
                    writable.setTransactionSuccessful();
                    return "";
                } finally {
                    writable.endTransaction();
                }
            } catch (Exception e) {
                return "保存物品设置失败";
            }
        }
    }

    @JavascriptInterface
    public void playerDrops(int requestId, String playerName, boolean yesterday) {
        // dropRequestId is set before queuing, so it holds this id when the task runs. Config
        // and profile are also read on the calling thread and handed to the task.
        dropRequestId = requestId;
        JSONObject config = DeviceInfo.buildConfig(context);
        String profile = DeviceInfo.databaseName(context);
        dropExecutor.execute(new QueryTask(this, requestId, playerName, config, yesterday, profile));
    }

    @JavascriptInterface
    public String dropPage(long generation, String idToken) {
        return BossDatabase.get(context).dropPage(generation, idToken);
    }

    @JavascriptInterface
    public void deleteBoss(String key, boolean ignoreAuto) {
        if (!AuthChecker.isAuthorized(context)) return;
        BossDatabase database = BossDatabase.get(context);
        synchronized (database) {
            ContentValues values = new ContentValues();
            // Deletion only sets a flag; the key is saved so undoDelete can restore the row.
            values.put("deleted", 1);
            values.put("ignoreAuto", ignoreAuto ? 1 : 0);
            database.getWritableDatabase().update("bosses", values, "k=?", new String[]{key});
            database.putSetting("lastDeleted", key);
        }
    }

    @JavascriptInterface
    public void clearRound(String key) {
        if (!AuthChecker.isAuthorized(context)) return;
        BossDatabase database = BossDatabase.get(context);
        synchronized (database) {
            ContentValues values = new ContentValues();
            values.put("kill", 0);
            values.put("player", "");
            values.put("manualDue", 0);
            values.put("manualSetAt", 0);
            values.put("groupStart", 0);
            // Rows whose key starts with "fake:" get the current time as their anchor; every other
            // row gets 0.
            values.put("anchor", key.startsWith("fake:") ? System.currentTimeMillis() : 0L);
            database.getWritableDatabase().update("bosses", values, "k=?", new String[]{key});
        }
    }

    @JavascriptInterface
    public void recordFakeKill(String key) {
        if (!AuthChecker.isAuthorized(context)) return;
        BossDatabase database = BossDatabase.get(context);
        synchronized (database) {
            // Authorization is checked again inside the lock, this time with the database's own
            // context. The update then applies only to fake_after_kill rows that are not deleted.
            if (!AuthChecker.isAuthorized(database.context)) return;
            long now = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("kill", now);
            values.put("player", "手动记击杀");
            values.put("manualDue", 0);
            values.put("manualSetAt", 0);
            values.put("groupStart", 0);
            values.put("groupPlayer", "");
            database.getWritableDatabase().update("bosses", values, "k=? AND mode=? AND deleted=0", new String[]{key, "fake_after_kill"});
        }
    }

    @JavascriptInterface
    public void followBoss(String key, boolean followed) {
        if (!AuthChecker.isAuthorized(context)) return;
        BossDatabase database = BossDatabase.get(context);
        synchronized (database) {
            ContentValues values = new ContentValues();
            values.put("followed", followed ? 1 : 0);
            // Deleted rows are excluded, so following a deleted boss has no effect.
            database.getWritableDatabase().update("bosses", values, "k=? AND deleted=0", new String[]{key});
        }
    }

    @JavascriptInterface
    public void copyCoordinates(String value) {
        // The value must be two 1–6 digit numbers separated by a comma, such as "123,4567";
        // anything else is ignored.
        if (!AuthChecker.isAuthorized(context) || value == null || !value.matches("[0-9]{1,6},[0-9]{1,6}")) return;
        // ActionTask kind 0 is posted through the WebView, so it runs on that view's UI thread.
        webView.post(new ActionTask(this, value, 0));
    }

    @JavascriptInterface
    public void setTheme(String theme) {
        // Only "day" or "night" are stored; theme() returns "night" when nothing has been saved.
        if ("day".equals(theme) || "night".equals(theme)) {
            context.getSharedPreferences("receiver-display", Context.MODE_PRIVATE).edit().putString("theme", theme).apply();
        }
    }

    @JavascriptInterface
    public String theme() {
        return context.getSharedPreferences("receiver-display", Context.MODE_PRIVATE).getString("theme", "night");
    }

    @JavascriptInterface
    public void focus(boolean keyboard) {
        // The keyboard flag goes to ServiceToggleTask on the main looper.
        new Handler(Looper.getMainLooper()).post(new ServiceToggleTask(keyboard));
    }

    @JavascriptInterface
    public void resize(int widthDp, int heightDp) {
        // All three overlay calls share OverlayScaleTask and differ only in mode: 0 for resize, 1
        // for floatSize, and 2 for drag.
        new Handler(Looper.getMainLooper()).post(new OverlayScaleTask(widthDp, heightDp, 0));
    }

    @JavascriptInterface
    public void floatSize(int widthDp, int heightDp) {
        new Handler(Looper.getMainLooper()).post(new OverlayScaleTask(widthDp, heightDp, 1));
    }

    @JavascriptInterface
    public void drag(int xDp, int yDp) {
        new Handler(Looper.getMainLooper()).post(new OverlayScaleTask(xDp, yDp, 2));
    }
}
