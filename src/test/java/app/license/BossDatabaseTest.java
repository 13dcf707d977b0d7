package app.license;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BossDatabaseTest {
    @Test
    public void repeatedEventIsAppliedOnceAndCursorKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BossDatabase db = BossDatabase.get(context);
        JSONObject event = new JSONObject().put("id", "e1").put("time", 1000L).put("map", "盟重").put("boss", "赤月")
                .put("player", "甲").put("items", new JSONArray().put("屠龙")).put("position", "12,34");
        db.applyEvents(new JSONObject().put("events", new JSONArray().put(event)).put("cursor", "c1"));
        db.applyEvents(new JSONObject().put("events", new JSONArray().put(event.put("time", 2000L))).put("cursor", "c2").put("keepCursor", true));
        JSONArray bosses = new JSONObject(db.snapshot()).getJSONArray("bosses");
        assertEquals(1, bosses.length());
        assertEquals(1000L, bosses.getJSONObject(0).getLong("kill"));
        assertEquals("c1", db.getSetting("cursor", ""));
        assertEquals("12,34", db.findLastPosition("甲"));
        assertEquals(1, new JSONObject(db.dropPage(0, "")).getJSONArray("drops").length());
    }
}
