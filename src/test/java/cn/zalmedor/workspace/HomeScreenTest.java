/*
 * Robolectric tests for MainActivity's account list. They cover adding URL and CDK accounts
 * through the dialog, renaming, deleting, clearing a slot's stored data, refusing bad input, and
 * stopping when the script server turns the CDK down. fill and confirm are static so that
 * DzscHomeTest can reuse them on whichever dialog was shown last.
 */
package cn.zalmedor.workspace;

import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AndroidKeyStoreStandIn;
import standin.ServiceNodeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Before public void standIns() throws Exception {
        AndroidKeyStoreStandIn.install();
        ServiceNodeStandIn.start();
    }

    /**
     * The dialog must already be open, because the field is searched in the most recently shown
     * dialog.
     */
    static void fill(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper after the click lets work posted by the click finish before the
        // test checks the store or the toasts.
        ShadowLooper.idleMainLooper();
    }

    private static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void addsEditsAndDeletesAccountsThatSurviveARestart() {
        MainActivity home = home();
        home.findViewById(R.id.btn_add).performClick();
        fill(R.id.input_name, "Alpha");
        fill(R.id.input_url, "https://game.example/a");
        confirm();
        home.findViewById(R.id.btn_cdk).performClick();
        fill(R.id.input_name, "Beta");
        // Spaces surround the CDK and sit inside it; the store is expected to hold it trimmed,
        // without the inner space and upper-cased: ABCD-1234EFGH.
        fill(R.id.input_cdk, " abcd-1234 efgh ");
        confirm();
        AccountStore store = new AccountStore(home);
        Account alpha = store.get(0);
        assertEquals("https://game.example/a", alpha.url);
        assertEquals("ABCD-1234EFGH", store.get(1).cdk);

        LinearLayout list = home.findViewById(R.id.list);
        list.getChildAt(0).performClick();
        fill(R.id.input_name, "Alpha 2");
        confirm();
        assertEquals("Alpha 2", store.get(0).name);
        // A rename must keep the account's id, so the same record changes rather than a new one
        // being made.
        assertEquals(alpha.id, store.get(0).id);

        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        confirm();
        assertNull(store.get(0));
        // A newly built activity reads the store again, so a single row showing Beta proves the
        // deletion was saved; this list shows only saved accounts.
        LinearLayout again = home().findViewById(R.id.list);
        assertEquals(1, again.getChildCount());
        assertEquals("Beta", ((TextView) again.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test public void clearingASlotsDataAsksFirstThenWipesItAndComesBackHome() throws Exception {
        Start.Session session = new Start.Session();
        session.open(MainActivity.class);
        CookieManager.getInstance().setCookie("https://game.example/a", "login=alpha");
        // The first run answers the clear-data question with the negative button, so the cookie
        // must survive; the second run confirms and must wipe it.
        session.follow(List.of("tap btn_add", "type input_name Alpha", "type input_url https://game.example/a", "button positive",
                "hold Alpha", "tap 清除数据", "button negative"));
        assertEquals("login=alpha", CookieManager.getInstance().getCookie("https://game.example/a"));
        session.follow(List.of("hold Alpha", "tap 清除数据", "button positive"));
        assertEquals("已清除数据", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://game.example/a"));
        // Clearing data keeps the account itself and comes back to MainActivity.
        assertTrue(session.top() instanceof MainActivity);
        assertEquals("Alpha", new AccountStore(session.top()).get(0).name);
    }

    @Test public void refusesAnEmptyNameAndABadCdk() {
        MainActivity home = home();
        home.findViewById(R.id.btn_add).performClick();
        fill(R.id.input_url, "https://game.example/a");
        confirm();
        // A URL without a name is refused, ab_1 is refused as a CDK, and neither attempt leaves
        // anything in slot 0.
        assertEquals("名称或网址无效", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.btn_cdk).performClick();
        fill(R.id.input_cdk, "ab_1");
        confirm();
        assertEquals(home.getString(R.string.cdk_account_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(new AccountStore(home).load()[0]);
    }

    @Test public void openingASlotStopsAtTheScriptServersRefusal() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.btn_cdk).performClick();
        fill(R.id.input_cdk, "ABCD-1234");
        confirm();
        ((LinearLayout) home.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.action).performClick();
        TextView status = home.findViewById(R.id.script_update_status);
        // The refusal arrives after the click returns, so the test polls up to 100 rounds,
        // sleeping 50 ms and running the main looper each time, until the status mentions 403.
        for (int i = 0; i < 100 && !status.getText().toString().contains("403"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        // ScriptUpdateEngine.Refused builds this text for status 401 or 403, and after it no
        // activity may have been started.
        assertTrue(status.getText().toString(), status.getText().toString().contains("CDK 无效或已过期"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
