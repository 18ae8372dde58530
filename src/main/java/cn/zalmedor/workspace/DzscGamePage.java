package cn.zalmedor.workspace;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class DzscGamePage {
    interface Listener {
        boolean bind(String accountId, String server);
        void state(String text, boolean busy);
    }

    private static final String SDK_ORIGIN = "https://yw-hs.w2you.com";
    private static final String CDN_HOST = "cqone-cdn3.tuoqiyouxi.com";
    private static final String CHANNEL = "YOUR_CHANNEL_ID";
    private static final String[] ASSIST_TASKS = {
        "mail", "sign", "daily", "active", "main", "chapter", "signAcc",
        "freeDaily", "contFree", "privilegeDaily", "online", "vipFree",
        "functionTask", "functionAcc", "sevenSign", "rareFree", "honorGift",
        "firstRecharge", "privilegeActivate", "battlePass", "guildBox",
        "wearNative3", "wearNative4", "wearNative5", "wearNative6",
        "wearNative7", "wearNative8", "wearNative10", "wearNative12",
        "wearNative13", "wearNative23", "wearNative24", "wearNative25",
        "wearNative28", "wearNative29", "wearNative30", "wearNative31",
        "wearNative32", "wearNative33", "wearNative34", "wearNative35",
        "wearNative36", "wearNative37", "wearNative38", "wearNative39",
        "wearNative40", "wearNative41", "wearNative42", "wearNative43",
        "wearNative44", "wearNative45", "wearNative46", "wearNative48",
        "wearNative50", "wearNative51", "wearNative52", "wearNative53",
        "wearNative55", "wearNative56", "wearNative57", "wearNative58",
        "growJade", "growSoul", "growCloak",
        "wearGod", "wearRing", "wearHalo", "wearCloak",
        "recycleGod", "recycleDemon", "recycleZodiac",
        "recycleCloak", "recycleRune",
        "useExp5", "useExp10", "useExp15", "useExp20", "useExp30",
        "useExp45", "useExp60", "useExp90", "useExp120", "useExp180",
        "useExp240", "useExp360", "useExp720", "useExp1080", "useExp1440",
        "useExpDungeon", "useExpBoss",
        "sweepCoin", "achieveCoin", "achieveDart",
        "attackNearest", "lockEnemy", "autoRelive", "autoGrabBelong", "designatedAttack", "chaseEnemy",
        "runHangupBoss", "runCoin", "runJingxu", "runShehun", "runYouming", "runYunshen",
        "runMolong", "runFengmo", "runGuild", "runRich", "runExp", "runIce",
        "runBloodMoon", "runWanxiang", "runTreeHarvest", "runDart", "runRedPacket", "runParty",
        "runRefineHell", "runTower", "runSoulRecovery", "runRuneBoss", "runDemonMountain", "runCloakBoss",
        "runOpeningTrial", "runHolyBoss", "runSwordBoss", "runWanxiangPalace", "runBeastIsland", "runFlagBoss",
        "runTotemBoss", "runDemonRealm", "runZodiac", "runImmortalRealm", "runXianzhiTrial", "runGoldenPig",
        "runAlienAbyss", "runLegendJourney", "runExpeditionRace", "runHiddenBoss", "runShadowBoss", "runAlienSoldier",
        "runAlienLord", "runPersonalBoss",
        "enhanceNative1", "enhanceNative2", "enhanceNative4", "enhanceNative5", "enhanceNative6",
        "enhanceNative7", "enhanceNative10", "enhanceNative12", "enhanceNative16", "enhanceNative17",
        "enhanceNative18", "enhanceNative19", "enhanceNative20", "enhanceNative21", "enhanceNative22",
        "enhanceNative23", "enhanceNative301", "enhanceNative801", "enhanceNative851", "enhanceNative901",
        "enhanceNative1501", "enhanceNative2401", "enhanceNative2501", "enhanceNative2601",
        "enhanceNative2701", "enhanceNative2801",
        "refineNative1", "refineNative2", "refineNative4", "refineNative5", "refineNative6",
        "refineNative7", "refineNative10", "refineNative12", "refineNative1501",
        "swallowNative1", "swallowNative4", "swallowNative5", "swallowNative7", "swallowNative9",
        "swallowNative10", "swallowNative12", "swallowNative20", "swallowNative21",
        "swallowNative23", "swallowNative25", "swallowNative32", "swallowNative42", "swallowNative45",
        "growNative1001", "growNative2001", "growNative3001", "growNative3002",
        "growNative4001", "growNative4002", "growNative5001", "growNative5002",
        "growNative9001", "growNative10001", "growNative11001", "growNative12001",
        "growNative13001", "growNative14001", "growNative15001", "growNative16001",
        "growNative17001", "growNative18001", "growNative19001", "growNative20001",
        "growNative20002", "growNative20003", "growNative20004", "growNative20005",
        "growNative20006", "growNative20007", "growNative20008", "growNative21001",
        "growNative22001", "growNative23001",
        "craftSelected"
    };

    private static final class LoginFailure extends Exception {
        LoginFailure(String message) { super(message); }
    }

    final LinearLayout root;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long constructedAt = SystemClock.elapsedRealtime();
    private final String savedCdk;
    private final DzscCdkCheckPolicy cdkCheckPolicy = new DzscCdkCheckPolicy();
    private WebView web;
    private TextView status;
    private LinearLayout loadingPanel;
    private ProgressBar loadingProgress;
    private TextView loadingText;
    private Button retryLogin;
    private byte[] gameBridge;
    private String portalScript;
    private String engineScript;
    private String activeCdk;
    private String boundRole = "";
    private String boundServer;
    private String bindingId;
    private String pendingAuth;
    private String assistIdentity;
    private String accountId;
    private String presentationMode = "";
    private String presentationMessage = "";
    private boolean portalPollingStarted;
    private boolean mailEnabled;
    private JSONObject assistSettings = new JSONObject();
    private boolean destroyed;
    private boolean portalLoginPending;
    private long loginStartedAt;
    private int generation;

    DzscGamePage(Context context, String code, Listener listener) {
        this.listener = listener;
        this.savedCdk = code;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        try {
            AssetManager assets = getAssets();
            String portal = new String(read(assets.open("dzsc-portal.js")),
                StandardCharsets.UTF_8);
            byte[] bridge = read(assets.open("dzsc-platform.js"));
            String engine = new String(read(assets.open("dzsc-engine.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-mail-core.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-daily-core.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-daily-adapter.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-challenge-assist.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-combat-core.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-combat-adapter.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-panel-icons.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-panel-theme.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-assist-panel.js")),
                StandardCharsets.UTF_8);
            engine += "\n" + new String(read(assets.open("dzsc-mail-engine.js")),
                StandardCharsets.UTF_8);
            portalScript = portal;
            gameBridge = bridge;
            engineScript = engine;
        } catch (Exception error) {
            status = new TextView(context);
            status.setText("入口资源不完整，请重新安装测试版");
            root.addView(status);
            return;
        }

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(20, 27, 38));
        LinearLayout top = new LinearLayout(context);
        status = new TextView(context);
        status.setTextColor(Color.WHITE);
        status.setTextSize(15);
        status.setPadding(12, 8, 4, 8);
        status.setText("斗战沙场 · CDK 登录");
        top.addView(status, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(top);

        web = new WebView(context);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(false);
        settings.setOffscreenPreRaster(true);
        web.setBackgroundColor(Color.BLACK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        traceLoad(0, "webview_created", constructedAt);
        android.webkit.CookieManager cookies =
            android.webkit.CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, true);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (BuildConfig.DEBUG)
                    Log.d("DzscLoad", "page started host=" + Uri.parse(url).getHost());
            }

            @Override public void onPageFinished(WebView view, String url) {
                Uri loaded = Uri.parse(url);
                if (BuildConfig.DEBUG)
                    Log.d("DzscLoad", "page finished host=" + loaded.getHost());
                String loadedOrigin = loaded.getScheme() + "://" + loaded.getHost();
                if (SDK_ORIGIN.equals(loadedOrigin)) {
                    view.evaluateJavascript(portalScript, null);
                    view.evaluateJavascript(
                        "window.__dzscSetAssistSettings&&"
                            + "window.__dzscSetAssistSettings("
                            + assistSettings + ")",
                        null);
                    if (portalLoginPending && pendingAuth != null) {
                        portalLoginPending = false;
                        String auth = pendingAuth;
                        pendingAuth = null;
                        view.evaluateJavascript(
                            "window.__dzscAcceptCdk(" + auth + ")", null);
                    }
                    if (!portalPollingStarted && activeCdk != null) {
                        portalPollingStarted = true;
                        pollPresentation(generation);
                        pollAssistRequests(generation);
                    }
                }
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if (BuildConfig.DEBUG && request.isForMainFrame())
                    Log.d("DzscLoad", "navigation scheme=" + scheme);
                return !"https".equals(scheme) && !"http".equals(scheme);
            }

            @Override public void onReceivedError(WebView view,
                    WebResourceRequest request, android.webkit.WebResourceError error) {
                if (BuildConfig.DEBUG && request.isForMainFrame())
                    Log.w("DzscLoad", "main error=" + error.getErrorCode());
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                Uri url = request.getUrl();
                if (BuildConfig.DEBUG && request.isForMainFrame())
                    Log.d("DzscLoad", "main request host=" + url.getHost());
                if (request.isForMainFrame()
                        && "https".equals(url.getScheme())
                        && "yw-hs.w2you.com".equals(url.getHost())
                        && "/h5sdk/h5/portal".equals(url.getPath())) {
                    return adaptPortal(url);
                }
                if ("GET".equals(request.getMethod())
                        && "https".equals(url.getScheme())
                        && CDN_HOST.equals(url.getHost())
                        && DzscBundleAdapter.isBundlePath(url.getPath())) {
                    return adaptEngine(url);
                }
                if (!"GET".equals(request.getMethod())
                        ||
                        !"https".equals(url.getScheme())
                        || !CDN_HOST.equals(url.getHost())
                        || !"/cq3/index.html".equals(url.getPath())
                        || !"prd-s11".equals(url.getQueryParameter("platform"))) {
                    return null;
                }
                // Game entry page: inject the bound account and the platform bridge into <head>.
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url.toString())
                        .openConnection();
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(20_000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    if (connection.getResponseCode() != 200) {
                        throw new IllegalStateException("Entry unavailable");
                    }
                    String html = new String(
                        DzscBundleAdapter.readResponse(connection),
                        StandardCharsets.UTF_8);
                    int insertAt = html.toLowerCase(Locale.ROOT).indexOf("<head>");
                    if (insertAt < 0) throw new IllegalStateException("Entry changed");
                    if (boundServer == null || activeCdk == null) {
                        throw new IllegalStateException("Missing CDK binding");
                    }
                    String preBinding = "window.__dzscBoundAccount="
                        + JSONObject.quote(accountId)
                        + ";window.__dzscBoundServer="
                        + JSONObject.quote(boundServer)
                        + ";window.__dzscBoundRole="
                        + JSONObject.quote(boundRole) + ";";
                    String bridge = "<script>"
                        + preBinding
                        + new String(gameBridge, StandardCharsets.UTF_8)
                        + "</script>";
                    html = html.substring(0, insertAt + 6) + bridge
                        + html.substring(insertAt + 6);
                    return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
                } catch (Exception error) {
                    runOnUiThread(() -> status.setText("游戏入口加载失败，请点重新进入"));
                    return new WebResourceResponse("text/plain", "UTF-8", 503,
                        "Unavailable", Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream("Game entry unavailable".getBytes(
                            StandardCharsets.UTF_8)));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        });
        FrameLayout stack = new FrameLayout(context);
        stack.addView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingPanel = new LinearLayout(context);
        loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER);
        loadingPanel.setPadding(24, 24, 24, 24);
        loadingPanel.setBackgroundColor(Color.argb(160, 20, 27, 38));
        loadingPanel.setClickable(true);
        loadingPanel.setFocusable(true);
        loadingProgress = new ProgressBar(context);
        loadingPanel.addView(loadingProgress);
        loadingText = new TextView(context);
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(18);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, 24, 0, 24);
        loadingPanel.addView(loadingText);
        retryLogin = new Button(context);
        retryLogin.setText("重新登录 CDK");
        retryLogin.setVisibility(View.GONE);
        retryLogin.setOnClickListener(view -> showCdkLogin());
        loadingPanel.addView(retryLogin);
        stack.addView(loadingPanel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.addView(stack, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showCdkLogin();
    }

    private void traceLoad(int run, String stage, long reference) {
        if (BuildConfig.DEBUG) {
            Log.d("DzscTiming", "run=" + run + " stage=" + stage
                + " elapsedMs="
                + (SystemClock.elapsedRealtime() - reference));
        }
    }

    private WebResourceResponse adaptEngine(Uri url) {
        HttpURLConnection connection = null;
        try {
            String path = url.getPath();
            byte[] source = DzscBundleAdapter.readCache(root.getContext(), path);
            if (source == null) {
                connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(30_000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    if (connection.getResponseCode() != 200) throw new IllegalStateException();
                    source = DzscBundleAdapter.readResponse(connection);
                DzscBundleAdapter.writeCache(root.getContext(), path, source);
            }
            String adapted = DzscBundleAdapter.adapt(path, source, engineScript);
            return new WebResourceResponse("application/javascript", "UTF-8", 200,
                "OK", Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(adapted.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            runOnUiThread(() -> status.setText("游戏版本已变化或加载失败，请更新入口"));
            return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private WebResourceResponse adaptPortal(Uri url) {
        HttpURLConnection connection = null;
        try {
            if (BuildConfig.DEBUG) Log.d("DzscLoad", "portal fetch start");
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(20_000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    if (connection.getResponseCode() != 200) throw new IllegalStateException();
                    String html = new String(DzscBundleAdapter.readResponse(connection),
                        StandardCharsets.UTF_8);
                    if (BuildConfig.DEBUG) Log.d("DzscLoad", "portal fetch done");
                    int insertAt = html.toLowerCase(Locale.ROOT).indexOf("<head>");
                    if (insertAt < 0) throw new IllegalStateException();
                    // Drops any remembered portal login before the page scripts run.
                    String clear = "<script>['accountUserList','cellUserList','session_id',"
                        + "'access_token','user_id','username','password',"
                        + "'login_credential','last_user_name','v2LoginType',"
                        + "'isSilentLogin'].forEach(function(k){localStorage."
                        + "removeItem(k)});</script>";
                    html = html.substring(0, insertAt + 6) + clear
                        + html.substring(insertAt + 6);
                    return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream(
                            html.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            if (BuildConfig.DEBUG) {
                Log.w("DzscLoad", "portal failure type=" + error.getClass().getSimpleName());
            }
            runOnUiThread(() -> status.setText("官方登录入口加载失败，请重新登录 CDK"));
            return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void showCdkLogin() {
        login();
    }

    void login() {
        int run = ++generation;
        long startedAt = SystemClock.elapsedRealtime();
        loginStartedAt = startedAt;
        traceLoad(run, "login_started", constructedAt);
        handler.removeCallbacksAndMessages(null);
        activeCdk = null;
        pendingAuth = null;
        boundServer = null;
        assistIdentity = null;
        mailEnabled = false;
        assistSettings = new JSONObject();
        portalLoginPending = false;
        portalPollingStarted = false;
        presentationMode = "";
        presentationMessage = "";
        loadingProgress.setVisibility(View.VISIBLE);
        loadingPanel.setVisibility(View.VISIBLE);
        retryLogin.setVisibility(View.GONE);
        loadingText.setText("正在验证 CDK…");
        if (web.getUrl() != null) {
            web.stopLoading();
            web.loadUrl("about:blank");
        }
        report("正在验证 CDK 和绑定账号…", true);
        new Thread(() -> {
            try {
                long networkStarted = startedAt;
                traceLoad(run, "cdk_request_started", networkStarted);
                JSONObject response = post("login.php",
                    new JSONObject().put("cdk", savedCdk).put("client", "dzsc-entry-v1"));
                traceLoad(run, "cdk_response_received", networkStarted);
                if (!response.optBoolean("ok")) {
                    throw new LoginFailure(response.optString("error", "CDK 登录失败"));
                }
                if (!"dzsc".equals(response.optString("platform"))
                        || !"dzsc-v1".equals(response.optString("entry_type"))) {
                    throw new LoginFailure("该 CDK 未绑定斗战沙场，请核对平台");
                }
                String server = response.getString("server");
                if (!server.matches("[1-9][0-9]{0,8}")) {
                    throw new LoginFailure("CDK 绑定区号不正确");
                }
                JSONObject auth = response.getJSONObject("entry_auth");
                if (!"YOUR_APP_ID".equals(auth.optString("app_key"))
                        || auth.optString("code").isEmpty()
                        || auth.optString("user_id").isEmpty()
                        || response.optString("binding_id").isEmpty()) {
                    throw new LoginFailure("登录响应不完整");
                }
                runOnUiThread(() -> {
                    if (destroyed || run != generation) return;
                    traceLoad(run, "ui_binding_started", networkStarted);
                    if (!listener.bind(auth.optString("user_id"), server)) {
                        fail("该游戏账号和区服已在其他窗口运行，请先关闭原窗口");
                        return;
                    }
                    traceLoad(run, "ui_binding_finished", networkStarted);
                    activeCdk = savedCdk;
                    boundServer = server;
                    boundRole = response.optString("role_id");
                    accountId = auth.optString("user_id");
                    bindingId = response.optString("binding_id");
                    cdkCheckPolicy.verified(SystemClock.elapsedRealtime());
                    assistIdentity = WorkbenchSessions.key(
                        "", "dzsc-assist:" + accountId + ":"
                            + boundServer + ":" + boundRole);
                    Bundle read = new Bundle();
                    read.putString("identity", assistIdentity);
                    Bundle saved = WorkbenchSessions.request(
                        root.getContext(), "dzsc_assist", read);
                    traceLoad(run, "assist_settings_loaded", networkStarted);
                    try {
                        for (String task : ASSIST_TASKS) {
                            assistSettings.put(task, saved.getBoolean(task));
                        }
                        assistSettings.put("manualMode",
                            saved.getBoolean("manualMode"));
                        assistSettings.put("combatConfig", new JSONObject(
                            saved.getString("combatConfig", DzscCombatSettings.EMPTY)));
                        assistSettings.put("challengeConfig", new JSONObject(
                            saved.getString("challengeConfig", DzscChallengeSettings.EMPTY)));
                        assistSettings.put("growthConfig", new JSONObject(
                            saved.getString("growthConfig", DzscGrowthSettings.EMPTY)));
                        Bundle budgetRead = new Bundle();
                        budgetRead.putString("identity", assistIdentity);
                        assistSettings.put("challengeBudget", new JSONObject(
                            WorkbenchSessions.request(root.getContext(),
                                "dzsc_budget", budgetRead)
                                .getString("budget", "{}")));
                        traceLoad(run, "challenge_budget_loaded", networkStarted);
                    } catch (JSONException error) {
                        fail("辅助设置读取失败，请重试");
                        return;
                    }
                    mailEnabled = saved.getBoolean("mail");
                    pendingAuth = auth.toString();
                    portalLoginPending = true;
                    openPortal();
                    handler.postDelayed(() -> verifyCdk(run), 30_000);
                });
            } catch (Exception error) {
                traceLoad(run, "login_failed",
                    startedAt);
                if (BuildConfig.DEBUG) {
                    Log.w("DzscEntry", "login failure type="
                        + error.getClass().getSimpleName());
                }
                String failure = error instanceof LoginFailure
                    ? error.getMessage()
                    : "网络或登录响应异常，请重试";
                runOnUiThread(() -> {
                    if (!destroyed && run == generation) fail(failure);
                });
            }
        }, "dzsc-cdk-login").start();
    }

    private void fail(String value) {
        ++generation;
        handler.removeCallbacksAndMessages(null);
        activeCdk = null;
        pendingAuth = null;
        portalLoginPending = false;
        web.stopLoading();
        web.loadUrl("about:blank");
        loadingText.setText(value);
        loadingPanel.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        retryLogin.setVisibility(View.VISIBLE);
        report(value, false);
    }

    private static JSONObject post(String endpoint, JSONObject body) throws Exception {
        if (!"login.php".equals(endpoint) && !"cdk_status.php".equals(endpoint)) {
            throw new IllegalArgumentException("Unsupported CDK endpoint");
        }
        return DzscApiRoutes.post(base -> postTo(base, endpoint, body));
    }

    private static JSONObject postTo(String base, String endpoint, JSONObject body)
            throws IOException {
        long started = SystemClock.elapsedRealtime();
        boolean login = "login.php".equals(endpoint);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + endpoint)
            .openConnection();
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout("cdk_status.php".equals(endpoint)
                ? 12_000 : 45_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                if (BuildConfig.DEBUG && login) {
                    Log.d("DzscTiming", "stage=http_connected elapsedMs="
                        + (SystemClock.elapsedRealtime() - started));
                }
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                throw new IOException("CDK redirect refused");
            }
            if (BuildConfig.DEBUG && login) {
                Log.d("DzscTiming", "stage=http_headers elapsedMs="
                    + (SystemClock.elapsedRealtime() - started));
            }
            java.io.InputStream input = code < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
            if (input == null) throw new IOException("登录服务暂不可用");
            byte[] bytes = read(input);
            if (BuildConfig.DEBUG && login) {
                Log.d("DzscTiming", "stage=http_body elapsedMs="
                    + (SystemClock.elapsedRealtime() - started));
            }
            if (bytes.length > 1024 * 1024) throw new IOException("登录服务响应异常");
            try {
                return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException error) {
                throw new IOException("登录服务响应异常", error);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void verifyCdk(int run) {
        if (destroyed || run != generation || activeCdk == null) return;
        String code = activeCdk;
        String server = boundServer;
        String role = boundRole;
        String binding = bindingId;
        new Thread(() -> {
            // 1 = valid, 2 = invalid, 3 = check failed and may be retried
            int result;
            try {
                JSONObject response = post("cdk_status.php",
                    new JSONObject().put("cdk", code));
                result = DzscCdkCheckPolicy.classify(response.opt("ok"),
                    response.opt("valid"), response.opt("activated"),
                    response.opt("platform"), response.opt("server"),
                    response.opt("role_id"), response.opt("binding_id"),
                    server, role, binding);
            } catch (Exception error) {
                result = 3;
            }
            int verdict = result;
            runOnUiThread(() -> {
                if (destroyed || run != generation || !code.equals(activeCdk)) return;
                long now = SystemClock.elapsedRealtime();
                if (BuildConfig.DEBUG) Log.d("DzscCdkCheck", "result=" + verdict);
                if (verdict == 1) {
                    cdkCheckPolicy.verified(now);
                    handler.postDelayed(() -> verifyCdk(run), 30_000);
                } else if (verdict == 3
                        && cdkCheckPolicy.mayRetry(now)) {
                    handler.postDelayed(() -> verifyCdk(run),
                        cdkCheckPolicy.retryDelay());
                } else {
                    fail(verdict == 2
                        ? "CDK 已失效或绑定已变更，请重新登录"
                        : "CDK 网络校验多次失败，请检查网络后重新登录");
                }
            });
        }, "dzsc-cdk-check").start();
    }

    private void openPortal() {
        traceLoad(generation, "portal_navigation", loginStartedAt);
        if (BuildConfig.DEBUG) Log.d("DzscLoad", "opening portal");
        loadingText.setText("正在登录，即将进入 " + boundServer + " 服…");
        loadingPanel.setVisibility(View.VISIBLE);
        retryLogin.setVisibility(View.GONE);
        status.setText("斗战沙场 · 正在进入 " + boundServer + " 服");
        web.loadUrl(SDK_ORIGIN + "/h5sdk/h5/portal?appid=YOUR_APP_ID&channel="
            + Uri.encode(CHANNEL));
        if (BuildConfig.DEBUG) Log.d("DzscLoad", "portal navigation queued");
        int run = generation;
        handler.postDelayed(() -> {
            if (destroyed || run != generation || "error".equals(presentationMode)
                    || loadingPanel.getVisibility() != View.VISIBLE) return;
            loadingText.setText("正在进入 " + boundServer
                + " 服，请稍候…\n加载时间较长时可重新登录");
            retryLogin.setVisibility(View.VISIBLE);
        }, 20_000);
    }

    private void pollPresentation(int run) {
        if (destroyed || run != generation || activeCdk == null) return;
        web.evaluateJavascript("window.__dzscPresentation||({mode:'loading'})",
            value -> {
                if (destroyed || run != generation || activeCdk == null) return;
                String mode = "loading";
                String message = "";
                boolean fastPoll = true;
                try {
                    JSONObject presentation = new JSONObject(value);
                    mode = presentation.optString("mode");
                    message = "error".equals(mode)
                        ? presentation.optString("message", "进服校验未完成，请重新登录 CDK")
                        : "";
                    if ("error".equals(mode) && message.isEmpty()) {
                        message = "进服校验未完成，请重新登录 CDK";
                    }
                    if (message.length() > 160) message = message.substring(0, 160);
                    fastPoll = !"game".equals(mode);
                    boolean official = "verification".equals(mode);
                    loadingPanel.setVisibility("game".equals(mode)
                            || official ? View.GONE : View.VISIBLE);
                    loadingProgress.setVisibility("error".equals(mode)
                        ? View.GONE : View.VISIBLE);
                    if (!mode.equals(presentationMode)
                            || !message.equals(presentationMessage)) {
                        presentationMode = mode;
                        presentationMessage = message;
                        if ("game".equals(mode)) {
                            traceLoad(run, "game_ready",
                                loginStartedAt);
                            retryLogin.setVisibility(View.GONE);
                            report("斗战沙场 · 已绑定 " + boundServer + " 服", false);
                        } else if (official) {
                            report("斗战沙场 · 请处理官方提示", false);
                        } else if ("error".equals(mode)) {
                            loadingText.setText(message);
                            retryLogin.setVisibility(View.VISIBLE);
                            report(message, false);
                        } else {
                            loadingText.setText("正在进入 " + boundServer
                                + " 服，请稍候…");
                            report("斗战沙场 · 正在进入 " + boundServer + " 服", true);
                        }
                    }
                } catch (Exception ignored) {
                }
                handler.postDelayed(() -> pollPresentation(run),
                    fastPoll && !"error".equals(presentationMode) ? 200 : 1_000);
            });
    }

    private static byte[] read(java.io.InputStream input) throws IOException {
        try (java.io.InputStream source = input;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    void setActive(boolean activePage) {
        if (web == null) return;
        if (BuildConfig.DEBUG) Log.d("DzscLoad", "active=" + activePage);
        if (activePage) {
            web.onResume();
            web.resumeTimers();
        } else {
            android.webkit.CookieManager.getInstance().flush();
            web.onPause();
            web.pauseTimers();
        }
    }

    void surfaceAttached() {
        if (destroyed || web == null) return;
        root.requestLayout();
        web.requestLayout();
        web.invalidate();
        web.setVisibility(View.INVISIBLE);
        web.post(() -> {
            if (destroyed || web == null) return;
            web.setVisibility(View.VISIBLE);
            web.invalidate();
        });
    }

    private void pollAssistRequests(int run) {
        if (destroyed || run != generation || activeCdk == null || assistIdentity == null) {
            return;
        }
        web.evaluateJavascript(
            "location.origin==='https://yw-hs.w2you.com'&&"
                + "window.__dzscTakeAssistRequest?"
                + "window.__dzscTakeAssistRequest():null",
            value -> {
                if (destroyed || run != generation) return;
                try {
                    JSONObject request = new JSONObject(value);
                    String id = request.optString("id");
                    String task = request.optString("task", "mail");
                    if ("challengeBudget".equals(task)
                            && id.matches("[a-zA-Z0-9:.-]{1,100}")) {
                        Bundle read = new Bundle();
                        read.putString("identity", assistIdentity);
                        read.putString("id", id);
                        read.putString("op", request.getString("op"));
                        read.putString("key", request.getString("key"));
                        read.putLong("day", request.getLong("day"));
                        String budget = WorkbenchSessions.request(
                            root.getContext(), "dzsc_budget", read)
                            .getString("budget", "{\"saved\":false}");
                        web.evaluateJavascript(
                            "window.__dzscBudgetSaved&&"
                                + "window.__dzscBudgetSaved("
                                + JSONObject.quote(id) + ","
                                + JSONObject.quote(request.getString("op")) + ","
                                + budget + ")", null);
                    } else if (id.matches("[0-9]{1,16}:[0-9]{1,9}")
                            && ("combatConfig".equals(task)
                            || "challengeConfig".equals(task)
                            || "growthConfig".equals(task))) {
                        boolean saved = false;
                        try {
                            String config = "growthConfig".equals(task)
                                ? DzscGrowthSettings.normalize(
                                request.getJSONObject("config").toString())
                                : "combatConfig".equals(task)
                                ? DzscCombatSettings.normalize(
                                request.getJSONObject("config").toString())
                                : DzscChallengeSettings.normalize(
                                request.getJSONObject("config").toString());
                            Bundle write = new Bundle();
                            write.putString("identity", assistIdentity);
                            write.putString(task, config);
                            Bundle result = WorkbenchSessions.request(
                                root.getContext(), "dzsc_assist", write);
                            saved = result.getBoolean("saved");
                            if (saved) {
                                assistSettings.put(task,
                                    new JSONObject(result.getString(task)));
                                web.evaluateJavascript(
                                    "window.__dzscSetAssistSettings&&"
                                        + "window.__dzscSetAssistSettings("
                                        + assistSettings + ");", null);
                            }
                        } catch (Exception ignored) {
                            saved = false;
                        }
                        web.evaluateJavascript(
                            "window.__dzscAssistSaved&&window.__dzscAssistSaved("
                                + JSONObject.quote(id) + "," + saved + ")", null);
                    } else if (id.matches("[0-9]{1,16}:[0-9]{1,9}")
                            && request.opt("enabled") instanceof Boolean
                            && (Arrays.asList(ASSIST_TASKS).contains(task)
                            || "manualMode".equals(task)
                            || "all".equals(task)
                            && !request.getBoolean("enabled"))) {
                        assist("set", task,
                            request.getBoolean("enabled"), result -> {
                            if (destroyed || run != generation) return;
                            boolean ok = false;
                            try {
                                ok = new JSONObject(result).optBoolean("available");
                            } catch (Exception ignored) {
                            }
                            web.evaluateJavascript(
                                "window.__dzscAssistSaved&&"
                                    + "window.__dzscAssistSaved("
                                    + JSONObject.quote(id) + "," + ok + ")", null);
                        });
                    }
                } catch (Exception ignored) {
                }
                handler.postDelayed(() -> pollAssistRequests(run), 500);
            });
    }

    private void assist(String action, String task, boolean enabled,
            ValueCallback<String> callback) {
        if (destroyed || web == null || activeCdk == null || assistIdentity == null) {
            callback.onReceiveValue("{\"text\":\"请先登录绑定角色\",\"available\":false}");
            return;
        }
        if ("set".equals(action)) {
            Bundle write = new Bundle();
            write.putString("identity", assistIdentity);
            write.putString("task", task);
            write.putBoolean("enabled", enabled);
            Bundle saved = WorkbenchSessions.request(root.getContext(), "dzsc_assist", write);
            if (!saved.getBoolean("saved")) {
                callback.onReceiveValue("{\"text\":\"设置保存失败，请重试\",\"available\":false}");
                return;
            }
            try {
                for (String key : ASSIST_TASKS) {
                    assistSettings.put(key, saved.getBoolean(key));
                }
                assistSettings.put("manualMode", saved.getBoolean("manualMode"));
                assistSettings.put("combatConfig", new JSONObject(
                    saved.getString("combatConfig", DzscCombatSettings.EMPTY)));
                assistSettings.put("challengeConfig", new JSONObject(
                    saved.getString("challengeConfig", DzscChallengeSettings.EMPTY)));
                assistSettings.put("growthConfig", new JSONObject(
                    saved.getString("growthConfig", DzscGrowthSettings.EMPTY)));
                Bundle budgetRead = new Bundle();
                budgetRead.putString("identity", assistIdentity);
                assistSettings.put("challengeBudget", new JSONObject(
                    WorkbenchSessions.request(root.getContext(),
                        "dzsc_budget", budgetRead)
                        .getString("budget", "{}")));
            } catch (Exception error) {
                callback.onReceiveValue("{\"available\":false}");
                return;
            }
            mailEnabled = saved.getBoolean("mail");
        }
        String command = "";
        if ("set".equals(action)) {
            command = "window.__dzscSetAssistSettings&&"
                + "window.__dzscSetAssistSettings("
                + assistSettings + ");";
        }
        if ("check".equals(action)) {
            command = "window.__dzscCheckMail&&window.__dzscCheckMail();";
        }
        int run = generation;
        web.evaluateJavascript(
            "(()=>{" + command + "return Object.assign({},"
                + "window.__dzscAssistState||"
                + "{text:'等待游戏辅助加载',logs:[]},"
                + "{available:true,savedEnabled:" + mailEnabled
                + ",server:" + JSONObject.quote(boundServer) + "});})()",
            value -> {
                if (!destroyed && run == generation) callback.onReceiveValue(value);
            });
    }

    void destroy() {
        destroyed = true;
        ++generation;
        handler.removeCallbacksAndMessages(null);
        pendingAuth = null;
        activeCdk = null;
        if (web != null) {
            web.stopLoading();
            web.loadUrl("about:blank");
            web.destroy();
        }
    }

    private void runOnUiThread(Runnable action) {
        handler.post(action);
    }

    private AssetManager getAssets() {
        return root.getContext().getAssets();
    }

    private void report(String value, boolean busy) {
        status.setText(value);
        listener.state(value, busy);
    }
}
