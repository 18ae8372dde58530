/*
 * The floating ball over other apps: while the service runs a small bg_ball view sits at the
 * screen's left edge, and tapping it brings the home screen forward.
 */
package cn.zalmedor.workspace;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

public class OverlayService extends Service {
    private static volatile boolean running;
    private ImageView ball;

    static boolean isRunning() { return running; }

    /** The home screen the ball brings forward. */
    Class<?> home() { return MainActivity.class; }

    void setRunning(boolean value) { running = value; }

    @Override public void onCreate() {
        super.onCreate();
        WindowManager windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 52),
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.y = Ui.dp(this, 160);
        ball = new ImageView(this);
        ball.setImageResource(R.drawable.bg_ball);
        ball.setOnClickListener(v -> startActivity(new Intent(this, home())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
        try {
            windows.addView(ball, params);
            setRunning(true);
        } catch (RuntimeException denied) {
            // Without the overlay permission the ball cannot be shown and the service ends.
            ball = null;
            stopSelf();
        }
    }

    @Override public void onDestroy() {
        if (ball != null) ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(ball);
        setRunning(false);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
