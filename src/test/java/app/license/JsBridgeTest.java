package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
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

    private static JsBridge licensedBridge() {
        Context context = RuntimeEnvironment.getApplication();
        LicenseManager.token = "test-token-0123456789";
        LicenseManager.verified = true;
        LicenseManager.verifyTimeBase = SystemClock.elapsedRealtime();
        return new JsBridge(context, false, new WebView(context));
    }

    private static JSONObject boss(JsBridge bridge, String key) throws Exception {
        JSONArray bosses = new JSONObject(bridge.snapshot()).getJSONArray("bosses");
        for (int i = 0; i < bosses.length(); i++) if (bosses.getJSONObject(i).getString("k").equals(key)) return bosses.getJSONObject(i);
        return null;
    }

    @Test
    public void timerCallsChangeTheStoredBosses() throws Exception {
        JsBridge bridge = licensedBridge();
        bridge.add("祖玛", "计时图", 40);
        String key = "计时图|祖玛";
        bridge.interval(key, 60, 1000L);
        assertEquals(1000L + 60 * 60000, boss(bridge, key).getLong("due"));
        bridge.schedule(key, 50000, 0, 0);
        assertEquals(60, boss(bridge, key).getInt("minutes"));
        bridge.followBoss(key, true);
        assertTrue(boss(bridge, key).getBoolean("followed"));
        bridge.deleteBoss(key, true);
        assertEquals(null, boss(bridge, key));
        bridge.undoDelete();
        assertEquals(40, boss(bridge, key).getInt("level"));
        bridge.recordFakeKill(key);
        assertEquals(0L, boss(bridge, key).getLong("kill"));
        assertEquals("", bridge.saveFakeRule("{\"map\":\"计时图\",\"boss\":\"假\",\"minutes\":30}"));
        bridge.recordFakeKill("fake:计时图|假");
        JSONObject fake = boss(bridge, "fake:计时图|假");
        assertEquals("手动记击杀", fake.getString("player"));
        bridge.clearRound("fake:计时图|假");
        assertEquals(0L, boss(bridge, "fake:计时图|假").getLong("kill"));
    }

    @Test
    public void rulesAreSavedOrAnswerWithTheMessage() throws Exception {
        JsBridge bridge = licensedBridge();
        assertEquals("请填写地图和BOSS名称", bridge.saveRule("{\"map\":\"规则图\",\"minutes\":30}"));
        assertEquals("刷新时间需在1到43200分钟之间", bridge.saveRule("{\"map\":\"规则图\",\"boss\":\"甲\"}"));
        assertEquals("请填写触发物品", bridge.saveRule("{\"map\":\"规则图\",\"boss\":\"甲\",\"minutes\":30,\"trigger\":\"item\"}"));
        assertEquals("输入格式错误", bridge.saveRule("not json"));
        assertEquals("", bridge.saveRule("{\"map\":\"规则图\",\"boss\":\"甲\",\"minutes\":30}"));
        assertEquals("", bridge.saveRule("{\"map\":\"规则图\",\"boss\":\"乙\",\"minutes\":45}"));
        assertEquals("该BOSS规则已存在", bridge.saveRule("{\"old\":\"规则图|乙\",\"map\":\"规则图\",\"boss\":\"甲\",\"minutes\":45}"));
        assertEquals("", bridge.saveRule("{\"old\":\"规则图|乙\",\"map\":\"规则图\",\"boss\":\"丙\",\"minutes\":45}"));
        assertEquals(null, boss(bridge, "规则图|乙"));
        assertEquals(45, boss(bridge, "规则图|丙").getInt("minutes"));
        assertEquals("", bridge.saveFakeRule("{\"map\":\"规则图\",\"boss\":\"丁\",\"minutes\":45,\"manual\":5000}"));
        assertEquals(5000L, boss(bridge, "fake:规则图|丁").getLong("due"));
    }

    @Test
    public void itemsAreSavedTogetherOrNotAtAll() throws Exception {
        JsBridge bridge = licensedBridge();
        assertEquals("", bridge.saveItems("[{\"name\":\"裁决\",\"hidden\":false,\"priority\":true}]"));
        assertEquals("保存物品设置失败", bridge.saveItems("[{\"name\":\"骨玉\",\"hidden\":true,\"priority\":false},{\"name\":\" \",\"hidden\":true,\"priority\":false}]"));
        String catalog = bridge.itemCatalog();
        assertTrue(catalog.contains("{\"name\":\"裁决\",\"hidden\":false,\"priority\":true}"));
        assertFalse(catalog.contains("骨玉"));
    }

    @Test
    public void settingsKeepOnlyTheirKeysAndRanges() throws Exception {
        JsBridge bridge = licensedBridge();
        bridge.settings("font", "large");
        bridge.settings("other", "x");
        bridge.settings("miniOpacity", "5");
        bridge.setTheme("day");
        bridge.setTheme("red");
        JSONObject state = new JSONObject(bridge.snapshot());
        assertEquals("large", state.getJSONObject("settings").getString("font"));
        assertFalse(state.getJSONObject("settings").has("other"));
        assertEquals(20, state.getInt("miniOpacity"));
        assertEquals("day", bridge.theme());
    }

    @Test
    public void unlicensedCallsChangeNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JsBridge bridge = new JsBridge(context, false, new WebView(context));
        bridge.add("祖玛", "未授权图", 40);
        bridge.settings("font", "huge");
        assertEquals("请输入激活码后使用", bridge.saveRule("{\"map\":\"未授权图\",\"boss\":\"甲\",\"minutes\":30}"));
        assertEquals("请输入激活码后使用", bridge.saveItems("[{\"name\":\"未授权\",\"hidden\":true,\"priority\":true}]"));
        assertEquals("[]", bridge.itemCatalog());
        String state = bridge.snapshot();
        assertFalse(state.contains("未授权图") || state.contains("huge"));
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
