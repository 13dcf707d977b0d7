package com.vallerio.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import app.license.LicenseManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void stopService() {
        if (ReceiveService.instance != null) ReceiveService.instance.onDestroy();
        ShadowSettings.setCanDrawOverlays(false);
    }

    private static MainActivity start() {
        LicenseManager.initialized = true;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent started = Shadows.shadowOf(activity).getNextStartedService();
        Robolectric.buildService(ReceiveService.class, started).create().startCommand(0, 1);
        return activity;
    }

    private static List<View> shown(ReceiveService service) {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    @Test
    public void startShowsThePageWithTheBridgeAndStartsTheServiceWithItsNotification() {
        MainActivity activity = start();
        ShadowWebView page = Shadows.shadowOf(activity.bridge.webView);
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertSame(activity.bridge, page.getJavascriptInterface(MainActivity.BRIDGE));
        assertNotNull(ReceiveService.instance);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("BOSS计时器运行中", Shadows.shadowOf(notifications).getNotification(200).extras.getString("android.title"));
    }

    @Test
    public void overlayActionsShowAndRemoveTheOverlayViews() {
        MainActivity activity = start();
        ReceiveService service = ReceiveService.instance;
        // Without the permission the overlay action waits for it and resumes after the grant.
        activity.bridge.action("overlay");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.awaitingOverlayPermission);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        activity.onResume();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.overlayView instanceof WebView);
        assertEquals("file:///android_asset/index.html?overlay", Shadows.shadowOf((WebView) service.overlayView).getLastLoadedUrl());
        assertTrue(shown(service).contains(service.overlayView));

        activity.bridge.action("loot");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loot", service.viewMode);
        assertTrue(shown(service).contains(service.overlayView));

        activity.bridge.action("mini");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.compact);
        View button = service.overlayView;
        assertTrue(!(button instanceof WebView) && shown(service).contains(button));

        activity.bridge.action("hide");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.overlayView);
        assertTrue(!shown(service).contains(button));
    }
}
