/*
 * Runs as a foreground service that keeps a floating overlay window and pulls timer events into
 * BossDatabase. onCreate registers the license listener, starts the shared license check once per
 * process, posts an ongoing notification and schedules a ReceiveTask every 2 seconds on its own
 * single-thread scheduler. pollEvents either keeps a SyncClient alive in remote mode or pages
 * through a local HTTP endpoint, applying each batch and posting a UI refresh to the main-looper
 * handler. The overlay methods share overlayView, viewMode and compact, and the static instance
 * lets other components reach the running service.
 */
package com.vallerio.receiver;

import app.license.DeferredTask;
import app.license.DispatchTask;
import app.license.LicenseManager;
import app.license.NotificationHelper;
import app.license.ReceiveTask;
import app.license.DeviceInfo;
import app.license.ServiceTask;
import app.license.SyncClient;
import app.license.BossDatabase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import app.auth.AuthChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ReceiveService extends Service {
    /**
     * Set in onCreate and cleared first in onDestroy; readers such as UpdateActivity must expect
     * null.
     */
    public static volatile ReceiveService instance;
    public WindowManager windowManager;
    public View overlayView;
    /**
     * When true, clampLayout uses the smallest minimums, and setFocusable and buildStatus ignore
     * the overlay's layout params.
     */
    public boolean compact;

    /**
     * onConfigurationChanged rebuilds the overlay in this mode, and clampLayout and savePosition
     * check it for "loot" to pick sizes and extra keys.
     */
    public String viewMode = "main";

    public String defaultViewMode = "main";
    public ScheduledExecutorService scheduler;
    /**
     * Time of the last cleanup and flush; both branches of pollEvents run them at most once per
     * 60000 ms.
     */
    public long lastCleanupTime;
    /**
     * Volatile because pollEvents replaces it on the scheduler thread while onDestroy closes it on
     * the main thread.
     */
    public volatile SyncClient remoteSession;
    /**
     * Non-null only while a request is in flight, so onDestroy can disconnect a blocked read.
     */
    public volatile HttpURLConnection activeConnection;

    @Override public final void onCreate() {
        super.onCreate();
        instance = this;
        ReceiveTask licenseListener = new ReceiveTask(this, 1);
        // Registers the listener and starts the periodic license check once per process.
        synchronized (LicenseManager.class) {
            LicenseManager.appContext = getApplicationContext();
            LicenseManager.onChange = licenseListener;
            if (!LicenseManager.initialized) {
                LicenseManager.initialized = true;
                // If reading or decrypting the stored token throws, token is left unassigned and
                // only message is set; the service keeps starting.
                try {
                    LicenseManager.token = LicenseManager.decrypt(
                            getSharedPreferences("server-license-v1", MODE_PRIVATE).getString("token", ""));
                } catch (Exception e) {
                    LicenseManager.message = "授权存储不可用，请重新输入激活码";
                }
                // DeferredTask runs at once and then 30 s after each run ends; the initialized flag
                // keeps a second onCreate from adding another schedule.
                LicenseManager.scheduler.scheduleWithFixedDelay(new DeferredTask(2), 0, 30, TimeUnit.SECONDS);
            }
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older devices use a plain builder
        // without one.
        if (Build.VERSION.SDK_INT >= 26) n.createNotificationChannel(NotificationHelper.createChannel());
        // Tapping the notification reopens MainActivity; FLAG_IMMUTABLE is needed for
        // PendingIntent on recent Android versions.
        PendingIntent p = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? NotificationHelper.createBuilder(this)
            : new Notification.Builder(this);
        Notification notice = b.setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setContentTitle("BOSS计时器运行中")
            .setContentText("服务器实时接收 · 默认保留48小时")
            .setContentIntent(p)
            .setOngoing(true)
            .build();
        startForeground(200, notice);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay, a slow poll (up to 8 rounds with 2.5 s connect and 4 s read
        // timeouts) pushes the next run back instead of overlapping it.
        scheduler.scheduleWithFixedDelay(new ReceiveTask(this, 2), 0, 2, TimeUnit.SECONDS);
    }
    /**
     * Maps the actions "overlay", "loot" and "hide" to overlay changes; a null intent from a
     * sticky restart just leaves the service running, and START_STICKY asks the system to recreate
     * it after a kill.
     */
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("overlay".equals(intent.getAction())) switchMode("main");
            if ("loot".equals(intent.getAction())) switchMode("loot");
            if ("hide".equals(intent.getAction())) removeOverlay();
        }
        return START_STICKY;
    }
    @Override public final IBinder onBind(Intent intent) { return null; }
    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding in the same mode lets clampLayout and positionKey use the metrics and
        // orientation of the new configuration.
        if (overlayView != null) switchMode(viewMode);
    }
    public final ReceiveTask timeoutRunnable = new ReceiveTask(this, 3);

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Removed from the handler in removeOverlay together with the focus and timeout runnables.
     */
    public final ServiceTask pollRunnable = new ServiceTask(0, this);

    public final ReceiveTask focusRunnable = new ReceiveTask(this, 4);

    /**
     * Unauthorized: closes any remote session and returns. Remote mode: keeps one SyncClient and
     * throttled cleanup. Local mode: pulls up to 8 pages from the local endpoint with the stored
     * token and cursor.
     */
    public final void pollEvents() {
        if (!AuthChecker.isAuthorized(this)) {
            SyncClient old = remoteSession;
            remoteSession = null;
            if (old != null) old.close();
            return;
        }
        BossDatabase db = BossDatabase.get(this);
        if ("remote".equals(DeviceInfo.buildConfig(this).optString("mode"))) {
            SyncClient session;
            // A session is replaced when it is closed or when its configText no longer equals the
            // current config's full JSON text, so any config change starts a new session.
            if (remoteSession == null || (session = remoteSession).closed
                    || !session.configText.equals(DeviceInfo.buildConfig(session.context).toString())) {
                if (remoteSession != null) remoteSession.close();
                remoteSession = new SyncClient(this, new ReceiveTask(this, 0));
            }
            if (System.currentTimeMillis() - lastCleanupTime > 60000) {
                db.cleanup();
                BossDatabase.flush(this);
                lastCleanupTime = System.currentTimeMillis();
            }
            return;
        }
        // Leaving remote mode closes the session so only one receive path is active.
        if (remoteSession != null) {
            remoteSession.close();
            remoteSession = null;
        }
        String token = db.getSetting("token", "");
        // Without a pairing token no request is made, and cleanup is skipped too.
        if (token.isEmpty()) return;
        // Each tick fetches at most 8 pages and stops early when "more" is false or on any error;
        // a backlog of 10 pages takes two ticks.
        for (int round = 0; round < 8; round++) {
            try {
                // The stored cursor is URL-encoded; an empty cursor sends "cursor=".
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18763/events?cursor=" + URLEncoder.encode(db.getSetting("cursor", ""), "UTF-8")).openConnection();
                activeConnection = c;
                c.setConnectTimeout(2500); c.setReadTimeout(4000); c.setRequestProperty("X-Xmg-Key", token); c.setUseCaches(false);
                try {
                    int code = c.getResponseCode();
                    // Any non-200 code becomes an IOException whose message ends up in
                    // statusDetail; 403 gets its own message.
                    if (code != 200) throw new IOException(code == 403 ? "配对已失效，请在游戏中重新点接收" : "本机接口返回" + code);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Caps the body at 1 MiB (1048576 bytes): with 1045000 bytes held, a
                            // further 8192-byte read would make 1053192, so it throws before
                            // writing.
                            if (out.size() + read > 1024 * 1024) throw new IOException("接收批次过大");
                            out.write(buffer, 0, read);
                        }
                    }
                    JSONObject event = new JSONObject(out.toString("UTF-8"));
                    // Authorization and mode are checked again after the blocking request; a batch
                    // that arrives after a switch to remote mode is not applied.
                    if (!AuthChecker.isAuthorized(this)) return;
                    if (!"remote".equals(DeviceInfo.buildConfig(this).optString("mode"))) {
                        db.applyEvents(event);
                        // The refresh is posted to the main looper because this code runs on the
                        // scheduler thread.
                        handler.post(new ReceiveTask(this, 5));
                    }
                    if (!event.optBoolean("more")) break;
                } finally {
                    c.disconnect();
                    activeConnection = null;
                }
            } catch (Exception e) {
                // Any failure sets the waiting status, with a hint for ConnectException or the
                // exception message otherwise, and ends this tick's loop.
                db.status = "等待采集端";
                db.statusDetail = e instanceof ConnectException ? "请打开配套游戏采集端" : e.getMessage();
                break;
            }
        }
        if (System.currentTimeMillis() - lastCleanupTime > 60000) {
            try { db.cleanup(); BossDatabase.flush(this); lastCleanupTime = System.currentTimeMillis(); } catch (Exception ignore) {}
        }
    }
    /**
     * Cancels pending focus and timeout runnables first so repeated calls do not stack. Only a
     * non-compact overlay changes; enabling focus re-posts focusRunnable after 100 ms and
     * timeoutRunnable after 15 s.
     */
    public final void setFocusable(boolean state) {
        handler.removeCallbacks(focusRunnable);
        handler.removeCallbacks(timeoutRunnable);
        View v = overlayView;
        if (v != null && !compact) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            if (state) {
                // Clearing this flag bit and requesting focus lets the overlay take input; the
                // else branch hides the soft keyboard before setting the bit again.
                p.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                overlayView.setFocusableInTouchMode(true);
                overlayView.requestFocus();
            } else {
                ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        overlayView.getWindowToken(), 0);
                p.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            // Flags changed on the params object take effect only after updateViewLayout.
            windowManager.updateViewLayout(overlayView, p);
            if (state) {
                handler.postDelayed(focusRunnable, 100);
                handler.postDelayed(timeoutRunnable, 15000);
            }
        }
    }



    /**
     * The handler callbacks are cancelled even when no overlay exists; errors from removeView are
     * ignored, and a WebView is destroyed to release it.
     */
    public final void removeOverlay() {
        handler.removeCallbacks(focusRunnable);
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(pollRunnable);
        if (overlayView == null) return;
        try { windowManager.removeView(overlayView); } catch (Exception ignore) {}
        if (overlayView instanceof WebView) ((WebView) overlayView).destroy();
        overlayView = null;
    }
    /**
     * With density 2 in main mode, minWidth is 520 px; on a 1080 px screen a width of 300 becomes
     * max(520, 300) = 520, and x = 700 becomes min(700, 1080 - 520) = 560. The minimums are capped
     * at the screen size first.
     */
    public final void clampLayout(WindowManager.LayoutParams p) {
        DisplayMetrics m = getScreenMetrics();
        int minWidth = dpToPx(compact ? 44 : "loot".equals(viewMode) ? 100 : 260);
        int minHeight = dpToPx(compact ? 30 : "loot".equals(viewMode) ? 40 : 140);
        p.width = Math.max(Math.min(m.widthPixels, minWidth), Math.min(p.width, m.widthPixels));
        p.height = Math.max(Math.min(m.heightPixels, minHeight), Math.min(p.height, m.heightPixels));
        p.x = Math.max(0, Math.min(p.x, Math.max(0, m.widthPixels - p.width)));
        p.y = Math.max(0, Math.min(p.y, Math.max(0, m.heightPixels - p.height)));
    }
    /**
     * Rounds to the nearest pixel: 44 dp at density 2.75 gives 121 px.
     */
    public final int dpToPx(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Yields keys such as "land-loot-"; callers append x, y, w or h, so positions are kept per
     * orientation and mode.
     */
    public final String positionKey(String mode) {
        DisplayMetrics metrics = getScreenMetrics();
        String orientation = metrics.widthPixels > metrics.heightPixels ? "land-" : "port-";
        return orientation + mode + "-";
    }
    /**
     * x and y are stored as fractions of the free space: on a 1080 px screen with width 520, x =
     * 280 saves 280 / 560 = 0.5. Math.max(1, …) avoids dividing by zero when the overlay fills the
     * screen.
     */
    public final void savePosition(WindowManager.LayoutParams p) {
        DisplayMetrics metrics = getScreenMetrics();
        String key = positionKey(viewMode);
        SharedPreferences.Editor editor = getSharedPreferences("overlay-position", MODE_PRIVATE).edit()
                .putFloat(key + "x", (float) p.x / Math.max(1, metrics.widthPixels - p.width))
                .putFloat(key + "y", (float) p.y / Math.max(1, metrics.heightPixels - p.height));
        // Only loot mode stores its size, as fractions of the screen.
        if ("loot".equals(viewMode)) {
            editor.putFloat(key + "w", (float) p.width / metrics.widthPixels)
                    .putFloat(key + "h", (float) p.height / metrics.heightPixels);
        }
        editor.apply();
    }
    public final DisplayMetrics getScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
    /**
     * Posting to the main-looper handler lets any thread call this, including onStartCommand and
     * UpdateActivity.
     */
    public final void switchMode(String mode) {
        handler.post(new DispatchTask(this, mode, 1));
    }
    /**
     * Window size falls back to the screen unless a non-compact overlay exists; floatWidth and
     * floatHeight are the saved loot size in percent, 42 and 20 by default. An exception returns
     * the object as filled so far.
     */
    public final synchronized JSONObject buildStatus() {
        JSONObject status = new JSONObject();
        try {
            DisplayMetrics metrics = getScreenMetrics();
            int windowWidth = metrics.widthPixels;
            int windowHeight = metrics.heightPixels;
            View view = overlayView;
            if (view != null && !compact) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                windowWidth = params.width;
                windowHeight = params.height;
            }
            status.put("viewMode", viewMode).put("windowWidth", windowWidth).put("windowHeight", windowHeight)
                    .put("floatWidth", getSharedPreferences("overlay-position", MODE_PRIVATE).getFloat(positionKey("loot") + "w", 0.42f) * 100)
                    .put("floatHeight", getSharedPreferences("overlay-position", MODE_PRIVATE).getFloat(positionKey("loot") + "h", 0.2f) * 100);
        } catch (Exception ignore) {}
        return status;
    }
    /**
     * Clears instance first so other components stop using the service, then closes the session,
     * aborts any request, stops the scheduler and removes the overlay.
     */
    @Override public final void onDestroy() { 
        instance = null; 
        if (remoteSession != null) remoteSession.close();
        if (activeConnection != null) activeConnection.disconnect();
        if (scheduler != null) scheduler.shutdownNow();
        removeOverlay(); 
        super.onDestroy(); 
    }
}
