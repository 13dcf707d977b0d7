/*
 * Runs one of four jobs on a background or main-thread executor, chosen by type, with payload cast
 * to the matching object. Type 0 fetches a small release manifest, validates it through
 * UpdateManager.parseRelease and publishes an available, current or error status. Type 1 opens the
 * update screen. Type 2 is one tick of a sync loop: it bootstraps the rules when needed, opens a
 * live connection, and throttles polls for events and history with elapsed-time deadlines. The
 * default type shows that a download has finished and opens the installer.
 */
package app.license;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.vallerio.receiver.UpdateActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RealCall;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateTask implements Runnable {
    public final Object payload;
    public final int type;

    /**
     * The payload type must match type: a Context for 0, a JsBridge for 1, a SyncClient for 2, and
     * an UpdateActivity otherwise. A mismatch fails with a ClassCastException inside run.
     */
    public UpdateTask(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                Context context = (Context) this.payload;
                try {
                    Request.Builder builder = new Request.Builder();
                    builder.url(DeviceInfo.relayUrl() + "/download/version.json");
                    builder.header("Cache-Control", "no-cache");
                    Request request = builder.build();
                    ResponseBody responseBody = null;
                    Response response = new RealCall(UpdateManager.client, request, false).execute();
                    try {
                        // A failed status or a missing body is turned into an exception, so it
                        // ends in the same error status as a network failure.
                        if (!response.isSuccessful() || (responseBody = response.body()) == null) {
                            throw new Exception();
                        }
                        InputStream inputStream = responseBody.byteStream();
                        byte[] bytes;
                        try {
                            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                byte[] chunk = new byte[2048];
                                while (true) {
                                    int read = inputStream.read(chunk);
                                    if (read == -1) {
                                        break;
                                    }
                                    // The manifest is capped at 32768 bytes. After 16 full
                                    // 2048-byte reads, the output already holds 32768 bytes, so
                                    // any further bytes throw before they are written.
                                    if (output.size() + read > 32768) {
                                        throw new Exception();
                                    }
                                    output.write(chunk, 0, read);
                                }
                                bytes = output.toByteArray();
                            }
                        } catch (Throwable th) {
                            // On a read failure the stream is still closed, and an error from
                            // closing is attached to the original throwable rather than replacing
                            // it.
                            try {
                                inputStream.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                        inputStream.close();
                        JSONObject release = UpdateManager.parseRelease(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                        int latestCode = release.getInt("versionCode");
                        // If the installed version cannot be read, it defaults to the largest int.
                        // No release code can exceed it, so the status falls back to current
                        // instead of offering an update.
                        int installedCode = Integer.MAX_VALUE;
                        try {
                            installedCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        } catch (Exception ignored) {
                        }
                        // A strictly higher release code counts as available. An equal code, as
                        // when the same build is installed, counts as current.
                        release.put("status", latestCode > installedCode ? "available" : "current");
                        StringBuilder sb = new StringBuilder();
                        sb.append("当前版本 v");
                        String versionName = "";
                        try {
                            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                        } catch (Exception ignored) {
                        }
                        sb.append(versionName);
                        release.put("message", sb.toString());
                        UpdateManager.status = release;
                    } finally {
                        response.close();
                    }
                } catch (Exception ignored) {
                    // Any failure, including a parse or validation error from parseRelease,
                    // replaces the status with a fixed error message. That message says that
                    // receiving is not affected.
                    JSONObject errorStatus = new JSONObject();
                    try {
                        errorStatus.put("status", "error").put("message", "暂时无法检查更新，请稍后重试；正常接收不受影响");
                    } catch (Exception ignored2) {
                    }
                    UpdateManager.status = errorStatus;
                } finally {
                    // The flag is cleared on every path, so a later checkForUpdates call can start
                    // a new check.
                    UpdateManager.checking = false;
                }
                return;
            case 1:
                Context appContext = ((JsBridge) this.payload).context;
                UpdateManager.shouldPrompt(appContext);
                // FLAG_ACTIVITY_NEW_TASK is required because the
                // activity is started from a non-activity context.
                appContext.startActivity(new Intent(appContext, UpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            case 2:
                SyncClient syncClient = (SyncClient) this.payload;
                // A client that can no longer sync is closed, and the tick ends.
                if (!syncClient.canSync()) {
                    syncClient.close();
                    return;
                }
                try {
                    JSONArray rules = syncClient.database.collectRules();
                    String rulesText = rules.toString();
                    // A bootstrap runs when needed, or when the rules text differs from the text
                    // stored after the last successful bootstrap. Unchanged rules on a bootstrapped
                    // client skip straight to the live, poll and history steps.
                    if (syncClient.needsBootstrap || !rulesText.equals(syncClient.bootstrapRules)) {
                        // bootstrapRetryAt is a retry deadline: after a failed bootstrap, ticks
                        // within the next 2000 ms return early.
                        if (SystemClock.elapsedRealtime() < syncClient.bootstrapRetryAt) {
                            return;
                        }
                        syncClient.needsBootstrap = true;
                        try {
                            Request.Builder bootstrapRequest = syncClient.newRequest("/v1/mobile/bootstrap");
                            String body = new JSONObject().put("zone", syncClient.config.optString("zone")).put("rules", rules).toString();
                            bootstrapRequest.method("POST", RequestBody.create(body, MediaType.get("application/json")));
                            JSONObject bootstrap = syncClient.execute(bootstrapRequest.build());
                            // The client may have stopped while the request was in flight, so its
                            // result is dropped rather than applied.
                            if (!syncClient.canSync()) {
                                return;
                            }
                            bootstrap.put("keepCursor", true).put("bootstrap", true);
                            syncClient.database.applyEvents(bootstrap);
                            syncClient.cursor = bootstrap.getString("cursor");
                            syncClient.bootstrapRules = rulesText;
                            syncClient.needsBootstrap = false;
                            syncClient.updateStatus(bootstrap);
                            syncClient.ready.set(true);
                            syncClient.onChange.run();
                        } catch (Exception e) {
                            // A failure leaves a bootstrap needed so the next tick retries, pushes
                            // the retry deadline 2000 ms out, and rethrows into the outer handler.
                            syncClient.needsBootstrap = true;
                            syncClient.bootstrapRetryAt = SystemClock.elapsedRealtime() + 2000;
                            throw e;
                        }
                    }
                    // At most one live request runs at a time, guarded by the streamRequested flag,
                    // and only once the nextRetryAt wall-clock time has passed.
                    if (!syncClient.streamOpen && !syncClient.streamRequested && System.currentTimeMillis() >= syncClient.nextRetryAt) {
                        syncClient.streamRequested = true;
                        StringBuilder livePath = new StringBuilder("/v1/live?zone=");
                        livePath.append(URLEncoder.encode(syncClient.config.optString("zone"), "UTF-8"));
                        syncClient.stream = syncClient.streamFactory.newEventSource(syncClient.newRequest(livePath.toString()).build(), syncClient.streamListener);
                    }
                    // Events are pulled only when the ready flag is set and at least 1000 ms after
                    // the previous pull. compareAndSet clears the flag, so a pull needs a fresh
                    // signal.
                    if (SystemClock.elapsedRealtime() >= syncClient.nextPollAt && syncClient.ready.compareAndSet(true, false)) {
                        syncClient.nextPollAt = SystemClock.elapsedRealtime() + 1000;
                        syncClient.pullEvents();
                    }
                    // History is pulled on its own 750 ms schedule, independent of the ready flag.
                    if (SystemClock.elapsedRealtime() >= syncClient.nextHistoryAt) {
                        syncClient.nextHistoryAt = SystemClock.elapsedRealtime() + 750;
                        syncClient.pullHistory();
                    }
                    return;
                } catch (Exception e) {
                    // After an error, a stopped client is left as is. Otherwise a reconnect
                    // message is shown, ready is set, and both pulls are delayed by 2000 ms.
                    if (!syncClient.canSync()) {
                        return;
                    }
                    syncClient.database.error = "同步等待网络重连";
                    syncClient.ready.set(true);
                    syncClient.nextPollAt = SystemClock.elapsedRealtime() + 2000;
                    syncClient.nextHistoryAt = SystemClock.elapsedRealtime() + 2000;
                    return;
                }
            default:
                UpdateActivity updateActivity = (UpdateActivity) this.payload;
                // A cancelled screen is left untouched when the download finishes.
                if (updateActivity.cancelled) {
                    return;
                }
                updateActivity.statusText.setText("下载和校验完成，点击安装新版。");
                updateActivity.actionButton.setEnabled(true);
                updateActivity.actionButton.setText("安装新版");
                updateActivity.actionButton.setOnClickListener(new UpdateClickListener(updateActivity, 3));
                updateActivity.openInstaller();
                return;
        }
    }
}
