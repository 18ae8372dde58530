/*
 * Robolectric tests for the Dzsc home screen. They cover filling a slot with a CDK account and
 * opening it, the overlay switch that starts and stops DzscOverlayService, and the bundle cache
 * and adapter of DzscBundleAdapter. The dialog helpers fill and confirm come from HomeScreenTest,
 * so both classes drive the account dialog the same way.
 */
package cn.zalmedor.workspace;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static cn.zalmedor.workspace.HomeScreenTest.confirm;
import static cn.zalmedor.workspace.HomeScreenTest.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DzscHomeTest {
    @Test public void addsACdkAccountAndOpensItInTheWorkbench() {
        DzscHomeActivity home = Robolectric.buildActivity(DzscHomeActivity.class).setup().get();
        LinearLayout list = home.findViewById(R.id.list);
        // Six rows exist before any account is added, so row 2 can be filled while rows 0 and 1
        // stay empty.
        assertEquals(6, list.getChildCount());
        list.getChildAt(2).findViewById(R.id.action).performClick();
        // A name with no CDK must be refused with the invalid-CDK toast and leave slot 2 unsaved.
        fill(R.id.input_name, "Gamma");
        confirm();
        assertEquals(home.getString(R.string.cdk_account_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(new AccountStore(home).get(2));

        list.getChildAt(2).findViewById(R.id.action).performClick();
        fill(R.id.input_name, "Gamma");
        fill(R.id.input_cdk, "dzsc-0001-aaaa");
        confirm();
        // The CDK was typed in lower case and is expected back upper-cased.
        assertEquals("DZSC-0001-AAAA", new AccountStore(home).get(2).cdk);
        assertEquals("Gamma", ((TextView) list.getChildAt(2).findViewById(R.id.name)).getText().toString());

        // Tapping the action of a filled row opens the workbench instead of the dialog, with the
        // slot passed as open_slot.
        list.getChildAt(2).findViewById(R.id.action).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DzscWorkbenchActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("open_slot", -1));
    }

    @Test public void theOverlaySwitchStartsAndStopsTheBall() {
        DzscHomeActivity home = Robolectric.buildActivity(DzscHomeActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        ((Switch) home.findViewById(R.id.switch_overlay)).setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DzscOverlayService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request made by the switch, so the service is built
        // and created by hand to run its onCreate.
        ServiceController<DzscOverlayService> ball = Robolectric.buildService(DzscOverlayService.class, started).create();
        assertTrue(DzscOverlayService.isRunning());
        // OverlayService keeps its own static flag, which stays false while the Dzsc ball runs.
        assertFalse(OverlayService.isRunning());
        ((Switch) home.findViewById(R.id.switch_overlay)).setChecked(false);
        assertEquals(DzscOverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop is only recorded too, so destroy is called by hand to reach the teardown that
        // clears the flag.
        ball.destroy();
        assertFalse(DzscOverlayService.isRunning());
    }

    @Test public void bundlesAreCachedAndCarryTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(DzscBundleAdapter.isBundlePath("/cq3/js/main.1a2b.js"));
        // A path climbing out with .. is refused even though it ends in .js, and so is a page that
        // is not a .js file.
        assertFalse(DzscBundleAdapter.isBundlePath("/cq3/../etc/x.js"));
        assertFalse(DzscBundleAdapter.isBundlePath("/cq3/index.html"));
        assertNull(DzscBundleAdapter.readCache(app, "/cq3/js/main.js"));
        DzscBundleAdapter.writeCache(app, "/cq3/js/main.js", "game()".getBytes(StandardCharsets.UTF_8));
        byte[] cached = DzscBundleAdapter.readCache(app, "/cq3/js/main.js");
        // The adapted text keeps the cached code first and appends the engine after a semicolon.
        String adapted = DzscBundleAdapter.adapt("/cq3/js/main.js", cached, "engine()");
        assertTrue(adapted, adapted.startsWith("game()") && adapted.contains(";engine()"));
    }
}
