/*
 * Runs up to six account slots side by side, either tiled in a grid or with one slot zoomed to
 * fill the screen, and gives each slot a SurfaceView that shows the output of that slot's own
 * render service. The activity holds the layout state (count, focused, resumed), and every cell
 * reads it to tell its service whether it is visible. Cells talk to their services over
 * Messengers: surface callbacks and the service connection both lead to attach, which picks a
 * fresh attachment number that is stamped on every outgoing message. Replies other than state
 * updates are dropped if they carry a stale number or arrive without a valid surface. Lifecycle
 * callbacks hide and show the floating menu, rebuild surfaces after a stop, and save the slot
 * count to preferences.
 */
package cn.zalmedor.workspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DzscWorkbenchActivity extends Activity {
    /**
     * Upper bound for count and the size of the cells array; counts read from intents, saved state
     * and preferences are all clamped to 1..MAX.
     */
    private static final int MAX = 6;
    static final String EXTRA_ACTION = "workbench_action";
    /**
     * The index of each label is the action code that performAction switches on, and consumeAction
     * and the workbench menu accept only indices below this length, so a new label needs a
     * matching case.
     */
    static final String[] ACTION_LABELS = {"＋窗口", "－窗口", "平铺", "旋转", "主页"};
    /**
     * Filled lazily by ensureCell and never cleared, so a slot at or above count keeps its Cell
     * and its service binding and is only left out of the layout.
     */
    private final Cell[] cells = new Cell[MAX];
    private AccountStore store;
    private LinearLayout grid;
    private TextView summary;
    private DzscFloatingMenu floatingMenu;
    private int count;
    /**
     * -1 means the tiled grid; any other value is the one slot shown alone, and layout resets it
     * to -1 when it is not below count.
     */
    private int focused = -1;
    private boolean closing;
    private boolean resumed;
    /**
     * Set in onStop and consumed in onWindowFocusChanged, so the surfaces are rebuilt only once
     * per stop.
     */
    private boolean restoreSurfaces;
    private int ballX = -1;
    private int ballY = -1;
    private SharedPreferences.OnSharedPreferenceChangeListener overlayListener;
    /**
     * Each attach pre-increments this, so attachment ids grow within the activity and start from a
     * positive time-based value, never the 0 that cells use to mean not attached.
     */
    private long nextAttachment = SystemClock.elapsedRealtimeNanos();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        store = new AccountStore(this);
        floatingMenu = new DzscFloatingMenu(this);
        // When overlay_enabled changes, the in-activity ball is hidden if the overlay service runs
        // and shown otherwise; showFloatingBall still does nothing unless the activity is resumed
        // and not closing.
        overlayListener = (prefs, key) -> {
            if ("overlay_enabled".equals(key)) {
                runOnUiThread(() -> {
                    if (DzscOverlayService.isRunning()) hideFloatingBall();
                    else showFloatingBall();
                });
            }
        };
        // Kept in a field because SharedPreferences holds listeners only weakly; it is
        // unregistered in onDestroy.
        store.prefs().registerOnSharedPreferenceChangeListener(overlayListener);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Saved instance state takes priority over the persisted workbench_count, and both default
        // to 1.
        count = saved != null ? saved.getInt("count", 1) : store.prefs().getInt("workbench_count", 1);
        count = Math.max(1, Math.min(MAX, count));
        for (int i = 0; i < MAX; i++) {
            // Raises count so that every slot whose session is still active gets shown; for
            // example, a stored count of 2 with slot 4 active gives count 5.
            if (WorkbenchSessions.active(this, i)) count = Math.max(count, i + 1);
        }
        // Focus is restored only from saved state, so a fresh launch starts tiled unless the
        // intent carries focus_slot.
        focused = saved != null ? saved.getInt("focus", -1) : -1;

        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(0xFF0D1422);
        summary = new TextView(this);
        summary.setTextColor(0xFFB9D5EF);
        summary.setTextSize(12);
        summary.setPadding(dp(8), dp(7), dp(8), dp(7));
        summary.setOnClickListener(v -> showWorkbenchMenu());
        shell.addView(summary);

        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        shell.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(shell);

        // Every slot below count needs a Cell before layout runs, because layout reads
        // cells[slot].box without a null check.
        for (int i = 0; i < count; i++) ensureCell(i);
        handleFocus(getIntent());
        int open = getIntent().getIntExtra("open_slot", -1);
        // The extra is removed so that later reads of this intent do not reopen the slot.
        getIntent().removeExtra("open_slot");
        // Opening is deferred through autoOpen because open needs both attached and remote, which
        // are set only after the service answers with code 10 or 14.
        if (open >= 0 && open < count) cells[open].autoOpen = true;
        layout();
        // Debug-only probe mode replaces count with probe_count (clamped) and flags every cell, so
        // after attaching each cell sends code 4 with a probe flag instead of logging in an
        // account.
        if (BuildConfig.DEBUG && getIntent().getBooleanExtra("workbench_probe", false)) {
            count = Math.max(1, Math.min(MAX, getIntent().getIntExtra("probe_count", 2)));
            for (int i = 0; i < count; i++) {
                ensureCell(i);
                cells[i].probe = true;
            }
            layout();
        } else if (BuildConfig.DEBUG && getIntent().getBooleanExtra("workbench_autostart", false)) {
            for (int i = 0; i < count; i++) cells[i].autoOpen = true;
        }
        // The action runs last so it acts on cells and a layout that are already built.
        consumeAction(getIntent());
    }

    /**
     * Items 0-4 match ACTION_LABELS and go to performAction. Item 5 creates and tiles all MAX
     * slots, and item 6 asks for confirmation before closing every created cell, hidden ones
     * included.
     */
    private void showWorkbenchMenu() {
        new AlertDialog.Builder(this).setTitle("工作台菜单")
                .setItems(new String[]{"＋窗口", "－窗口", "平铺", "旋转", "主页",
                        "显示全部六个窗口", "停止全部账号"}, (d, which) -> {
                    if (which < ACTION_LABELS.length) { performAction(which); return; }
                    if (which == 5) {
                        count = MAX; focused = -1;
                        for (int i = 0; i < count; i++) ensureCell(i);
                        layout();
                    } else new AlertDialog.Builder(this)
                            .setMessage("停止工作台中的全部账号？账号资料保留。")
                            .setPositiveButton("停止全部", (confirm, w) -> {
                                // close sends code 5 only through a connected Messenger; a cell
                                // whose service is not bound does nothing.
                                for (Cell cell : cells) if (cell != null) cell.close();
                            }).setNegativeButton("取消", null).show();
                }).show();
    }

    private void showFloatingBall() {
        // The resumed and closing checks turn posted calls that run after onStop or onDestroy into
        // no-ops.
        if (floatingMenu != null && resumed && !closing) floatingMenu.resume();
    }

    private void hideFloatingBall() {
        if (floatingMenu != null) floatingMenu.pause();
    }

    private void consumeAction(Intent intent) {
        int action = intent.getIntExtra(EXTRA_ACTION, -1);
        // Removed before acting so the same intent cannot repeat the action; a missing extra (-1)
        // or an out-of-range value is ignored.
        intent.removeExtra(EXTRA_ACTION);
        if (action >= 0 && action < ACTION_LABELS.length) performAction(action);
    }

    private void performAction(int action) {
        switch (action) {
            case 0: changeCount(1); break;
            case 1: changeCount(-1); break;
            case 2: focused = -1; layout(); break;
            // Locks the orientation to the opposite of the current one; after this, turning the
            // device no longer rotates the workbench.
            case 3: setRequestedOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
            // REORDER_TO_FRONT brings an existing home activity forward, and finish then leads to
            // onDestroy, where cells stop their sessions only if keep_alive is off.
            case 4: startActivity(new Intent(this, DzscHomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); finish(); break;
        }
    }

    /**
     * A focus_slot in 0..MAX-1 zooms that slot and raises count to include it; for example, count
     * 2 with focus_slot 4 gives count 5 and creates cells 0-4.
     */
    private void handleFocus(Intent intent) {
        int slot = intent.getIntExtra("focus_slot", -1);
        if (slot >= 0 && slot < MAX) {
            count = Math.max(count, slot + 1);
            for (int i = 0; i < count; i++) ensureCell(i);
            focused = slot;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A null grid means onCreate has not built the views yet, so the intent is only stored.
        if (grid == null) return;
        handleFocus(intent);
        layout();
        consumeAction(intent);
        int open = intent.getIntExtra("open_slot", -1);
        intent.removeExtra("open_slot");
        if (open >= 0 && open < count) {
            // An attached cell opens at once; otherwise the open waits for the next attach reply.
            if (cells[open].attached) cells[open].open(false);
            else cells[open].autoOpen = true;
        }
    }

    private void ensureCell(int i) { if (cells[i] == null) cells[i] = new Cell(i); }

    /**
     * Adding a slot puts the new cell in the tiled grid. Removing one only hides the last slot
     * after confirmation, and its Cell stays in the array.
     */
    private void changeCount(int delta) {
        if (delta > 0) {
            if (count == MAX) Ui.toast(this, "最多同时运行六个账号");
            else { ensureCell(count++); focused = -1; layout(); }
            return;
        }
        if (count == 1) { Ui.toast(this, "至少保留一个窗口"); return; }
        new AlertDialog.Builder(this)
                .setMessage("隐藏最后一个窗口？账号资料保留，运行中的游戏按后台运行设置处理。")
                .setPositiveButton("隐藏", (d, w) -> {
                    Cell cell = cells[count - 1];
                    // Only stop the hidden slot when background running is disabled.
                    if (!store.prefs().getBoolean("keep_alive", true)) cell.close();
                    count--; focused = -1; layout();
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Every box is detached from its old row first, because a View can have only one parent and
     * the rows are rebuilt from scratch on each call.
     */
    private void layout() {
        for (Cell cell : cells) if (cell != null && cell.box.getParent() instanceof ViewGroup) {
            ((ViewGroup) cell.box.getParent()).removeView(cell.box);
        }
        grid.removeAllViews();
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // One or two slots sit side by side in landscape and stack in portrait; three or more
        // always use two columns.
        int columns = count <= 2 ? (landscape ? count : 1) : 2;
        if (focused >= 0 && focused < count) {
            grid.addView(cells[focused].box, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            // Ceiling division: count 5 with 2 columns gives 3 rows, and the last row holds slot 4
            // plus a filler.
            focused = -1; int rows = (count + columns - 1) / columns;
            for (int r = 0; r < rows; r++) {
                LinearLayout row = new LinearLayout(this);
                for (int c = 0; c < columns; c++) {
                    int slot = r * columns + c;
                    if (slot < count) row.addView(cells[slot].box, new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    else row.addView(new View(this), new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
        }
        // Persisted so that a launch without saved state restores the same number of slots.
        store.prefs().edit().putInt("workbench_count", count).apply();
        updateSummary();
        // Every created cell reports visibility, including those above count, so hidden slots
        // learn they are not shown.
        for (Cell cell : cells) if (cell != null) cell.visibility();
        // Posted because the content sizes that scaleSurface depends on are only known after the
        // layout pass.
        grid.post(() -> {
            for (Cell cell : cells) if (cell != null) cell.scaleSurface();
        });
    }

    /**
     * Counts cells that are running or logging in across all created cells; hidden counts those
     * above count or not focused while zoomed. For example, count 3, focused 1 and running cells
     * 0, 1 and 4 give running 3 and hidden 2.
     */
    private void updateSummary() {
        if (summary == null) return;
        int running = 0, hidden = 0;
        for (Cell cell : cells) {
            if (cell != null && (cell.running || cell.loggingIn)) {
                running++;
                if (cell.slot >= count || (focused >= 0 && focused != cell.slot)) hidden++;
            }
        }
        summary.setText("运行 " + running + "/" + MAX + " · 后台窗口 " + hidden + "    ☰ 菜单");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Posted so the ball is shown after the window is laid out, and visibility is resent now
        // that resumed is true.
        if (grid != null) grid.post(this::showFloatingBall);
        for (Cell cell : cells) if (cell != null) cell.visibility();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // After the activity was stopped, rebuild every cell's surface once focus returns.
        if (hasFocus && restoreSurfaces && grid != null) {
            restoreSurfaces = false;
            grid.post(() -> {
                if (closing || !resumed) return;
                for (Cell cell : cells) if (cell != null) cell.replaceSurface();
                layout();
            });
        }
    }

    @Override
    protected void onStop() {
        hideFloatingBall();
        // resumed is cleared before the visibility pass so every cell reports that it is not
        // visible.
        resumed = false;
        restoreSurfaces = true;
        for (Cell cell : cells) if (cell != null) cell.visibility();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config); hideFloatingBall();
        // Re-lays out because the column rule depends on orientation.
        if (grid != null) { layout(); grid.post(this::showFloatingBall); }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putInt("count", count); out.putInt("focus", focused);
    }

    @Override
    public void onBackPressed() {
        // Back leaves zoom for the grid first and exits only from the grid.
        if (focused >= 0 && grid != null) { focused = -1; layout(); }
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Set first so that replies arriving during teardown are dropped and showFloatingBall does
        // nothing.
        closing = true;
        if (store != null && overlayListener != null) {
            store.prefs().unregisterOnSharedPreferenceChangeListener(overlayListener);
        }
        hideFloatingBall();
        for (Cell cell : cells) if (cell != null) cell.dispose();
        super.onDestroy();
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(12);
        button.setTextColor(0xFFFFFFFF);
        button.setPadding(dp(3), 0, dp(3), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private int dp(int value) {
        // Converts dp to pixels; at density 2.75, dp(8) = round(22.0) = 22.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds one slot's views, its binding to that slot's render service and its surface callbacks.
     * remote exists only while the service is connected, validSurface only between surfaceCreated
     * and surfaceDestroyed, and attachment is the id of the latest attach.
     */
    private final class Cell implements ServiceConnection, SurfaceHolder.Callback {
        final int slot;
        final Messenger replies;
        final LinearLayout box;
        final TextView title;
        final TextView status;
        SurfaceView surface;
        final Button open;
        final FrameLayout content;
        Messenger remote;
        boolean bound;
        boolean attached;
        boolean autoOpen;
        boolean probe;
        boolean running;
        boolean loggingIn;
        boolean validSurface;
        /**
         * 0 means no attach has been sent for the current surface; surfaceChanged relies on this
         * to retry.
         */
        long attachment;
        String activeAccount = "";
        /**
         * Kept so that a new input request can dismiss the previous dialog.
         */
        AlertDialog inputDialog;

        Cell(int slot) {
            this.slot = slot;
            // Replies are handled on the main looper, so reply can touch views directly.
            replies = new Messenger(new Handler(getMainLooper(), this::reply));
            box = new LinearLayout(DzscWorkbenchActivity.this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(2), dp(2), dp(2), dp(2));

            title = new TextView(DzscWorkbenchActivity.this);
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(13);
            Account account = store.get(slot);
            title.setText("账号 " + (slot + 1) + (account == null ? "" : " · " + account.name));
            title.setSingleLine(true);
            box.addView(title);

            LinearLayout actions = new LinearLayout(DzscWorkbenchActivity.this);
            actions.addView(button("放大", () -> {
                focused = slot;
                layout();
            }), new LinearLayout.LayoutParams(0, dp(36), 1));
            actions.addView(button("重启", () -> new AlertDialog.Builder(DzscWorkbenchActivity.this)
                    .setMessage("重新登录账号 " + (slot + 1) + "？")
                    .setPositiveButton("重启", (d, w) -> open(true))
                    .setNegativeButton("取消", null).show()), new LinearLayout.LayoutParams(0, dp(36), 1));
            actions.addView(button("关闭", this::close), new LinearLayout.LayoutParams(0, dp(36), 1));
            box.addView(actions);

            status = new TextView(DzscWorkbenchActivity.this);
            status.setText("未启动");
            status.setTextColor(0xFFB9D5EF);
            status.setTextSize(11);
            status.setSingleLine(true);
            box.addView(status);

            content = new FrameLayout(DzscWorkbenchActivity.this);
            content.setBackgroundColor(0xFF000000);
            surface = new SurfaceView(DzscWorkbenchActivity.this);
            surface.setZOrderOnTop(true);
            surface.setFocusable(true);
            surface.setFocusableInTouchMode(true);
            surface.setOnTouchListener(this::forwardLegacyTouch);
            surface.getHolder().addCallback(this);
            // The surface always has a fixed 1080x1920 layout size and is scaled to fit, so the
            // size sent to the service does not depend on the cell size.
            content.addView(surface, new FrameLayout.LayoutParams(1080, 1920, Gravity.CENTER));
            // Rescales whenever the content area changes size, for example after layout moves the
            // cell to another row.
            content.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) ->
                    scaleSurface());
            open = button("打开 / 添加账号", () -> open(false));
            box.addView(open, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            box.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }

        /**
         * On API 30+, code 10 carries a Parcelable surface package, which needs the package class
         * loader set before reading. Code 11 state updates always pass; other codes are dropped
         * while closing, when their attachment is stale, or when no surface is valid, and a
         * dropped package is handed to releasePackage.
         */
        private boolean reply(Message message) {
            Bundle b = message.getData();
            Parcelable packageSurface = null;
            if (Build.VERSION.SDK_INT >= 30 && message.what == SlotProtocol.SURFACE) {
                b.setClassLoader(Api30SurfaceHost.packageClassLoader());
                packageSurface = b.getParcelable("surface");
            }
            // State updates are always accepted; everything else must match the current attachment.
            if (closing || (message.what != SlotProtocol.STATE
                    && (b.getLong(SlotProtocol.ATTACHMENT) != attachment || !validSurface))) {
                if (packageSurface != null) Api30SurfaceHost.releasePackage(packageSurface);
                return true;
            }
            if (message.what == SlotProtocol.SURFACE && packageSurface != null) {
                // After the package is attached, the cell sends its geometry (code 2) and
                // visibility, then either sends a probe or runs a pending open.
                Api30SurfaceHost.attach(surface, packageSurface);
                surface.post(this::scaleSurface);
                attached = true;
                Bundle geometry = new Bundle();
                geometry.putInt("width", surface.getWidth());
                geometry.putInt("height", surface.getHeight());
                send(SlotProtocol.RESIZE, geometry);
                visibility();
                if (probe) {
                    probe = false;
                    Bundle probeData = new Bundle();
                    probeData.putBoolean("probe", true);
                    send(SlotProtocol.OPEN, probeData);
                } else if (autoOpen) {
                    autoOpen = false;
                    open(false);
                }
            } else if (message.what == SlotProtocol.LEGACY_ATTACHED) {
                attached = true;
                surface.post(this::scaleSurface);
                visibility();
                if (probe) {
                    probe = false;
                    Bundle probeData = new Bundle();
                    probeData.putBoolean("probe", true);
                    send(SlotProtocol.OPEN, probeData);
                } else if (autoOpen) {
                    autoOpen = false;
                    open(false);
                }
            } else if (message.what == SlotProtocol.FOCUS) {
                // Code 12 takes focus only while the window has focus, so it never pulls focus
                // from a dialog.
                if (hasWindowFocus()) surface.requestFocus();
            } else if (message.what == SlotProtocol.EDIT) {
                if (inputDialog != null) inputDialog.dismiss();
                EditText editor = new EditText(DzscWorkbenchActivity.this);
                editor.setInputType(InputType.TYPE_CLASS_TEXT | (b.getBoolean("password")
                        ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
                editor.setText(b.getString("value", ""));
                editor.selectAll();
                inputDialog = new AlertDialog.Builder(DzscWorkbenchActivity.this)
                        .setTitle("账号 " + (slot + 1) + " · 输入文字")
                        .setView(editor)
                        .setPositiveButton("确定", (d, w) -> {
                            Bundle result = new Bundle();
                            result.putString("token", b.getString("token"));
                            result.putLong("generation", b.getLong("generation"));
                            result.putString("value", editor.getText().toString());
                            send(SlotProtocol.INPUT, result);
                        })
                        .setNegativeButton("取消", null)
                        .create();
                inputDialog.setOnShowListener(d -> {
                    editor.requestFocus();
                    inputDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    // Waits 150 ms so the dialog window can take focus before the keyboard is
                    // requested.
                    editor.postDelayed(() -> ((InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE))
                            .showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT), 150);
                });
                inputDialog.show();
                // Any dismissal of this dialog, including one triggered by the next input request
                // at the top, sends a cancel answer for this request's token.
                inputDialog.setOnDismissListener(d -> {
                    Bundle cancelled = new Bundle();
                    cancelled.putString("token", b.getString("token"));
                    cancelled.putLong("generation", b.getLong("generation"));
                    cancelled.putBoolean("cancel", true);
                    send(SlotProtocol.INPUT, cancelled);
                });
            } else if (message.what == SlotProtocol.STATE) {
                // Code 11 carries slot state: a running slot hides the open button, logging in
                // disables it, and the title changes only when a non-empty name arrives.
                status.setText(b.getString("state", "未启动"));
                running = b.getBoolean("running");
                loggingIn = b.getBoolean("logging_in");
                activeAccount = b.getString("account_id", "");
                open.setVisibility(running ? View.GONE : View.VISIBLE);
                open.setText(loggingIn ? "登录中…（关闭可取消）" : "打开 / 添加账号");
                open.setEnabled(!loggingIn);
                String name = b.getString("name", "");
                if (!name.isEmpty()) title.setText("账号 " + (slot + 1) + " · " + name);
                updateSummary();
            }
            return true;
        }

        /**
         * Needs a connected and attached service. With no stored account the editor opens, and its
         * callback calls open(false) again; otherwise the service is started in the foreground and
         * sent code 4 with the account fields and the restart flag.
         */
        void open(boolean restart) {
            if (!attached || remote == null) {
                Ui.toast(DzscWorkbenchActivity.this, "窗口正在连接，请稍候");
                return;
            }
            Account account = store.get(slot);
            if (account == null) { addAccount(); return; }
            activeAccount = account.id;
            loggingIn = true;
            startForegroundService(new Intent(DzscWorkbenchActivity.this,
                    DzscRenderService.service(slot)));
            Bundle b = new Bundle();
            b.putString("id", account.id);
            b.putString("name", account.name);
            b.putString("cdk", account.cdk);
            b.putString("url", account.url);
            b.putBoolean("restart", restart);
            send(SlotProtocol.OPEN, b);
        }

        private void addAccount() {
            DzscHomeActivity.edit(DzscWorkbenchActivity.this, store, slot, () -> open(false));
        }

        void close() {
            // Clearing autoOpen and probe stops a later attach reply from reopening or probing the
            // slot.
            autoOpen = false; probe = false; send(SlotProtocol.CLOSE, new Bundle());
        }

        void visibility() {
            Bundle b = new Bundle();
            // Visible only while resumed, shown (slot < count), and either tiled or the focused
            // slot; with count 3 and focused 2, only slot 2 is visible.
            b.putBoolean("visible", resumed && slot < count
                    && (focused < 0 || focused == slot));
            send(SlotProtocol.VISIBLE, b);
        }

        /**
         * Fits the 1080x1920 surface inside the content while keeping its aspect; content 540x800
         * gives min(0.5, 0.4167) = 0.4167. A zero size before layout returns early.
         */
        void scaleSurface() {
            float width = content.getWidth() / 1080f;
            float height = content.getHeight() / 1920f;
            float scale = Math.min(width, height);
            if (scale <= 0) return;
            surface.setScaleX(1f);
            surface.setScaleY(1f);
            surface.setScaleX(scale);
            surface.setScaleY(scale);
            surface.setClipBounds(new Rect(0, 0, 1080, 1920));
        }

        /**
         * The callback is removed before the view so the old surface's destroy does not go through
         * this cell. With validSurface false and attachment 0, replies for the old surface are
         * dropped until the new surface's surfaceCreated attaches.
         */
        void replaceSurface() {
            surface.getHolder().removeCallback(this);
            content.removeView(surface);
            validSurface = false;
            attached = false;
            attachment = 0;
            surface = new SurfaceView(DzscWorkbenchActivity.this);
            surface.setZOrderOnTop(true);
            surface.setFocusable(true);
            surface.setFocusableInTouchMode(true);
            surface.setOnTouchListener(this::forwardLegacyTouch);
            surface.getHolder().addCallback(this);
            content.addView(surface, new FrameLayout.LayoutParams(1080, 1920, Gravity.CENTER));
            surface.post(this::scaleSurface);
        }

        /**
         * A no-op without a connection. Every message is stamped with the current attachment, and
         * replyTo routes answers to this cell's handler.
         */
        private void send(int what, Bundle data) {
            if (remote == null) return;
            data.putLong(SlotProtocol.ATTACHMENT, attachment);
            Message message = Message.obtain(null, what);
            message.setData(data);
            message.replyTo = replies;
            try { remote.send(message); }
            catch (RemoteException failed) { status.setText("槽位连接已断开，请重新进入工作台"); }
        }

        /**
         * Below API 30 the cell forwards a copy of each event, because the framework recycles the
         * original. Events are consumed but dropped while the activity is not resumed or
         * unfocused, and at API 30+ the method returns false so touch takes its normal path.
         */
        private boolean forwardLegacyTouch(View view, MotionEvent event) {
            // Touch is only forwarded by hand below API 30.
            if (Build.VERSION.SDK_INT >= 30) return false;
            if (!attached || remote == null) return false;
            if (!resumed || !hasWindowFocus()) return true;
            Bundle data = new Bundle();
            data.putParcelable("motion_event", MotionEvent.obtain(event));
            send(SlotProtocol.TOUCH, data);
            return true;
        }

        /**
         * If the service is already connected, the new surface attaches at once; otherwise the
         * service is started and bound only once, with bound blocking repeat binds.
         */
        @Override public void surfaceCreated(SurfaceHolder holder) {
            validSurface = true;
            if (remote != null) { attach(); return; }
            if (bound) return;
            Intent intent = new Intent(DzscWorkbenchActivity.this,
                    DzscRenderService.service(slot));
            try {
                startForegroundService(intent);
                bound = bindService(intent, this, BIND_AUTO_CREATE);
                if (!bound) status.setText("槽位服务连接失败");
            } catch (Exception failedToStart) {
                status.setText("无法启动槽位服务");
            }
        }

        /**
         * Needs a valid surface and a connection, and on API 30+ also a host token for the
         * surface. Each call takes a new id, so replies to earlier attaches become stale. Width
         * and height are raised to at least 1 to avoid sending a zero size.
         */
        private void attach() {
            if (!validSurface || remote == null) return;
            if (Build.VERSION.SDK_INT >= 30 && Api30SurfaceHost.hostToken(surface) == null) return;
            attachment = ++nextAttachment;
            Bundle data = new Bundle();
            data.putInt("width", Math.max(1, surface.getWidth()));
            data.putInt("height", Math.max(1, surface.getHeight()));
            // API 30+ sends the host token and display id; older versions send the Surface itself
            // and the display density.
            if (Build.VERSION.SDK_INT >= 30) {
                data.putBinder("token", Api30SurfaceHost.hostToken(surface));
                data.putInt("display", surface.getDisplay().getDisplayId());
            } else {
                data.putParcelable("surface", surface.getHolder().getSurface());
                data.putInt("density_dpi", getResources().getDisplayMetrics().densityDpi);
            }
            send(SlotProtocol.ATTACH, data);
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Retries attach if it did not happen earlier, for example when no host token was
            // available at surfaceCreated, then reports the new size.
            if (attachment == 0) attach();
            Bundle data = new Bundle();
            data.putInt("width", width); data.putInt("height", height);
            send(SlotProtocol.RESIZE, data);
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            validSurface = false;
            attached = false;
            // Code 3 is sent before attachment is zeroed, so it still carries the id of the
            // surface being destroyed.
            send(SlotProtocol.DETACH, new Bundle());
            attachment = 0;
        }
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // Attaches at once if the surface is already valid; otherwise surfaceCreated attaches
            // later.
            remote = new Messenger(binder); attach();
        }
        /**
         * The binding is kept, so the system can reconnect to a restarted service, which calls
         * onServiceConnected and attaches again.
         */
        @Override public void onServiceDisconnected(ComponentName name) {
            remote = null; attached = false; running = false; loggingIn = false;
            updateSummary();
            status.setText("槽位进程已退出，等待重新连接");
            open.setVisibility(View.VISIBLE);
        }
        @Override public void onBindingDied(ComponentName name) {
            remote = null; attached = false;
            // Unbinding and clearing bound lets the next surfaceCreated start and bind the service
            // again.
            if (bound) { unbindService(this); bound = false; }
            status.setText("槽位服务已退出，请重新进入工作台");
        }
        /**
         * Closes the session only when keep_alive is off, then sends code 3 and unbinds; clearing
         * remote turns later sends into no-ops.
         */
        void dispose() {
            if (inputDialog != null) inputDialog.dismiss();
            if (!store.prefs().getBoolean("keep_alive", true)) close();
            send(SlotProtocol.DETACH, new Bundle());
            if (bound) { unbindService(this); bound = false; }
            remote = null;
        }
    }
}
