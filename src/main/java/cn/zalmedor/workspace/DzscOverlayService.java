/*
 * The Dzsc family's floating ball: the same ball as OverlayService, leading to DzscHomeActivity.
 */
package cn.zalmedor.workspace;

public final class DzscOverlayService extends OverlayService {
    private static volatile boolean running;

    static boolean isRunning() { return running; }

    @Override Class<?> home() { return DzscHomeActivity.class; }

    @Override void setRunning(boolean value) { running = value; }
}
