/*
 * Runs one of four deferred actions picked by kind: handing a license JSON result to the page's
 * licenseResult function, rebuilding the floating overlay window of ReceiveService, downloading
 * and checking an update package, or showing a download failure. The download branch makes every
 * UI change through runOnUiThread, so it expects a background thread. It sends progress back
 * through ProgressTask and success through UpdateTask. On any failure it posts a new DispatchTask of
 * kind 3 to the UI thread, which lands in the default branch. target and payload are cast
 * according to kind, so a mismatched pair throws ClassCastException in run.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.vallerio.receiver.MainActivity;
import com.vallerio.receiver.R;
import com.vallerio.receiver.ReceiveService;
import com.vallerio.receiver.UpdateActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;

import org.json.JSONObject;

/**
 * Deferred action chosen by {@code kind}: 0 hands a license result to the page, 1 opens the
 * overlay window, 2 downloads and verifies an update package, anything else reports a failed download.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run; every value other than 0, 1 and 2 falls to the failure-report
     * branch, which the download branch reaches by using 3.
     */
    public final int kind;
    /**
     * Receiver of the action, cast in run to JsBridge, ReceiveService or UpdateActivity depending
     * on kind.
     */
    public final Object target;
    /**
     * Argument cast per kind: a JSONObject, a view-mode string, the temporary download File, or
     * the Exception to report.
     */
    public final Object payload;

    public DispatchTask(final Object target, final Object payload, final int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final JSONObject result = (JSONObject) payload;
                final JsBridge jsBridge = (JsBridge) target;
                try {
                    // The typeof guard makes the script a no-op when the page has not defined
                    // licenseResult, and any exception from the call is swallowed, so a failing
                    // WebView cannot throw out of run.
                    jsBridge.webView.evaluateJavascript(
                            "typeof licenseResult==='function'&&licenseResult(" + result.toString() + ")", null);
                } catch (final Exception ignored) {
                }
                break;
            case 1:
                final ReceiveService service = (ReceiveService) target;
                final String mode = (String) payload;
                // While UpdateActivity is in the foreground or overlay permission is missing,
                // nothing happens: the mode is neither stored nor applied.
                if (!UpdateActivity.foreground && Settings.canDrawOverlays(service)) {
                    // mini is the collapsed state, so only full modes are remembered as the
                    // default mode.
                    if (!"mini".equals(mode)) {
                        service.defaultViewMode = mode;
                    }
                    // The old overlay is removed before a new one is built, so this path never
                    // leaves two views attached.
                    service.removeOverlay();
                    service.viewMode = mode;
                    service.compact = "mini".equals(mode);
                    final DisplayMetrics metrics = service.getScreenMetrics();
                    final SharedPreferences preferences = service.getSharedPreferences("overlay-position", Context.MODE_PRIVATE);
                    final boolean isLoot = "loot".equals(service.viewMode);
                    final String key = service.positionKey(service.viewMode);
                    // Compact uses a fixed 44dp button; loot uses a stored fraction of the screen
                    // width, default 0.42 (about 453px on a 1080px screen); every other mode takes
                    // 90 percent.
                    final int width = service.compact ? service.dpToPx(44) : isLoot
                            ? (int) (metrics.widthPixels * preferences.getFloat(key + "w", 0.42f))
                            : (int) (metrics.widthPixels * 0.90f);
                    // Same pattern for height: 30dp when compact, a stored loot fraction with
                    // default 0.20, otherwise 90 percent.
                    final int height = service.compact ? service.dpToPx(30) : isLoot
                            ? (int) (metrics.heightPixels * preferences.getFloat(key + "h", 0.20f))
                            : (int) (metrics.heightPixels * 0.90f);
                    // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use
                    // TYPE_PHONE.
                    final int overlayType = Build.VERSION.SDK_INT >= 26
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;
                    // Not focusable and not touch modal, so touches outside the window and key
                    // input go to whatever is underneath.
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, overlayType,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSLUCENT);
                    params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    // Stored positions are fractions of the free space left beside the window.
                    params.x = (int) (Math.max(0, metrics.widthPixels - width) * preferences.getFloat(key + "x", service.compact ? 0.02f : 0.50f));
                    // Default y fractions are 0.12 for compact, 0.95 for loot (near the bottom)
                    // and 0.50 otherwise.
                    params.y = (int) (Math.max(0, metrics.heightPixels - height) * preferences.getFloat(key + "y", service.compact ? 0.12f : isLoot ? 0.95f : 0.50f));
                    service.clampLayout(params);
                    if (service.compact) {
                        final ImageButton button = new ImageButton(service);
                        button.setPadding(0, 0, 0, 0);
                        button.setBackgroundColor(Color.TRANSPARENT);
                        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 8 decodes the drawable at one eighth of its width and
                        // height, which keeps the small button's bitmap cheap.
                        options.inSampleSize = 8;
                        final Bitmap bitmap = BitmapFactory.decodeResource(service.getResources(), R.drawable.mini_hourglass, options);
                        button.setImageBitmap(bitmap);
                        // miniOpacity is stored as a percentage from 0 to 100, so the default 100
                        // gives alpha 1.0.
                        button.setAlpha(preferences.getInt("miniOpacity", 100) / 100f);
                        button.setOnClickListener(new UpdateClickListener(service, 4));
                        // startPoint and dragged are arrays so the touch listener can change them
                        // between events. The listener gets the same params instance that addView
                        // receives below.
                        final float[] startPoint = new float[4];
                        final boolean[] dragged = new boolean[1];
                        button.setOnTouchListener(new OverlayDragListener(service, dragged, startPoint, params, button));
                        service.overlayView = button;
                    } else {
                        service.overlayView = MainActivity.createOverlayView(service, true);
                    }
                    try {
                        service.windowManager.addView(service.overlayView, params);
                        if (service.compact) {
                            // Polling starts only for the compact button, and only after addView
                            // has succeeded.
                            service.handler.post(service.pollRunnable);
                        }
                    } catch (final Exception ignored) {
                        // The field is cleared so a view that was never attached is not kept as
                        // the current overlay.
                        service.overlayView = null;
                        Toast.makeText(service, "浮窗打开失败，请检查悬浮权限", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 2:
                final UpdateActivity activity = (UpdateActivity) target;
                final File file = (File) payload;
                final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(8L, TimeUnit.SECONDS);
                builder.readTimeout(20L, TimeUnit.SECONDS);
                builder.callTimeout(180L, TimeUnit.SECONDS);
                builder.followRedirects(false);
                // A new client is built for each download, with 8 and 20 seconds to connect and
                // read, 180 seconds for the whole call, and redirects not followed. Its resources are
                // released in the finally block.
                final OkHttpClient client = new OkHttpClient(builder);
                try {
                    final Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(activity.updateInfo.getString("url"));
                    final Request request = requestBuilder.build();
                    // downloadTask stays on the activity while the request runs and is cleared in
                    // finally.
                    activity.downloadTask = new RealCall(client, request, false);
                    try (Response response = activity.downloadTask.execute()) {
                        // A 429 status gets its own message, checked before the generic test of
                        // success and a non-null body.
                        if (response.code() == 429) throw new IOException("下载繁忙，请稍后重试");
                        if (!response.isSuccessful() || response.body() == null) throw new IOException("下载失败，请重试");
                        long total = 0;
                        int lastPercent = -1;
                        // bytes from the update info is the exact expected size. It caps the
                        // stream and is the divisor for the percentage.
                        final long expectedSize = activity.updateInfo.getLong("bytes");
                        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        try (InputStream input = response.body().byteStream();
                             OutputStream output = new FileOutputStream(file)) {
                            final byte[] buffer = new byte[16384];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Cancellation is checked once per 16 KiB buffer. The IOException
                                // it throws has no message, and the failure branch shows nothing
                                // when cancelled.
                                if (activity.cancelled) throw new IOException();
                                total += read;
                                // Going over the announced size aborts before the write, so an
                                // oversized stream never grows the file past expectedSize. This
                                // also means a zero expectedSize throws on the first non-empty
                                // read, before the division below.
                                if (total > expectedSize) throw new IOException("更新文件大小不符");
                                output.write(buffer, 0, read);
                                digest.update(buffer, 0, read);
                                // Example: 4,915,200 of 9,830,400 bytes gives 50. A progress task
                                // is posted only when the whole percent changes, so at most 101
                                // times.
                                final int percent = (int) (total * 100 / expectedSize);
                                if (lastPercent != percent) {
                                    activity.runOnUiThread(new ProgressTask(activity, percent, 1));
                                    lastPercent = percent;
                                }
                            }
                        }
                        final StringBuilder hash = new StringBuilder();
                        // Each byte becomes two lowercase hex digits, so the announced sha256 must
                        // be lowercase hex to match.
                        for (final byte item : digest.digest()) {
                            hash.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
                        }
                        // Both length and hash must match; a stream that ends short gets through
                        // the loop but fails here.
                        if (total != expectedSize || !hash.toString().equals(activity.updateInfo.getString("sha256"))) {
                            throw new IOException("文件校验失败，请重新下载");
                        }
                        final PackageManager packageManager = activity.getPackageManager();
                        // announced is read from the downloaded file, installed from the installed
                        // app, both with their signatures.
                        final PackageInfo announced = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                        final PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                        final int versionCode = activity.updateInfo.getInt("versionCode");
                        // The package must be the same app, the announced newer version and signed with the same keys.
                        if (announced == null
                                || installed == null
                                || !installed.packageName.equals(announced.packageName)
                                || announced.versionCode != versionCode
                                || announced.versionCode <= installed.versionCode
                                || announced.signatures == null
                                || installed.signatures == null
                                || installed.signatures.length <= 0
                                || !Arrays.equals(announced.signatures, installed.signatures)) {
                            throw new IOException("安装包身份校验失败");
                        }
                        // The verified file is moved to a fixed name in the cache directory,
                        // replacing any earlier one. If the move fails, the catch deletes the
                        // temporary file.
                        final File updateFile = new File(activity.getCacheDir(), "receiver-update.apk");
                        if (updateFile.exists() && !updateFile.delete())
                            throw new IOException("无法准备更新文件");
                        if (!file.renameTo(updateFile))
                            throw new IOException("无法保存更新文件");
                        // updateAvailable is set before UpdateTask kind 3 is queued on the UI
                        // thread.
                        activity.updateAvailable = true;
                        activity.runOnUiThread(new UpdateTask(3, activity));
                    }
                } catch (final Exception error) {
                    // Any failure, including cancellation and JSONException for a missing key,
                    // deletes the partial file and reports through kind 3 on the UI thread.
                    file.delete();
                    activity.runOnUiThread(new DispatchTask(activity, error, 3));
                } finally {
                    activity.downloadTask = null;
                    // Runs on success and failure alike, so each download's client is shut down
                    // after downloadTask is cleared.
                    client.connectionPool().evictAll();
                    client.dispatcher().executorService().shutdown();
                }
                break;
            default:
                final UpdateActivity downloadActivity = (UpdateActivity) target;
                final Exception error = (Exception) payload;
                // A cancelled download reports nothing, so cancelling never shows an error.
                if (!downloadActivity.cancelled) {
                    // A null message, as from cancellation, falls back to a generic retry text.
                    // The button is then re-armed with UpdateClickListener kind 2 for another
                    // attempt.
                    downloadActivity.statusText.setText(error.getMessage() == null ? "下载未完成，请重试" : error.getMessage());
                    downloadActivity.actionButton.setEnabled(true);
                    downloadActivity.actionButton.setText("重新下载");
                    downloadActivity.actionButton.setOnClickListener(new UpdateClickListener(downloadActivity, 2));
                }
        }
    }
}
