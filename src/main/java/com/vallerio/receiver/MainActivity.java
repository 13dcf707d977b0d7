/*
 * The app's start: shows the page from the assets in a WebView with JsBridge on window.Receiver,
 * and starts ReceiveService in the foreground. When ActionTask sent the user to grant the overlay
 * permission, coming back with it granted goes on to show the overlay. createOverlayView builds
 * the same page for the service's floating window.
 */
package com.vallerio.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import app.license.JsBridge;
import app.license.NotificationHelper;

public final class MainActivity extends Activity {
    public static final String PAGE = "file:///android_asset/index.html";
    public static final String BRIDGE = "Receiver";
    /**
     * Set by ActionTask while the overlay permission screen is open.
     */
    public boolean awaitingOverlayPermission;
    public JsBridge bridge;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView page = newPage(this);
        bridge = new JsBridge(this, false, page);
        page.addJavascriptInterface(bridge, BRIDGE);
        setContentView(page);
        page.loadUrl(PAGE);
        NotificationHelper.startForegroundFromActivity(this, new Intent(this, ReceiveService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (awaitingOverlayPermission && Settings.canDrawOverlays(this)) {
            awaitingOverlayPermission = false;
            bridge.action("overlay");
        }
    }

    /**
     * The floating window's page; it shows its loot view when the service is in loot mode.
     */
    public static WebView createOverlayView(ReceiveService service, boolean receiverEnabled) {
        WebView view = newPage(service);
        view.addJavascriptInterface(new JsBridge(service, receiverEnabled, view), BRIDGE);
        view.loadUrl(PAGE + "?overlay");
        return view;
    }

    private static WebView newPage(Context context) {
        WebView view = new WebView(context);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        return view;
    }
}
