/*
 * Checks the WorkbenchSessions request protocol. Each call names an action and passes a Bundle of
 * arguments, and the answer comes back as a Bundle. The tests cover slot leases held by a Binder
 * owner, the keep-alive setting, and per-identity assist settings and daily budgets.
 */
package cn.zalmedor.workspace;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkbenchSessionsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Packs slot, key and owner into the Bundle that claim and release expect, and returns the
     * service's answer.
     */
    private Bundle lease(String action, int slot, String key, Binder owner) {
        Bundle args = new Bundle();
        args.putInt("slot", slot);
        args.putString("key", key);
        args.putBinder("owner", owner);
        return WorkbenchSessions.request(context, action, args);
    }

    @Test public void anAccountRunsInOneSlotAtATime() {
        Binder first = new Binder(), second = new Binder();
        // Both slots claim the same key, so they compete for one account.
        String key = WorkbenchSessions.key(" CDK-1 ", "https://ignored");
        assertTrue(lease("claim", 0, key, first).getBoolean("claimed"));
        // While slot 0 holds the key, slot 1's claim is refused.
        assertFalse(lease("claim", 1, key, second).getBoolean("claimed"));
        assertTrue(WorkbenchSessions.active(context, 0));
        // A release from a Binder that does not own the lease leaves slot 0 active. Only the
        // owner's release frees it.
        lease("release", 0, key, second);
        assertTrue(WorkbenchSessions.active(context, 0));
        lease("release", 0, key, first);
        assertFalse(WorkbenchSessions.active(context, 0));
        // Once freed, the key can be claimed by the other slot.
        assertTrue(lease("claim", 1, key, second).getBoolean("claimed"));
    }

    @Test public void keepAliveIsOnUntilSwitchedOff() {
        // Null arguments make "settings" a plain read, and keep_alive reads true before anything
        // is written.
        assertTrue(WorkbenchSessions.request(context, "settings", null).getBoolean("keep_alive"));
        Bundle off = new Bundle();
        off.putBoolean("keep_alive", false);
        WorkbenchSessions.request(context, "settings", off);
        // The default passed here is true, so the assertion only holds if the stored false comes
        // back.
        assertFalse(WorkbenchSessions.request(context, "settings", null).getBoolean("keep_alive", true));
    }

    @Test public void assistSettingsAndBudgetsAreKeptPerIdentity() throws Exception {
        Bundle task = new Bundle();
        task.putString("identity", "s1:r1");
        task.putString("task", "mail");
        task.putBoolean("enabled", true);
        task.putString("growthConfig", "{\"recipes\":[\"a\"]}");
        // A Bundle with a task name and enabled flag is a write, answered with saved.
        assertTrue(WorkbenchSessions.request(context, "dzsc_assist", task).getBoolean("saved"));
        Bundle read = new Bundle();
        read.putString("identity", "s1:r1");
        // A Bundle with only an identity is a read, keyed by task name plus growthConfig as JSON
        // text.
        Bundle saved = WorkbenchSessions.request(context, "dzsc_assist", read);
        assertTrue(saved.getBoolean("mail"));
        assertEquals("a", new JSONObject(saved.getString("growthConfig")).getJSONArray("recipes").get(0));
        read.putString("identity", "s2:r2");
        // Another identity sees none of s1:r1's settings.
        assertFalse(WorkbenchSessions.request(context, "dzsc_assist", read).containsKey("mail"));

        // Two uses on day 5 return counts that sum to 3, such as 1 then 2, so 1 + 2 - 1 = 2.
        assertEquals(2, use(5).getJSONObject("used").getInt("boss") + use(5).getJSONObject("used").getInt("boss") - 1);
        // Day 6 starts a fresh count at 1.
        assertEquals(1, use(6).getJSONObject("used").getInt("boss"));
    }

    /**
     * Records one use of the boss budget for s1:r1 on the given day, and parses the returned
     * budget JSON.
     */
    private JSONObject use(long day) throws Exception {
        Bundle args = new Bundle();
        args.putString("identity", "s1:r1");
        args.putString("op", "use");
        args.putString("key", "boss");
        args.putLong("day", day);
        return new JSONObject(WorkbenchSessions.request(context, "dzsc_budget", args).getString("budget"));
    }
}
