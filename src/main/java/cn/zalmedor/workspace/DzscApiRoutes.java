/*
 * Sends a Dzsc CDK request to the service nodes under /api/, in ServiceNodes order: a node whose
 * request fails with an I/O error is marked failed and the next one is tried; the last error is
 * thrown when none answers.
 */
package cn.zalmedor.workspace;

import org.json.JSONObject;

import java.io.IOException;

final class DzscApiRoutes {
    interface Route { JSONObject post(String base) throws IOException; }

    private DzscApiRoutes() {}

    static JSONObject post(Route route) throws IOException {
        IOException last = new IOException("登录服务暂不可用");
        for (String base : ServiceNodes.ordered()) {
            try {
                return route.post(base + "/api/");
            } catch (IOException error) {
                ServiceNodes.failed(base);
                last = error;
            }
        }
        throw last;
    }
}
