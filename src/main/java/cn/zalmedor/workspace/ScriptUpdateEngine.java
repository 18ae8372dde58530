/*
 * One script update check: sends the CDK and the hash of the stored global script to
 * /api/script.php, unpacks the returned script with ScriptCipher, checks it against the announced
 * hash and saves it through Storage unless the stored script already is the one paired with that
 * remote build. The result carries the hash of the script that is stored afterwards.
 */
package cn.zalmedor.workspace;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

final class ScriptUpdateEngine {
    /** The script response is capped at 8 MiB. */
    private static final int LIMIT = 8 * 1024 * 1024;

    interface Post { byte[] post(String path, JSONObject body, int limit) throws Exception; }

    interface Storage {
        String read();
        boolean save(String code);
        boolean retained(String paired, String current);
        void remember(String paired, String current);
    }

    interface Progress { void report(String text, int value); }

    static final class Result {
        final String hash;
        final String build;
        final boolean changed;

        Result(String hash, String build, boolean changed) {
            this.hash = hash;
            this.build = build;
            this.changed = changed;
        }
    }

    /** The server turned the request down; the message is shown on the screen. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status) {
            super(status == 401 || status == 403 ? "CDK 无效或已过期，脚本服务拒绝更新（" + status + "）"
                    : "脚本服务拒绝了请求（" + status + "）");
            this.status = status;
        }
    }

    private ScriptUpdateEngine() {}

    static Result prepare(String cdk, Post post, Storage storage, Progress progress) throws Exception {
        progress.report("正在检查脚本更新", 0);
        String current = storage.read();
        String local = hash(current.getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject(new String(post.post("/api/script.php",
                new JSONObject().put("cdk", cdk).put("hash", local), LIMIT), StandardCharsets.UTF_8));
        String build = reply.getString("build");
        String remote = reply.getString("hash");
        if (storage.retained(remote, local)) return new Result(local, build, false);
        String code = ScriptCipher.decrypt(Base64.getDecoder().decode(reply.getString("script")));
        String fetched = hash(code.getBytes(StandardCharsets.UTF_8));
        if (code.isEmpty() || !fetched.equals(remote)) throw new IOException("脚本校验失败");
        progress.report("正在保存脚本", 95);
        boolean changed = !code.equals(current);
        if (changed && !storage.save(code)) throw new IOException("脚本保存失败");
        storage.remember(remote, fetched);
        return new Result(fetched, build, changed);
    }

    /** Lower-case hex SHA-256. */
    static String hash(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) text.append(String.format("%02x", b));
        return text.toString();
    }
}
