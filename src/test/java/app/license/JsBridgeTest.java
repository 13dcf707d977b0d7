package app.license;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    @After
    public void unlicense() {
        LicenseManager.token = "";
        LicenseManager.verified = false;
    }

    @Test
    public void saveLinkChecksTheZoneAndSwitchesTheConfig() {
        Context context = RuntimeEnvironment.getApplication();
        JsBridge bridge = new JsBridge(context, false, new WebView(context));
        assertEquals("请输入激活码后使用", bridge.saveLink("{\"zone\":\"yueya-2\"}"));
        LicenseManager.token = "test-token-0123456789";
        LicenseManager.verified = true;
        LicenseManager.verifyTimeBase = SystemClock.elapsedRealtime();
        assertEquals("请选择有效区服", bridge.saveLink("{\"zone\":\"nowhere\"}"));
        assertEquals("", bridge.saveLink("{\"zone\":\"yueya-2\"}"));
        assertEquals("yueya-2", DeviceInfo.buildConfig(context).optString("zone"));
    }
}
