/*
 * Thin wrappers around the platform calls that start a foreground service and build notifications
 * on the receive channel.
 */
package app.license;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.vallerio.receiver.MainActivity;
import com.vallerio.receiver.ReceiveService;

public abstract class NotificationHelper {
    public static Notification.Builder createBuilder(ReceiveService s) {
        // The channel id receive has to match the one created in createChannel.
        return new Notification.Builder(s, "receive");
    }

    public static void startForegroundCompat(Context c, Intent i) {
        c.startForegroundService(i);
    }

    public static void startForegroundFromActivity(MainActivity a, Intent i) {
        a.startForegroundService(i);
    }

    public static NotificationChannel createChannel() {
        // Low importance means notifications on this channel make no sound.
        return new NotificationChannel("receive", "本机数据接收", NotificationManager.IMPORTANCE_LOW);
    }
}
