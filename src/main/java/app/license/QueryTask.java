/*
 * Runs a player lookup for the page, then posts the JSON result to the WebView through
 * ScriptCallbackTask kind 0 with the same request id. Requests are dropped before any work when
 * requestId no longer equals bridge.playerSlot.
 */
package app.license;

import app.auth.AuthChecker;

import org.json.JSONObject;

/**
 * Looks up a character by name and hands the result to the page, unless a newer request has replaced this one.
 */
public final class QueryTask implements Runnable {
    public final JsBridge owner;
    public final int requestId;
    public final String query;
    public final JSONObject params;
    public final boolean flag;
    /**
     * Database name the request was made for. lastPosition is filled locally only while
     * DeviceInfo and the open BossDatabase both still report this name.
     */
    public final String key;

    public QueryTask(JsBridge owner, int requestId, String query, JSONObject params, boolean flag, String key) {
        this.owner = owner;
        this.requestId = requestId;
        this.query = query;
        this.params = params;
        this.flag = flag;
        this.key = key;
    }

    @Override
    public final void run() {
        final JsBridge bridge = owner;
        final int requestId = this.requestId;
        final String query = this.query;
        final JSONObject params = this.params;
        final boolean flag = this.flag;
        final String key = this.key;
        // A newer request has moved playerSlot on, so this one ends without posting anything.
        if (requestId != bridge.playerSlot) return;
        String result;
        try {
            // Missing authorization, a blank name, or a name over 120 characters after trimming
            // all give the same error JSON, without a remote call.
            if (!AuthChecker.isAuthorized(bridge.context) || query == null || query.trim().isEmpty() || query.trim().length() > 120) {
                result = "{\"error\":\"请检查授权和人物名\"}";
            } else {
                final JSONObject object = DeviceInfo.fetchPlayerDrops(bridge.context, params, query.trim(), flag);
                // A lastPosition from the remote result, or an error, is kept as is; the local
                // database only fills the gap.
                if (!object.has("lastPosition") && !object.has("error") && key.equals(DeviceInfo.databaseName(bridge.context))) {
                    final BossDatabase database = BossDatabase.get(bridge.context);
                    if (key.equals(database.getDatabaseName()))
                        object.put("lastPosition", database.findLastPosition(query.trim()));
                }
                result = object.toString();
            }
        } catch (Exception error) {
            // Any exception from the lookup or the database becomes a generic error JSON, so the
            // page still gets a reply.
            result = "{\"error\":\"查询失败，请重试\"}";
        }
        bridge.webView.post(new ScriptCallbackTask(bridge, requestId, result, 0));
    }
}
