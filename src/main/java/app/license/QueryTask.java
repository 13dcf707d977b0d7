/*
 * Runs a player lookup for the page, then posts the JSON result to the WebView through
 * ScriptCallbackTask kind 0 with the same request id. Requests are dropped before any work when
 * requestId no longer equals bridge.dropRequestId.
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
    public final JSONObject config;
    public final boolean yesterday;
    /**
     * Database name the request was made for. lastPosition is filled locally only while
     * DeviceInfo and the open BossDatabase both still report this name.
     */
    public final String profile;

    public QueryTask(JsBridge owner, int requestId, String query, JSONObject config, boolean yesterday, String profile) {
        this.owner = owner;
        this.requestId = requestId;
        this.query = query;
        this.config = config;
        this.yesterday = yesterday;
        this.profile = profile;
    }

    @Override
    public final void run() {
        final JsBridge bridge = owner;
        // A newer request has moved dropRequestId on, so this one ends without posting anything.
        if (requestId != bridge.dropRequestId) return;
        String result;
        try {
            // Missing authorization, a blank name, or a name over 120 characters after trimming
            // all give the same error JSON, without a remote call.
            if (!AuthChecker.isAuthorized(bridge.context) || query == null || query.trim().isEmpty() || query.trim().length() > 120) {
                result = "{\"error\":\"请检查授权和人物名\"}";
            } else {
                final JSONObject object = DeviceInfo.fetchPlayerDrops(bridge.context, config, query.trim(), yesterday);
                // A lastPosition from the remote result, or an error, is kept as is; the local
                // database only fills the gap.
                if (!object.has("lastPosition") && !object.has("error") && profile.equals(DeviceInfo.databaseName(bridge.context))) {
                    final BossDatabase database = BossDatabase.get(bridge.context);
                    if (profile.equals(database.getDatabaseName()))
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
