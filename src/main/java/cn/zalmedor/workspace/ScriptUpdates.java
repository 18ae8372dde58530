/*
 * Runs one script update check at a time in the background and publishes its progress and outcome
 * as a shared Bundle. authority returns a copy of that Bundle for any action and starts a worker
 * only on "script_begin" when none is running. The worker, update, tries each service node through
 * ScriptUpdateEngine.prepare and writes ready, hash and build under the class lock. begin polls
 * that state for the UI every 250 ms while it reports busy. admit and admitted accept a stored
 * global script only while its hash and check sequence still match the authority's state.
 */
package cn.zalmedor.workspace;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Runs script update checks in the background and exposes their state. */
final class ScriptUpdates {
    static final String TOKEN = "script_ready_hash";

    /**
     * Raised on every accepted "script_begin", even one rejected for an empty CDK, so an Admission
     * taken under an earlier check stops matching.
     */
    private static long sequence;
    /**
     * Set by authority when a worker starts and cleared only in update's final locked block, so a
     * second "script_begin" during a check just returns the current state.
     */
    private static boolean running;
    /**
     * Mutated only while holding the class lock; callers receive copies, never this instance.
     */
    private static Bundle state = initial();

    /**
     * Holds only the prompt message, so "busy" and "ready" read as false and "hash" is absent.
     */
    private static Bundle initial() {
        Bundle b = new Bundle();
        b.putString("message", "请先完成脚本更新检查");
        return b;
    }

    /**
     * Synchronized with progress and update's final block, so a caller never sees a half-written
     * state. Each new check first resets state, dropping the previous hash and ready flag.
     */
    static synchronized Bundle authority(Context context, String action, Bundle args) {
        if ("script_begin".equals(action) && !running) {
            // Null args count as an empty CDK; surrounding whitespace is ignored.
            String cdk = args == null ? "" : args.getString("cdk", "").trim();
            state = initial();
            state.putLong("sequence", ++sequence);
            if (cdk.isEmpty()) {
                state.putString("message", "请先添加有效 CDK，再检查脚本更新");
            } else {
                running = true;
                state.putBoolean("busy", true);
                state.putString("message", "正在检查脚本更新…");
                // -1 marks progress as indeterminate, the same convention post uses when the
                // response length is unknown.
                state.putInt("progress", -1);
                // The worker keeps the application context rather than the caller's context.
                Context app = context.getApplicationContext();
                ScriptIo.execute(() -> update(app, cdk));
            }
        }
        // A copy, so callers cannot change the shared state outside the lock.
        return new Bundle(state);
    }

    /**
     * Called on the worker thread by the engine and the download loop; locking keeps these writes
     * ordered with authority's reads.
     */
    private static synchronized void progress(String text, int value) {
        state.putString("message", text);
        state.putInt("progress", value);
    }

    private static void update(Context context, String cdk) {
        ScriptStore store = new ScriptStore(context);
        SharedPreferences decisions = context.getSharedPreferences("script_integrity", Context.MODE_PRIVATE);
        // Adapts ScriptStore and the "script_integrity" preferences to the engine: read yields the
        // active global code or an empty string, and retained/remember keep one remote/local pair.
        ScriptUpdateEngine.Storage disk = new ScriptUpdateEngine.Storage() {
            @Override public String read() {
                ScriptStore.ScriptData d = store.global();
                return d.active() ? d.code : "";
            }

            @Override public boolean save(String code) { return store.saveGlobal(code, true); }

            // True only when both values equal the pair last stored by remember.
            @Override public boolean retained(String paired, String current) {
                return paired.equals(decisions.getString("remote", ""))
                        && current.equals(decisions.getString("local", ""));
            }

            @Override public void remember(String paired, String current) {
                // commit writes synchronously, so the pair is persisted before the engine
                // continues.
                decisions.edit().putString("remote", paired).putString("local", current).commit();
            }
        };

        ScriptUpdateEngine.Result result = null;
        String error = "更新未完成，请检查网络后点击重试";
        // Nodes are tried in ServiceNodes order; success or a Refused stops the loop, while any
        // other exception marks the node failed and moves on. If every node fails, result stays
        // null and the default network message is shown.
        for (String base : ServiceNodes.ordered()) {
            try {
                result = ScriptUpdateEngine.prepare(cdk, (p, b, l) -> post(base, p, b, l), disk,
                        ScriptUpdates::progress);
                break;
            } catch (ScriptUpdateEngine.Refused r) {
                error = r.getMessage();
                break;
            } catch (Exception e) {
                ServiceNodes.failed(base);
                Log.w("ScriptUpdate", "preparation failed: " + e.getClass().getSimpleName());
            }
        }
        synchronized (ScriptUpdates.class) {
            // Clearing running here lets the next "script_begin" start a new check.
            running = false;
            state.putBoolean("busy", false);
            state.putBoolean("ready", result != null);
            if (result == null) {
                state.putString("message", error);
                // Removing the hash stops a failed check from satisfying admission or current.
                state.remove("hash");
            } else {
                state.putString("hash", result.hash);
                state.putString("build", result.build);
                state.putInt("progress", 100);
                state.putString("message", "脚本已就绪：" + result.build);
                Log.i("ScriptUpdate", "ready build=" + result.build + " changed=" + result.changed);
            }
        }
        // Broadcast only when the engine reports changed content, after the lock is released, and
        // limited to this package.
        if (result != null && result.changed) {
            context.sendBroadcast(new Intent("cn.zalmedor.workspace.SCRIPT_UPDATED")
                    .setPackage(context.getPackageName()));
        }
    }

    /**
     * Sends one JSON POST and returns the body, at most limit bytes. 4xx other than 408 and 429
     * becomes Refused; any other non-200, including 3xx since redirects are not followed, becomes
     * an IOException so the caller tries the next node.
     */
    private static byte[] post(String base, String path, JSONObject body, int limit) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Cache-Control", "no-store, no-cache");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            Log.i("ScriptUpdate", "response path=" + path + " status=" + status);
            if (status >= 400 && status < 500 && status != 408 && status != 429) {
                throw new ScriptUpdateEngine.Refused(status);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("脚本服务暂不可用");
            }
            // A response without "no-store" in Cache-Control is treated as a node failure.
            String cache = c.getHeaderField("Cache-Control");
            if (cache == null || !cache.toLowerCase(Locale.ROOT).contains("no-store")) {
                throw new IOException("脚本接口缓存策略无效");
            }
            // A 90-second cap on the whole body on top of the 20-second per-read timeout, checked
            // only after each read returns.
            long deadline = SystemClock.elapsedRealtime() + 90000L;
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int r; (r = in.read(buffer)) != -1; ) {
                    // Checked before writing: with limit 100000 and 98000 bytes held, a further
                    // 8192-byte read throws.
                    if (output.size() + r > limit || SystemClock.elapsedRealtime() > deadline) {
                        throw new IOException("脚本响应超限或超时");
                    }
                    output.write(buffer, 0, r);
                    // Only the script download reports progress. With Content-Length 204800 and
                    // 51200 bytes read, 100*51200/204800 gives 25%; without a length the KB count
                    // is shown with progress -1.
                    if (path.equals("/api/script.php")) {
                        int total = c.getContentLength();
                        String text = total <= 0
                                ? "正在下载脚本 " + output.size() / 1024 + " KB"
                                : "正在下载脚本 " + Math.min(100, 100L * output.size() / total) + "%";
                        progress(text, total <= 0 ? -1 : (int) Math.min(100, 100L * output.size() / total));
                    }
                }
                return output.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Cancellation flag shared between the caller and main- or IO-thread tasks, hence volatile.
     */
    static final class Watch {
        private volatile boolean cancelled;

        void cancel() { cancelled = true; }
    }

    interface Listener { void state(Bundle value); }

    /**
     * Sends "script_begin" on the calling thread, then delivers each state to listener on the main
     * thread, polling "script_status" every 250 ms while busy. A failed request falls back to
     * initial(), which is not busy, so polling ends.
     */
    static Watch begin(Context context, String cdk, Listener listener) {
        Watch watch = new Watch();
        Handler main = new Handler(Looper.getMainLooper());
        Bundle args = new Bundle();
        args.putString("cdk", cdk);
        Bundle first;
        try { first = WorkbenchSessions.request(context, "script_begin", args); }
        catch (Exception ignored) { first = initial(); }
        Bundle start = first;
        main.post(new Runnable() {
            // Kept as a field so the delayed lambda can replace it before calling run again.
            Bundle current = start;
            @Override public void run() {
                if (watch.cancelled) return;
                // The listener gets a copy so it cannot alter the Bundle held for the next
                // comparison.
                listener.state(new Bundle(current));
                if (!watch.cancelled && current.getBoolean("busy")) {
                    main.postDelayed(() -> {
                        try { current = WorkbenchSessions.request(context, "script_status", null); }
                        catch (Exception ignored) { current = initial(); }
                        run();
                    }, 250L);
                }
            }
        });
        return watch;
    }

    /**
     * Valid only while the authority is ready, not busy, and still on the same sequence and hash;
     * a null admission or any request failure gives false.
     */
    static boolean current(Context context, Admission admission) {
        if (admission == null) return false;
        try {
            Bundle s = WorkbenchSessions.request(context, "script_status", null);
            return s.getBoolean("ready") && !s.getBoolean("busy")
                    && admission.sequence == s.getLong("sequence")
                    && admission.token.equals(s.getString("hash"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Snapshot of the global and account scripts plus the hash and check sequence under which they
     * were verified.
     */
    static final class Admission {
        final ScriptStore.ScriptData global;
        final ScriptStore.ScriptData own;
        final String token;
        final long sequence;

        Admission(ScriptStore.ScriptData global, ScriptStore.ScriptData own,
                String token, long sequence) {
            this.global = global;
            this.own = own;
            this.token = token;
            this.sequence = sequence;
        }
    }

    /**
     * Builds the admission on ScriptIo and revalidates it with current in the callback, so done
     * receives null if a new check started meanwhile. Once the watch is cancelled, done is not
     * called from the callback.
     */
    static Watch admit(Context context, String requested, String accountId, Consumer<Admission> done) {
        Watch watch = new Watch();
        Context app = context.getApplicationContext();
        ScriptIo.read(() -> {
            if (watch.cancelled) return null;
            return admission(app, requested, accountId);
        }, value -> {
            if (!watch.cancelled) done.accept(current(app, value) ? value : null);
        });
        return watch;
    }

    /**
     * Throws on the main thread, outside the try, so that error reaches the caller. Otherwise
     * checks in order: the authority is ready, not busy and on the requested hash; the stored
     * global script is active and hashes to it; then loads the account script and rechecks
     * current. Any exception yields null.
     */
    private static Admission admission(Context context, String requested, String accountId) {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Script admission must run off the UI thread");
        if (requested == null || requested.isEmpty()) return null;
        try {
            Bundle s = WorkbenchSessions.request(context, "script_status", null);
            if (!s.getBoolean("ready") || s.getBoolean("busy")
                    || !requested.equals(s.getString("hash"))) return null;
            ScriptStore.ScriptData global = new ScriptStore(context).global();
            if (!global.active()
                    || !requested.equals(ScriptUpdateEngine.hash(global.code.getBytes(StandardCharsets.UTF_8)))) {
                return null;
            }
            ScriptStore.ScriptData own = new ScriptStore(context).account(accountId);
            Admission result = new Admission(global, own, requested, s.getLong("sequence"));
            return current(context, result) ? result : null;
        } catch (Exception ignored) { return null; }
    }

    /** Requires the stored bytes to match the hash verified by the background authority. */
    static ScriptStore.ScriptData admitted(Context context, String hash) {
        // Uses an empty account id and returns only the global part; the main-thread rule of
        // admission applies here too.
        Admission result = admission(context, hash, "");
        return result == null ? null : result.global;
    }

    /**
     * The trimmed CDK of the first non-null CDK account in load order, or an empty string when
     * there is none.
     */
    static String firstCdk(Context context) {
        for (Account account : new AccountStore(context).load())
            if (account != null && account.isCdk()) return account.cdk.trim();
        return "";
    }

}
