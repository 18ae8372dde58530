/*
 * Hosts one account's game in a WebView inside a FrameLayout with a text cover above it, and
 * reports page, login and connection status to a Listener. The constructor checks script
 * admission, configures the WebView and its clients, starts the load, and arms a five-second
 * health poll and a 250 ms background pulse on the main looper. Each page start bumps a page
 * counter. inject runs on commit and on finish, adding the health and input-hook scripts and then
 * either the start script (while pending) or the admitted global and account scripts. Page dialogs
 * and focused text fields are routed to native views or the Listener, and destroy clears the
 * main-thread queue before destroying the WebView.
 */
package cn.zalmedor.workspace;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EmbeddedGamePage {
    /**
     * Callbacks raised by the page; those triggered from JavaScript are posted to the main thread
     * and dropped once destroyed is set.
     */
    interface Listener {
        void state(String value);
        void focus();
        void edit(String token, String value, boolean password);
        void rendererGone();
        /**
         * The second argument is true when a login error is known, as passed from the health poll
         * and the alert handler.
         */
        void health(boolean online, boolean login, boolean switching);
        void restart();
    }

    final FrameLayout root;
    /**
     * Main-looper handler that runs the health poll, the pulse and every bridge callback; destroy
     * empties its whole queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final WebView web;
    private final TextView cover;
    /**
     * True only in debug builds whose login has "probe"; such pages skip admission and script
     * injection and load a bundled HTML asset.
     */
    private final boolean probePage;
    private final ScriptStore.ScriptData admittedScript;
    private final ScriptStore.ScriptData accountScript;
    private final String server;
    private final String role;
    /**
     * Read once from assets; evaluated on every inject and on every poll, whose return value is
     * parsed as the health state.
     */
    private final String healthScript;
    private View dialog;
    /**
     * Pending JavaScript dialog result; dismissPrompt cancels it unless the OK button already
     * confirmed it.
     */
    private JsResult dialogResult;
    private boolean destroyed;
    /**
     * 0 means none, 3 means the account is already logged in elsewhere, 1 any other refusal; reset
     * at each page start.
     */
    private int loginFailure;
    /**
     * Last sub-frame URL reloaded as the main frame; read and written under the page's lock
     * because request interception runs off the main thread.
     */
    private String promoted;
    /**
     * Set while a health evaluation is outstanding, so only one runs at a time.
     */
    private boolean checkingHealth;
    private boolean rendererDead;
    /**
     * True while a CDK login is still entering the game through the start script; cleared by the
     * bridge's ready path or a main-frame load error.
     */
    private boolean pending;
    private int page;
    /**
     * Page number for which the start script last ran, so it runs at most once per page load.
     */
    private int startPage = -1;
    private boolean loadFailed;
    private long healthRequestedAt;
    private Runnable backgroundPulse;
    /**
     * Bumped on every pulse reschedule and on destroy; a pulse run or callback holding an older
     * value stops.
     */
    private int backgroundPulseEpoch;
    private final String accountId;
    private final boolean cdk;
    private boolean active = true;

    EmbeddedGamePage(Context context,String accountId,JSONObject login,Listener listener){this(context,accountId,login,null,listener);}
    /**
     * Throws IllegalStateException when the health asset is missing or, outside probe mode, when
     * the admission is not current or its token differs from the login's script_ready_hash.
     */
    @SuppressLint("SetJavaScriptEnabled") EmbeddedGamePage(Context context, String accountId, JSONObject login, ScriptUpdates.Admission admission, Listener listener) {
        this.listener = listener;
        healthScript = readAsset(context, "workbench_health.js");
        this.accountId = accountId;
        cdk = login.optBoolean("cdk_login");
        probePage = BuildConfig.DEBUG && login.optBoolean("probe");
        if (!probePage && (!ScriptUpdates.current(context, admission) || !admission.token.equals(login.optString(ScriptUpdates.TOKEN))))
            throw new IllegalStateException("脚本尚未就绪");
        admittedScript = probePage ? null : admission.global;
        accountScript = probePage ? null : admission.own;
        // Only CDK logins show the cover and wait for the start script before the account scripts
        // run.
        pending = cdk;
        server = login.optString("server"); role = login.optString("role_id");
        root = new FrameLayout(context); root.setBackgroundColor(Color.BLACK);
        web = new WebView(context);
        // Returns false so the WebView still receives the touch after the listener is told about
        // focus.
        web.setOnTouchListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) listener.focus(); return false; });
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        cover = new TextView(context); cover.setGravity(Gravity.CENTER); cover.setTextColor(Color.WHITE); cover.setTextSize(15); cover.setBackgroundColor(0xBB101522);
        root.addView(cover, new FrameLayout.LayoutParams(-1, -1)); cover.setVisibility(cdk ? View.VISIBLE : View.GONE);
        String expire=""; long expireAt=login.optLong("expire_at");
        // expire_at is in seconds; the division rounds up to whole days, e.g. 1.5 days left gives
        // (129600000+86399999)/86400000 = 2, and any past expiry gives 0.
        if(expireAt>0){long days=Math.max(0,(expireAt*1000-System.currentTimeMillis()+86399999)/86400000);expire="\nCDK 剩余 "+days+" 天";}
        cover.setText("正在进入游戏…" + expire);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true); settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setGeolocationEnabled(false);
        settings.setSupportZoom(false); settings.setOffscreenPreRaster(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.addJavascriptInterface(new Bridge(), "CdkBridge");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                // Returning true blocks navigation, so only http, https and about URLs load inside
                // the page.
                return !"http".equals(scheme) && !"https".equals(scheme) && !"about".equals(scheme);
            }

            // The game page loaded in a sub-frame is reloaded as the main frame once; the sub-frame gets an empty page.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The lower-cased copy is used only for matching; the original URL is the one
                // reloaded.
                String url = request.getUrl().toString(); String clean = url.toLowerCase(Locale.US);
                if (!request.isForMainFrame() && (clean.contains("/api/h5/ingame.php")
                        || (clean.contains("suibiancs.com") && clean.contains("/login/serverlist")))) {
                    synchronized (EmbeddedGamePage.this) {
                        // A repeat sub-frame request for the same URL passes through, so each
                        // distinct URL is emptied and promoted once.
                        if (!url.equals(promoted)) {
                            // Posted because this callback runs off the UI thread, where the
                            // WebView must not be driven.
                            promoted = url; main.post(() -> { if (!destroyed) web.loadUrl(url); });
                            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // page++ gives every navigation a fresh number, which keys both startPage and the
                // script ids built in inject.
                page++; loginFailure = 0; loadFailed = false; listener.state("加载中");
            }

            // inject also runs on finish; the input hook guards itself with a window flag and the
            // start script with startPage.
            @Override public void onPageCommitVisible(WebView view, String url) { inject(); }

            @Override public void onPageFinished(WebView view, String url) {
                // After a failed main-frame load nothing is injected; while pending, status comes
                // from the bridge instead.
                if (loadFailed) return; inject(); if (!pending) listener.state("页面已加载");
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Sub-frame errors are ignored; only a failed main frame shows the restart message
                // on the cover.
                if (request.isForMainFrame() && !destroyed) {
                    loadFailed = true; pending = false; listener.state("游戏页面加载失败，请重启此号");
                    cover.setText("游戏页面连接失败\n请使用此格的重启按钮重试"); cover.setVisibility(View.VISIBLE);
                }
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app alive after the renderer dies; rendererDead then
                // stops the poll, the pulse and later WebView calls.
                rendererDead = true; main.post(() -> { if (!destroyed) listener.rendererGone(); }); return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (message != null && message.startsWith("Connect failed:")) {
                    // For example "Connect failed: 帐号已登录" sets 3, while any other connect failure
                    // sets 1.
                    int failure = message.contains("帐号已登录") || message.contains("账号已登录") ? 3 : 1;
                    loginFailure = failure; listener.state(failure == 3 ? "重复登录：账号被占用，请关闭其他登录后重启"
                            : "游戏拒绝登录，请检查账号后重启"); listener.health(false, true, false);
                    // The alert is confirmed at once, so the native notice shown next is built
                    // with no result and its OK only closes the view.
                    result.confirm(); web.evaluateJavascript("window.__zalmedorHealth&&(window.__zalmedorHealth.error="
                            + failure + ")", null);
                    prompt(message, null, null, false); return true;
                }
                // ScriptErrorAlert may consume the alert itself; otherwise it becomes a notice
                // without a cancel button.
                if (ScriptErrorAlert.confirm(message, result)) return true;
                prompt(message, null, result, false); return true;
            }

            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                prompt(message, null, result, true); return true;
            }

            @Override public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result) {
                // A non-null default makes prompt show an input field; OK sends its text back and
                // cancel cancels the result.
                prompt(message, value == null ? "" : value, result, true); return true;
            }
        });
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);
        if (BuildConfig.DEBUG && login.optBoolean("probe")) {
            String html; try (InputStream input = context.getAssets().open("workbench_probe.html")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] data = new byte[4096]; int count;
                while ((count = input.read(data)) != -1) output.write(data, 0, count); html = new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) { html = "Probe unavailable"; }
            // The probe asset's __SLOT__ placeholder is replaced with the login's slot before
            // loading; a read failure shows a short fallback text.
            web.loadDataWithBaseURL("https://workbench-probe.invalid/", html.replace("__SLOT__", login.optString("slot")), "text/html", "utf-8", null);
        } else web.loadUrl(login.optString("url"));
        // The first poll waits five seconds; the pulse starts immediately when active.
        main.postDelayed(health, 5000); updateBackgroundPulse();
    }

    private void inject() {
        if (destroyed) return;
        String url = web.getUrl();
        // Except on probe pages, nothing is injected into pages whose URL is not http or https,
        // such as a blank or emptied frame.
        if (!probePage && (url == null || (!url.startsWith("http://") && !url.startsWith("https://")))) return;
        web.evaluateJavascript(healthScript, null);
        // On focus of an editable text-like field, stores a fresh token and the field in
        // window.__zalmedorInput and calls CdkBridge.editText; commitInput and cancelInput address
        // the field by that token.
        web.evaluateJavascript("(function(){if(window.__zalmedorInputHook)return;window.__zalmedorInputHook=1;" +
                "document.addEventListener('focusin',function(e){var t=e.target;if(!t||t.readOnly||t.disabled||!(/^(TEXTAREA|INPUT)$/.test(t.tagName)))return;if(t.tagName==='INPUT'&&!/^(text|password|search|email|tel|url|number)$/.test(t.type))return;var token=String(Date.now())+'-'+Math.random();window.__zalmedorInput={token:token,field:t};CdkBridge.editText(token,t.value||'',t.type==='password');},true);})()", null);
        if (probePage) return;
        if (pending) {
            // While entering the game only the start script runs; the admitted scripts wait until
            // ready clears pending and calls inject.
            if (startPage != page) { startPage = page; web.evaluateJavascript(GameStartScript.build(server, role), null); }
        } else {
            int index = 0;
            List<ScriptStore.Entry> entries = new ArrayList<>();
            entries.add(new ScriptStore.Entry("global", "通用脚本", admittedScript.code));
            if (accountScript.active()) entries.add(new ScriptStore.Entry("account", "账号脚本", accountScript.code));
            // Ids combine page, order and code hash, e.g. page 3's global script becomes "p3-0-"
            // plus the code's hashCode.
            for (ScriptStore.Entry entry : entries)
                web.evaluateJavascript(Scripts.wrap("p" + page + "-" + index++ + "-" + entry.code.hashCode(), entry.id, entry.label, entry.code), null);
        }
    }

    /**
     * Reads a UTF-8 asset in 4 KB chunks; any read failure becomes IllegalStateException.
     */
    private static String readAsset(Context context, String name) {
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] data = new byte[4096]; int count;
            while ((count = input.read(data)) != -1) output.write(data, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { throw new IllegalStateException("Missing workbench asset"); }
    }

    /**
     * Starts at -1 so the first positive heartbeat counts as an update.
     */
    private final Runnable health = new Runnable() { private long lastHeartbeat = -1;
        @Override public void run() {
            // Reschedules before other checks, so polling pauses while inactive but ends only when
            // destroyed or the renderer is gone.
            if (destroyed || rendererDead) return; main.postDelayed(this, 5000); if (!active) return;
            // A login failure seen in an alert is re-reported on every poll until the next page
            // start resets it.
            if (loginFailure != 0) { listener.state(loginFailure == 3 ? "重复登录：账号被占用，请关闭其他登录后重启" : "游戏拒绝登录，请检查账号后重启");
                listener.health(false, true, false); }
            if (checkingHealth) {
                // A request unanswered for more than 15 seconds is reported as unresponsive, and
                // no new request is started while it is outstanding.
                if (SystemClock.elapsedRealtime() - healthRequestedAt > 15000)
                    listener.state("页面长时间未响应，请重启此号");
                return;
            }
            checkingHealth = true; healthRequestedAt = SystemClock.elapsedRealtime();
            web.evaluateJavascript(healthScript, result -> {
                // The flag is cleared first so an early return or parse error does not block later
                // polls.
                checkingHealth = false; if (destroyed || loadFailed || !active) return;
                try {
                    // The script returns a JSON string, which arrives here JSON-encoded once more.
                    JSONObject state = new JSONObject(new JSONArray("[" + result + "]").getString(0));
                    // A failure caught from an alert overrides the script's own error field.
                    long heartbeat = state.optLong("heartbeat"); int error = loginFailure != 0 ? loginFailure : state.optInt("error");
                    // A missing or null "connected" counts as offline.
                    boolean online = !state.isNull("connected") && state.optBoolean("connected");
                    boolean switching = state.optBoolean("switching");
                    // packetAge defaults to -1, so a missing age is never stale; only ages above
                    // 90000 ms are.
                    boolean stalePacket = state.optLong("packetAge", -1) > 90000;
                    // The first matching case sets the status, so login errors outrank switching,
                    // staleness and connection states.
                    if (error == 3) listener.state("重复登录：账号已被占用，请关闭其他登录后重启");
                    else if (error != 0) listener.state("游戏拒绝登录（" + error + "），请重启或检查账号");
                    else if (switching) listener.state("正在切换游戏服务器…");
                    else if (stalePacket) listener.state("服务器数据超过 90 秒未更新，请检查连接");
                    else if (online && state.optBoolean("role"))
                        listener.state("游戏连接正常 · " + (heartbeat > lastHeartbeat && heartbeat > 0 ? "脚本心跳有更新" : "等待脚本心跳"));
                    else if (state.optBoolean("transportConnected") && !online) listener.state("正在建立游戏通信…");
                    else if (Boolean.FALSE.equals(state.opt("connected"))) listener.state("游戏连接已断开 · 可重启此号");
                    else if (!pending) listener.state("页面响应 · 等待游戏连接");
                    // Online needs a connection, fresh packets and no error.
                    listener.health(online && !stalePacket && error == 0, error != 0, switching);
                    // Stored after reporting, so the next poll compares against this round's
                    // heartbeat.
                    lastHeartbeat = heartbeat;
                } catch (Exception e) { if (!pending) listener.state("页面响应 · 等待连接信息"); }
            });
        }
    };

    void scriptsUpdated() { if (!destroyed) listener.state("新版脚本已下载，停止挂机后重启此号生效"); }

    /**
     * Pausing stops the WebView's timers and reports the pause; resuming also forces a relayout
     * and redraw.
     */
    void setActive(boolean value) {
        // active is stored even after destroy or renderer loss, but nothing else then touches the
        // WebView.
        active = value; if (destroyed || rendererDead) return;
        if (value) { web.onResume(); web.resumeTimers(); web.requestLayout(); web.invalidate(); }
        else { web.onPause(); web.pauseTimers(); listener.state("后台运行已关闭 · 当前号已暂停"); }
        updateBackgroundPulse();
    }

    // Keeps the game's ticker running while active; each round is scheduled after the previous one answered.
    private void updateBackgroundPulse() {
        backgroundPulseEpoch++;
        // Removing the old runnable and bumping the epoch together stop both a queued run and a
        // callback still awaiting its answer.
        if (backgroundPulse != null) main.removeCallbacks(backgroundPulse);
        backgroundPulse = null;
        if (!active || destroyed || rendererDead) return;
        int epoch = backgroundPulseEpoch;
        backgroundPulse = new Runnable() { @Override public void run() {
            if (epoch != backgroundPulseEpoch || !active || destroyed || rendererDead) return;
            // Calls the engine ticker's update when it is running and more than 200 ms behind,
            // then calls the page's optional pulse hook; errors in either are swallowed.
            web.evaluateJavascript(
                    GameBackgroundPulse.SCRIPT, result -> {
                // The next round is queued 250 ms after this one answers, so rounds never overlap.
                if (epoch == backgroundPulseEpoch && active && !destroyed && !rendererDead)
                    main.postDelayed(this, 250);
            });
        }};
        main.post(backgroundPulse);
    }

    /**
     * Hiding the WebView and showing it again on its next message forces a fresh draw once its
     * surface is attached.
     */
    void surfaceAttached() {
        if (destroyed || rendererDead) return;
        root.requestLayout(); web.requestLayout(); web.invalidate();
        web.setVisibility(View.INVISIBLE); web.post(() -> {
            if (!destroyed) { web.setVisibility(View.VISIBLE); web.invalidate(); }
        });
    }

    void commitInput(String token, String value) {
        if (destroyed) return;
        // JSONObject.quote turns token and value into JavaScript string literals; the native value
        // setter plus input and change events let page code see the edit, and a stale token or
        // removed field does nothing.
        web.evaluateJavascript("(function(){var d=window.__zalmedorInput;if(!d||d.token!==" + JSONObject.quote(token) +
                "||!document.contains(d.field))return;var t=d.field,p=t.tagName==='TEXTAREA'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;Object.getOwnPropertyDescriptor(p,'value').set.call(t," +
                JSONObject.quote(value) + ");t.dispatchEvent(new Event('input',{bubbles:true}));t.dispatchEvent(new Event('change',{bubbles:true}));t.blur();window.__zalmedorInput=null;})()", null);
    }

    void cancelInput(String token) {
        if (destroyed) return;
        // Only blurs and clears the stored field when the token still matches.
        web.evaluateJavascript("(function(){var d=window.__zalmedorInput;if(!d||d.token!==" + JSONObject.quote(token) + ")return;d.field.blur();window.__zalmedorInput=null;})()", null);
    }

    /**
     * Shows one native dialog over the page; dismissPrompt first cancels any earlier pending
     * result.
     */
    private void prompt(String message, String defaultValue, JsResult result, boolean cancellable) {
        dismissPrompt(); dialogResult = result;
        LinearLayout layout = new LinearLayout(root.getContext()); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(16, 16, 16, 16); layout.setBackgroundColor(0xFF172238);
        TextView text = new TextView(root.getContext()); text.setText(message); text.setTextColor(Color.WHITE); layout.addView(text);
        EditText input = new EditText(root.getContext()); if (defaultValue != null) { input.setText(defaultValue); input.setTextColor(Color.WHITE); layout.addView(input); }
        // dialogResult is cleared before dismissPrompt so a confirmed result is not cancelled as
        // well.
        Button ok = new Button(root.getContext()); ok.setText("确定"); ok.setOnClickListener(v -> { if (result instanceof JsPromptResult) ((JsPromptResult) result).confirm(input.getText().toString()); else if (result != null) result.confirm(); dialogResult = null; dismissPrompt(); });
        layout.addView(ok);
        // Cancel goes through dismissPrompt, which cancels the pending result.
        if (cancellable) { Button no = new Button(root.getContext()); no.setText("取消"); no.setOnClickListener(v -> dismissPrompt()); layout.addView(no); }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER); dialog = layout; root.addView(dialog, params);
    }

    /**
     * Safe to call with nothing shown; it cancels any unanswered result and removes the view.
     */
    private void dismissPrompt() { if (dialogResult != null) { dialogResult.cancel(); dialogResult = null; } if (dialog != null) { root.removeView(dialog); dialog = null; } }

    void destroy() {
        // The epoch bump makes any pulse callback still in flight stop instead of rescheduling.
        destroyed = true; backgroundPulseEpoch++; backgroundPulse = null;
        main.removeCallbacksAndMessages(null);
        dismissPrompt(); root.removeView(web);
        // A dead renderer skips stopLoading and interface removal and goes straight to destroy.
        if (!rendererDead) { web.stopLoading(); web.removeJavascriptInterface("CdkBridge"); }
        web.destroy();
    }

    /**
     * Methods are called by JavaScript off the main thread, so each posts its work to main.
     */
    private final class Bridge {
        @JavascriptInterface public void editText(String token, String value, boolean password) {
            main.post(() -> { if (!destroyed) listener.edit(token, value, password); });
        }
        @JavascriptInterface public void restartGame() {
            main.post(() -> { if (!destroyed) listener.restart(); });
        }
        @JavascriptInterface public void entered(String server) { ready("角色已进入"); }
        @JavascriptInterface public void needRole() { ready("请选择角色"); }
        /**
         * Clearing pending before inject makes the account scripts run on the current page instead
         * of the start script.
         */
        private void ready(String value) { main.post(() -> { if (destroyed) return; pending = false; cover.setVisibility(View.GONE); listener.state(value); inject(); }); }
        /**
         * Shows the timeout on the cover; pending stays set, so the account scripts are not
         * injected.
         */
        @JavascriptInterface public void fail(String value) { main.post(() -> { if (destroyed) return; listener.state("进入游戏超时，可重启重试"); cover.setText("进入游戏超时\n请使用此格的重启按钮重试"); cover.setVisibility(View.VISIBLE); }); }
    }
}
