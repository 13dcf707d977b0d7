/*
 * Shows the update screen: on creation it hides the overlay, noting whether one was shown, builds
 * a plain vertical layout and enables download only when UpdateManager.status offers a higher
 * version code than the installed one. startDownload runs a DispatchTask on a background thread
 * that writes to a cache file, and openInstaller passes the APK to the system installer through
 * the UpdateFileProvider URI. When install permission is missing, the user goes to settings and
 * onResume retries once. onDestroy cancels the download and restores the main overlay if one had
 * been hidden.
 */
package com.vallerio.receiver;

import app.license.UpdateManager;
import app.license.DispatchTask;
import app.license.UpdateClickListener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

import okhttp3.internal.connection.RealCall;

public final class UpdateActivity extends Activity {
    /**
     * True from onCreate until onDestroy.
     */
    public static volatile boolean foreground;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button actionButton;
    public JSONObject updateInfo;
    public volatile RealCall downloadTask;
    /**
     * Set in onDestroy; openInstaller then does nothing.
     */
    public volatile boolean cancelled;
    /**
     * Records whether an overlay was showing at creation so onDestroy brings the main overlay
     * back.
     */
    public boolean restoreOverlay;
    public boolean updateAvailable;
    /**
     * Set before sending the user to the install settings page; onResume consumes it once.
     */
    public boolean awaitingInstallPermission;

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        foreground = true;
        setTitle("BOSS计时器 · 更新");
        if (ReceiveService.instance != null) {
            restoreOverlay = ReceiveService.instance.overlayView != null;
            ReceiveService.instance.removeOverlay();
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(28, 36, 28, 24);
        page.setBackgroundColor(0xFF111923);
        statusText = new TextView(this);
        statusText.setTextColor(0xFFEEEEEE);
        statusText.setTextSize(17);
        page.addView(statusText);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        page.addView(progressBar);
        actionButton = new Button(this);
        page.addView(actionButton);
        Button later = new Button(this);
        later.setText("稍后 / 返回");
        later.setOnClickListener(new UpdateClickListener(this, 0));
        page.addView(later);
        setContentView(page);
        JSONObject latest;
        try {
            // Parses a copy from the text form so the shared object is not changed; on failure the
            // empty object then fails parseRelease or getInt and shows the no-update message.
            latest = new JSONObject(UpdateManager.status.toString());
        } catch (Exception e) {
            latest = new JSONObject();
        }
        updateInfo = latest;
        try {
            updateInfo = UpdateManager.parseRelease(latest);
            // If the installed versionCode cannot be read, current stays Integer.MAX_VALUE and no
            // offer counts as newer; with 41 installed, an offer of 42 is shown and 41 is not.
            int current = Integer.MAX_VALUE;
            try { current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception ignore) {}
            if (updateInfo.getInt("versionCode") <= current) throw new Exception();
            statusText.setText("发现新版 v" + updateInfo.getString("version") + "\n\n" + updateInfo.optString("notes") + "\n\n覆盖安装保留激活、设置和记录。下载后由系统确认安装。");
            actionButton.setText("立即下载更新");
            actionButton.setOnClickListener(new UpdateClickListener(this, 1));
        } catch (Exception e) {
            statusText.setText("暂无可安装的新版本，请返回设置重新检查。");
            actionButton.setEnabled(false);
        }
    }

    public final void startDownload() {
        actionButton.setEnabled(false);
        statusText.setText("正在下载更新…");
        // The download goes to a ".part" file, while UpdateFileProvider serves
        // "receiver-update.apk" from the same cache directory.
        File target = new File(getCacheDir(), "receiver-update.part");
        // A separate named thread keeps the network transfer off the UI thread.
        new Thread(new DispatchTask(this, target, 2), "receiver-update").start();
    }

    public final void openInstaller() {
        // Does nothing until updateAvailable is true or after the activity is destroyed.
        if (!updateAvailable || cancelled) return;
        try {
            // From API 26 the app needs permission to install packages; without it the per-package
            // settings page opens and onResume picks up again.
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                awaitingInstallPermission = true;
                statusText.setText("请允许BOSS计时器安装更新，然后返回继续安装。");
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                return;
            }
            // The URI must equal exactly the one UpdateFileProvider.checkUri accepts; the read
            // grant lets the installer open it.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse("content://" + getPackageName() + ".updates/receiver.apk"),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            statusText.setText("系统安装页面未能打开，请稍后重试。");
        }
    }

    @Override public final void onResume() {
        super.onResume();
        // Runs on every resume, so an overlay shown while this screen was in the background is
        // removed again.
        if (ReceiveService.instance != null) ReceiveService.instance.removeOverlay();
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false;
            // Retries once on return; if permission is still missing, only a message is shown.
            if (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls()) {
                openInstaller();
            } else {
                statusText.setText("未允许安装更新。可点击“安装新版”重试，或返回继续使用。");
            }
        }
    }

    @Override public final void onDestroy() {
        cancelled = true;
        foreground = false;
        // Stops an unfinished download so it does not outlive the screen.
        if (downloadTask != null) downloadTask.cancel();
        if (restoreOverlay && ReceiveService.instance != null) {
            ReceiveService.instance.switchMode("main");
        }
        super.onDestroy();
    }

}
