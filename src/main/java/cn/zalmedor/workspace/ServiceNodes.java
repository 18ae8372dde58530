/*
 * Chooses the order in which the three service bases are tried. ordered probes every node in
 * parallel once the last check is over two minutes old and puts the fastest healthy one first;
 * failed rotates the preference when the preferred node fails. downloadUrls maps an APK URL on a
 * known host onto every node in that order. preferred and checkedAt are volatile, while probing is
 * serialized by the class lock.
 */
package cn.zalmedor.workspace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Probes the service nodes and returns the fastest reachable one first. */
final class ServiceNodes {
    static final String PRIMARY = node(0, "https://cs.nodes.example");
    static final String HK = node(1, "https://hk.nodes.example");
    static final String USA = node(2, "https://usa.nodes.example");

    private static final String[] BASES = {PRIMARY, HK, USA};
    private static final long TTL_MS = 120_000L;
    private static volatile String preferred = PRIMARY;
    /**
     * Starts at zero, so the first ordered call always probes.
     */
    private static volatile long checkedAt;

    /** Returns all nodes, the preferred one first. */
    static String[] ordered() {
        // Checked without the lock; probe rechecks under it, so concurrent callers trigger one
        // probe.
        if (System.currentTimeMillis() - checkedAt > TTL_MS) probe();
        String best = preferred;
        String[] result = new String[BASES.length];
        // With HK preferred the result is HK, PRIMARY, USA.
        result[0] = best;
        int n = 1;
        for (String base : BASES) if (!base.equals(best)) result[n++] = base;
        return result;
    }

    /** Moves the preference to the next node when the preferred one failed. */
    static void failed(String base) {
        // A failure of a node that is no longer preferred is ignored.
        if (!preferred.equals(base)) return;
        int index = Arrays.asList(BASES).indexOf(base);
        // Wraps around: USA at index 2 gives (2+1)%3 = 0, PRIMARY. Updating checkedAt delays the
        // next probe by the TTL so this choice holds.
        preferred = BASES[(index + 1) % BASES.length];
        checkedAt = System.currentTimeMillis();
    }

    /** Build one exact APK URL list without accepting an arbitrary remote host. */
    static String[] downloadUrls(String reported) throws Exception {
        // Accepts only https on the default port with no user info or fragment, an .apk path and a
        // host equal to one of the bases. getFile keeps path and query, so ".../x/app.apk?v=1"
        // becomes each base plus "/x/app.apk?v=1".
        URL parsed = new URL(reported);
        if (!parsed.getProtocol().equals("https") || parsed.getUserInfo() != null
                || parsed.getPort() != -1 || parsed.getRef() != null
                || !parsed.getPath().endsWith(".apk")
                || Arrays.stream(BASES).noneMatch(value -> value.equals("https://" + parsed.getHost())))
            throw new IOException("更新地址无效");
        return Arrays.stream(ordered())
                .map(base -> base + parsed.getFile()).toArray(String[]::new);
    }

    /** The setting zalmedor.nodes, three comma-separated bases, points the nodes elsewhere. */
    private static String node(int index, String fallback) {
        String setting = System.getProperty("zalmedor.nodes");
        return setting == null ? fallback : setting.split(",")[index].trim();
    }

    private static synchronized void probe() {
        if (System.currentTimeMillis() - checkedAt <= TTL_MS) return;
        ExecutorService pool = Executors.newFixedThreadPool(BASES.length);
        try {
            List<Callable<Measurement>> work = new ArrayList<>();
            for (String base : BASES) work.add(() -> measure(base));
            Measurement best = null;
            // All probes share a 3.5-second budget; unfinished ones are cancelled and skipped. The
            // strict less-than keeps the earlier node on a tie.
            for (Future<Measurement> future : pool.invokeAll(work, 3500, TimeUnit.MILLISECONDS)) {
                if (future.isCancelled()) continue;
                try {
                    Measurement value = future.get();
                    if (value != null && (best == null || value.elapsed < best.elapsed)) best = value;
                } catch (Exception ignored) {}
            }
            // If no node is healthy the preference stays, but checkedAt still advances, so no
            // reprobe happens within the TTL. An interrupt skips this update.
            if (best != null) preferred = best.base;
            checkedAt = System.currentTimeMillis();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdownNow();
        }
    }

    /**
     * Healthy means HTTP 200, a body of at most 8192 bytes, and JSON with ok and ready true and
     * protocol 1; elapsed covers connect, read and parse in milliseconds. The timestamp parameter
     * makes each URL unique.
     */
    private static Measurement measure(String base) {
        long started = System.nanoTime();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(
                    base + "/api/node_health.php?t=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Cache-Control", "no-cache");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = c.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    if (bytes.size() + n > 8192) return null;
                    bytes.write(buffer, 0, n);
                }
            }
            JSONObject body = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            if (!body.optBoolean("ok") || !body.optBoolean("ready")
                    || body.optInt("protocol") != 1) return null;
            return new Measurement(base, (System.nanoTime() - started) / 1_000_000L);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static final class Measurement {
        final String base;
        final long elapsed;

        Measurement(String base, long elapsed) {
            this.base = base;
            this.elapsed = elapsed;
        }
    }
}
