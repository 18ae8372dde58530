/*
 * Robolectric tests for the global script editor opened from MainActivity, driven by Start.Session
 * steps. They cover importing a picked file and pasting from the clipboard, and each result is
 * checked by what ScriptStore reads back afterwards.
 */
package cn.zalmedor.workspace;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScriptEditorTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    private final Start.Session session = new Start.Session();

    @Test public void importsAPickedFileAndRefusesAMissingOrTooLargeOne() throws Exception {
        File script = folder.newFile("small.js"), large = folder.newFile("large.js");
        Files.writeString(script.toPath(), "\uFEFFconsole.log(1);");
        // One byte over 2 MiB, so the import must be refused with the same toast a missing file
        // gets.
        Files.write(large.toPath(), new byte[2 * 1024 * 1024 + 1]);
        session.open(MainActivity.class);
        session.follow(List.of("tap row_global_script", "tap 导入", "pick " + large));
        assertEquals("读取文件失败或文件超过 2 MB", ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toasts makes the next check prove that the missing file raised its
        // own toast, not the earlier one.
        ShadowToast.reset();
        session.follow(List.of("tap 导入", "pick " + folder.getRoot() + "/none.js"));
        assertEquals("读取文件失败或文件超过 2 MB", ShadowToast.getTextOfLatestToast());
        session.follow(List.of("tap 导入", "pick " + script, "button positive"));
        // The leading byte-order mark is dropped, leaving 15 characters, which sizeText shows as
        // 15 字符 because 15 is below 1024.
        assertEquals("console.log(1);", new ScriptStore(session.top()).global().code);
        assertEquals("已启用 " + ScriptStore.sizeText(15), ((TextView) session.top().findViewById(R.id.global_script_status)).getText().toString());
    }

    @Test public void pastesWhatWasCopiedAndRefusesAnEmptyClipboard() throws Exception {
        session.open(MainActivity.class);
        session.follow(List.of("tap row_global_script", "tap 粘贴"));
        // Pasting with nothing copied must only toast; the copy step then fills the clipboard for
        // the second paste.
        assertEquals("剪贴板是空的", ShadowToast.getTextOfLatestToast());
        session.follow(List.of("copy alert(1)", "tap 粘贴", "button positive"));
        assertEquals("alert(1)", new ScriptStore(session.top()).global().code);
    }
}
