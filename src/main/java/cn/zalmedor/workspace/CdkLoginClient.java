/*
 * Logs a CDK account in through /api/cdk_login.php on the service nodes, in ServiceNodes order.
 * A refusal (ok false, or a 4xx answer) becomes LoginException with the server's error text; an
 * accepted login yields its JSON, which carries url, server, role_id and expire. cancel stops the
 * call: the open connection is dropped and execute throws.
 */
package cn.zalmedor.workspace;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class CdkLoginClient {
    /** A refusal whose message is shown to the user. */
    static final class LoginException extends Exception {
        LoginException(String message) { super(message); }
    }

    static final class Call {
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        JSONObject execute(String cdk) throws Exception {
            IOException last = new IOException("登录服务暂不可用");
            for (String base : ServiceNodes.ordered()) {
                if (cancelled) throw new IOException("登录已取消");
                try {
                    JSONObject reply = post(base + "/api/cdk_login.php", new JSONObject().put("cdk", cdk));
                    if (!reply.optBoolean("ok")) throw new LoginException(reply.optString("error", "CDK 登录失败"));
                    if (!reply.optString("url").startsWith("https://")) throw new LoginException("登录响应不完整");
                    return reply;
                } catch (IOException error) {
                    ServiceNodes.failed(base);
                    last = error;
                }
            }
            throw last;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }

        private JSONObject post(String url, JSONObject body) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(8000);
                c.setReadTimeout(20000);
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = c.getResponseCode();
                // 4xx answers carry the refusal in their body; anything else but 200 tries the
                // next node.
                if (status != 200 && (status < 400 || status >= 500)) throw new IOException("登录服务暂不可用");
                try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
                    if (in == null) throw new IOException("登录服务暂不可用");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (bytes.size() + n > 1024 * 1024) throw new IOException("登录服务响应异常");
                        bytes.write(buffer, 0, n);
                    }
                    try {
                        return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                    } catch (org.json.JSONException error) {
                        if (status != 200) throw new LoginException("CDK 登录被拒绝（" + status + "）");
                        throw new IOException("登录服务响应异常");
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }
    }

    private CdkLoginClient() {}
}
