/*
 * Keeps the global script and one script per account on disk, each encrypted with
 * LocalScriptCipher under its file name, with its enabled flag in the "scripts" preferences. An
 * empty script is always stored disabled, and a script that cannot be read comes back empty and
 * disabled.
 */
package cn.zalmedor.workspace;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

final class ScriptStore {
    static final class ScriptData {
        final String code;
        final boolean enabled;

        ScriptData(String code, boolean enabled) {
            this.code = code;
            this.enabled = enabled;
        }

        /** A script runs only when it is enabled and has some code. */
        boolean active() {
            return enabled && !code.trim().isEmpty();
        }
    }

    static final class Entry {
        final String id;
        final String label;
        final String code;

        Entry(String id, String label, String code) {
            this.id = id;
            this.label = label;
            this.code = code;
        }
    }

    private final File dir;
    private final SharedPreferences prefs;

    ScriptStore(Context context) {
        dir = new File(context.getFilesDir(), "scripts");
        prefs = context.getSharedPreferences("scripts", Context.MODE_PRIVATE);
    }

    ScriptData global() {
        return read("global.js");
    }

    ScriptData account(String id) {
        return read("account_" + id + ".js");
    }

    boolean saveGlobal(String code, boolean enabled) {
        return write("global.js", code, enabled);
    }

    boolean saveAccount(String id, String code, boolean enabled) {
        return write("account_" + id + ".js", code, enabled);
    }

    /** 1023 characters read "1023 字符"; longer texts are shown in K, such as "2.0 K 字符". */
    static String sizeText(int length) {
        return length < 1024 ? length + " 字符" : String.format(Locale.ROOT, "%.1f K 字符", length / 1024f);
    }

    private ScriptData read(String name) {
        File file = new File(dir, name);
        if (!file.isFile()) return new ScriptData("", false);
        try {
            String code = new String(LocalScriptCipher.decrypt(Files.readAllBytes(file.toPath()), name),
                    StandardCharsets.UTF_8);
            return new ScriptData(code, prefs.getBoolean(name, false) && !code.trim().isEmpty());
        } catch (Exception e) {
            return new ScriptData("", false);
        }
    }

    /** Writes to a temporary file first, so a failed write leaves the old script in place. */
    private boolean write(String name, String code, boolean enabled) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            File temp = new File(dir, name + ".tmp");
            Files.write(temp.toPath(), LocalScriptCipher.encrypt(code.getBytes(StandardCharsets.UTF_8), name));
            if (!temp.renameTo(new File(dir, name))) return false;
            return prefs.edit().putBoolean(name, enabled && !code.trim().isEmpty()).commit();
        } catch (Exception e) {
            return false;
        }
    }
}
