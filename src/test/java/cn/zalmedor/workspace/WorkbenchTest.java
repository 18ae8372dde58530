package cn.zalmedor.workspace;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.HostSurfaceView.class)
public class WorkbenchTest {
    private final Start.Session session = new Start.Session();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Closing destroys every activity, so bound services unbind and release their slots before the
     * next test.
     */
    @After public void close() {
        session.close();
    }

    @Test public void cellsReachTheirRenderServicesAndCloseReleasesTheLease() throws Exception {
        session.open(MainActivity.class);
        session.follow(List.of("tap btn_add", "type input_name Alpha", "type input_url https://game.example/a", "button positive",
                "tap btn_workbench", "tap ☰", "tap ＋窗口", "tap 打开 / 添加账号", "wait 2"));
        assertNotNull(session.find("脚本更新未完成，请点击重启重试"));
        // Confirming the second cell's dialog with no CDK shows a format toast and stores no
        // account at index 1.
        session.follow(List.of("tap 打开 / 添加账号 #2", "button positive"));
        assertEquals("CDK 格式不正确", ShadowToast.getTextOfLatestToast());
        assertNull(new AccountStore(context).get(1));
        // The CDK is typed in lower case and stored upper case.
        session.follow(List.of("tap 打开 / 添加账号 #2", "type \"输入 CDK\" abcd-1234-efgh", "button positive"));
        assertEquals("ABCD-1234-EFGH", new AccountStore(context).get(1).cdk);
        assertTrue(WorkbenchSessions.active(context, 1));
        // Closing the second cell releases slot 1's lease and shows the closed state.
        session.follow(List.of("tap 关闭 #2"));
        assertFalse(WorkbenchSessions.active(context, 1));
        assertNotNull(session.find("已关闭"));
        session.follow(List.of("tap 打开 / 添加账号 #2", "wait 2"));
        assertNotNull(session.find("脚本更新未完成，请点击重启重试 #2"));
        session.follow(List.of("back"));
        assertNotNull(session.find("账号 2"));
    }

    @Test public void theDzscWorkbenchLogsTheCdkInAndShowsTheRefusal() throws Exception {
        session.open(MainActivity.class);
        session.follow(List.of("launch DzscHomeActivity", "tap 添加", "type input_cdk ABCD-1234-EFGH", "button positive",
                "tap 添加", "type input_cdk WXYZ-5678-EFGH", "button positive", "tap 打开 #2", "wait 2"));
        assertNotNull(session.find("CDK 无效或已过期"));
        assertTrue(WorkbenchSessions.active(context, 1));
        session.follow(List.of("tap 关闭"));
        assertFalse(WorkbenchSessions.active(context, 1));
    }
}
