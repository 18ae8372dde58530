/*
 * Runs one slot's embedded game page inside a foreground service and draws it onto a display that
 * a bound client hands over through a Messenger. The client's attach message builds a view root on
 * that display: an embedded surface host on API 30 and above, or a virtual display plus
 * Presentation on older releases. Later messages start, stop, feed input to and set the visibility
 * of the page. Starting claims a session lease and the slot environment, then runs a script update
 * check and a local admission check before a worker thread logs in and posts the result back to
 * the main thread. The generation and requestSerial counters let late callbacks from an older
 * login or page see that they are stale and do nothing.
 */
package cn.zalmedor.workspace;

import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * Hosts one account slot's embedded game page on a display supplied by the bound client.
 */
public abstract class SlotRenderService extends SlotKeepService {
    /**
     * Fixed page size given to the API 30 surface host, and the default size when an API 29 attach
     * bundle leaves width or height out.
     */
    private static final int VIEW_WIDTH = 1080;
    private static final int VIEW_HEIGHT = 1920;

    /**
     * Brings login results back from the worker thread; onDestroy clears its queue so no posted
     * result runs after teardown.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every client command is handled on the main looper by command(), so the fields below are
     * only changed on that thread; the login worker touches only captured locals and the call
     * object.
     */
    private final Messenger commands = new Messenger(
            new Handler(Looper.getMainLooper(), this::command));
    /**
     * Identity sent with every lease claim and release, so the session registry can tell which
     * service instance holds this slot's lease.
     */
    private final IBinder leaseOwner = new Binder();

    /**
     * Surface host from Api30SurfaceHost; non-null only between an API 30 attach and detach().
     */
    private Object host;
    private VirtualDisplay virtualDisplay;
    private Presentation presentation;
    private FrameLayout root;
    /**
     * Currently bound client; replies are dropped while it is null, and a failed send clears it.
     */
    private Messenger client;
    private EmbeddedGamePage game;
    /**
     * Bumped whenever the current page is replaced or torn down; page listeners capture the value
     * when the page is built and ignore their own callbacks once it has moved on.
     */
    private long generation;
    /**
     * Id the client sends on attach; it is stamped on every reply, and start and touch messages
     * are only accepted when they carry the same value.
     */
    private long attachment;

    private String accountId = "";
    private String accountName = "";
    private String accountCdk = "";
    private String accountUrl = "";
    /**
     * Last status text, sent again on attach and on a repeated start so a newly bound client
     * learns it.
     */
    private String state = "未启动";
    private boolean keepAlive = true;
    private boolean loggingIn;
    private boolean destroyed;
    /**
     * True while this instance holds the SlotEnvironment claim, so onDestroy only releases a claim
     * it actually took.
     */
    private boolean ownsSlot;
    private CdkLoginClient.Call loginCall;
    private ScriptUpdates.Watch scriptWatch;
    private ScriptUpdates.Watch admissionWatch;
    private BroadcastReceiver updates;
    private boolean visible = true;
    /**
     * Incremented for each login attempt and on close or destroy; login callbacks compare their
     * captured value with it and return if a newer attempt, a close or a destroy has happened
     * since.
     */
    private long requestSerial;
    /**
     * Automatic re-logins after a connection loss for the current account, reset when an account
     * is started and capped at 3 in connectionHealth.
     */
    private int recoveries;
    private boolean wasConnected;
    /**
     * elapsedRealtime when the current disconnect began, 0 while no disconnect is being timed.
     */
    private long disconnectedAt;
    /**
     * Set once the page reports a failure; from then on connectionHealth never re-logs in until
     * the next start clears it.
     */
    private boolean recoveryBlocked;
    /**
     * elapsedRealtime when the page first reported a pending switch, 0 while nothing is pending.
     */
    private long switchingAt;

    /**
     * Each slot gets its own notification id; slot index 2, for example, uses 82.
     */
    @Override protected int notificationId() { return 80 + slotIndex(); }

    /**
     * Tapping the notification brings the workbench forward with this slot focused.
     */
    @Override protected Intent notificationIntent() {
        return new Intent(this, WorkbenchActivity.class)
                .putExtra("focus_slot", slotIndex())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Starts with locks released and reads keep-alive from the session registry before
        // listening for keep-alive and script update broadcasts.
        releaseLocks();
        refreshSettings();
        registerUpdates();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Keeps running when the task is removed from recents.
    }

    @Override public IBinder onBind(Intent intent) {
        return commands.getBinder();
    }

    /**
     * Clearing client stops all replies, and visible false makes later applyPolicy and
     * connectionHealth treat the slot as hidden.
     */
    @Override public boolean onUnbind(Intent intent) {
        client = null;
        visible = false;
        // Stay resident only while a game is running and keep-alive is enabled.
        if (game == null || !keepAlive) {
            // detach() leaves the page in the old root; taken out first, it can be re-added if a
            // client attaches again before teardown.
            if (game != null && root != null) root.removeView(game.root);
            detach(); stopSelf();
        }
        return false;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not restart the service after killing it;
        // ensureForeground keeps it in the foreground while it runs.
        ensureForeground();
        return START_NOT_STICKY;
    }

    /**
     * Dispatches client commands on message.what and returns false only for unknown codes; any
     * exception inside a case becomes a failure status and a log line instead of escaping to the
     * main looper.
     */
    private boolean command(Message message) {
        Bundle data = message.getData();
        try { switch (message.what) {
            // Attach: swaps in the client's new display, and a running page survives because
            // attachApi30/29 re-add it to the new root.
            case SlotProtocol.ATTACH -> {
                if (message.replyTo == null) return true;
                // Take the page out of the old root before the previous display is released.
                if (game != null && root != null) root.removeView(game.root);
                // detach() only drops its reference to the old root, so the page must already be
                // out of it or the re-add below would find it still parented.
                detach();
                client = message.replyTo;
                attachment = data.getLong(SlotProtocol.ATTACHMENT);
                DisplayManager manager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                // On R and above the client passes a display id and host token; older releases
                // pass a Surface that becomes a virtual display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) attachApi30(manager, data);
                else attachApi29(manager, data);
                if (game != null) game.surfaceAttached();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bundle attached = new Bundle();
                    Parcelable pkg = Api30SurfaceHost.surfacePackage(host);
                    attached.putParcelable("surface", pkg);
                    // The local surface package is released in finally, so it is freed even when
                    // sending the reply throws.
                    try { reply(SlotProtocol.SURFACE, attached); }
                    finally { Api30SurfaceHost.releasePackage(pkg); }
                } else reply(SlotProtocol.LEGACY_ATTACHED, new Bundle());
                // Resends the current status so the newly attached client sees it at once.
                state(state);
            }
            // Codes 2 and 3 are accepted and ignored.
            case SlotProtocol.RESIZE, SlotProtocol.DETACH -> { }
            // Start: guard checks, then lease claim, environment claim, foreground and locks, then
            // login; each failure after the lease claim gives back what was already taken.
            case SlotProtocol.OPEN -> {
                if (!matches(data)) break;
                if (loggingIn) { state("正在登录，请稍候"); break; }
                String nextId = data.getString("id", "");
                // Same account without the restart flag only repeats the status; a different
                // account while a page runs is refused until the slot is closed, and that notice is
                // not kept as the status that a resend repeats.
                if (game != null && nextId.equals(accountId) && !data.getBoolean("restart", false)) { state(state); break; }
                if (game != null && !nextId.equals(accountId)) { String current = state; state("请先关闭此格，再切换其他账号"); state = current; break; }
                Bundle lease = leaseData();
                // The lease key is built from the CDK and URL, so the same account is refused in a
                // second slot; the debug probe uses a per-slot key instead.
                String leaseKey = BuildConfig.DEBUG && data.getBoolean("probe", false)
                        ? "probe-" + slotIndex()
                        : WorkbenchSessions.key(data.getString("cdk", ""),
                        data.getString("url", ""));
                lease.putString("key", leaseKey);
                if (!WorkbenchSessions.request(this, "claim", lease).getBoolean("claimed")) {
                    state("账号已被其他窗口占用，请先关闭原窗口");
                    break;
                }
                if (!SlotEnvironment.claim(this)) {
                    // Roll back the lease claimed above.
                    releaseLease();
                    state("该号已在旧窗口运行，请先在旧窗口关闭该号");
                    break;
                }
                ownsSlot = true;
                ensureForeground();
                acquireLocks();
                SlotEnvironment.prepare(slotIndex());
                // Debug probe: builds a test page from a small profile and skips script checks and
                // login; its listener does not check generation.
                if (BuildConfig.DEBUG && data.getBoolean("probe", false)) {
                    generation++; destroyGame();
                    String saved = "probe-" + slotIndex(); accountId = saved;
                    JSONObject profile = new JSONObject()
                            .put("probe", true).put("slot", slotIndex() + 1);
                    EmbeddedGamePage.Listener probeListener = new EmbeddedGamePage.Listener() {
                        @Override public void state(String next) { SlotRenderService.this.state(next); }
                        @Override public void restart() { }
                        @Override public void rendererGone() {
                            destroyGame();
                            SlotRenderService.this.state("测试渲染退出");
                        }
                        @Override public void focus() { reply(SlotProtocol.FOCUS, new Bundle()); }
                        @Override public void edit(String field, String value, boolean password) {
                            SlotRenderService.this.editField(field, value, password);
                        }
                        @Override public void health(boolean ready, boolean failed, boolean pending) { }
                    };
                    game = new EmbeddedGamePage(root.getContext(), saved, profile, probeListener);
                    root.addView(game.root, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    state("隔离测试页");
                    break;
                }
                accountId = nextId;
                accountName = data.getString("name", "账号 " + (slotIndex() + 1));
                accountCdk = data.getString("cdk", "");
                accountUrl = data.getString("url", "");
                // Clears recovery bookkeeping so connectionHealth starts fresh for the new
                // account.
                recoveries = 0; wasConnected = false; disconnectedAt = 0;
                recoveryBlocked = false; switchingAt = 0;
                login();
            }
            // Close: bumping both counters first makes any login callback still in flight see a
            // stale request and do nothing, then page, environment, locks and lease are released
            // and the service stops.
            case SlotProtocol.CLOSE -> {
                if (!sameClient(message)) break;
                generation++; requestSerial++;
                if (loginCall != null) { loginCall.cancel(); loginCall = null; }
                loggingIn = false; destroyGame(); SlotEnvironment.release(this);
                ownsSlot = false; releaseLocks(); releaseLease();
                stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); state("已关闭");
            }
            case SlotProtocol.INPUT -> {
                // Input replies are applied only to the page that asked for them, matched by the
                // generation that editField sent out.
                if (!sameClient(message) || game == null || data.getLong("generation") != generation) break;
                if (data.getBoolean("cancel"))
                    game.cancelInput(data.getString("token", ""));
                else game.commitInput(data.getString("token", ""),
                        data.getString("value", ""));
            }
            case SlotProtocol.VISIBLE -> {
                if (!sameClient(message)) break;
                // Visibility defaults to hidden if the flag is missing; keep-alive is reread
                // before the run policy is applied again.
                visible = data.getBoolean("visible", false);
                refreshSettings(); applyPolicy();
            }
            case SlotProtocol.TOUCH -> {
                // Touches are forwarded only from the bound client and for the current attachment,
                // and the event is recycled in finally whether or not it was used.
                MotionEvent event = data.getParcelable("motion_event");
                if (event == null) break;
                try { if (sameClient(message) && game != null && root != null
                        && data.getLong(SlotProtocol.ATTACHMENT, 0) == attachment)
                    root.dispatchTouchEvent(event); }
                finally { event.recycle(); }
            }
            default -> { return false; }
        } } catch (Exception e) {
            state("窗口操作失败，请关闭此格后重试");
            Log.w("SlotRender", "slot operation failed: " + e.getClass().getSimpleName());
        }
        return true;
    }

    private boolean matches(Bundle data) {
        // Checks the attachment and that a client is bound, not which binder sent the message.
        return attachment == data.getLong(SlotProtocol.ATTACHMENT, 0) && client != null;
    }
    private boolean sameClient(Message message) {
        // Compares binder identity, since each Messenger wrapper is a new object even for the same
        // client.
        return client != null && message.replyTo != null
                && client.getBinder().equals(message.replyTo.getBinder());
    }

    /**
     * Chains three asynchronous stages: script update check, local script admission, then a
     * network login on a worker thread. Each stage first checks destroyed, that its captured
     * serial is still current and, except the last, that loggingIn still holds, so a close or
     * newer attempt stops the chain at the next step.
     */
    private void login() {
        // The new serial and generation, with the old page destroyed, make every callback from the
        // previous attempt or page stale.
        long request = ++requestSerial; generation++; destroyGame();
        if (loginCall != null) loginCall.cancel();
        CdkLoginClient.Call call = new CdkLoginClient.Call();
        loginCall = call;
        String cdk = accountCdk; String loginUrl = accountUrl; loggingIn = true;
        if (admissionWatch != null) admissionWatch.cancel();
        state("正在检查脚本更新…");
        if (scriptWatch != null) scriptWatch.cancel();
        // With no CDK for this account, ScriptUpdates.firstCdk supplies one for the update check.
        scriptWatch = ScriptUpdates.begin(this, cdk.isEmpty() ? ScriptUpdates.firstCdk(this) : cdk, watched -> {
            if (destroyed || request != requestSerial || !loggingIn) return;
            state(watched.getString("message", "脚本更新未完成"));
            // Still busy: wait for the next callback.
            if (watched.getBoolean("busy", false)) return;
            String advertised = watched.getString("hash", "");
            if (!watched.getBoolean("ready", false)) {
                // A failed update gives back the locks, lease and environment claimed in start and
                // clears loggingIn so the client can restart.
                loggingIn = false; loginCall = null; releaseSlot();
                state("脚本更新未完成，请点击重启重试"); return;
            }
            // Update check finished; verify the local script for this hash.
            if (scriptWatch != null) scriptWatch.cancel();
            state("正在校验本机脚本…");
            admissionWatch = ScriptUpdates.admit(this, advertised, accountId, admitted -> {
                if (destroyed || request != requestSerial || !loggingIn) return;
                // A null admission means the local script for the advertised hash did not verify;
                // everything from start is released.
                if (admitted == null) {
                    loggingIn = false; loginCall = null; releaseSlot();
                    state("脚本校验未通过，请点击重启重试"); return;
                }
                state(cdk.isEmpty() ? "加载中" : "CDK 登录中…");
                // The worker only builds a result or an error string; all state changes happen in
                // the runnable it posts to the main thread.
                new Thread(() -> {
                    JSONObject loaded = null; String error = null;
                    try {
                        if (cdk.isEmpty()) {
                            // An account without a CDK must carry an http or https address, which
                            // becomes the page's url.
                            if (!loginUrl.startsWith("https://") && !loginUrl.startsWith("http://"))
                                throw new Exception("账号地址为空");
                            loaded = new JSONObject().put("url", loginUrl);
                        } else { loaded = call.execute(cdk); loaded.put("cdk_login", true); }
                        loaded.put(ScriptUpdates.TOKEN, advertised);
                    } catch (Exception e) {
                        // Only login exceptions show their own message; any other failure shows a
                        // generic network message.
                        error = e instanceof CdkLoginClient.LoginException
                                ? e.getMessage() : "网络连接失败，请稍后重试";
                    }
                    final JSONObject loadedFinal = loaded; final String errorFinal = error;
                    main.post(() -> {
                        // Unlike the earlier stages, loggingIn is not checked here, since this
                        // runnable is the one that ends the login.
                        if (destroyed || request != requestSerial) return;
                        loggingIn = false; loginCall = null;
                        if (errorFinal != null || loadedFinal == null) {
                            // Resources are given back only when no page is running.
                            if (game == null) releaseSlot();
                            state(errorFinal == null ? "登录失败" : errorFinal); return;
                        }
                        // The admission is checked again after the network round trip, because the
                        // script state may have changed meanwhile.
                        if (!ScriptUpdates.current(this, admitted)) {
                            releaseSlot();
                            state("脚本版本已变化，请点击重启重新检查"); return;
                        }
                        // An attach that failed after detach() left no root to hold the page.
                        if (root == null) {
                            releaseSlot();
                            state("窗口操作失败，请关闭此格后重试"); return;
                        }
                        destroyGame();
                        // session is this page's generation; every listener callback below
                        // compares against it.
                        long session = ++generation;
                        try {
                        game = new EmbeddedGamePage(root.getContext(), accountId, loadedFinal,
                                admitted, new EmbeddedGamePage.Listener() {
                            @Override public void state(String next) {
                                // Status and restart requests from the page are also ignored while
                                // a new login is in progress.
                                if (session == generation && !loggingIn) SlotRenderService.this.state(next);
                            }
                            @Override public void restart() {
                                if (session == generation && !loggingIn) login();
                            }
                            @Override public void rendererGone() {
                                // Bumping generation makes any other queued callbacks from this
                                // page stale before the slot is released.
                                if (session != generation) return;
                                generation++; destroyGame(); releaseSlot();
                                SlotRenderService.this.state("游戏渲染已退出，请重启此号");
                            }
                            @Override public void focus() {
                                if (session == generation) reply(SlotProtocol.FOCUS, new Bundle());
                            }
                            @Override public void edit(String field, String value, boolean password) {
                                if (session == generation)
                                    SlotRenderService.this.editField(field, value, password);
                            }
                            @Override public void health(boolean ready, boolean failed, boolean pending) {
                                if (session == generation)
                                    SlotRenderService.this.connectionHealth(ready, failed, pending);
                            }
                        });
                        } catch (IllegalStateException ignored) {
                            // The page rejected the script state; release the slot instead of starting.
                            releaseSlot();
                            state("脚本状态已变化，请点击重启重新检查");
                            return;
                        }
                        root.addView(game.root, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // Sets the new page active or idle, and takes or drops locks, from the
                        // current visibility and keep-alive.
                        applyPolicy();
                    });
                }, "slot-login-" + slotIndex()).start();
            });
        });
    }

    /**
     * Stores the status and pushes it to the client with the account name, running and logging-in
     * flags and account id.
     */
    private void state(String value) {
        state = value;
        Bundle data = new Bundle();
        data.putString("state", value); data.putString("name", accountName);
        data.putBoolean("running", game != null); data.putBoolean("logging_in", loggingIn);
        data.putString("account_id", accountId);
        reply(SlotProtocol.STATE, data);
    }

    private void attachApi30(DisplayManager manager, Bundle data) {
        // Display id 0 is used when the bundle has none; an unknown id ends attach with an
        // exception.
        Display display = manager.getDisplay(data.getInt("display", 0));
        if (display == null) throw new IllegalStateException("Display unavailable");
        Context themed = new ContextThemeWrapper(createDisplayContext(display), R.style.AppTheme);
        root = new FrameLayout(themed);
        if (game != null) root.addView(game.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page is hosted at the fixed size whatever the display reports.
        host = Api30SurfaceHost.create(themed, display, data.getBinder("token"), root,
                VIEW_WIDTH, VIEW_HEIGHT);
    }

    private void attachApi29(DisplayManager manager, Bundle data) {
        Surface surface = data.getParcelable("surface");
        // An invalid or missing surface aborts attach before anything is created.
        if (surface == null || !surface.isValid()) throw new IllegalStateException("Surface unavailable");
        // Size and density are clamped to at least 1, so a zero or negative value from the client
        // never reaches createVirtualDisplay.
        int width = Math.max(1, data.getInt("width", VIEW_WIDTH));
        int height = Math.max(1, data.getInt("height", VIEW_HEIGHT));
        int density = Math.max(1, data.getInt("density_dpi", getResources().getDisplayMetrics().densityDpi));
        // Own-content-only keeps other displays from mirroring onto it; the presentation flag lets
        // the Presentation below show on it.
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
        virtualDisplay = manager.createVirtualDisplay("zalmedor-slot-" + (slotIndex() + 1),
                width, height, density, surface, flags);
        if (virtualDisplay == null) throw new IllegalStateException("Virtual display unavailable");
        Display display = virtualDisplay.getDisplay();
        Context themed = new ContextThemeWrapper(createDisplayContext(display), R.style.AppTheme);
        root = new FrameLayout(themed);
        if (game != null) root.addView(game.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The Presentation shows root on the virtual display, which renders into the client's
        // surface.
        presentation = new Presentation(themed, display);
        presentation.setContentView(root);
        presentation.show();
    }

    private void editField(String token, String value, boolean password) {
        Bundle data = new Bundle();
        data.putString("token", token);
        data.putString("value", value);
        data.putBoolean("password", password);
        // The generation lets the later input reply in message 6 be matched to this page.
        data.putLong("generation", generation);
        reply(SlotProtocol.EDIT, data);
    }

    private void reply(int what, Bundle data) {
        if (client == null) return;
        // Every reply carries the attachment so the client can drop replies meant for an older
        // attachment.
        data.putLong(SlotProtocol.ATTACHMENT, attachment);
        Message message = Message.obtain(null, what);
        message.setData(data);
        // A failed send drops the client, so later replies are skipped until the next attach.
        try { client.send(message); } catch (RemoteException ignored) { client = null; }
    }

    /**
     * Releases whichever host kind exists; it never removes the page from root, so callers that
     * keep the page must take it out first.
     */
    private void detach() {
        if (host != null) { Api30SurfaceHost.release(host); host = null; }
        if (presentation != null) { presentation.dismiss(); presentation = null; }
        if (virtualDisplay != null) {
            // The surface is detached before the display is released.
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        root = null;
    }

    private void destroyGame() {
        if (game != null) {
            // The page is removed from the root before it is destroyed so the root no longer holds
            // it.
            if (root != null) root.removeView(game.root);
            game.destroy();
            game = null;
        }
    }

    private Bundle leaseData() {
        Bundle data = new Bundle();
        data.putInt("slot", slotIndex()); data.putBinder("owner", leaseOwner);
        return data;
    }
    /**
     * Uses the same slot and owner as the claim, so only this instance's lease is released.
     */
    private void releaseLease() { WorkbenchSessions.request(this, "release", leaseData()); }
    /**
     * Gives back what a start took: the locks, the lease and the slot environment.
     */
    private void releaseSlot() {
        releaseLocks(); releaseLease(); SlotEnvironment.release(this); ownsSlot = false;
    }

    private void refreshSettings() {
        // Keep-alive defaults to on when the registry answer lacks the flag.
        keepAlive = WorkbenchSessions.request(this, "settings", null).getBoolean("keep_alive", true);
    }

    /**
     * The page runs while visible or while keep-alive is on; hidden with keep-alive off, for
     * example, sets it idle and releases the locks.
     */
    private void applyPolicy() {
        if (game == null) return;
        boolean run = visible || keepAlive;
        game.setActive(run);
        if (run) acquireLocks(); else releaseLocks();
    }

    private void registerUpdates() {
        updates = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Any other action received here is a script update, passed straight to the
                // running page.
                if ("cn.zalmedor.workspace.KEEP_ALIVE_CHANGED".equals(intent.getAction())) {
                    keepAlive = intent.getBooleanExtra("enabled", true);
                    applyPolicy();
                    // Without keep-alive an unbound worker stops right away.
                    if (!keepAlive && client == null) stopSelf();
                } else if (game != null) game.scriptsUpdated();
            }
        };
        IntentFilter filter = new IntentFilter("cn.zalmedor.workspace.SCRIPT_UPDATED");
        filter.addAction("cn.zalmedor.workspace.KEEP_ALIVE_CHANGED");
        // Android 13 and above take a not-exported flag; older releases restrict senders by the
        // app's internal permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(updates, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(updates, filter, getPackageName() + ".permission.INTERNAL", null);
    }

    /**
     * Decides when a lost connection triggers a re-login. Recovery n waits 30 s × 2^n of
     * continuous disconnect: the first after 30 s, the second after 60 s, the third after 120 s,
     * and none after three.
     */
    private void connectionHealth(boolean ready, boolean failed, boolean pending) {
        if (failed) recoveryBlocked = true;
        if (recoveryBlocked) return;
        if (ready) { wasConnected = true; disconnectedAt = 0; return; }
        long now = SystemClock.elapsedRealtime();
        if (pending && switchingAt == 0) switchingAt = now;
        if (!pending) switchingAt = 0;
        // A pending switch is tolerated for up to a minute before counting as a disconnect.
        if (pending && now - switchingAt < 60_000L || !wasConnected || loggingIn
                || !visible && !keepAlive) { disconnectedAt = 0; return; }
        if (disconnectedAt == 0) disconnectedAt = now;
        // Example: with recoveries at 1 the page must stay disconnected for 60000 ms before the
        // second re-login.
        if (recoveries < 3 && now - disconnectedAt >= 30_000L * (1L << recoveries)) {
            recoveries++; disconnectedAt = 0;
            state("连接中断，正在重新登录（" + recoveries + "/3）");
            login();
        }
    }

    @Override public void onDestroy() {
        // Setting destroyed and bumping both counters first makes every queued or late callback
        // return before teardown starts.
        destroyed = true; generation++; requestSerial++;
        if (scriptWatch != null) scriptWatch.cancel();
        if (admissionWatch != null) admissionWatch.cancel();
        if (loginCall != null) loginCall.cancel();
        main.removeCallbacksAndMessages(null);
        detach(); destroyGame(); releaseLease();
        if (updates != null) unregisterReceiver(updates);
        // The environment is released only if this instance still holds the claim.
        if (ownsSlot) SlotEnvironment.release(this);
        super.onDestroy();
    }

    /**
     * Six fixed slots, each subclass giving its index from 0 to 5; Slot1 is index 0.
     */
    public static final class Slot1 extends SlotRenderService {
        @Override protected int slotIndex() { return 0; }
    }
    public static final class Slot2 extends SlotRenderService {
        @Override protected int slotIndex() { return 1; }
    }
    public static final class Slot3 extends SlotRenderService {
        @Override protected int slotIndex() { return 2; }
    }
    public static final class Slot4 extends SlotRenderService {
        @Override protected int slotIndex() { return 3; }
    }
    public static final class Slot5 extends SlotRenderService {
        @Override protected int slotIndex() { return 4; }
    }
    public static final class Slot6 extends SlotRenderService {
        @Override protected int slotIndex() { return 5; }
    }
}
