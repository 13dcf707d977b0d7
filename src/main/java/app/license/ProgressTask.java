/*
 * Two deferred jobs share this class. Kind 0 fetches the zone list through DeviceInfo and posts
 * the JSON to the WebView through ScriptCallbackTask kind 1, with progress passed as its number;
 * if the fetch throws, it posts a fixed error JSON instead. Any other kind sets the UpdateActivity
 * progress bar, so that kind must run on the UI thread.
 */
package app.license;

import com.vallerio.receiver.UpdateActivity;

/**
 * Kind 0 refreshes the zone list and hands it to the page; any other kind updates the download progress bar.
 */
public final class ProgressTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int progress;

    public ProgressTask(final Object owner, final int progress, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final JsBridge bridge = (JsBridge) owner;
                String result;
                try {
                    result = DeviceInfo.fetchZones(bridge.context).toString();
                } catch (final Exception error) {
                    result = "{\"error\":\"区服刷新失败，仍可使用已有列表\"}";
                }
                final ScriptCallbackTask bridgeTask = new ScriptCallbackTask(bridge, progress, result, 1);
                bridge.webView.post(bridgeTask);
                break;
            default:
                ((UpdateActivity) owner).progressBar.setProgress(progress);
        }
    }
}
