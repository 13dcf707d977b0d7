/*
 * Keeps the process-wide update-check state: one shared HTTP client, a single-thread executor, and
 * a volatile status object read by other code. checkForUpdates sets a checking status and queues
 * UpdateTask type 0, which later replaces that status. shouldPrompt decides from that status
 * whether to show a prompt once. parseRelease checks an untrusted manifest and rebuilds it from
 * only the allowed fields.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManager {
    public static final ExecutorService executor;
    public static volatile boolean checking;
    public static volatile JSONObject status;
    public static int notifiedVersion;
    public static final OkHttpClient client;

    static {
        // The shared client gets 5, 8 and 12 second timeouts, and does not follow redirects.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(5L, unit);
        builder.readTimeout(8L, unit);
        builder.callTimeout(12L, unit);
        builder.followRedirects(false);
        client = new OkHttpClient(builder);
        status = new JSONObject();
        executor = Executors.newSingleThreadExecutor();
    }

    public static synchronized void checkForUpdates(Context context) {
        // The synchronized method and the checking flag together keep at most one check queued or
        // running. The flag is cleared by the task itself.
        if (checking) {
            return;
        }
        checking = true;
        JSONObject checkingStatus = new JSONObject();
        try {
            checkingStatus.put("status", "checking").put("message", "正在检查更新");
        } catch (Exception ignored) {
        }
        status = checkingStatus;
        executor.execute(new UpdateTask(0, context.getApplicationContext()));
    }

    public static synchronized boolean shouldPrompt(Context context) {
        int versionCode = status.optInt("versionCode");
        // A version already prompted in this process, tracked by notifiedVersion, is never
        // prompted again.
        if (!"available".equals(status.optString("status")) || versionCode == notifiedVersion) {
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        // A version the user deferred is skipped only on the same yyyy-MM-dd date. The default of
        // an empty string never equals a formatted date.
        if (versionCode == sharedPreferences.getInt("deferredVersion", 0) && new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()).equals(sharedPreferences.getString("deferredDate", ""))) {
            return false;
        }
        notifiedVersion = versionCode;
        return true;
    }

    public static JSONObject parseRelease(JSONObject release) throws JSONException {
        String version = release.getString("version");
        String sha256 = release.getString("sha256");
        String downloadUrl = release.getString("url");
        int versionCode = release.getInt("versionCode");
        long size = release.getLong("bytes");
        // For example, version 1.2.3 requires exactly the url ending in receiver-1.2.3.apk. The
        // size must also be between 10000 bytes and 52428800 bytes (50 MiB).
        if (version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") && versionCode >= 1 && sha256.matches("[a-f0-9]{64}") && size >= 10000 && size <= 52428800 && downloadUrl.equals(DeviceInfo.relayUrl() + "/download/files/receiver-" + version + ".apk")) {
            String notes = release.optString("notes", "");
            if (notes.length() > 4000) {
                throw new IllegalArgumentException("Invalid notes");
            } else {
                return new JSONObject().put("version", version).put("versionCode", versionCode).put("sha256", sha256).put("bytes", size).put("url", downloadUrl).put("notes", notes);
            }
        }
        throw new IllegalArgumentException("Invalid release");
    }
}
