/*
 * Carries out a page request, using the JsBridge context for every system call: copying text,
 * switching ReceiveService overlay modes, opening the overlay permission screen, or launching the
 * companion game. Actions that hand control to the overlay or the game finish the hosting activity
 * when the context is one. An unknown action string does nothing.
 */
package app.license;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.vallerio.receiver.MainActivity;
import com.vallerio.receiver.ReceiveService;

/**
 * Kind 0 copies the text to the clipboard; any other kind performs the named page action.
 */
public final class ActionTask implements Runnable {
    public final int kind;
    public final JsBridge owner;
    public final String text;

    public ActionTask(final JsBridge owner, final String text, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                final ClipboardManager clipboard = (ClipboardManager) owner.context.getSystemService(Context.CLIPBOARD_SERVICE);
                // When there is no clipboard service, the copy is silently skipped.
                if (clipboard != null)
                    clipboard.setPrimaryClip(ClipData.newPlainText("坐标", text));
                break;
            default:
                final String action = text;
                final JsBridge bridge = owner;
                if ("mini".equals(action)) {
                    // Without overlay permission, mini falls back to the overlay action, which
                    // opens the permission screen.
                    if (!Settings.canDrawOverlays(bridge.context)) {
                        bridge.action("overlay");
                    } else {
                        // A running service switches in place. With none running, mini starts
                        // nothing, but the activity still finishes.
                        if (ReceiveService.instance != null)
                            ReceiveService.instance.switchMode("mini");
                        if (bridge.context instanceof Activity)
                            ((Activity) bridge.context).finish();
                    }
                } else if ("hide".equals(action)) {
                    if (ReceiveService.instance != null) ReceiveService.instance.removeOverlay();
                    if (bridge.context instanceof Activity)
                        ((Activity) bridge.context).finish();
                } else if ("overlay".equals(action) || "loot".equals(action)) {
                    if (!Settings.canDrawOverlays(bridge.context)) {
                        // Marks MainActivity as waiting for the grant; the activity is not
                        // finished on this path.
                        if (bridge.context instanceof MainActivity)
                            ((MainActivity) bridge.context).awaitingOverlayPermission = true;
                        final Intent permission = new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + bridge.context.getPackageName()));
                        // NEW_TASK lets startActivity work when the context is not an activity.
                        permission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        bridge.context.startActivity(permission);
                        Toast.makeText(bridge.context, "请允许显示在其他应用上层，再返回接收端", Toast.LENGTH_LONG).show();
                    } else {
                        if (ReceiveService.instance != null)
                            ReceiveService.instance.switchMode("loot".equals(action) ? "loot" : "main");
                        else {
                            // With no running service, it is started with the action loot or
                            // overlay: from API 26 through
                            // NotificationHelper.startForegroundCompat, earlier through
                            // startService.
                            final Intent intent = new Intent(bridge.context, ReceiveService.class)
                                    .setAction("loot".equals(action) ? "loot" : "overlay");
                            if (Build.VERSION.SDK_INT >= 26)
                                NotificationHelper.startForegroundCompat(bridge.context, intent);
                            else bridge.context.startService(intent);
                        }
                        if (bridge.context instanceof Activity)
                            ((Activity) bridge.context).finish();
                    }
                } else if ("game".equals(action)) {
                    // Launch intent of the companion game package; null means it is not installed,
                    // and only a toast is shown.
                    final Intent gameIntent = bridge.context.getPackageManager().getLaunchIntentForPackage("com.fgcq.a161440");
                    if (gameIntent == null)
                        Toast.makeText(bridge.context, "请先安装配套游戏采集端", Toast.LENGTH_SHORT).show();
                    else {
                        // The overlay collapses to mini before the game starts, but only when a
                        // service runs and permission is granted.
                        if (ReceiveService.instance != null && Settings.canDrawOverlays(bridge.context))
                            ReceiveService.instance.switchMode("mini");
                        gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        bridge.context.startActivity(gameIntent);
                        if (bridge.context instanceof Activity)
                            ((Activity) bridge.context).finish();
                    }
                }
        }
    }
}
