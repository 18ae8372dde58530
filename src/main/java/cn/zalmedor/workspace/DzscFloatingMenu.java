/*
 * Shows a draggable floating ball over the host activity while the "overlay_enabled" preference is
 * on and the overlay service is not running, and opens a popup panel of workbench actions and
 * saved accounts when the ball is tapped. A main-thread runnable polls every 500 ms between
 * resume() and pause(), creating or hiding the ball on each pass. The ball and panel PopupWindows
 * and the shared x/y position are the state these methods share. Dragging moves the ball inside
 * the decor view and saves its position to preferences, while a tap without movement toggles the
 * panel, whose rows start activities. pause() stops the polling and removes both popups.
 */
package cn.zalmedor.workspace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

final class DzscFloatingMenu {
    private final Activity activity;
    private final AccountStore store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when not shown; showBall checks this so a second ball is never created on later polls.
     */
    private PopupWindow ball;
    /**
     * Null when closed, cleared both by dismissPanel and by the dismiss listener, so showPanel can
     * treat a non-null value as an open panel.
     */
    private PopupWindow panel;
    /**
     * Top-left corner of the ball in decor-view pixels, written by the drag handler and read when
     * placing the panel.
     */
    private int x;
    private int y;
    /**
     * Lets a refresh run that was already queued before pause() return without doing anything.
     */
    private boolean active;

    DzscFloatingMenu(Activity activity) {
        this.activity = activity;
        this.store = new AccountStore(activity);
    }

    private int dp(int value) {
        return Ui.dp(activity, value);
    }

    void resume() {
        active = true;
        // Removing before posting keeps a single refresh chain even if resume() is called twice in
        // a row.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    void pause() {
        active = false;
        handler.removeCallbacks(refresh);
        hide();
    }

    /**
     * Rechecks the preference and the service state every 500 ms so the ball follows changes made
     * elsewhere, and reposts itself until active is false.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!active) return;
            if (store.prefs().getBoolean("overlay_enabled", false) && !DzscOverlayService.isRunning()) showBall();
            else hide();
            handler.postDelayed(this, 500);
        }
    };

    private int width() { return activity.getWindow().getDecorView().getWidth(); }
    private int height() { return activity.getWindow().getDecorView().getHeight(); }

    private void showBall() {
        // A width of 0 means the decor view has not been laid out yet; returning lets the next
        // poll try again.
        if (ball != null || activity.isFinishing() || width() == 0) return;
        TextView view = new TextView(activity);
        view.setText("多");
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(20f);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.bg_ball);
        view.setAlpha(0.96f);
        view.setContentDescription("切换账号悬浮球");
        ball = new PopupWindow(view, dp(56), dp(56), false);
        ball.setElevation(dp(8));
        ball.setBackgroundDrawable(null);
        // Clamps the saved position into the view, with x in 0..width-56dp defaulting to 68dp from
        // the right edge and y in 28dp..height-56dp defaulting to a third of the height; e.g.
        // width 1080 and dp(68)=204 give a default x of 876.
        x = Math.max(0, Math.min(width() - dp(56), store.prefs().getInt("ball_x", width() - dp(68))));
        y = Math.max(dp(28), Math.min(height() - dp(56), store.prefs().getInt("ball_y", height() / 3)));
        view.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy;
            int bx, by;
            boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Records the raw touch start and the ball position so each move is applied as
                    // an offset from where the drag began.
                    sx = e.getRawX(); sy = e.getRawY(); bx = x; by = y; moved = false; return true;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dx = e.getRawX() - sx, dy = e.getRawY() - sy;
                    // Movement over 4dp on either axis marks a drag, and the flag stays set until
                    // the next down, so a small jitter still counts as a tap.
                    moved |= Math.abs(dx) > dp(4) || Math.abs(dy) > dp(4);
                    if (moved && ball != null) {
                        dismissPanel();
                        x = Math.max(0, Math.min(width() - dp(56), bx + (int) dx));
                        y = Math.max(dp(28), Math.min(height() - dp(56), by + (int) dy));
                        ball.update(x, y, -1, -1);
                    }
                    return true;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A drag saves the final position, and a tap toggles the panel.
                    if (moved) store.prefs().edit().putInt("ball_x", x).putInt("ball_y", y).apply();
                    else showPanel();
                    return true;
                }
                return true;
            }
        });
        ball.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
    }

    private TextView item(String text, Runnable action) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(activity.getColor(R.color.text));
        view.setTextSize(13f);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setBackgroundResource(R.drawable.bg_row);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // The panel is dismissed before the action runs, so a launched activity does not come up
        // with the popup still open.
        view.setOnClickListener(v -> {
            dismissPanel();
            action.run();
        });
        return view;
    }

    private void showPanel() {
        // Tapping the ball while the panel is open closes it instead of stacking another one.
        if (panel != null) { dismissPanel(); return; }
        View root = LayoutInflater.from(activity).inflate(R.layout.overlay_panel, null);
        LinearLayout actions = root.findViewById(R.id.workbench_actions);
        // Lays the action labels out three to a row with equal weights; e.g. 7 labels give rows of
        // 3, 3 and 1.
        for (int start = 0; start < DzscWorkbenchActivity.ACTION_LABELS.length; start += 3) {
            LinearLayout row = new LinearLayout(activity);
            for (int action = start; action < Math.min(start + 3, DzscWorkbenchActivity.ACTION_LABELS.length); action++) {
                int currentAction = action;
                TextView button = item(DzscWorkbenchActivity.ACTION_LABELS[action], () -> {
                    // Index 4 opens the home activity, and every other index goes to the workbench
                    // as workbench_action.
                    if (currentAction == 4) openHome();
                    else activity.startActivity(new Intent(activity, DzscWorkbenchActivity.class)
                            .putExtra(DzscWorkbenchActivity.EXTRA_ACTION, currentAction)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                });
                button.setGravity(Gravity.CENTER);
                row.addView(button, new LinearLayout.LayoutParams(0, dp(44), 1));
            }
            actions.addView(row);
        }
        LinearLayout rows = root.findViewById(R.id.rows);
        int count = 0;
        // Null entries from the store are skipped and not counted.
        for (Account account : store.load()) if (account != null) {
            count++;
            boolean active = WorkbenchSessions.active(activity, account.slot);
            rows.addView(item("窗口 " + (account.slot + 1) + " · " + account.name + (active ? " · 运行中" : ""), () -> {
                Intent intent = new Intent(activity, DzscWorkbenchActivity.class)
                        .putExtra("focus_slot", account.slot)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Session state is checked again at click time, and open_slot is added only for a
                // slot that is not running, so a running one is just focused.
                if (!WorkbenchSessions.active(activity, account.slot)) intent.putExtra("open_slot", account.slot);
                activity.startActivity(intent);
            }), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        }
        if (count == 0) rows.addView(item("暂无保存账号", this::openHome), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        ((TextView) root.findViewById(R.id.panel_title)).setText("切换账号 · " + count);
        ScrollView scroll = root.findViewById(R.id.rows_scroll);
        // Fits the list to its rows but caps it at the view height minus 300dp, and never below
        // one row; e.g. 3 accounts give 3×46dp unless the screen is too short.
        scroll.getLayoutParams().height = Math.min(Math.max(1, count) * dp(46), Math.max(dp(46), height() - dp(300)));
        root.findViewById(R.id.btn_open_main).setOnClickListener(v -> { dismissPanel(); openHome(); });
        root.findViewById(R.id.btn_stop).setOnClickListener(v -> {
            // Turning the preference off keeps later refresh runs from showing the ball again.
            store.prefs().edit().putBoolean("overlay_enabled", false).apply();
            activity.stopService(new Intent(activity, DzscOverlayService.class));
            hide();
        });

        int width = Math.min(dp(250), width() - dp(24));
        // Measuring first gives the panel height needed for the vertical clamp below.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height(), View.MeasureSpec.AT_MOST));
        // On the right half of the view the panel opens left of the ball with an 8dp gap and at
        // least 12dp from the edge, otherwise right of it at x+64dp and kept 12dp inside the right
        // edge.
        int px = x > width() / 2 ? Math.max(dp(12), x - width - dp(8)) : Math.min(width() - width - dp(12), x + dp(64));
        int py = Math.max(dp(28), Math.min(y, height() - root.getMeasuredHeight() - dp(12)));
        panel = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        panel.setBackgroundDrawable(new ColorDrawable(0));
        panel.setOutsideTouchable(true);
        panel.setElevation(dp(14));
        // Clears the field on any dismissal, including outside taps, so showPanel sees the panel
        // as closed.
        panel.setOnDismissListener(() -> panel = null);
        panel.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, px, py);
    }

    private void openHome() {
        activity.startActivity(new Intent(activity, DzscHomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private void dismissPanel() {
        // The field is cleared before dismiss() so the dismiss listener and any nested call
        // already see it as null.
        if (panel != null) { PopupWindow value = panel; panel = null; value.dismiss(); }
    }

    private void hide() {
        dismissPanel();
        if (ball != null) { ball.dismiss(); ball = null; }
    }
}
