/*
 * The app's start on this machine (README: mvn -q test-compile exec:exec): starts the relay and
 * collector stand-ins from stubs/, points the app at the relay, launches MainActivity under
 * Robolectric and prints what the page first shows. No licence is set: the gated calls answer
 * with the licence message.
 */
import android.app.NotificationManager;
import android.os.Looper;

import app.license.LicenseManager;

import com.vallerio.receiver.MainActivity;
import com.vallerio.receiver.ReceiveService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stub.CollectorStub;
import stub.RelayStub;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        RelayStub relay = new RelayStub("YOUR_SERVER_ID", 0);
        CollectorStub collector = new CollectorStub("pairing-key", 18763);
        System.setProperty("receiver.relay", relay.url());
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // Robolectric, as the host, creates the service that MainActivity asked for.
            Robolectric.buildService(ReceiveService.class, Shadows.shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            System.out.println("relay: " + relay.url());
            System.out.println("page: " + Shadows.shadowOf(activity.bridge.webView).getLastLoadedUrl());
            System.out.println("service: " + (ReceiveService.instance != null ? "started" : "not started") + ", notification: "
                    + Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(200).extras.getString("android.title"));
            System.out.println("snapshot: " + activity.bridge.snapshot());
            System.out.println("linkConfig: " + activity.bridge.linkConfig());
            System.out.println("updateState: " + activity.bridge.updateState());
            System.out.println("licence: " + LicenseManager.buildStatus(activity));
            System.out.println("saveRule: " + activity.bridge.saveRule("{\"map\":\"比奇\",\"boss\":\"祖玛教主\",\"minutes\":60}"));
        } finally {
            collector.stop();
            relay.stop();
        }
    }
}
