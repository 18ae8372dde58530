/*
 * Runs one game page per slot and draws it onto a surface that a bound client supplies, sending
 * status back over a Messenger. A client sends message 1 with its replyTo Messenger, an attachment
 * number and either a display token or a Surface. attach then builds a root FrameLayout on that
 * display, and the service replies with 10 (a surface package) or 14. Later messages are handled
 * only when current() matches both the client binder and the attachment number; they drive start
 * (4), visibility (7), touch forwarding (8) and stop (5), and status goes out as message 11.
 * Session keys are claimed and released through WorkbenchSessions under this slot and a
 * per-instance owner binder.
 */
package cn.zalmedor.workspace;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

public abstract class DzscRenderService extends SlotKeepService {
    /**
     * Maps a zero-based slot index to its concrete service class, so index i gives the class whose
     * slotIndex returns i. Indices outside 0..5 throw ArrayIndexOutOfBoundsException.
     */
    static Class<?> service(int index) {
        return new Class<?>[]{Slot1.class, Slot2.class, Slot3.class, Slot4.class,
                Slot5.class, Slot6.class}[index];
    }

    /**
     * Commands run on the main looper, the same thread as the service lifecycle callbacks, so the
     * fields below are used without locking.
     */
    private final Messenger commands = new Messenger(
            new Handler(Looper.getMainLooper(), this::command));
    /**
     * Identity sent with the slot in every claim and release request, so the registry can tell
     * this instance's leases apart from another owner's.
     */
    private final IBinder owner = new Binder();
    private Messenger client;
    /**
     * Number the client chose on attach; it is echoed in each reply and compared in current(), so
     * messages tagged with an older attachment are dropped.
     */
    private long attachment;
    /**
     * Opaque handle from Api30SurfaceHost.create on API 30 and later; below 30 it stays null and
     * presentation plus virtualDisplay are used instead.
     */
    private Object host;
    private Presentation presentation;
    private VirtualDisplay virtualDisplay;
    private FrameLayout root;
    private DzscGamePage game;
    private WebView probe;
    private String accountId = "";
    private String name = "";
    /**
     * Last state text; it is resent on attach and when a start request matches the account already
     * running.
     */
    private String state = "未启动";
    /**
     * True while the page reports it is logging in; a start request without the restart flag is
     * ignored while it is set.
     */
    private boolean busy;
    private boolean visible;
    /**
     * Set in onDestroy so that page callbacks arriving late push no state after teardown.
     */
    private boolean destroyed;

    @Override
    protected int notificationId() {
        // Offset by 100 so the six slots get the distinct notification ids 100 to 105.
        return slotIndex() + 100;
    }

    @Override
    protected Intent notificationIntent() {
        return new Intent(this, DzscWorkbenchActivity.class)
                .putExtra("focus_slot", slotIndex())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service starts with its locks released; they are acquired only once a page exists.
        releaseLocks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureForeground();
        // The system does not restart a killed service, so the client has to bind and attach
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return commands.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Once no client is bound, the page has no viewer and further replies are skipped.
        client = null;
        visible = false;
        // With no page there is nothing to keep, so everything is torn down. Otherwise the game
        // survives the unbind only when keep_alive is on, and it stays on the old display until
        // the next attach.
        if (game == null && probe == null) {
            detach();
            stopSelf();
        } else if (!keepAlive()) {
            closeGame();
            stopSelf();
        }
        // Returning false means onRebind is not called, so a later bind goes through onBind again.
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Intentionally left empty.
    }

    private boolean keepAlive() {
        // Reads the setting through WorkbenchSessions on every call, defaulting to true when the
        // key is absent.
        return WorkbenchSessions.request(this, "settings", null).getBoolean("keep_alive", true);
    }

    private boolean current(Message m) {
        // For example, if the client attached with number 7, a message from that same client
        // carrying 6 is ignored, as is any message from a different binder.
        return client != null && m.replyTo != null && client.getBinder().equals(m.replyTo.getBinder())
                && m.getData().getLong(SlotProtocol.ATTACHMENT) == attachment;
    }

    /**
     * Every path returns true, so the Handler treats each message as handled. Any exception closes
     * the game and reports a failure state.
     */
    private boolean command(Message m) {
        Bundle d = m.getData();
        try {
            // 1: attach a client surface
            if (m.what == SlotProtocol.ATTACH) {
                if (m.replyTo == null) return true;
                // The running page is unparented from the old root before detach() drops that
                // root, then re-added to the new root, so the game survives a re-attach.
                View page = page();
                if (page != null && page.getParent() instanceof ViewGroup) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                detach();
                client = m.replyTo;
                attachment = d.getLong(SlotProtocol.ATTACHMENT);
                attach(d);
                if (page != null) {
                    root.addView(page, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    if (game != null) game.surfaceAttached();
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    Bundle response = new Bundle();
                    // The package is parcelled into the reply and then released locally in
                    // finally, even if building the reply throws.
                    Parcelable pkg = Api30SurfaceHost.surfacePackage(host);
                    response.putParcelable("surface", pkg);
                    try {
                        reply(SlotProtocol.SURFACE, response);
                    } finally {
                        Api30SurfaceHost.releasePackage(pkg);
                    }
                } else {
                    reply(SlotProtocol.LEGACY_ATTACHED, new Bundle());
                }
                // Resends the current state so a newly attached client sees the running status at
                // once.
                state(state, busy);
                return true;
            }
            // Every other command needs the attached client and a matching attachment number.
            if (!current(m)) return true;
            switch (m.what) {
                case SlotProtocol.OPEN -> {
                    // start or restart a game
                    if (root == null) break;
                    // Debug builds can start the local test page instead of the game.
                    if (BuildConfig.DEBUG && d.getBoolean("probe")) {
                        startProbe();
                        break;
                    }
                    String id = d.getString("id", "");
                    if (id.isEmpty()) break;
                    // The same account is already running and no restart was asked for, so only
                    // the state is reported again.
                    if (game != null && id.equals(accountId) && !d.getBoolean("restart")) {
                        state(state, busy);
                        break;
                    }
                    // One slot runs one account at a time, so switching needs a close first.
                    if (game != null && !id.equals(accountId)) {
                        // The notice keeps the busy flag and is not stored, so a resend still shows
                        // the game's own status.
                        String current = state;
                        state("请先关闭此窗口，再切换其他账号", busy);
                        state = current;
                        break;
                    }
                    // While logging in, only an explicit restart may interrupt the login.
                    if (busy && !d.getBoolean("restart")) break;
                    // Closing first releases the previous claims and locks before new ones are
                    // taken.
                    closeGame();
                    // A null result from normalizeCdk stops the start with an error state.
                    String cdk = DzscHomeActivity.normalizeCdk(d.getString("cdk", ""));
                    if (cdk == null) {
                        state("请先保存有效的斗战 CDK", false);
                        break;
                    }
                    // The CDK key is claimed for this slot and owner; the start is refused if the
                    // claim fails.
                    if (!claim(WorkbenchSessions.key(cdk, ""))) {
                        state("该 CDK 已在其他窗口运行", false);
                        break;
                    }
                    SlotEnvironment.prepare(slotIndex());
                    accountId = id;
                    name = d.getString("name", "账号 " + (slotIndex() + 1));
                    acquireLocks();
                    game = new DzscGamePage(root.getContext(), cdk, new DzscGamePage.Listener() {
                        @Override
                        public void state(String value, boolean loggingIn) {
                            // Drops callbacks that arrive after onDestroy.
                            if (!destroyed) DzscRenderService.this.state(value, loggingIn);
                        }

                        @Override
                        public boolean bind(String account, String server) {
                            // Lets the page claim an account-and-server key once it knows them; a
                            // false return means the claim was refused.
                            return claim(WorkbenchSessions.key("", "dzsc:" + account + ":" + server));
                        }
                    });
                    root.addView(game.root, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // The page runs while the client shows it, or in the background when
                    // keep_alive is on.
                    game.setActive(visible || keepAlive());
                }
                case SlotProtocol.VISIBLE -> {
                    // visibility change
                    visible = d.getBoolean("visible");
                    boolean active = visible || keepAlive();
                    if (game != null) game.setActive(active);
                    // Locks follow the same active rule but are held only while a page exists.
                    if (active && page() != null) acquireLocks(); else releaseLocks();
                }
                case SlotProtocol.TOUCH -> {
                    // forwarded touch event
                    MotionEvent event = d.getParcelable("motion_event");
                    if (event != null) {
                        try {
                            if (root != null) root.dispatchTouchEvent(event);
                        } finally {
                            event.recycle();
                        }
                    }
                }
                case SlotProtocol.CLOSE -> {
                    // stop
                    closeGame();
                    state("已关闭", false);
                    // Removes the foreground notification before stopping the service.
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
            }
        } catch (Exception e) {
            closeGame();
            state("窗口加载失败，请关闭后重试", false);
        }
        return true;
    }

    /**
     * A running game takes precedence; a probe only exists on its own, because each start path
     * closes the other one first.
     */
    private View page() {
        return game != null ? game.root : probe;
    }

    /**
     * Base request naming this slot and owner; claim adds a key to it, and release sends it
     * unchanged.
     */
    private Bundle lease() {
        Bundle d = new Bundle();
        d.putInt("slot", slotIndex());
        d.putBinder("owner", owner);
        return d;
    }

    private boolean claim(String key) {
        Bundle d = lease();
        d.putString("key", key);
        return WorkbenchSessions.request(this, "claim", d).getBoolean("claimed");
    }

    /**
     * Unparents the view, destroys the game or probe, resets busy and accountId, releases locks,
     * and then sends a release request for this slot and owner. The name is left as it was.
     */
    private void closeGame() {
        View page = page();
        if (page != null && page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        if (game != null) {
            game.destroy();
            game = null;
        }
        if (probe != null) {
            probe.stopLoading();
            probe.destroy();
            probe = null;
        }
        busy = false;
        accountId = "";
        releaseLocks();
        WorkbenchSessions.request(this, "release", lease());
    }

    /**
     * Stores the state and sends it as message 11, deriving running from whether a game or probe
     * exists; nothing is sent when no client is attached.
     */
    private void state(String value, boolean loggingIn) {
        state = value;
        busy = loggingIn;
        Bundle d = new Bundle();
        d.putString("state", value);
        d.putString("name", name);
        d.putBoolean("running", game != null || probe != null);
        d.putBoolean("logging_in", busy);
        d.putString("account_id", accountId);
        reply(SlotProtocol.STATE, d);
    }

    /**
     * Tags each reply with the attachment number; a failed send drops the client, so later replies
     * are skipped until a re-attach.
     */
    private void reply(int what, Bundle d) {
        if (client == null) return;
        d.putLong(SlotProtocol.ATTACHMENT, attachment);
        Message m = Message.obtain(null, what);
        m.setData(d);
        try {
            client.send(m);
        } catch (RemoteException e) {
            client = null;
        }
    }

    /**
     * On API 30 and later, root is hosted through Api30SurfaceHost on the client's display and
     * token at 1080x1920. Older versions wrap the client's Surface in a virtual display and show
     * root in a Presentation on it.
     */
    private void attach(Bundle d) {
        DisplayManager manager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (Build.VERSION.SDK_INT >= 30) {
            Display display = manager.getDisplay(d.getInt("display", Display.DEFAULT_DISPLAY));
            Context themed = new ContextThemeWrapper(createDisplayContext(display), R.style.AppTheme);
            root = new FrameLayout(themed);
            host = Api30SurfaceHost.create(themed, display, d.getBinder("token"), root, 1080, 1920);
        } else {
            Surface surface = d.getParcelable("surface");
            // A missing or invalid Surface aborts the attach, and the exception reaches the catch
            // in command.
            if (surface == null || !surface.isValid()) {
                throw new IllegalStateException();
            }
            // Size and density come from the client, defaulting to 1080x1920 at 320 dpi, and each
            // is clamped to at least 1; for example, a width of 0 becomes 1.
            virtualDisplay = manager.createVirtualDisplay("dzsc-slot-" + slotIndex(),
                    Math.max(1, d.getInt("width", 1080)), Math.max(1, d.getInt("height", 1920)),
                    Math.max(1, d.getInt("density_dpi", 320)), surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
            if (virtualDisplay == null) throw new IllegalStateException();
            Context themed = new ContextThemeWrapper(
                    createDisplayContext(virtualDisplay.getDisplay()), R.style.AppTheme);
            root = new FrameLayout(themed);
            presentation = new Presentation(themed, virtualDisplay.getDisplay());
            // The presentation window takes neither focus nor touches, so input arrives only
            // through message 8 dispatched straight to root.
            presentation.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            presentation.setContentView(root);
            presentation.show();
        }
    }

    /**
     * Releases display resources; the surface is unhooked from the virtual display before it is
     * released. The page is not touched here, so callers remove it or close the game first.
     */
    private void detach() {
        if (host != null) {
            Api30SurfaceHost.release(host);
            host = null;
        }
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // With root cleared, start commands stop early until the next attach.
        root = null;
    }

    /**
     * Builds a local test page in place of the game, claiming a per-slot probe key before it does
     * so.
     */
    private void startProbe() {
        closeGame();
        if (!claim("dzsc-probe-" + slotIndex())) {
            state("窗口已占用", false);
            return;
        }
        SlotEnvironment.prepare(slotIndex());
        probe = new WebView(root.getContext());
        // This is a process-wide static switch, not a per-WebView setting.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        probe.getSettings().setJavaScriptEnabled(true);
        probe.getSettings().setDomStorageEnabled(true);
        int slot = slotIndex() + 1;
        // The page counts clicks and animation frames, and records in localStorage which slot last
        // wrote, so storage isolation between slots can be checked. The .invalid base URL gives it
        // an origin that never resolves.
        probe.loadDataWithBaseURL("https://dzsc-isolation.invalid/",
                "<!doctype html><meta name='viewport' content='width=device-width,initial-scale=1'>"
                        + "<body style='background:#153652;color:white;font:24px sans-serif;text-align:center'>"
                        + "<h1>窗口 " + slot + " · 隔离测试</h1><p>本地测试页，不登录游戏</p>"
                        + "<button style='width:90%;height:180px;font-size:30px' onclick='window.clicks++;this.textContent=window.clicks'>"
                        + "点击测试</button><script>window.clicks=0;window.previous="
                        + "localStorage.getItem('owner');localStorage.setItem('owner','" + slot + "');"
                        + "window.framesCount=0;function tick(){framesCount++;requestAnimationFrame(tick)}"
                        + "tick()</script>",
                "text/html", "UTF-8", null);
        root.addView(probe, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        acquireLocks();
        name = "隔离测试 " + slot;
        accountId = "probe-" + slot;
        state("本地隔离测试页", false);
    }

    /**
     * Six fixed subclasses give each slot its own service class, matching the indices used in
     * service().
     */
    public static final class Slot1 extends DzscRenderService { @Override protected int slotIndex() { return 0; } }
    public static final class Slot2 extends DzscRenderService { @Override protected int slotIndex() { return 1; } }
    public static final class Slot3 extends DzscRenderService { @Override protected int slotIndex() { return 2; } }
    public static final class Slot4 extends DzscRenderService { @Override protected int slotIndex() { return 3; } }
    public static final class Slot5 extends DzscRenderService { @Override protected int slotIndex() { return 4; } }
    public static final class Slot6 extends DzscRenderService { @Override protected int slotIndex() { return 5; } }

    @Override
    public void onDestroy() {
        // Set first so that any page callbacks fired during closeGame send no state.
        destroyed = true;
        closeGame();
        // The game is closed before the display is detached, in the same order as in onUnbind.
        detach();
        super.onDestroy();
    }
}
