/*
 * Runnable that passes a JSON result to a page function in the bridge's WebView, and skips the
 * call if that function is not defined.
 */
package app.license;

public final class ScriptCallbackTask implements Runnable {
    public final int action;
    public final JsBridge bridge;
    public final int id;
    public final String json;

    // action 0: player drops result, otherwise: link zones result
    public ScriptCallbackTask(JsBridge bridge, int id, String json, int action) {
        this.action = action;
        this.bridge = bridge;
        this.id = id;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Drops results go out only while id still equals the bridge's dropRequestId,
                // so answers to older requests are discarded.
                if (id == bridge.dropRequestId) bridge.webView.evaluateJavascript("typeof playerDropsResult==='function'&&playerDropsResult(" + id + "," + json + ")", null);
                return;
            default:
                // json is spliced into the script unchanged, so it has to already be a valid
                // JavaScript expression, and evaluateJavascript has to be called on the WebView's
                // thread.
                String script = "typeof linkZonesResult==='function'&&linkZonesResult(" + id + "," + json + ")";
                bridge.webView.evaluateJavascript(script, null);
                return;
        }
    }
}
