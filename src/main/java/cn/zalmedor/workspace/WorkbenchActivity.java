/*
 * Shows up to six remote session windows in a grid, each bound to its own slot service and drawn
 * onto a SurfaceView. onCreate works out how many windows to show from saved state, preferences
 * and active sessions, then builds the cells. layout() places them either as a grid or as one
 * zoomed cell, and then tells every slot whether it is visible. Each Cell talks to its service
 * through Messengers: it attaches its surface under a fresh attachment number, and drops replies
 * that carry an older number. Lifecycle callbacks switch the resumed flag, rebuild surfaces after
 * a stop and dispose every cell on destroy, while a draggable popup ball and the summary line open
 * the same menu.
 */
package cn.zalmedor.workspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.UUID;

public class WorkbenchActivity extends Activity {
  /**
   * Intent extra holding an index into ACTION_LABELS; consumeAction removes it after reading, so
   * handling the same Intent object again does nothing.
   */
  static final String EXTRA_ACTION = "workbench_action";
  /**
   * A label's index is its action code: the order matches performAction cases 0 to 4 and the first
   * five menu items.
   */
  static final String[] ACTION_LABELS = {"＋窗口", "－窗口", "平铺", "旋转", "主页"};
  /**
   * Fixed pool of six slots, filled lazily by ensureCell and never cleared. Hiding a window only
   * lowers count, so its Cell and binding stay alive.
   */
  private final Cell[] cells = new Cell[6];
  private AccountStore store;
  private LinearLayout grid;
  /**
   * Number of visible slots, kept in 1..cells.length; slots at or above it are hidden but may keep
   * running.
   */
  private int count;
  /**
   * Index of the zoomed cell, or -1 for the grid; layout() falls back to -1 when it is not below
   * count.
   */
  private int focused = -1;
  private boolean resumed;
  private boolean closing;
  /**
   * Set in onStop so that the next window focus replaces every SurfaceView.
   */
  private boolean restoreSurfaces;
  private PopupWindow floatingBall;
  /**
   * Ball position in pixels; -1 means not yet placed, and showFloatingBall then uses the right
   * edge, a third of the way down.
   */
  private int ballX = -1;
  private int ballY = -1;
  /**
   * Seeded from the boot clock; attach() pre-increments it, so every attachment of every cell in
   * this instance gets a distinct number.
   */
  private long nextAttachment = SystemClock.elapsedRealtimeNanos();

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    store = new AccountStore(this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Saved instance state takes precedence over the stored preference, and both default to one
    // window.
    count = state != null
        ? state.getInt("count", 1) : store.prefs().getInt("workbench_count", 1);
    count = Math.max(1, Math.min(cells.length, count));
    // A slot with an active session raises count enough to show it, e.g. stored count 2 with slot
    // 4 active gives count 5.
    for (int slot = 0; slot < cells.length; ++slot) {
      if (WorkbenchSessions.active(this, slot)) count = Math.max(count, slot + 1);
    }
    // A zoomed cell is restored only from saved state; a fresh start always shows the grid unless
    // the Intent asks for focus.
    focused = state != null ? state.getInt("focus", -1) : -1;

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFF0D1422);
    summary = new TextView(this);
    summary.setTextColor(0xFFB9D5EF);
    summary.setTextSize(12);
    summary.setPadding(dp(8), dp(7), dp(8), dp(7));
    // Tapping the summary line opens the same menu as the floating ball.
    summary.setOnClickListener(view -> showWorkbenchMenu());
    root.addView(summary);
    grid = new LinearLayout(this);
    grid.setOrientation(LinearLayout.VERTICAL);
    root.addView(grid, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(root);

    // Every slot below count needs a Cell before layout(), which reads cells[slot].box for each of
    // them.
    for (int slot = 0; slot < count; ++slot) ensureCell(slot);
    handleFocus(getIntent());
    layout();
    // Debug probe: replaces count with the probe_count extra, clamped to 1..6, and marks each cell
    // so that its first attachment reply sends a probe request instead of opening an account.
    if (BuildConfig.DEBUG && getIntent().getBooleanExtra("workbench_probe", false)) {
      count = Math.max(1, Math.min(cells.length, getIntent().getIntExtra("probe_count", 2)));
      for (int slot = 0; slot < count; ++slot) {
        ensureCell(slot);
        cells[slot].probe = true;
      }
      layout();
    } else if (BuildConfig.DEBUG && getIntent().getBooleanExtra("workbench_autostart", false)) {
      for (int slot = 0; slot < count; ++slot) cells[slot].autoOpen = true;
    }
    // Runs after the grid is built, so actions such as changeCount work on laid-out cells.
    consumeAction(getIntent());
  }

  private TextView summary;
  private void showWorkbenchMenu() {
    new AlertDialog.Builder(this)
        .setTitle("工作台菜单")
        .setItems(new String[]{"＋窗口", "－窗口", "平铺", "旋转", "主页", "显示全部六个窗口",
            "停止全部账号"}, (dialog, which) -> {
          // Items 0 to 4 go straight to performAction; item 5 shows all six windows and item 6
          // asks before stopping every account.
          if (which < ACTION_LABELS.length) performAction(which);
          else if (which == 5) {
            // Creates any missing Cell, clears the zoom and shows every slot.
            count = cells.length;
            focused = -1;
            for (int slot = 0; slot < count; ++slot) ensureCell(slot);
            layout();
          } else {
            new AlertDialog.Builder(this)
                .setMessage("停止工作台中的全部账号？账号资料保留。")
                .setPositiveButton("停止全部", (closeDialog, closeWhich) -> {
                  // Sends close to every created cell, hidden ones included; a cell without a
                  // connected service sends nothing.
                  for (Cell cell : cells) { if (cell != null) cell.close(); }
                })
                .setNegativeButton("取消", null).show();
          }
        }).show();
  }

  private void showFloatingBall() {
    // The ball shows only while the activity is resumed and not closing; a null grid means
    // onCreate has not built the views.
    if (grid == null || !resumed || closing || isFinishing()) return;
    // While the overlay service runs, any ball is removed and no new one is created.
    if (OverlayService.isRunning()) {
      hideFloatingBall();
      return;
    }
    // Keeps a second popup from stacking on an existing one.
    if (floatingBall != null) return;
    final TextView ball = new TextView(this);
    ball.setText("☰");
    ball.setTextSize(23);
    ball.setTextColor(Color.WHITE);
    ball.setGravity(Gravity.CENTER);
    ball.setContentDescription("工作台悬浮球菜单");
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(0xE63374B5);
    circle.setStroke(dp(1), 0xFF9ACBFF);
    ball.setBackground(circle);
    // Not focusable, so touches outside the 48dp popup still reach the grid.
    floatingBall = new PopupWindow(ball, dp(48), dp(48), false);
    floatingBall.setBackgroundDrawable(null);
    floatingBall.setElevation(dp(8));
    floatingBall.setClippingEnabled(true);
    final int screenWidth = getResources().getDisplayMetrics().widthPixels;
    final int screenHeight = getResources().getDisplayMetrics().heightPixels;
    if (ballX < 0) ballX = screenWidth - dp(54);
    if (ballY < 0) ballY = screenHeight / 3;
    // Clamping keeps the whole ball on screen and at least 48dp below the top; the position fields
    // survive hide and show.
    ballX = Math.max(0, Math.min(ballX, screenWidth - dp(48)));
    ballY = Math.max(dp(48), Math.min(ballY, screenHeight - dp(48)));
    ball.setOnClickListener(view -> showWorkbenchMenu());
    // The listener consumes every event, so a tap has to be raised by hand on ACTION_UP.
    ball.setOnTouchListener(new View.OnTouchListener() {
      float downRawX;
      float downRawY;
      int startX;
      int startY;
      boolean dragged;
      public boolean onTouch(View view, MotionEvent event) {
        // Stores the raw screen point and the ball position at press time; each move is measured
        // from these, not from the previous event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          downRawX = event.getRawX();
          downRawY = event.getRawY();
          startX = ballX;
          startY = ballY;
          dragged = false;
          return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
          float dx = event.getRawX() - downRawX;
          float dy = event.getRawY() - downRawY;
          // Movement beyond 8dp in summed x and y distance turns the gesture into a drag for the
          // rest of it, e.g. dx 5dp plus dy 4dp gives 9dp.
          if (Math.abs(dx) + Math.abs(dy) > dp(8)) dragged = true;
          if (dragged && floatingBall != null) {
            ballX = Math.max(0, Math.min(startX + (int) dx, screenWidth - dp(48)));
            ballY = Math.max(dp(48), Math.min(startY + (int) dy, screenHeight - dp(48)));
            floatingBall.update(ballX, ballY, -1, -1);
          }
          return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
          // A press that never passed the threshold counts as a tap and fires the click listener,
          // which opens the menu.
          if (!dragged) view.performClick();
          return true;
        }
        return true;
      }
    });
    floatingBall.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, ballX, ballY);
  }

  private void hideFloatingBall() {
    if (floatingBall != null) {
      floatingBall.dismiss();
      floatingBall = null;
    }
  }

  private void consumeAction(Intent intent) {
    // The -1 default and any out-of-range code are ignored below.
    int action = intent.getIntExtra(EXTRA_ACTION, -1);
    intent.removeExtra(EXTRA_ACTION);
    if (action >= 0 && action < ACTION_LABELS.length) performAction(action);
  }

  private void performAction(int action) {
    switch (action) {
      case 0: changeCount(1); break;
      case 1: changeCount(-1); break;
      case 2:
        focused = -1;
        layout();
        break;
      case 3:
        // Asks for the opposite of the current orientation, which also fixes the activity in that
        // orientation afterwards.
        setRequestedOrientation(getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case 4:
        // Brings MainActivity to the front and finishes, so onDestroy disposes every cell.
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
        break;
    }
  }

  private void handleFocus(Intent intent) {
    // A focus_slot beyond count raises count and creates every cell up to it, so layout() can show
    // the zoomed slot.
    int slot = intent.getIntExtra("focus_slot", -1);
    if (slot < 0 || slot >= cells.length) return;
    count = Math.max(count, slot + 1);
    for (int index = 0; index < count; ++index) ensureCell(index);
    focused = slot;
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored Intent so that later getIntent calls see this one; the grid check skips
    // work before onCreate has built the views.
    setIntent(intent);
    if (grid != null) {
      handleFocus(intent);
      layout();
      consumeAction(intent);
    }
  }

  /**
   * Reuses a Cell created earlier, so a slot that was hidden and shown again keeps its connection.
   */
  private void ensureCell(int slot) { if (cells[slot] == null) cells[slot] = new Cell(slot); }

  private void changeCount(int delta) {
    if (delta > 0) {
      if (count == cells.length) {
        Ui.toast(this, "最多同时运行六个账号");
        return;
      }
      // The new slot is the old count; a Cell that was hidden before is reused together with its
      // running session.
      ensureCell(count++);
      focused = -1;
      layout();
      return;
    }
    if (count == 1) {
      Ui.toast(this, "至少保留一个窗口");
      return;
    }
    new AlertDialog.Builder(this)
        .setMessage("隐藏最后一个窗口？账号资料保留，运行中的游戏按后台运行设置处理。")
        .setPositiveButton("隐藏", (dialog, which) -> {
          // Only the last slot can be hidden. With keep_alive off (it defaults to on) its session
          // is stopped; otherwise it keeps running and counts as a background window.
          Cell cell = cells[count - 1];
          if (!store.prefs().getBoolean("keep_alive", true)) cell.close();
          count--;
          focused = -1;
          layout();
        })
        .setNegativeButton("取消", null).show();
  }

  private void layout() {
    // Removes each box from its old parent first, because a view that still has a parent cannot be
    // added again and the old row layouts are thrown away.
    for (Cell other : cells) {
      if (other != null && other.box.getParent() instanceof ViewGroup) {
        ((ViewGroup) other.box.getParent()).removeView(other.box);
      }
    }
    grid.removeAllViews();
    boolean landscape = getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE;
    // One or two windows sit side by side only in landscape and are stacked in portrait; three or
    // more always use two columns. E.g. count 5 gives 2 columns and 3 rows.
    int columns = count <= 2 ? (landscape ? count : 1) : 2;
    if (focused >= 0 && focused < count) {
      grid.addView(cells[focused].box, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    } else {
      focused = -1;
      // Ceiling division: 5 windows in 2 columns gives (5+1)/2 = 3 rows.
      int rows = (count + columns - 1) / columns;
      for (int row = 0; row < rows; ++row) {
        LinearLayout line = new LinearLayout(this);
        for (int column = 0; column < columns; ++column) {
          int slot = row * columns + column;
          if (slot < count) {
            line.addView(cells[slot].box, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
          } else {
            // An empty filler keeps a lone last cell at half width instead of stretching it across
            // the row.
            line.addView(new View(this), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
          }
        }
        grid.addView(line, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
      }
    }
    // Saves count so that the next cold start reopens the same number of windows.
    store.prefs().edit().putInt("workbench_count", count).apply();
    updateSummary();
    // Every cell, hidden ones included, reports its visibility again after the count or the focus
    // has changed.
    for (Cell cell : cells) if (cell != null) cell.visibility();
    // Scaling waits for a layout pass, because content sizes are zero until measured and
    // scaleSurface skips a zero scale.
    grid.post(() -> {
      for (Cell cell : cells) if (cell != null) cell.scaleSurface();
    });
  }

  private void updateSummary() {
    if (summary == null) return;
    // Active counts cells that are running or logging in. Hidden counts those among them beyond
    // count or outside the zoomed slot, e.g. count 2, zoom 0 and running cells 0, 1 and 3 give 3
    // active and 2 hidden.
    int active = 0;
    int hidden = 0;
    for (Cell cell : cells) {
      if (cell != null && (cell.running || cell.loggingIn)) {
        ++active;
        if (cell.slot >= count || (focused >= 0 && focused != cell.slot)) ++hidden;
      }
    }
    summary.setText("运行 " + active + "/" + cells.length + " · 后台窗口 " + hidden + "    ☰ 菜单");
  }

  /**
   * One slot's window and its service link; it serves as both the ServiceConnection and the
   * surface callback, so both lifecycles meet in attach().
   */
  private final class Cell implements ServiceConnection, SurfaceHolder.Callback {
    final int slot;
    final LinearLayout box;
    final TextView title;
    final TextView status;
    final FrameLayout content;
    SurfaceView surface;
    final Button open;
    /**
     * Null until the service connects; send() drops messages while it is null.
     */
    Messenger remote;
    /**
     * Bound to the main looper, so reply() runs on the UI thread and can touch views.
     */
    final Messenger replies;
    boolean bound;
    /**
     * Set once the service confirms the surface (code 10 or 14) and cleared when the surface or
     * connection goes; open() requires it.
     */
    boolean attached;
    boolean running;
    boolean loggingIn;
    boolean probe;
    boolean autoOpen;
    /**
     * Account id from the last state update, or the id set by open(); used to detect a CDK already
     * running elsewhere.
     */
    String activeAccount = "";
    /**
     * True only between surfaceCreated and surfaceDestroyed; replies tied to an attachment are
     * dropped while it is false.
     */
    boolean validSurface;
    /**
     * Number of the current attachment, 0 when there is none; it is stamped on every outgoing
     * message and checked on replies.
     */
    long attachment;
    AlertDialog inputDialog;

    Cell(int slot) {
      this.slot = slot;
      replies = new Messenger(new Handler(getMainLooper(), this::reply));
      box = new LinearLayout(WorkbenchActivity.this);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(dp(2), dp(2), dp(2), dp(2));
      title = new TextView(WorkbenchActivity.this);
      title.setTextColor(Color.WHITE);
      title.setTextSize(13);
      // The title starts from the stored account and is later replaced by the name in state
      // updates.
      Account account = store.get(slot);
      title.setText("账号 " + (slot + 1) + (account != null ? " · " + account.name : ""));
      title.setSingleLine(true);
      box.addView(title);
      LinearLayout actions = new LinearLayout(WorkbenchActivity.this);
      actions.addView(button("放大", () -> {
        focused = slot;
        layout();
      }), new LinearLayout.LayoutParams(0, dp(36), 1f));
      actions.addView(button("重启", () -> new AlertDialog.Builder(WorkbenchActivity.this)
          .setMessage("重新登录账号 " + (slot + 1) + "？")
          .setPositiveButton("重启", (dialog, which) -> open(true))
          .setNegativeButton("取消", null).show()),
          new LinearLayout.LayoutParams(0, dp(36), 1f));
      actions.addView(button("关闭", this::close), new LinearLayout.LayoutParams(0, dp(36), 1f));
      box.addView(actions);
      status = new TextView(WorkbenchActivity.this);
      status.setText("未启动");
      status.setTextColor(0xFFB9D5EF);
      status.setTextSize(11);
      status.setSingleLine(true);
      box.addView(status);
      content = new FrameLayout(WorkbenchActivity.this);
      content.setBackgroundColor(Color.BLACK);
      surface = new SurfaceView(WorkbenchActivity.this);
      surface.setZOrderOnTop(true);
      surface.setFocusable(true);
      surface.setFocusableInTouchMode(true);
      surface.setOnTouchListener(this::forwardLegacyTouch);
      surface.getHolder().addCallback(this);
      // The surface keeps a fixed 1080x1920 pixel layout and is scaled to fit by scaleSurface,
      // never resized.
      content.addView(surface, new FrameLayout.LayoutParams(1080, 1920, Gravity.CENTER));
      // Every size change of the content area scales the surface again.
      content.addOnLayoutChangeListener((view, left, top, right, bottom,
          oldLeft, oldTop, oldRight, oldBottom) -> scaleSurface());
      open = button("打开 / 添加账号", () -> open(false));
      box.addView(open, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
      box.addView(content, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private boolean reply(Message message) {
      Bundle data = message.getData();
      Parcelable reply = null;
      // 10: the slot service hands over its surface package (API 30+)
      if (Build.VERSION.SDK_INT >= 30 && message.what == SlotProtocol.SURFACE) {
        // The Bundle needs this class loader to unparcel the surface package.
        data.setClassLoader(Api30SurfaceHost.packageClassLoader());
        reply = data.getParcelable("surface");
      }
      // State updates (11) are always applied; everything else must match the current attachment
      if (closing || (message.what != SlotProtocol.STATE
          && (data.getLong(SlotProtocol.ATTACHMENT) != attachment || !validSurface))) {
        // A package that arrives with a stale or unusable attachment is released, not attached.
        if (reply != null) Api30SurfaceHost.releasePackage(reply);
        return true;
      }
      // Embeds the package, reports the size with code 2, updates visibility and then runs the
      // pending probe or autoOpen once.
      if (message.what == SlotProtocol.SURFACE && reply != null) {
        Api30SurfaceHost.attach(surface, reply);
        surface.post(this::scaleSurface);
        attached = true;
        Bundle resize = new Bundle();
        // getWidth and getHeight give the 1080x1920 layout size, because scaling does not change
        // them.
        resize.putInt("width", surface.getWidth());
        resize.putInt("height", surface.getHeight());
        send(SlotProtocol.RESIZE, resize);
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
        // Code 12 moves focus to the surface.
        surface.requestFocus();
      } else if (message.what == SlotProtocol.EDIT) {
        // Code 13 asks for text input; an older open dialog is dismissed first, which fires its
        // dismiss listener and cancels that request.
        if (inputDialog != null) inputDialog.dismiss();
        final EditText input = new EditText(WorkbenchActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT
            | (data.getBoolean("password") ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        input.setText(data.getString("value", ""));
        input.selectAll();
        inputDialog = new AlertDialog.Builder(WorkbenchActivity.this)
            .setTitle("账号 " + (slot + 1) + " · 输入文字")
            .setView(input)
            .setPositiveButton("确定", (dialog, which) -> {
              Bundle result = new Bundle();
              // Token and generation are sent back unchanged so the service can match the answer
              // to its request.
              result.putString("token", data.getString("token"));
              result.putLong("generation", data.getLong("generation"));
              result.putString("value", input.getText().toString());
              send(SlotProtocol.INPUT, result);
            })
            .setNegativeButton("取消", null)
            .create();
        inputDialog.setOnShowListener(shownDialog -> {
          input.requestFocus();
          inputDialog.getWindow().setSoftInputMode(
              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
          // The keyboard is requested 150 ms after the dialog shows, once the input field has
          // focus.
          input.postDelayed(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
              .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT), 150);
        });
        inputDialog.show();
        // Any dismissal sends a cancel reply with the same token and generation.
        inputDialog.setOnDismissListener(dismissedDialog -> {
          Bundle cancel = new Bundle();
          cancel.putString("token", data.getString("token"));
          cancel.putLong("generation", data.getLong("generation"));
          cancel.putBoolean("cancel", true);
          send(SlotProtocol.INPUT, cancel);
        });
      } else if (message.what == SlotProtocol.STATE) {
        // Code 11 updates state: the open button is hidden while running and disabled while
        // logging in.
        status.setText(data.getString("state", "未启动"));
        running = data.getBoolean("running");
        loggingIn = data.getBoolean("logging_in");
        activeAccount = data.getString("account_id", "");
        open.setVisibility(running ? View.GONE : View.VISIBLE);
        open.setText(loggingIn ? "登录中…（关闭可取消）" : "打开 / 添加账号");
        open.setEnabled(!loggingIn);
        String activeName = data.getString("name", "");
        // An empty name keeps the current title.
        if (!activeName.isEmpty()) title.setText("账号 " + (slot + 1) + " · " + activeName);
        updateSummary();
      }
      return true;
    }

    void open(boolean restart) {
      // Opening needs both a confirmed attachment and a connected service.
      if (!attached || remote == null) {
        Ui.toast(WorkbenchActivity.this, "窗口正在连接，请稍候");
        return;
      }
      Account account = store.get(slot);
      // An empty slot first asks for a CDK; addAccount calls open again after saving.
      if (account == null) {
        addAccount();
        return;
      }
      // For CDK accounts, compares the session key with the account of every other busy cell and
      // refuses a duplicate.
      if (account.isCdk()) {
        for (Cell other : cells) {
          if (other == null || other == this || (!other.running && !other.loggingIn)) continue;
          Account active = store.findById(other.activeAccount);
          if (active != null && WorkbenchSessions.key(account.cdk, account.url)
              .equals(WorkbenchSessions.key(active.cdk, active.url))) {
            Ui.toast(WorkbenchActivity.this, "这张 CDK 已在账号 " + (other.slot + 1)
                + " 中运行，不能重复启动");
            return;
          }
        }
      }
      // Marked busy locally before the service answers, so an open in another cell already sees
      // this one; the next state update overwrites both fields.
      activeAccount = account.id;
      loggingIn = true;
      // Starting the service as well as binding it keeps it running on its own when the binding
      // ends.
      startForegroundService(new Intent(WorkbenchActivity.this,
          SlotProtocol.service(slot)));
      Bundle data = new Bundle();
      data.putString("id", account.id);
      data.putString("name", account.name);
      data.putString("cdk", account.cdk);
      data.putString("url", account.url);
      data.putBoolean("restart", restart);
      send(SlotProtocol.OPEN, data);
    }

    private void addAccount() {
      final EditText input = new EditText(WorkbenchActivity.this);
      input.setHint("输入 CDK");
      input.setSingleLine(true);
      new AlertDialog.Builder(WorkbenchActivity.this)
          .setTitle("添加账号 " + (slot + 1))
          .setView(input)
          .setPositiveButton("保存并打开", (dialog, which) -> {
            // normalizeCdk returns null for a rejected CDK; the dialog closes anyway and nothing
            // is saved.
            String cdk = MainActivity.normalizeCdk(input.getText().toString());
            if (cdk == null) {
              Ui.toast(WorkbenchActivity.this, "CDK 格式不正确");
              return;
            }
            Account[] accounts = store.load();
            // Replaces whatever account is stored at this slot's index with a new one under a
            // random id.
            accounts[slot] = new Account(UUID.randomUUID().toString(), "账号 " + (slot + 1),
                "", cdk, slot);
            store.save(accounts);
            open(false);
          }).setNegativeButton("取消", null).show();
    }

    /**
     * Code 5 with an empty Bundle; nothing is sent while the service is not connected.
     */
    void close() { send(SlotProtocol.CLOSE, new Bundle()); }

    void visibility() {
      Bundle data = new Bundle();
      // Visible only while resumed, inside count, and either in grid mode or as the zoomed slot.
      data.putBoolean("visible", resumed && slot < count
          && (focused < 0 || focused == slot));
      send(SlotProtocol.VISIBLE, data);
    }

    void scaleSurface() {
      // A uniform scale fits 1080x1920 into the content area and keeps the aspect ratio, e.g.
      // 540x1200 gives min(0.5, 0.625) = 0.5.
      float scaleX = content.getWidth() / 1080f;
      float scaleY = content.getHeight() / 1920f;
      float scale = Math.min(scaleX, scaleY);
      // Skips the call while content is still unmeasured.
      if (scale <= 0f) return;
      surface.setScaleX(1f);
      surface.setScaleY(1f);
      surface.setScaleX(scale);
      surface.setScaleY(scale);
      // Clip bounds are in unscaled surface coordinates, covering the full 1080x1920 area.
      surface.setClipBounds(new Rect(0, 0, 1080, 1920));
    }

    void replaceSurface() {
      // The callback is removed before the view, so the old surface's surfaceDestroyed never
      // reaches this cell; the state reset below does its work instead.
      surface.getHolder().removeCallback(this);
      content.removeView(surface);
      validSurface = false;
      attached = false;
      attachment = 0;
      // The new view gets the same setup as in the constructor, and its surfaceCreated starts a
      // fresh attachment.
      surface = new SurfaceView(WorkbenchActivity.this);
      surface.setZOrderOnTop(true);
      surface.setFocusable(true);
      surface.setFocusableInTouchMode(true);
      surface.setOnTouchListener(this::forwardLegacyTouch);
      surface.getHolder().addCallback(this);
      content.addView(surface, new FrameLayout.LayoutParams(1080, 1920, Gravity.CENTER));
      surface.post(this::scaleSurface);
    }

    private void send(int what, Bundle data) {
      if (remote == null) return;
      // Every message carries the current attachment number so the service can tell attachments
      // apart.
      data.putLong(SlotProtocol.ATTACHMENT, attachment);
      Message message = Message.obtain(null, what);
      message.setData(data);
      message.replyTo = replies;
      try {
        remote.send(message);
      } catch (RemoteException ignored) {
        status.setText("槽位连接已断开，请重新进入工作台");
      }
    }

    private boolean forwardLegacyTouch(View view, MotionEvent event) {
      // On API 30 and above the listener declines, so touches take the normal path; older versions
      // forward them with code 8.
      if (Build.VERSION.SDK_INT >= 30 || !attached || remote == null) return false;
      Bundle data = new Bundle();
      // A copy is sent because the framework may reuse the original event after dispatch.
      data.putParcelable("motion_event", MotionEvent.obtain(event));
      send(SlotProtocol.TOUCH, data);
      return true;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
      // If the service is already connected, attach directly; otherwise bind once, and
      // onServiceConnected will attach.
      validSurface = true;
      if (remote != null) {
        attach();
        return;
      }
      // Keeps a surface that is recreated before the connection completes from binding a second
      // time.
      if (bound) return;
      Intent intent = new Intent(WorkbenchActivity.this,
          SlotProtocol.service(slot));
      try {
        startForegroundService(intent);
        bound = bindService(intent, this, BIND_AUTO_CREATE);
        if (!bound) status.setText("槽位服务连接失败");
      } catch (Exception error) {
        status.setText("无法启动槽位服务");
      }
    }

    private void attach() {
      if (!validSurface || remote == null) return;
      // On API 30 and above, waits for a host token; surfaceChanged retries while attachment is
      // still 0.
      if (Build.VERSION.SDK_INT >= 30 && Api30SurfaceHost.hostToken(surface) == null) return;
      // A new number makes replies for any earlier attachment of this cell fail the check in
      // reply().
      attachment = ++nextAttachment;
      Bundle data = new Bundle();
      // Sizes are at least 1 even before the view has been measured.
      data.putInt("width", Math.max(1, surface.getWidth()));
      data.putInt("height", Math.max(1, surface.getHeight()));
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
      // Retries an attachment that could not start in surfaceCreated, then reports the new size
      // with code 2.
      if (attachment == 0) attach();
      Bundle data = new Bundle();
      data.putInt("width", width);
      data.putInt("height", height);
      send(SlotProtocol.RESIZE, data);
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
      validSurface = false;
      attached = false;
      // Code 3 goes out with the old attachment number before it is reset to 0.
      send(SlotProtocol.DETACH, new Bundle());
      attachment = 0;
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      // Attaches at once if the surface is already valid; otherwise surfaceCreated will do it.
      remote = new Messenger(service);
      attach();
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      // The binding stays, so the system may reconnect and onServiceConnected will attach again.
      remote = null;
      attached = false;
      status.setText("槽位进程已退出，等待重新连接");
      open.setVisibility(View.VISIBLE);
    }

    @Override public void onBindingDied(ComponentName name) {
      remote = null;
      attached = false;
      // A dead binding is dropped; a new one is made only by surfaceCreated, since bound is now
      // false.
      if (bound) {
        unbindService(this);
        bound = false;
      }
      status.setText("槽位服务已退出，请重新进入工作台");
    }

    /**
     * Cleanup on destroy: the session is stopped only when keep_alive is off, the surface is
     * always detached with code 3, and the binding is released.
     */
    void dispose() {
      if (inputDialog != null) inputDialog.dismiss();
      if (!store.prefs().getBoolean("keep_alive", true)) close();
      send(SlotProtocol.DETACH, new Bundle());
      if (bound) {
        unbindService(this);
        bound = false;
      }
      remote = null;
    }
  }

  /**
   * Compact button that runs the given action on click.
   */
  private Button button(String text, Runnable action) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextSize(12);
    button.setTextColor(Color.WHITE);
    button.setPadding(dp(3), 0, dp(3), 0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // Posted so the popup is created after the window is attached.
    if (grid != null) grid.post(this::showFloatingBall);
    // resumed is now true, so visible cells report themselves visible again.
    for (Cell cell : cells) if (cell != null) cell.visibility();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Runs only once after each stop, and only when the window gains focus.
    if (!hasFocus || !restoreSurfaces || grid == null) return;
    restoreSurfaces = false;
    // After a stop, every cell gets a fresh SurfaceView once the window has focus again.
    grid.post(() -> {
      // Checked again because the posted task runs later and the activity may have stopped or
      // closed in between.
      if (closing || !resumed) return;
      for (Cell cell : cells) {
        if (cell != null) cell.replaceSurface();
      }
      layout();
    });
  }

  @Override protected void onStop() {
    hideFloatingBall();
    // With resumed false, every cell reports itself invisible.
    resumed = false;
    restoreSurfaces = true;
    for (Cell cell : cells) if (cell != null) cell.visibility();
    super.onStop();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The ball is hidden and reshown after layout() so its clamping uses the new screen size.
    hideFloatingBall();
    if (grid != null) {
      layout();
      grid.post(this::showFloatingBall);
    }
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Read back in onCreate, where it takes precedence over the stored preference.
    state.putInt("count", count);
    state.putInt("focus", focused);
  }

  @Override public void onBackPressed() {
    // Back first leaves the zoomed view and returns to the grid; only from the grid does it leave
    // the activity.
    if (focused >= 0 && grid != null) {
      focused = -1;
      layout();
      return;
    }
    super.onBackPressed();
  }

  @Override protected void onDestroy() {
    // Set first, so replies that arrive while the cells are being disposed are dropped.
    closing = true;
    hideFloatingBall();
    for (Cell cell : cells) if (cell != null) cell.dispose();
    super.onDestroy();
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding, e.g. 48dp at density 2.75 gives 132 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
