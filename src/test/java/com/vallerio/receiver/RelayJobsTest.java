package com.vallerio.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import app.auth.AuthChecker;
import app.license.BossDatabase;
import app.license.DeviceInfo;
import app.license.JsBridge;
import app.license.LicenseManager;
import app.license.UpdateManager;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import stub.RelayStub;

/** The jobs that reach the relay, started from the bridge of the app's own start, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayJobsTest {
    private RelayStub relay;
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void start() throws Exception {
        relay = new RelayStub("YOUR_SERVER_ID", 0);
        System.setProperty("receiver.relay", relay.url());
        LicenseManager.initialized = true;
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = activity.bridge;
        Robolectric.buildService(ReceiveService.class, shadowOf(activity).getNextStartedService()).create();
    }

    @After
    public void stop() {
        if (ReceiveService.instance != null) ReceiveService.instance.onDestroy();
        relay.stop();
        unlicense();
    }

    static void license() {
        LicenseManager.token = "test-token-0123456789";
        LicenseManager.verified = true;
        LicenseManager.verifyTimeBase = SystemClock.elapsedRealtime();
    }

    static void unlicense() {
        LicenseManager.token = "";
        LicenseManager.verified = false;
        LicenseManager.message = "";
    }

    /** Waits for what the executor holds, then runs what it posted to the main thread. */
    private static void drain(ExecutorService executor) throws Exception {
        executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        return shadowOf(bridge.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void activationIsRefusedAndACheckRevokesAStoredLicence() throws Exception {
        bridge.activateLicense("act-aaaaaa-bbbbbb-cccccc-dddddd", false);
        drain(LicenseManager.scheduler);
        assertEquals("typeof licenseResult==='function'&&licenseResult({\"error\":\"激活码无效\"})", lastScript());

        license();
        bridge.checkLicense();
        drain(LicenseManager.scheduler);
        assertFalse(AuthChecker.isAuthorized(activity));
        assertEquals("激活码无效", LicenseManager.statusMessage(activity));
    }

    @Test
    public void zonesComeFromTheRelayAndSavingOneSwitchesTheDatabase() throws Exception {
        license();
        relay.addZone("zone-9", "9区新开", "新战区");
        String before = DeviceInfo.databaseName(activity);
        bridge.refreshLinkZones(7);
        drain(JsBridge.zoneExecutor);
        String script = lastScript();
        assertTrue(script, script.startsWith("typeof linkZonesResult==='function'&&linkZonesResult(7,"));
        assertTrue(script, script.contains("\"zone-9\""));
        assertEquals("请选择有效区服", bridge.saveLink("{\"zone\":\"zone-8\"}"));

        assertEquals("", bridge.saveLink("{\"zone\":\"zone-9\"}"));
        assertEquals("9区新开", new JSONObject(bridge.linkConfig()).getString("zoneName"));
        assertNotEquals(before, DeviceInfo.databaseName(activity));
        assertEquals(DeviceInfo.databaseName(activity), BossDatabase.get(activity).getDatabaseName());
    }

    @Test
    public void playerDropsReachThePageAndAnEmptyNameIsRefusedWithoutACall() throws Exception {
        license();
        relay.addEvent("zone-1", new JSONObject().put("id", "d1").put("time", System.currentTimeMillis()).put("map", "掉落图")
                .put("boss", "牛魔王").put("player", "甲").put("items", new JSONArray().put("屠龙")).put("position", ""));
        bridge.playerDrops(3, "甲", false);
        drain(JsBridge.dropExecutor);
        String script = lastScript();
        assertTrue(script, script.startsWith("typeof playerDropsResult==='function'&&playerDropsResult(3,"));
        JSONObject result = new JSONObject(script.substring(script.indexOf(",") + 1, script.length() - 1));
        assertEquals("zone-1", result.getString("zone"));
        assertEquals("屠龙", result.getJSONArray("items").getJSONObject(0).getString("item"));

        relay.stop();
        bridge.playerDrops(4, " ", false);
        drain(JsBridge.dropExecutor);
        assertEquals("typeof playerDropsResult==='function'&&playerDropsResult(4,{\"error\":\"请检查授权和人物名\"})", lastScript());
    }

    private static void awaitDownload(UpdateActivity screen, String text) throws Exception {
        RemoteReceiveTest.await(text, () -> screen.statusText.getText().toString().equals(text));
    }

    @Test
    public void anOfferedUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[12000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        relay.setRelease("1.0.1", 2, apk);
        bridge.checkUpdate();
        drain(UpdateManager.executor);
        JSONObject state = new JSONObject(bridge.updateState());
        assertEquals("available", state.getString("status"));
        assertEquals(2, state.getInt("versionCode"));
        assertTrue(bridge.takeUpdateOffer());
        assertFalse(bridge.takeUpdateOffer());
        bridge.deferUpdate();
        UpdateManager.notifiedVersion = 0;
        assertFalse(bridge.takeUpdateOffer());

        bridge.openUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, opened).setup().get();
        assertTrue(screen.statusText.getText().toString().startsWith("发现新版 v1.0.1"));

        // The device's package parser and signer are the host's: the test gives them.
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        Signature[] signer = { new Signature("0a0b0c") };
        packages.getInternalMutablePackageInfo(screen.getPackageName()).signatures = signer;
        PackageInfo announced = new PackageInfo();
        announced.packageName = screen.getPackageName();
        announced.versionCode = 2;
        announced.signatures = signer;
        packages.setPackageArchiveInfo(new File(screen.getCacheDir(), "receiver-update.part").getAbsolutePath(), announced);
        packages.setCanRequestPackageInstalls(true);

        // A file that differs from what version.json announced is refused.
        byte[] tampered = apk.clone();
        tampered[0] = 9;
        relay.setRelease("1.0.1", 2, tampered);
        screen.actionButton.performClick();
        awaitDownload(screen, "文件校验失败，请重新下载");
        assertFalse(screen.updateAvailable);
        assertNull(shadowOf(screen).getNextStartedActivity());

        relay.setRelease("1.0.1", 2, apk);
        screen.actionButton.performClick();
        awaitDownload(screen, "下载和校验完成，点击安装新版。");
        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        Uri uri = Uri.parse("content://com.vallerio.receiver.updates/receiver.apk");
        assertEquals(uri, installer.getData());
        try (InputStream served = screen.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(apk, served.readAllBytes());
        }
    }
}
