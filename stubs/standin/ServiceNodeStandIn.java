/*
 * Stand-in for the three service nodes, which this machine cannot reach: one local HTTP server
 * on 127.0.0.1 that answers under the prefixes /cs, /hk and /usa and points the setting
 * zalmedor.nodes at them. node_health.php reports a healthy protocol-1 node; the script, CDK
 * login and CDK status services always refuse with 403 and {"ok":false,"error":...}, since the
 * real licence and script servers cannot be had. start is idempotent; Start and the tests call it
 * before the app's first request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ServiceNodeStandIn {
    private static HttpServer server;

    private ServiceNodeStandIn() {}

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ServiceNodeStandIn::answer);
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("zalmedor.nodes", local + "/cs," + local + "/hk," + local + "/usa");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        int status;
        String reply;
        switch (endpoint) {
            case "node_health.php":
                status = 200;
                reply = "{\"ok\":true,\"ready\":true,\"protocol\":1}";
                break;
            case "script.php":
            case "cdk_login.php":
            case "login.php":
            case "cdk_status.php":
                status = 403;
                reply = "{\"ok\":false,\"error\":\"CDK 无效或已过期\"}";
                break;
            default:
                status = 404;
                reply = "{\"ok\":false,\"error\":\"not found\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
