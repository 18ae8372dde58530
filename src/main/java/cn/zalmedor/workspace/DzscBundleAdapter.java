/*
 * Serves the Dzsc game's script bundles: recognises their paths, reads a (gzip or deflate encoded)
 * response, keeps a copy in the cache directory and appends the engine script to the bundle so
 * that it runs once the game's own code is defined.
 */
package cn.zalmedor.workspace;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class DzscBundleAdapter {
    private DzscBundleAdapter() {}

    /** Script files under /cq3/, such as /cq3/js/main.1a2b.js. */
    static boolean isBundlePath(String path) {
        return path != null && path.matches("/cq3/[A-Za-z0-9_./-]+\\.js") && !path.contains("..");
    }

    static byte[] readCache(Context context, String path) {
        File file = cacheFile(context, path);
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static void writeCache(Context context, String path, byte[] source) throws IOException {
        File file = cacheFile(context, path);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("缓存目录不可用");
        Files.write(file.toPath(), source);
    }

    /** The body, decoded from gzip or deflate as Content-Encoding says, at most 32 MiB. */
    static byte[] readResponse(HttpURLConnection connection) throws IOException {
        String encoding = connection.getContentEncoding();
        InputStream raw = connection.getInputStream();
        try (InputStream in = "gzip".equalsIgnoreCase(encoding) ? new GZIPInputStream(raw)
                : "deflate".equalsIgnoreCase(encoding) ? new InflaterInputStream(raw) : raw) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (out.size() + n > 32 * 1024 * 1024) throw new IOException("游戏脚本过大");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static String adapt(String path, byte[] source, String engineScript) {
        if (!isBundlePath(path)) throw new IllegalArgumentException("Not a bundle");
        return new String(source, java.nio.charset.StandardCharsets.UTF_8) + "\n;" + engineScript + "\n";
    }

    private static File cacheFile(Context context, String path) {
        return new File(new File(context.getCacheDir(), "dzsc-bundles"), path.substring(1).replace('/', '_'));
    }
}
