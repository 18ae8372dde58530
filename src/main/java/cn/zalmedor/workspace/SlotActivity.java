/*
 * Runs one account slot as a full-screen WebView whose slot number each subclass supplies.
 * Start-up first waits for ScriptUpdates to admit the scripts. Only then does it claim the slot,
 * fix the WebView data directory, configure the view and load the account URL. On every page it
 * injects the admitted global script and the account script, except during a CDK login, where a
 * start script runs first and CdkBridge callbacks from the page end the pending state. A
 * keep-alive setting decides whether the WebView pauses in the background, whether a foreground
 * service runs and whether a 250 ms pulse keeps the page ticking. Counters (admissionGeneration,
 * pageSeq, backgroundPulseEpoch) let late asynchronous results detect that they are stale and drop
 * themselves.
 */
package cn.zalmedor.workspace;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 容器界面。根据槽位创建独立 WebView。
 */
public abstract class SlotActivity extends Activity {
    private static final String TAG = "SlotActivity";

    /** 准入请求代际，用于丢弃过期的准入回调。 */
    private long admissionGeneration;
    /**
     * Pending admission request; it is cancelled before a new one starts and again in onDestroy.
     */
    private ScriptUpdates.Watch admissionWatch;

    /**
     * Subclasses return the zero-based slot this activity serves; displayed names and keys add one
     * to it.
     */
    protected abstract int slotIndex();

    /**
     * Stays -1 until onCreate copies slotIndex() into it, so nothing that reads it may run before
     * onCreate.
     */
    private int slotIndex = -1;
    /**
     * Filled by readIntent; when the intent and the saved account give nothing, readIntent falls
     * back to slot-based defaults.
     */
    private String accountId = "";
    private String accountName = "";
    private String accountUrl = "";
    /** CDKEY 登录模式字段。 */
    private boolean cdkLogin;
    private String cdkServer = "";
    private String cdkRole = "";
    /**
     * Expiry in epoch seconds; zero or less means no expiry line is shown.
     */
    private long cdkExpireAt;
    /** 连接认证失效时只自动重新登录一次。 */
    private boolean connectionRecoveryUsed;
    /**
     * True while the CDK start script is running; injectScripts holds back the normal scripts
     * until entered, needRole or a foreground resume clears it.
     */
    private boolean cdkPending;
    /** 本页已提交过开始请求 */
    private int cdkStartSeq = -1;
    /**
     * Optional expiry label on the cover; every use checks it for null.
     */
    private TextView coverExpire;

    /** 本页已确认运行的通用脚本版本。 */
    private String lastInjectedBuild = "";
    /** 页面序号，用于丢弃属于旧页面的异步结果。 */
    private int pageSeq;
    /** 通用脚本注入正在等待确认。 */
    private boolean applyingGlobalScript;

    private TextView titleView, coverText;
    private ProgressBar progress;
    private WebView web;
    private View cover;
    /**
     * Holds at most one pending file-chooser callback, which must always get an answer (null on
     * cancel) before it is replaced or the activity dies.
     */
    private ValueCallback<Uri[]> fileCallback;

    /**
     * Set by SlotEnvironment.claim; when it is false, resume, pause-policy and destroy skip all
     * WebView work.
     */
    private boolean ownsSlot;
    private boolean activityResumed;
    /**
     * Bumped by every stopBackgroundPulse; a pulse chain started under an older value ends itself
     * on its next step.
     */
    private int backgroundPulseEpoch;
    private Runnable backgroundPulse;
    /**
     * admittedScript stays null until an admission is accepted; the account script starts as empty
     * and disabled.
     */
    private ScriptStore.ScriptData admittedScript, accountScript = new ScriptStore.ScriptData("", false);
    /**
     * admittedHash is the token of the accepted admission. promotedFrame is written from the
     * request-intercept thread and cleared before a deliberate reload.
     */
    private String admittedHash = "",
            /** 最近一次提升到顶层加载的游戏帧地址。 */
            promotedFrame;
    /**
     * Main-thread handler shared by the pulse, connection recovery and the delayed recovery reset;
     * onDestroy clears all of them at once.
     */
    private final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    /** 缓存的后台保活策略。 */
    private boolean keepAliveEnabled = true;
    private BroadcastReceiver scriptUpdateReceiver;
    /**
     * Limits the "new script downloaded" toast to one per accepted admission; acceptScript resets
     * it.
     */
    private boolean scriptUpdateNotified;
    /**
     * The "scripts injected" toast shows once per activity instance, not once per page.
     */
    private boolean scriptToastShown;

    private static final int REQ_FILE = 3001;
    private static final int REQ_STORAGE = 3002;
    
    /**
     * The URL is lowercased first, so the match ignores case; it accepts the in-game path, or one
     * specific host together with a server-list path.
     */
    private static boolean isGameFrame(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.US);
        return u.contains("/api/h5/ingame.php")
                || (u.contains("suibiancs.com") && u.contains("/login/serverlist"));
    }

    /** 隐藏系统状态栏并开启沉浸模式，给游戏最大可视空间。 */
    private void applyImmersiveFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On API 30 and above the insets controller hides only the status bar and lets a swipe
        // bring it back for a moment; older releases use sticky immersive flags for the same
        // effect.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can come back after a dialog or a task switch, so the full-screen mode is reapplied
        // every time focus returns.
        if (hasFocus) applyImmersiveFullscreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached first because the admission callback, createReady and every later key or intent
        // extra depend on it.
        slotIndex = slotIndex();
        // A clear-data launch skips script admission; createReady then wipes web data and leaves
        // through goHome.
        if (getIntent().getBooleanExtra("clear_data", false)) {
            createReady(savedInstanceState);
            return;
        }
        // 脚本准入校验完成前先显示等待提示。
        TextView admitting = new TextView(this);
        admitting.setText("正在校验本机脚本…");
        admitting.setGravity(Gravity.CENTER);
        setContentView(admitting);
        // The callback fires only if this admission is still the newest one; null means refused,
        // so the slot is marked not live, MainActivity is asked to re-enter the slot, and this
        // activity ends.
        admitIntent(getIntent(), admitted -> {
            if (admitted == null) {
                AccountStore.setSlotLive(this, slotIndex, false);
                returnForScriptUpdate();
                finish();
                return;
            }
            // Must come before createReady, because the cover version text and the first
            // injections read the accepted scripts.
            acceptScript(admitted);
            createReady(savedInstanceState);
        });
    }

    /** 脚本和恢复策略入场校验通过后，才允许槽位接管和 WebView 创建。 */
    private void createReady(Bundle savedInstanceState) {
        // Reads the current keep-alive setting before any policy decision; if the read fails, the
        // cached value (initially true) stays.
        refreshKeepAliveSetting();
        // 只有拥有该槽位时才创建 WebView；否则转到工作台。
        ownsSlot = SlotEnvironment.claim(this);
        if (!ownsSlot) {
            Intent workbench = new Intent(this, WorkbenchActivity.class);
            workbench.putExtra("focus_slot", slotIndex);
            workbench.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(workbench);
            finish();
            return;
        }
        // Must run before setContentView inflates the WebView, because the data directory has to
        // be fixed before the first WebView exists in the process.
        prepareWebViewDataDirectory();
        // 仅 debug 包启用调试。
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // 保持屏幕常亮，避免游戏中锁屏。
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_slot);
        applyImmersiveFullscreen();

        titleView = findViewById(R.id.title);
        progress = findViewById(R.id.progress);
        web = findViewById(R.id.web);
        cover = findViewById(R.id.cover);
        coverText = findViewById(R.id.cover_text);
        coverExpire = findViewById(R.id.cover_expire);
        findViewById(R.id.btn_script).setOnClickListener(v -> openAccountScript());
        findViewById(R.id.btn_rotate).setOnClickListener(v -> toggleOrientation());
        findViewById(R.id.btn_reload).setOnClickListener(v -> restartGame());
        findViewById(R.id.btn_home).setOnClickListener(v -> goHome());
        findViewById(R.id.btn_close).setOnClickListener(v -> closeSlot());

        // readIntent fills the account and CDK fields that the cover, the title and the URL check
        // below depend on.
        readIntent(getIntent());
        updateCoverVersion();
        // CDK 登录时显示进入中遮罩和到期信息
        if (cdkLogin) {
            // Marks the start script as pending, so the first injectScripts call on each page
            // submits it in place of the normal scripts.
            cdkPending = true;
            if (cover != null) cover.setVisibility(View.VISIBLE);
            if (coverText != null) coverText.setText(R.string.cdk_cover_entering);
            if (coverExpire != null) {
                // Returns null when there is no expiry, which hides the label.
                String t = cdkExpireText(cdkExpireAt);
                if (t != null) { coverExpire.setText(t); coverExpire.setVisibility(View.VISIBLE); }
                else coverExpire.setVisibility(View.GONE);
            }
        }
        // An intent read here can't have clear_data set, since that case was routed straight to
        // createReady; the check still guards the URL test for the clear-data path.
        boolean clear = getIntent() != null && getIntent().getBooleanExtra("clear_data", false);
        // An empty URL also covers any non-http(s) address that readIntent blanked.
        if (!clear && accountUrl.isEmpty()) { Ui.toast(this, "账号链接为空"); finish(); return; }
        titleView.setText(accountName);

        configureWebView();
        registerScriptUpdateReceiver();
        // The clear path wipes cookies, storage and cache, then goHome either keeps the slot live
        // or closes it, depending on keep-alive.
        if (clear) {
            clearWebData();
            Ui.toast(this, getString(R.string.clear_data_done));
            goHome();
            return;
        }
        // restoreState returns non-null when it rebuilt history, and the page it restores replaces
        // the fresh load of accountUrl.
        if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) {
            return;
        }
        web.loadUrl(accountUrl);
    }

    /** 清除当前槽的 Cookie、网页存储和缓存。 */
    private void clearWebData() {
        // Clearing is best effort; any exception from the web stores is swallowed and the toast
        // still reports that it is done.
        try {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            WebStorage.getInstance().deleteAllData();
            if (web != null) {
                web.clearCache(true);
                web.clearHistory();
                web.clearFormData();
            }
        } catch (Exception ignored) {
        }
    }

    /** 创建 WebView 前固定独立数据目录。 */
    private void prepareWebViewDataDirectory() {
        SlotEnvironment.prepare(slotIndex);
    }

    /**
     * Example: no name and no account_id on slot index 2 gives accountName set to the slot string
     * plus " 3" and accountId "slot-3".
     */
    private void readIntent(Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra("account_id");
        String name = intent.getStringExtra("account_name");
        String url = intent.getStringExtra("account_url");
        // cdkLogin is overwritten on every call, while server and role change only when their
        // extras are present, so earlier values carry over.
        cdkLogin = intent.getBooleanExtra("cdk_login", false);
        String server = intent.getStringExtra("cdk_server");
        if (server != null) cdkServer = server.trim();
        String role = intent.getStringExtra("cdk_role");
        if (role != null) cdkRole = role.trim();
        // A missing extra reads as 0, which cdkExpireText treats as "no expiry".
        cdkExpireAt = intent.getLongExtra("cdk_expire", 0);

        if (id != null && !id.trim().isEmpty()) accountId = id.trim();
        // 已保存的账号信息优先于 Extra；CDK 账号保留 Extra 中的地址。
        if (id != null) {
            // A saved account overrides the name, and the URL too unless it is a CDK account,
            // whose URL comes from the extra.
            Account account = new AccountStore(this).findById(id);
            if (account != null) {
                name = account.name;
                if (!account.isCdk()) url = account.url;
            }
        }
        if (name != null && !name.trim().isEmpty()) accountName = name.trim();
        // A null URL keeps the previous value, which openReadyIntent relies on to tell whether the
        // address changed.
        if (url != null) accountUrl = url.trim();
        if (accountName.isEmpty()) accountName = getString(R.string.slot) + " " + (slotIndex + 1);
        if (accountId.isEmpty()) accountId = "slot-" + (slotIndex + 1);
        // 启动页面只接受 http/https 协议。
        if (!accountUrl.startsWith("http://") && !accountUrl.startsWith("https://")) {
            // For example a javascript: or file: address ends up empty, which makes onCreate and
            // openReadyIntent finish instead of loading it.
            accountUrl = "";
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadsImagesAutomatically(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // them all.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // File and content URLs are unreachable from page content; geolocation is also off and is
        // denied again in the chrome client.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        // With multiple-window support off, a window.open that is allowed here navigates this same
        // WebView rather than creating a new one.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        web.setBackgroundColor(Color.BLACK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 页面通过 CdkBridge 回报登录进度并读写挂机配置。
        web.addJavascriptInterface(new CdkBridge(), "CdkBridge");

        // 开启 Cookie 与第三方 Cookie，保证登录态持久可用。
        CookieManager cm = CookieManager.getInstance();
        // Cookies must be enabled on the process-wide manager; third-party cookies are allowed per
        // WebView, so the call needs this view.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true means handleUri consumed the navigation; false lets the WebView
                // load it.
                return handleUri(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older WebViews call only this string form, so it routes through the same
                // handleUri logic.
                return handleUri(Uri.parse(url));
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This runs off the main thread, which is why the top-level load is posted with
                // runOnUiThread and why every error here falls back to the normal request.
                try {
                    if (!request.isForMainFrame()) {
                        String url = request.getUrl().toString();
                        // promotedFrame stops the same subframe URL from being promoted again
                        // while the top-level load is under way; openReadyIntent clears it before
                        // a reload so the frame can be promoted once more.
                        if (isGameFrame(url) && !url.equals(promotedFrame)) {
                            promotedFrame = url;
                            Uri u = request.getUrl();
                            Log.i(TAG, "promote game frame to top level: " + u.getHost() + u.getPath());
                            runOnUiThread(() -> { if (!isFinishing()) view.loadUrl(url); });
                            // 以空页面替代 iframe，改由顶层加载游戏帧。
                            return new WebResourceResponse("text/html", "utf-8",
                                    new ByteArrayInputStream(new byte[0]));
                        }
                    }
                } catch (Exception ignored) { }
                // Main-frame and non-game requests, and any request that threw above, load as
                // usual.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start opens a new sequence number; confirmations, start-script
                // submission and the recovery reset compare against it to ignore results from
                // earlier pages.
                pageSeq++;
                // 新页面开始时清空上一页的注入状态。
                lastInjectedBuild = "";
                applyingGlobalScript = false;
                if (progress != null) progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Injection runs both at commit-visible and at finish; the CDK start script and
                // the confirmed global script are guarded against running twice, and both passes
                // build execution tokens from the same pageSeq.
                injectScripts();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progress != null) progress.setVisibility(View.GONE);
                if (titleView != null) titleView.setText(accountName);
                injectScripts();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progress == null) return;
                progress.setProgress(newProgress);
                // Hides the bar once loading reaches 100 and shows it for any lower value.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            // 连接失败的 alert 改为自动重登或遮罩提示，其余 alert 正常弹窗。
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Connection-failure alerts are confirmed at once so the page's JavaScript stops
                // waiting for them.
                if (message != null && message.startsWith("Connect failed:")) {
                    result.confirm();
                    // In CDK mode a password error triggers one automatic restart, posted so that
                    // it runs after this alert returns; entered() later re-arms it.
                    if (cdkLogin && message.contains("密码错误") && !connectionRecoveryUsed) {
                        connectionRecoveryUsed = true;
                        Ui.toast(SlotActivity.this, "游戏连接认证失效，正在重新登录当前账号");
                        backgroundHandler.post(() -> {
                            if (!isFinishing() && web != null) restartGame();
                        });
                    } else {
                        // Every other connection failure leaves a tappable cover that starts a
                        // fresh login.
                        coverText.setText(message + "\n点击重新登录当前账号");
                        cover.setVisibility(View.VISIBLE);
                        cover.setOnClickListener(v -> restartGame());
                    }
                    return true;
                }
                // ScriptErrorAlert may answer the alert itself; if it does, no dialog is shown.
                if (ScriptErrorAlert.confirm(message, result)) return true;
                // The dialog can't be dismissed, and cancel is still wired, so the result always
                // receives exactly one answer and the page's blocked JavaScript resumes.
                new AlertDialog.Builder(SlotActivity.this).setMessage(message)
                        .setCancelable(false).setPositiveButton("确定", (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(SlotActivity.this).setMessage(message)
                        .setCancelable(false).setPositiveButton("确定", (d, w) -> result.confirm())
                        .setNegativeButton("取消", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The input starts with the page's default text and the cursor placed after it;
                // confirm returns the edited text.
                EditText input = new EditText(SlotActivity.this);
                input.setText(defaultValue == null ? "" : defaultValue);
                input.setSelection(input.getText().length());
                new AlertDialog.Builder(SlotActivity.this).setMessage(message).setView(input)
                        .setCancelable(false)
                        .setPositiveButton("确定", (d, w) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("取消", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser that is still open from before gets null first, so the WebView never
                // waits on an abandoned callback.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                if (params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    startActivityForResult(Intent.createChooser(intent, "选择文件"), REQ_FILE);
                } catch (Exception e) {
                    // If no chooser activity can start, the callback is dropped and false tells
                    // the WebView the request was not handled.
                    fileCallback = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 默认拒绝相机/麦克风等高风险权限，避免游戏静默访问设备。
                request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is refused, and false for retain means the refusal is not
                // remembered, so the next request is refused the same way.
                callback.invoke(origin, false, false);
            }
        });

        // 下载交给 DownloadManager 保存到公共下载目录，并显示通知。
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                startDownload(url, userAgent, contentDisposition, mimeType));
    }

    /** 注入通用脚本和本账号脚本；执行口令按页面序号生成。 */
    private void injectScripts() {
        // Runs after the WebView is created and is called again for every commit, finish, retry
        // and bridge event.
        if (web == null) return;
        String url = web.getUrl();
        // Pages that aren't http(s), such as about:blank, never receive scripts.
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) return;
        // CDK 登录进行中：每页只提交一次开始脚本，暂不注入其他脚本。
        if (cdkLogin && cdkPending) {
            // cdkStartSeq records the page that already received the start script, so the commit
            // and finish passes submit it only once; retryCdkStart resets it to -1 to force one
            // more.
            if (cdkStartSeq != pageSeq) {
                cdkStartSeq = pageSeq;
                web.evaluateJavascript(buildCdkStartScript(), null);
            }
            return;
        }
        // The global script always gets index 0 and the account script the next one, so page 5
        // yields tokens "p5-0" and "p5-1".
        List<ScriptStore.Entry> scripts = new ArrayList<>();
        if (admittedScript != null) {
            scripts.add(new ScriptStore.Entry("global", "通用脚本", admittedScript.code));
        }
        ScriptStore.ScriptData own = accountScript;
        if (own.active()) {
            scripts.add(new ScriptStore.Entry("account", "账号脚本", own.code));
        }
        if (scripts.isEmpty()) return;
        for (int index = 0; index < scripts.size(); index++) {
            ScriptStore.Entry script = scripts.get(index);
            // The global script goes through applyGlobalScript so that a versioned build can be
            // confirmed; the account script is simply wrapped and run.
            if ("global".equals(script.id)) {
                applyGlobalScript(script.code, "p" + pageSeq + "-" + index);
            } else {
                web.evaluateJavascript(Scripts.wrap(
                        "p" + pageSeq + "-" + index, script.id, script.label, script.code), null);
            }
        }
        if (!scriptToastShown) {
            scriptToastShown = true;
            Ui.toast(this, scripts.size() == 1 ? "已注入挂机脚本" : "已注入 " + scripts.size() + " 个脚本");
        }
    }

    /** 生成 CDK 登录的开始脚本。 */
    private String buildCdkStartScript() {
        return GameStartScript.build(cdkServer, cdkRole);
    }

    /**
     * Rounds the days left up: 90,000,000 ms left gives (90,000,000 + 86,399,999) / 86,400,000 = 2
     * days.
     */
    private String cdkExpireText(long epochSeconds) {
        if (epochSeconds <= 0) return null;
        long ms = epochSeconds * 1000L;
        long now = System.currentTimeMillis();
        // Any time at or before now shows the expired text instead of a count.
        if (ms <= now) return getString(R.string.cdk_expired);
        long days = (ms - now + 86_400_000L - 1) / 86_400_000L;
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(ms));
        return getString(R.string.cdk_expire_days, days, date);
    }

    private void hideCdkCover() {
        if (cover != null) cover.setVisibility(View.GONE);
    }

    /** 回到主界面重新登录当前账号。 */
    private void restartGame() {
        // The restart is not done here; MainActivity gets this slot with restart_game, and when
        // that flag arrives back in openReadyIntent the page reloads even if the URL is unchanged.
        if (web == null || isFinishing() || (!cdkLogin && accountUrl.isEmpty())) return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("open_cdk_slot", slotIndex);
        intent.putExtra("restart_game", true);
        startActivity(intent);
    }

    /** 入场失败后由用户点击触发重试。 */
    private void retryCdkStart() {
        if (web == null) return;
        // Sets pending again and resets cdkStartSeq to -1, so the following injectScripts call
        // resubmits the start script on the current page.
        cdkPending = true;
        cdkStartSeq = -1;
        if (coverText != null) coverText.setText(R.string.cdk_cover_entering);
        // The retry click is removed so repeated taps can't stack retries; fail() installs it
        // again.
        cover.setOnClickListener(null);
        injectScripts();
    }

    /** 立即注入执行一段账号脚本。 */
    private void runScriptNow(String code) {
        if (web == null) return;
        if (code == null || code.trim().isEmpty()) { Ui.toast(this, "脚本内容为空"); return; }
        // Manual runs use their own "r" counter, so tokens such as "r1" and "r2" never collide
        // with the page tokens.
        web.evaluateJavascript(Scripts.wrap("r" + (++runSeq), "account", "立即运行", code), null);
    }
    private int runSeq;

    private void openAccountScript() {
        // The account is captured now; if accountId changes while the script loads, the result is
        // dropped instead of opening the wrong account's script.
        String id = accountId;
        // 在后台读取账号脚本后再打开编辑器。
        ScriptIo.read(() -> new ScriptStore(this).account(id), data -> {
            if (isFinishing() || isDestroyed() || !id.equals(accountId)) return;
            ScriptEditor.show(this, getString(R.string.script_title_account, accountName),
                    data.code, data.enabled, true, new ScriptEditor.Callback() {
                        @Override public void onSave(String code, boolean enabled) {
                            saveAccountScript(id, code, enabled, () -> {
                                // Saving runs the script only when it is non-empty and enabled; an
                                // empty or disabled script is just stored.
                                boolean executable = !code.trim().isEmpty() && enabled;
                                if (executable) { runScriptNow(code); Ui.toast(SlotActivity.this, "脚本已保存并执行"); }
                                else Ui.toast(SlotActivity.this, code.trim().isEmpty() ? "脚本已清空" : "脚本已保存（已关闭）");
                            });
                        }
                        @Override public void onRun(String code, boolean enabled) {
                            saveAccountScript(id, code, enabled, () -> {
                                // Run executes any non-empty script even when it is disabled, but
                                // only after the save has been checked.
                                if (code.trim().isEmpty()) { Ui.toast(SlotActivity.this, "脚本内容为空"); return; }
                                runScriptNow(code);
                                Ui.toast(SlotActivity.this, "脚本已执行");
                            });
                        }
                    });
        });
    }

    /** 保存本槽账号脚本，读回的内容与保存的一致后才报告成功。 */
    private void saveAccountScript(String id, String code, boolean enabled, Runnable done) {
        // The write and the read-back happen together in the worker lambda, so the UI callback
        // compares against what was actually stored.
        ScriptIo.read(() -> {
            ScriptStore store = new ScriptStore(this);
            store.saveAccount(id, code, enabled);
            return store.account(id);
        }, saved -> {
            if (isFinishing() || isDestroyed() || !id.equals(accountId)) return;
            // An empty script is expected to come back disabled: saving "" with enabled true
            // expects enabled false.
            boolean expectedEnabled = enabled && !code.trim().isEmpty();
            if (!saved.code.equals(code) || saved.enabled != expectedEnabled) {
                Ui.toast(this, "脚本保存失败，请重试");
                return;
            }
            // Only a verified save replaces the in-memory account script, which later page
            // injections use.
            accountScript = saved;
            done.run();
        });
    }

    /** http/https/javascript/about 由 WebView 处理；其他 scheme 走外部应用。 */
    private boolean handleUri(Uri uri) {
        // A null URI is reported as handled, which blocks the navigation.
        if (uri == null) return true;
        String scheme = uri.getScheme();
        // A URI with no scheme is left to the WebView.
        if (scheme == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")
                || scheme.equals("about") || scheme.equals("javascript")) {
            return false;
        }
        // intent: links are parsed, marked browsable and stripped of component and selector, so
        // they resolve only through implicit matching.
        if (scheme.equals("intent")) {
            try {
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // If no app accepts the intent, its browser_fallback_url extra, when present,
                    // is loaded in this WebView.
                    String fallback = intent.getStringExtra("browser_fallback_url");
                    if (fallback != null && web != null) web.loadUrl(fallback);
                    else Ui.toast(this, "未安装可处理该链接的应用");
                }
            } catch (Exception e) {
                Ui.toast(this, "无法打开该链接");
            }
            return true;
        }
        // Any other scheme, such as tel: or market:, is handed to an external viewer, and the
        // WebView never loads it.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Ui.toast(this, "未安装可处理该链接的应用");
        }
        return true;
    }

    /** WebView 自带下载监听器的回调，落到 DownloadManager。 */
    private void startDownload(String url, String userAgent, String contentDisposition,
                               String mimeType) {
        // Blob, data and other non-network URLs are rejected, since DownloadManager fetches only
        // over the network.
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            Ui.toast(this, "该下载链接不受支持");
            return;
        }
        // On API 28 and below, writing to the public Downloads folder needs the storage
        // permission; the user is asked and must tap the download again.
        if (Build.VERSION.SDK_INT <= 28
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            Ui.toast(this, "请授权存储权限后重新点击下载");
            return;
        }
        try {
            // The file name comes from the URL, the Content-Disposition header and the MIME type.
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            if (mimeType != null && !mimeType.isEmpty()) req.setMimeType(mimeType);
            if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            // If the download service is missing, nothing is queued and no toast is shown.
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (dm != null) {
                dm.enqueue(req);
                Ui.toast(this, "已开始下载");
            }
        } catch (Exception e) {
            Ui.toast(this, "下载失败：" + e.getMessage());
        }
    }

    private void toggleOrientation() {
        // Any orientation that isn't landscape, including undefined, switches to landscape;
        // landscape switches to portrait.
        int current = getResources().getConfiguration().orientation;
        boolean landscape = current == Configuration.ORIENTATION_LANDSCAPE;
        setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void goHome() {
        // With keep-alive on, the slot is marked live, the foreground service starts, and
        // MainActivity comes forward while this activity and its page keep running.
        if (isKeepAliveEnabled()) {
            markSlotLive(true);
            // 后台保活：不结束页面，让挂机脚本继续运行。
            SlotKeepService.start(this, slotIndex);
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else closeSlot();
    }

    private void closeSlot() {
        // The service stops and the slot is marked not live before finishing, so onDestroy finds
        // nothing to keep alive.
        SlotKeepService.stop(this, slotIndex);
        markSlotLive(false);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The live flag is written with apply, so it reaches disk asynchronously after this returns.
     */
    private void markSlotLive(boolean live) {
        // 直接写入本地偏好，记录槽位运行状态。
        new AccountStore(this).prefs().edit()
                .putBoolean(AccountStore.liveKey(slotIndex), live)
                .apply();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls and readIntent see the newest extras.
        setIntent(intent);
        // The keep-alive setting is refreshed and applied before admission, since admission is
        // asynchronous.
        refreshKeepAliveSetting();
        applyKeepAlivePolicy();
        // A clear-data request to a running slot wipes its web data and closes the slot instead of
        // reloading it.
        if (intent != null && intent.getBooleanExtra("clear_data", false)) {
            clearWebData();
            Ui.toast(this, getString(R.string.clear_data_done));
            closeSlot();
            return;
        }
        // A refused admission sends the user back to MainActivity but leaves this activity and its
        // page as they are.
        admitIntent(intent, admitted -> {
            if (admitted == null) {
                returnForScriptUpdate();
                return;
            }
            // With no WebView yet, the full set-up from onCreate runs with the newly admitted
            // scripts.
            if (web == null) {
                acceptScript(admitted);
                createReady(null);
                return;
            }
            openReadyIntent(intent, admitted);
        });
    }

    private void openReadyIntent(Intent intent, ScriptUpdates.Admission admitted) {
        // The token identifies the admitted script set; a different one means the scripts changed
        // since this page started.
        String nextHash = admitted.token;
        // 准入令牌变化且不是重启请求时，回主界面重新入场。
        if (admittedScript != null && !admittedHash.equals(nextHash)
                && !intent.getBooleanExtra("restart_game", false)) {
            // A changed script set can't be swapped into a running page, so unless this is a
            // restart the user is sent back to re-enter the slot.
            returnForScriptUpdate();
            return;
        }
        boolean restart = intent != null && intent.getBooleanExtra("restart_game", false);
        // The flag is removed from the current intent, so a later reuse of that intent won't
        // trigger a second reload.
        if (intent != null) intent.removeExtra("restart_game");
        // A live background slot brought forward again is only resumed: no reload, and the new
        // admission is not accepted.
        boolean foregroundResume = !restart && isKeepAliveEnabled()
                && !isFinishing() && web != null
                && AccountStore.isSlotRunning(this, slotIndex);
        // The URL is saved before readIntent overwrites it, so a changed address can be detected.
        String previousUrl = accountUrl;
        readIntent(intent);
        if (foregroundResume) {
            if (titleView != null) titleView.setText(accountName);
            if (cover != null) cover.setVisibility(View.GONE);
            cdkPending = false;
            updateCoverVersion();
            // Only checks for a newer global script and, if there is one, shows a one-time hint.
            reinjectGlobalIfUpdated();
            Ui.toast(this, "账号仍在后台运行");
            return;
        }
        // Past this point the new admission replaces the scripts that the next page load will
        // inject.
        acceptScript(admitted);
        if (cdkLogin) {
            cdkPending = true;
            cdkStartSeq = -1;
            if (cover != null) cover.setVisibility(View.VISIBLE);
            if (coverText != null) coverText.setText(R.string.cdk_cover_entering);
        } else {
            cdkPending = false;
            hideCdkCover();
        }
        // readIntent blanked a missing or non-http(s) URL, so there is nothing to load.
        if (accountUrl.isEmpty()) { finish(); return; }
        if (titleView != null) titleView.setText(accountName);
        // 仅在重启或地址变化时重新加载页面。
        if (web != null && (restart || !accountUrl.equals(previousUrl))) {
            // Cleared so that the reloaded page's game frame can be promoted to the top level
            // again.
            promotedFrame = null;
            web.loadUrl(accountUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page history that createReady restores when the activity is recreated.
        if (web != null) web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag drops before the policy is applied; with keep-alive on, the WebView keeps
        // running and the background pulse starts.
        activityResumed = false;
        applyKeepAlivePolicy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        // A non-owning activity is about to finish and has no WebView to manage.
        if (!ownsSlot) return;
        refreshKeepAliveSetting();
        applyKeepAlivePolicy();
        reinjectGlobalIfUpdated();
    }

    /**
     * 保活开启时每 250ms 发送一次帧恢复脉冲；关闭或回到前台后立即停止。
     * 每次执行都等待 JS 返回后再安排下一次，避免任务积压。
     */
    private void startBackgroundPulse() {
        // Stopping first bumps the epoch, so any earlier chain ends; the new chain captures the
        // bumped value.
        stopBackgroundPulse();
        final int expectedEpoch = backgroundPulseEpoch;
        backgroundPulse = new Runnable() {
            @Override public void run() {
                // Example: the chain starts at epoch 3, a stop moves the epoch to 4, and the next
                // run or JavaScript reply sees 3 ≠ 4 and ends without rescheduling.
                if (expectedEpoch != backgroundPulseEpoch || web == null
                        || isFinishing() || !isKeepAliveEnabled()) return;
                // Forces one tick of the ticker on window.egret when it is not paused and the last
                // tick was more than 200 ms ago, then calls the page's own pulse function if it
                // defines one.
                web.evaluateJavascript(
                        GameBackgroundPulse.SCRIPT, value -> {
                            // The next step is scheduled only after the JavaScript replies and
                            // only while this runnable is still the current one, so exactly one
                            // chain runs at a time.
                            if (expectedEpoch == backgroundPulseEpoch && backgroundPulse == this
                                    && web != null && !isFinishing()) {
                                backgroundHandler.postDelayed(this, 250L);
                            }
                        });
            }
        };
        // The first pulse is posted right away; later ones follow 250 ms after each reply.
        backgroundHandler.post(backgroundPulse);
    }

    private void stopBackgroundPulse() {
        // The epoch is bumped even when no pulse is running, so a JavaScript reply still in flight
        // can't restart a stopped chain.
        backgroundPulseEpoch++;
        if (backgroundPulse != null) backgroundHandler.removeCallbacks(backgroundPulse);
        backgroundPulse = null;
    }

    private boolean isKeepAliveEnabled() {
        return keepAliveEnabled;
    }

    private void refreshKeepAliveSetting() {
        try {
            // Keeps the cached value when the settings bundle lacks keep_alive or the request
            // throws.
            Bundle settings = WorkbenchSessions.request(this, "settings", null);
            if (settings.containsKey("keep_alive")) keepAliveEnabled = settings.getBoolean("keep_alive");
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not refresh background policy", error);
        }
    }

    /** 按前后台与保活设置暂停或恢复 WebView，并启停保活服务与后台脉冲。 */
    private void applyKeepAlivePolicy() {
        // Does nothing before the WebView exists, for a non-owner, or while finishing.
        if (!ownsSlot || web == null || isFinishing()) return;
        stopBackgroundPulse();
        // The WebView pauses only when the activity is in the background and keep-alive is off; in
        // every other case it resumes along with the global timers.
        if (activityResumed || keepAliveEnabled) {
            web.onResume();
            web.resumeTimers();
        } else {
            // Only this WebView pauses; timers are left alone because pausing them would affect
            // every WebView in the process.
            web.onPause();
        }
        if (keepAliveEnabled) {
            markSlotLive(true);
            SlotKeepService.start(this, slotIndex);
            // The pulse runs only for a live background slot; in the foreground the page's normal
            // rendering keeps it ticking.
            if (!activityResumed) startBackgroundPulse();
        } else {
            SlotKeepService.stop(this, slotIndex);
        }
        Log.i(TAG, "Background policy slot=" + slotIndex
                + " enabled=" + keepAliveEnabled + " resumed=" + activityResumed);
    }

    /** 监听应用内的脚本更新和保活设置变化广播。 */
    private void registerScriptUpdateReceiver() {
        // Registering a second time is skipped, so one receiver serves the whole activity.
        if (scriptUpdateReceiver != null) return;
        scriptUpdateReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // A keep-alive change reapplies the policy; the only other registered action is
                // the script update.
                if ("cn.zalmedor.workspace.KEEP_ALIVE_CHANGED".equals(intent.getAction())) {
                    refreshKeepAliveSetting();
                    applyKeepAlivePolicy();
                    return;
                }
                updateCoverVersion();
                reinjectGlobalIfUpdated();
            }
        };
        IntentFilter filter = new IntentFilter("cn.zalmedor.workspace.SCRIPT_UPDATED");
        filter.addAction("cn.zalmedor.workspace.KEEP_ALIVE_CHANGED");
        try {
            // API 33 and above registers the receiver as not exported; older releases protect it
            // with the app's internal permission.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(scriptUpdateReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(scriptUpdateReceiver, filter,
                        getPackageName() + ".permission.INTERNAL", null);
            }
        } catch (Exception ignored) {
            // Set back to null after a failed registration, so onDestroy won't try to unregister
            // it.
            scriptUpdateReceiver = null;
        }
    }

    private void updateCoverVersion() {
        // Shows the build tag found in the admitted global script, or a not-loaded marker when
        // there is none.
        String build = admittedScript == null ? "" : scriptBuild(admittedScript.code);
        ((TextView) findViewById(R.id.cover_version)).setText(
                "APP 1.3.30-dzsc-entry-test\n版本：" + (build.isEmpty() ? "未加载" : build));
    }

    /** 从脚本源码中提取构建版本，不改变脚本内容。 */
    private static String scriptBuild(String code) {
        if (code == null) return "";
        // Example: code containing __hangjiBuild = 'v7' gives "v7"; only single-quoted values
        // match, and the first one found is used.
        Matcher matcher = Pattern.compile("__hangjiBuild\\s*=\\s*'([^']*)'").matcher(code);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** 用请求代际和页面状态丢弃已被新请求覆盖或 Activity 销毁后回调的准入结果。 */
    private void admitIntent(Intent intent, Consumer<ScriptUpdates.Admission> done) {
        // Each call takes a new generation; if a newer call or onDestroy bumps the counter before
        // the result arrives, the result is ignored.
        long generation = ++admissionGeneration;
        if (admissionWatch != null) admissionWatch.cancel();
        // Both values may be null when the extras are missing; they are passed on as they are.
        String expected = intent == null ? "" : intent.getStringExtra(ScriptUpdates.TOKEN);
        String id = intent == null ? "" : intent.getStringExtra("account_id");
        admissionWatch = ScriptUpdates.admit(this, expected, id, admitted -> {
            if (generation != admissionGeneration || isFinishing() || isDestroyed()) return;
            done.accept(admitted);
        });
    }

    /** 记录准入通过的脚本和令牌。 */
    private void acceptScript(ScriptUpdates.Admission admitted) {
        // The global script, the account script and the token always change together, so injection
        // and token comparisons stay consistent.
        admittedScript = admitted.global;
        accountScript = admitted.own;
        admittedHash = admitted.token;
        // A newly accepted admission allows the next update hint to show again.
        scriptUpdateNotified = false;
    }

    /** 回到主界面重新入场当前槽位。 */
    private void returnForScriptUpdate() {
        // Uses the same extras as restartGame, so MainActivity treats it as a fresh entry into
        // this slot.
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("open_cdk_slot", slotIndex)
                .putExtra("restart_game", true);
        startActivity(intent);
    }

    /** 本页脚本不能热切换；通用脚本有新版本时只提示重启。 */
    private void reinjectGlobalIfUpdated() {
        // Reads the stored global script and compares it with the admitted one, showing a hint at
        // most once; the running page is never changed.
        if (admittedScript == null || scriptUpdateNotified) return;
        ScriptIo.read(() -> new ScriptStore(this).global(), latest -> {
            if (isFinishing() || isDestroyed() || admittedScript == null || scriptUpdateNotified) return;
            if (!latest.code.equals(admittedScript.code)) {
                scriptUpdateNotified = true;
                Ui.toast(this, "新版脚本已下载，请停止挂机后重启此号生效");
            }
        });
    }

    private void applyGlobalScript(String code, String execution) {
        // While a confirmed run is pending on this page, repeated calls from the commit and finish
        // passes are dropped; onPageStarted clears the flag.
        if (web == null || applyingGlobalScript) return;
        String build = scriptBuild(code);
        // A script without a build tag runs unconfirmed every time it is called.
        if (build.isEmpty()) { web.evaluateJavascript(Scripts.wrap(execution, "global", "通用脚本", code), null); return; }
        // A reply that arrives after the page changed is ignored, so it can't clear the flag or
        // set lastInjectedBuild for the new page.
        int expectedPage = pageSeq;
        applyingGlobalScript = true;
        web.evaluateJavascript(Scripts.confirmedGlobal(execution, code, build), result -> {
            if (expectedPage != pageSeq || isFinishing()) return;
            applyingGlobalScript = false;
            // evaluateJavascript returns a JSON value, so a boolean true arrives as the string
            // "true".
            if ("true".equals(result)) { lastInjectedBuild = build; Log.i("ScriptUpdate", "slot confirmed running build " + build); }
            else { Log.w("ScriptUpdate", "script execution not confirmed for " + build); Ui.toast(this, "脚本尚未切换完成，请重新进入游戏"); }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; at its start it behaves like the home button.
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            goHome();
        }
    }

    /** JS 桥回调在 JavaBridge 线程触发，统一转到主线程后再操作 UI。 */
    private class CdkBridge {
        /**
         * Only ids of 1 to 20 digits are accepted, and the slot number goes into the key, so slot
         * index 0 with actor "123" gives "slot1_actor123".
         */
        private String hangjiConfigKey(String id) {
            if (id == null || !id.matches("[0-9]{1,20}")) return null;
            return "slot" + (slotIndex + 1) + "_actor" + id;
        }

        @JavascriptInterface
        public String getHangjiConfig(String actorId) {
            // A rejected id and a missing entry both return "".
            String key = hangjiConfigKey(actorId);
            if (key == null) return "";
            return getSharedPreferences("hangji_config", MODE_PRIVATE).getString(key, "");
        }

        @JavascriptInterface
        public boolean saveHangjiConfig(String actorId, String json) {
            String key = hangjiConfigKey(actorId);
            // Values over 262144 characters or ones that don't parse as a JSON object are refused;
            // commit writes synchronously, so the returned boolean reflects the write.
            if (key == null || json == null || json.length() > 262144) return false;
            try {
                new JSONObject(json);
                return getSharedPreferences("hangji_config", MODE_PRIVATE).edit().putString(key, json).commit();
            } catch (Exception error) { return false; }
        }

        @JavascriptInterface
        public void restartGame() { runOnUiThread(SlotActivity.this::restartGame); }

        @JavascriptInterface
        public void entered(String info) {
            runOnUiThread(() -> {
                // Calls outside a CDK login are ignored.
                if (!cdkLogin) return;
                cdkPending = false;
                hideCdkCover();
                // With pending cleared, this call injects the normal scripts instead of the start
                // script.
                injectScripts();
                // After 60 s on the same page the one-shot auto-recovery is armed again; if
                // another page started in the meantime, it stays used.
                int enteredPage = pageSeq;
                backgroundHandler.postDelayed(() -> {
                    if (web != null && !isFinishing() && pageSeq == enteredPage) connectionRecoveryUsed = false;
                }, 60_000L);
                Ui.toast(SlotActivity.this, getString(R.string.cdk_entered));
            });
        }

        @JavascriptInterface
        public void needRole() {
            runOnUiThread(() -> {
                // Role selection is left to the user, but the cover is removed and scripts are
                // injected as after a normal entry.
                if (!cdkLogin) return;
                cdkPending = false;
                hideCdkCover();
                injectScripts();
                Ui.toast(SlotActivity.this, getString(R.string.cdk_need_role));
            });
        }

        @JavascriptInterface
        public void fail(String reason) {
            runOnUiThread(() -> {
                if (!cdkLogin) return;
                // The reason "timeout" maps to a localized string; any other reason is shown as
                // the page sent it.
                String msg = "timeout".equals(reason)
                        ? getString(R.string.cdk_timeout) : reason;
                // 显示失败原因，点击遮罩重新提交开始脚本。
                if (coverText != null) coverText.setText(msg);
                if (cover != null) {
                    cover.setVisibility(View.VISIBLE);
                    // Tapping the cover resubmits the start script on the current page.
                    cover.setOnClickListener(v -> retryCdkStart());
                }
                Ui.toast(SlotActivity.this, msg);
            });
        }
    }



    @Override
    protected void onDestroy() {
        // Invalidates any admission still in flight so its callback can't touch the dying
        // activity.
        admissionGeneration++;
        if (admissionWatch != null) admissionWatch.cancel();
        stopBackgroundPulse();
        // Drops every queued task on the shared handler, including a posted restart and the
        // delayed recovery reset.
        backgroundHandler.removeCallbacksAndMessages(null);
        // A non-owner never built a WebView or registered a receiver, and must not release the
        // slot.
        if (!ownsSlot) { super.onDestroy(); return; }
        if (scriptUpdateReceiver != null) {
            try { unregisterReceiver(scriptUpdateReceiver); } catch (Exception ignored) {}
            scriptUpdateReceiver = null;
        }
        // Answering the pending chooser releases the WebView's wait on it.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        // The service keeps running only when keep-alive is on and the system, not the user, is
        // destroying the activity.
        if (!isKeepAliveEnabled() || isFinishing()) SlotKeepService.stop(this, slotIndex);
        if (web != null) {
            // The clients are detached before blanking and destroying the view, so no callback
            // reaches the activity during teardown.
            web.stopLoading();
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.loadUrl("about:blank");
            web.destroy();
            web = null;
        }
        // The slot is released only after the WebView is gone, so another activity can claim it.
        SlotEnvironment.release(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that ScriptEditor started are handled there first.
        if (ScriptEditor.handleActivityResult(requestCode, resultCode, data)) return;
        if (requestCode == REQ_FILE && fileCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                // Multiple picks arrive as ClipData, a single pick as the data URI; a cancel or an
                // empty result passes null.
                if (data.getClipData() != null) {
                    results = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            fileCallback.onReceiveValue(results);
            fileCallback = null;
        }
    }
}
