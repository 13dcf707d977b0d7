/*
 * The boss store: one SQLite file per receiving zone (DeviceInfo.databaseName), holding the boss
 * timers and their rules (bosses), the item catalogue (item_catalog), the page settings and the
 * local cursor (settings), and every received boss-kill event (events, 48 hours kept), from which
 * the drops pages and the last known player positions are read. Kill events from the local
 * collector and from the relay arrive through applyEvents; a repeated event id is applied once.
 * status, statusDetail and error are the receive texts that the page shows.
 */
package app.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BossDatabase extends SQLiteOpenHelper {
    private static final long KEEP_MILLIS = 48L * 3600 * 1000;
    private static final int DROP_PAGE = 50;
    private static final String[] PAGE_SETTINGS = {"watch", "itemSearch", "font", "floatFont", "floatOpacity", "itemOffset", "item-rules-revision"};
    private static BossDatabase instance;

    public final Context context;
    public volatile String status = "";
    public volatile String statusDetail = "";
    public volatile String error = "";

    private BossDatabase(Context context, String name) {
        super(context, name, null, 1);
        this.context = context;
    }

    /**
     * The open store of the current zone; a changed zone opens its own file.
     */
    public static synchronized BossDatabase get(Context context) {
        String name = DeviceInfo.databaseName(context);
        if (instance == null || !name.equals(instance.getDatabaseName())) {
            instance = new BossDatabase(context.getApplicationContext(), name);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bosses(k TEXT PRIMARY KEY, name TEXT NOT NULL, map TEXT NOT NULL, level INTEGER NOT NULL DEFAULT 0,"
                + " mode TEXT NOT NULL DEFAULT 'after_kill', minutes INTEGER NOT NULL DEFAULT 0, triggerOn TEXT NOT NULL DEFAULT 'kill',"
                + " item TEXT NOT NULL DEFAULT '', kill INTEGER NOT NULL DEFAULT 0, player TEXT NOT NULL DEFAULT '',"
                + " anchor INTEGER NOT NULL DEFAULT 0, groupStart INTEGER NOT NULL DEFAULT 0, groupPlayer TEXT NOT NULL DEFAULT '',"
                + " manualDue INTEGER NOT NULL DEFAULT 0, manualSetAt INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                + " ignoreAuto INTEGER NOT NULL DEFAULT 0, followed INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE item_catalog(name TEXT PRIMARY KEY, hidden INTEGER NOT NULL DEFAULT 0, priority INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT, eventId TEXT NOT NULL UNIQUE, time INTEGER NOT NULL,"
                + " map TEXT NOT NULL, boss TEXT NOT NULL, player TEXT NOT NULL, items TEXT NOT NULL, position TEXT NOT NULL)");
        // The generation names this file, so a drops page asked for another file starts over.
        db.execSQL("INSERT INTO settings(key,value) VALUES('generation',?)", new Object[]{Long.toString(System.currentTimeMillis())});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized String getSetting(String key, String fallback) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : fallback;
        }
    }

    public synchronized void putSetting(String key, String value) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO settings(key,value) VALUES(?,?)", new Object[]{key, value});
    }

    public static void ensureItem(SQLiteDatabase db, String name) {
        db.execSQL("INSERT OR IGNORE INTO item_catalog(name) VALUES(?)", new Object[]{name});
    }

    /**
     * Every shown boss with its due time (0 when unknown), the page settings and the receive texts.
     */
    public synchronized String snapshot() throws JSONException {
        JSONArray bosses = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT k,name,map,level,mode,minutes,triggerOn,item,kill,player,anchor,"
                + "groupStart,groupPlayer,manualDue,followed FROM bosses WHERE deleted=0 ORDER BY map,name", null)) {
            while (c.moveToNext()) {
                long minutes = c.getLong(5), kill = c.getLong(8), manualDue = c.getLong(13);
                long base = kill > 0 ? kill : Math.max(c.getLong(10), c.getLong(11));
                long due = manualDue > 0 ? manualDue : base > 0 && minutes > 0 ? base + minutes * 60000 : 0;
                bosses.put(new JSONObject().put("k", c.getString(0)).put("name", c.getString(1)).put("map", c.getString(2))
                        .put("level", c.getInt(3)).put("mode", c.getString(4)).put("minutes", minutes).put("trigger", c.getString(6))
                        .put("item", c.getString(7)).put("kill", kill).put("player", c.getString(9)).put("groupPlayer", c.getString(12))
                        .put("manualDue", manualDue).put("followed", c.getInt(14) != 0).put("due", due));
            }
        }
        JSONObject settings = new JSONObject();
        for (String key : PAGE_SETTINGS) settings.put(key, getSetting(key, ""));
        return new JSONObject().put("bosses", bosses).put("settings", settings).put("lastDeleted", getSetting("lastDeleted", ""))
                .put("status", status).put("statusDetail", statusDetail).put("error", error)
                .put("now", System.currentTimeMillis()).toString();
    }

    public synchronized void setInterval(String key, int minutes, long groupStart) {
        getWritableDatabase().execSQL("UPDATE bosses SET minutes=?,groupStart=? WHERE k=?", new Object[]{minutes, groupStart, key});
    }

    /**
     * A boss added by hand; adding one that was deleted shows it again.
     */
    public synchronized void addBoss(String name, String map, int level) {
        String key = map + "|" + name;
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO bosses(k,name,map) VALUES(?,?,?)", new Object[]{key, name, map});
        db.execSQL("UPDATE bosses SET level=?,deleted=0,ignoreAuto=0 WHERE k=?", new Object[]{level, key});
    }

    /**
     * A respawn rule: minutes after each kill of boss on map, or after a kill that drops item when
     * trigger is "item". A changed map or boss moves the old rule. Returns "" or the message.
     */
    public synchronized String saveRule(String old, String map, String boss, int minutes, String trigger, String item) {
        String triggerOn = "item".equals(trigger) ? "item" : "kill";
        if ("item".equals(triggerOn) && item.trim().isEmpty()) return "请填写触发物品";
        return storeRule(old, map.trim(), boss.trim(), map.trim() + "|" + boss.trim(), minutes, "after_kill", triggerOn, item.trim(), -1);
    }

    /**
     * A manual timer ("fake:" keys) that only recordFakeKill starts; manual above 0 is a due time
     * set by hand. Returns "" or the message.
     */
    public synchronized String saveFakeRule(String old, String map, String boss, int minutes, String item, long manual) {
        return storeRule(old, map.trim(), boss.trim(), "fake:" + map.trim() + "|" + boss.trim(), minutes, "fake_after_kill", "kill", item.trim(), manual);
    }

    private String storeRule(String old, String map, String boss, String key, int minutes, String mode, String triggerOn, String item, long manual) {
        if (map.isEmpty() || boss.isEmpty() || map.length() >= 120 || boss.length() >= 120 || item.length() >= 120) return "请填写地图和BOSS名称";
        if (minutes < 1 || minutes > 43200) return "刷新时间需在1到43200分钟之间";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (!old.isEmpty() && !old.equals(key)) {
                try (Cursor c = db.rawQuery("SELECT 1 FROM bosses WHERE k=?", new String[]{key})) {
                    if (c.moveToFirst()) return "该BOSS规则已存在";
                }
                db.execSQL("UPDATE bosses SET k=?,name=?,map=? WHERE k=?", new Object[]{key, boss, map, old});
            }
            long now = System.currentTimeMillis();
            db.execSQL("INSERT OR IGNORE INTO bosses(k,name,map,anchor) VALUES(?,?,?,?)", new Object[]{key, boss, map, "fake_after_kill".equals(mode) ? now : 0});
            db.execSQL("UPDATE bosses SET minutes=?,mode=?,triggerOn=?,item=?,deleted=0 WHERE k=?", new Object[]{minutes, mode, triggerOn, item, key});
            if (manual > 0) db.execSQL("UPDATE bosses SET manualDue=?,manualSetAt=? WHERE k=?", new Object[]{manual, now, key});
            db.setTransactionSuccessful();
            return "";
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The rules the relay is told at bootstrap: every shown timer with an interval.
     */
    public synchronized JSONArray collectRules() throws JSONException {
        JSONArray rules = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT map,name,minutes,triggerOn,item,mode FROM bosses WHERE deleted=0 AND minutes>0 ORDER BY k", null)) {
            while (c.moveToNext()) {
                rules.put(new JSONObject().put("map", c.getString(0)).put("boss", c.getString(1)).put("minutes", c.getInt(2))
                        .put("trigger", c.getString(3)).put("item", c.getString(4)).put("fake", "fake_after_kill".equals(c.getString(5))));
            }
        }
        return rules;
    }

    /**
     * Applies a batch {events:[{id,time,map,boss,player,items,position}], cursor, keepCursor}. An
     * event id already stored is skipped. Without keepCursor the batch's cursor becomes the local
     * collector's cursor.
     */
    public synchronized void applyEvents(JSONObject batch) throws JSONException {
        JSONArray events = batch.optJSONArray("events");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                JSONArray items = event.optJSONArray("items");
                if (items == null) items = new JSONArray();
                ContentValues row = new ContentValues();
                row.put("eventId", event.getString("id"));
                row.put("time", event.getLong("time"));
                row.put("map", event.getString("map"));
                row.put("boss", event.getString("boss"));
                row.put("player", event.optString("player"));
                row.put("items", items.toString());
                row.put("position", event.optString("position"));
                if (db.insertWithOnConflict("events", null, row, SQLiteDatabase.CONFLICT_IGNORE) == -1) continue;
                for (int j = 0; j < items.length(); j++) ensureItem(db, items.getString(j));
                recordKill(db, event, items);
            }
            if (!batch.optBoolean("keepCursor") && batch.has("cursor")) putSetting("cursor", batch.getString("cursor"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        status = "接收正常";
        statusDetail = "";
        error = "";
    }

    private void recordKill(SQLiteDatabase db, JSONObject event, JSONArray items) throws JSONException {
        String map = event.getString("map"), boss = event.getString("boss"), key = map + "|" + boss;
        long time = event.getLong("time");
        try (Cursor c = db.rawQuery("SELECT deleted,ignoreAuto,triggerOn,item FROM bosses WHERE k=?", new String[]{key})) {
            if (!c.moveToFirst()) {
                db.execSQL("INSERT INTO bosses(k,name,map,kill,player) VALUES(?,?,?,?,?)", new Object[]{key, boss, map, time, event.optString("player")});
                return;
            }
            // A boss deleted with ignoreAuto stays deleted; a rule on an item waits for that drop.
            if (c.getInt(0) != 0 && c.getInt(1) != 0) return;
            if ("item".equals(c.getString(2)) && !contains(items, c.getString(3))) return;
        }
        db.execSQL("UPDATE bosses SET kill=?,player=?,deleted=0,manualDue=0,manualSetAt=0,groupStart=0,groupPlayer='' WHERE k=? AND kill<?",
                new Object[]{time, event.optString("player"), key, time});
    }

    private static boolean contains(JSONArray items, String item) throws JSONException {
        for (int i = 0; i < items.length(); i++) if (items.getString(i).equals(item)) return true;
        return false;
    }

    /**
     * Drops (events that dropped items), newest first, 50 a page: idToken is the "next" of the
     * previous page, or "" for the first; a generation of another file starts over.
     */
    public synchronized String dropPage(long generation, String idToken) {
        long current = Long.parseLong(getSetting("generation", "0"));
        long before = Long.MAX_VALUE;
        try {
            if (generation == current && !idToken.isEmpty()) before = Long.parseLong(idToken);
        } catch (NumberFormatException ignored) {
        }
        try {
            JSONArray drops = new JSONArray();
            long last = 0;
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,time,map,boss,player,items,position FROM events WHERE items<>'[]' AND id<?"
                    + " ORDER BY id DESC LIMIT " + DROP_PAGE, new String[]{Long.toString(before)})) {
                while (c.moveToNext()) {
                    last = c.getLong(0);
                    drops.put(new JSONObject().put("time", c.getLong(1)).put("map", c.getString(2)).put("boss", c.getString(3))
                            .put("player", c.getString(4)).put("items", new JSONArray(c.getString(5))).put("position", c.getString(6)));
                }
            }
            return new JSONObject().put("generation", current).put("drops", drops)
                    .put("next", drops.length() == DROP_PAGE ? Long.toString(last) : "").toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * The newest "x,y" position received for the player, or "".
     */
    public synchronized String findLastPosition(String player) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT position FROM events WHERE player=? AND position<>'' ORDER BY time DESC LIMIT 1", new String[]{player})) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * Drops the events older than 48 hours.
     */
    public synchronized void cleanup() {
        getWritableDatabase().execSQL("DELETE FROM events WHERE time<?", new Object[]{System.currentTimeMillis() - KEEP_MILLIS});
    }

    /**
     * Writes the store's journal back into its file.
     */
    public static void flush(Context context) {
        try (Cursor c = get(context).getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(PASSIVE)", null)) {
            c.moveToFirst();
        }
    }
}
