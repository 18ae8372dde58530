/*
 * Robolectric tests for ScriptStore, LocalScriptCipher and ScriptUpdateEngine. Scripts must come
 * back from disk with their flags, and an empty script must never be active. Sealed data must open
 * only under its own file name and only when unchanged, and an update must leave the stored script
 * alone when storage reports it retained for the announced hash.
 */
package cn.zalmedor.workspace;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import standin.AndroidKeyStoreStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ScriptStorageTest {
    @Before public void keyStore() { AndroidKeyStoreStandIn.install(); }

    @Test public void savesScriptsEncryptedAndReadsThemBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new ScriptStore(context).saveGlobal("console.log('global')", true));
        assertTrue(new ScriptStore(context).saveAccount("a1", "run()", false));
        // A new ScriptStore over the same context proves the code and flags come from the files
        // and preferences, not from the instance that saved them.
        ScriptStore reopened = new ScriptStore(context);
        assertEquals("console.log('global')", reopened.global().code);
        assertTrue(reopened.global().enabled);
        assertFalse(reopened.account("a1").enabled);
        // Each temporary file was renamed into place, so only the script files remain, and each
        // must be in the cipher's encrypted form.
        for (File file : new File(context.getFilesDir(), "scripts").listFiles())
            assertTrue(file.getName(), LocalScriptCipher.encrypted(Files.readAllBytes(file.toPath())));
    }

    @Test public void anEmptyScriptIsNeverActive() {
        ScriptStore store = new ScriptStore(RuntimeEnvironment.getApplication());
        // Whitespace-only code trims to empty, so write stores the flag as false and read would
        // force it false as well; active fails either way.
        store.saveGlobal("   ", true);
        assertFalse(store.global().active());
    }

    @Test public void cipherBindsChunksToTheirFileAndOrder() throws Exception {
        byte[] plain = new byte[40000];
        Arrays.fill(plain, (byte) 'x');
        byte[] sealed = LocalScriptCipher.encrypt(plain, "global.js");
        assertArrayEquals(plain, LocalScriptCipher.decrypt(sealed, "global.js"));
        // Sealed data must open only under the file name it was sealed with.
        expectRefusal(sealed, "other.js");
        byte[] tampered = sealed.clone();
        tampered[tampered.length - 1] ^= 1;
        expectRefusal(tampered, "global.js");
        // A flipped last byte and one appended byte must both be refused, while an empty input
        // must still round-trip.
        expectRefusal(Arrays.copyOf(sealed, sealed.length + 1), "global.js");
        assertArrayEquals(new byte[0], LocalScriptCipher.decrypt(LocalScriptCipher.encrypt(new byte[0], "e.js"), "e.js"));
    }

    /**
     * Only GeneralSecurityException counts as a refusal; any other exception escapes and fails the
     * test.
     */
    private static void expectRefusal(byte[] sealed, String file) throws Exception {
        try {
            LocalScriptCipher.decrypt(sealed, file);
            fail("accepted " + file);
        } catch (GeneralSecurityException expected) {
            // refused as it should be
        }
    }

    @Test public void anUpdateKeepsTheStoredScriptWhenTheServerAnnouncesItsPair() throws Exception {
        String local = ScriptUpdateEngine.hash("kept".getBytes(StandardCharsets.UTF_8));
        ScriptUpdateEngine.Storage storage = new ScriptUpdateEngine.Storage() {
            public String read() { return "kept"; }
            public boolean save(String code) { throw new AssertionError("saved"); }
            // Answers true for the pair (remote, hash of "kept"), so prepare returns before
            // decoding the empty script field; save and remember throw to prove they are never
            // reached.
            public boolean retained(String paired, String current) { return paired.equals("remote") && current.equals(local); }
            public void remember(String paired, String current) { throw new AssertionError("remembered"); }
        };
        ScriptUpdateEngine.Result result = ScriptUpdateEngine.prepare("CDK-0001", (path, body, limit) -> {
            // The request must carry the hash of the stored script, "kept".
            assertEquals(local, body.getString("hash"));
            return "{\"build\":\"7\",\"hash\":\"remote\",\"script\":\"\"}".getBytes(StandardCharsets.UTF_8);
        }, storage, (text, value) -> {});
        assertFalse(result.changed);
        // Nothing was saved, so the result reports the local hash and the server's build 7, with
        // changed false.
        assertEquals(local, result.hash);
        assertEquals("7", result.build);
    }
}
