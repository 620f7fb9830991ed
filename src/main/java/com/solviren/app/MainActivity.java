/*
 * Hosts one WebView that loads the configured web app and ties the device's push registration id
 * to the signed-in account. onCreate creates the notification channel and configures the WebView.
 * On Android 13+ it asks for notification permission before the first load, with an 8-second
 * fallback. tryRegisterWithServer injects a script that posts the id to the page's own origin. It
 * runs on page finish, resume, permission result, receiver callback and an 8-second poll.
 * Main-frame errors retry a few times before an inline error page replaces the content.
 */
package com.solviren.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "SolviRenWV";
    /**
     * Matched in onRequestPermissionsResult to recognise the notification-permission answer.
     */
    private static final int REQ_POST_NOTIFICATIONS = 1001;
    public static final String CHANNEL_ID = "solviren_messages";

    private WebView webView;
    /**
     * Bound to the main looper, so the delayed retries, the poll and receiver-triggered
     * registrations all run on the UI thread, where the WebView may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last known push id, empty until one is found. tryRegisterWithServer treats anything shorter
     * than 8 characters as not yet available.
     */
    private String registrationId = "";
    /**
     * Volatile because it is written in onPageStarted and read by the bridge methods, which the
     * WebView calls off the main thread.
     */
    private volatile String currentPageUrl = "";
    /**
     * Guards startInitialLoad so the first load happens once, until onRequestPermissionsResult
     * clears it.
     */
    private boolean initialLoadStarted;
    /**
     * Set once the permission request is answered or skipped; onResume only reloads a blank page
     * after this.
     */
    private boolean permissionFlowDone;
    /**
     * Counts loadTarget calls since the last page that finished without a main-frame error.
     * onReceivedError compares it with 4 to choose between retrying and showing the error page.
     */
    private int loadAttempts;
    /**
     * Set by onReceivedError and cleared at each loadTarget, so it reflects only the current load.
     */
    private boolean mainFrameFailed;

    /**
     * Set in onCreate and cleared in onDestroy; it lets the static receiver callback reach the
     * live activity.
     */
    private static volatile MainActivity foreground;

    /** DingdongJPushReceiver 回调时调用（主线程重试登记） */
    public static void onJPushRegistered(String rid) {
        // The volatile is read once into a local, so a concurrent onDestroy can't null it between
        // the check and the use.
        MainActivity a = foreground;
        if (a == null || rid == null || rid.trim().isEmpty()) return;
        a.registrationId = rid.trim();
        // Posted to the main handler because the receiver callback is not tied to the UI thread,
        // and tryRegisterWithServer touches the WebView.
        a.handler.post(a::tryRegisterWithServer);
    }

    /**
     * First runs 3 s after onCreate, then reposts itself every 8 s until onDestroy removes it.
     * Once the page records a successful registration, the injected script returns early, so
     * repeated runs only re-evaluate a short script.
     */
    private final Runnable pollRegistration = new Runnable() {
        @Override
        public void run() {
            refreshRegistrationId();
            tryRegisterWithServer();
            handler.postDelayed(this, 8000);
        }
    };

    /**
     * Falls back to the built-in address when the resource is empty and always ends with a slash.
     * isAppPage, the cookie lookups and the error page all compare against or use this value.
     */
    private String targetUrl() {
        String w = getString(R.string.web_url);
        if (w == null || w.isEmpty()) {
            w = "https://demo.app.chatbot.example/";
        }
        if (!w.endsWith("/")) w = w + "/";
        return w;
    }

    @SuppressLint({"SetJavaScriptEnabled", "WebViewClientOnReceivedSslError"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before anything else, so a receiver callback arriving during setup already reaches
        // this instance.
        foreground = this;

        ensureNotificationChannel();

        webView = findViewById(R.id.webview);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Cookies, including third-party ones, are accepted so the web session persists. They are
        // flushed on page finish and on pause.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);

        // 去掉 UA 中的 WebView 标识，使其更接近 Chrome
        String ua = settings.getUserAgentString();
        if (ua != null) {
            settings.setUserAgentString(ua.replace("; wv)", ")").replace(" Version/4.0", ""));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false);
        }

        // The bridge name must match the window.SolviRenNative object that the injected script
        // checks before asking for the session token.
        webView.addJavascriptInterface(new NativeBridge(), "SolviRenNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request == null || request.getUrl() == null) return false;
                String host = request.getUrl().getHost();
                if (host == null) return false;
                if (host.endsWith("chatbot.example") || host.equals("localhost")) {
                    return false;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted " + url);
                // Recorded as the load starts, so the bridge methods check the origin of the page
                // now loading.
                currentPageUrl = url == null ? "" : url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished " + url);
                // A load that reported a main-frame error does not reset the counter here, so the
                // retry limit in onReceivedError still applies across repeated failures.
                if (!mainFrameFailed) loadAttempts = 0;
                try {
                    CookieManager.getInstance().flush();
                } catch (Throwable ignored) {
                }
                // Every finished page retries registration, so for example landing in /app after
                // signing in triggers it without waiting for the poll.
                refreshRegistrationId();
                tryRegisterWithServer();
                // A finished about: page means the app content isn't showing, so the target is
                // force-loaded again after 400 ms.
                if (url != null && url.startsWith("about:")) {
                    handler.postDelayed(() -> loadTarget(true), 400);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures are ignored; only the top-level document triggers retries.
                if (request == null || !request.isForMainFrame()) return;
                mainFrameFailed = true;
                String desc = error == null || error.getDescription() == null
                        ? "unknown" : error.getDescription().toString();
                int code = error == null ? -1 : error.getErrorCode();
                Log.e(TAG, "main frame error " + code + " " + desc);
                // Traced: the initial load makes loadAttempts 1. Errors at 1, 2 and 3 each retry
                // after 1.2 s. The error at 4 fails the check and shows the error page, so four
                // loads happen in total.
                handler.postDelayed(() -> {
                    if (loadAttempts < 4) {
                        loadTarget(true);
                    } else {
                        showErrorPage(code, desc);
                    }
                }, 1200);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged; the page that came back stays shown and no
                // retry happens.
                if (request != null && request.isForMainFrame() && errorResponse != null) {
                    Log.e(TAG, "http error " + errorResponse.getStatusCode() + " " + request.getUrl());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 拒绝有证书错误的连接，并展示错误页
                Log.e(TAG, "ssl error " + (error == null ? "null" : error.toString()));
                // The connection is cancelled and the error page is shown at once, bypassing the
                // retry counter.
                if (handler != null) handler.cancel();
                showErrorPage(-200, "SSL 证书错误，请更新系统 WebView");
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null) {
                    // Page console output, including the injected script's "[ddb-jpush]" messages,
                    // is forwarded to the log.
                    Log.d(TAG, "console " + consoleMessage.messageLevel() + ": " + consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Notification permission is a runtime request only from API 33. The 8-second fallback
        // loads the page if no answer has arrived, and permissionFlowDone turns it into a no-op
        // once onRequestPermissionsResult has run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
                // 若用户未点允许，延迟后仍尝试首屏加载
                handler.postDelayed(() -> {
                    if (!permissionFlowDone) {
                        permissionFlowDone = true;
                        startInitialLoad();
                    }
                }, 8000);
            } else {
                permissionFlowDone = true;
                startInitialLoad();
            }
        } else {
            permissionFlowDone = true;
            startInitialLoad();
        }

        refreshRegistrationId();
        // The id is refreshed immediately, and the poll starts 3 s later.
        handler.postDelayed(pollRegistration, 3000);
    }

    /**
     * Does nothing after the first call unless initialLoadStarted is cleared, as
     * onRequestPermissionsResult does.
     */
    private void startInitialLoad() {
        if (initialLoadStarted || webView == null) return;
        initialLoadStarted = true;
        loadTarget(false);
    }

    /**
     * Every call counts as one attempt and clears the failure flag. With force, the current load
     * is stopped and history cleared before loading, so back navigation does not lead to the blank
     * or failed page.
     */
    private void loadTarget(boolean force) {
        if (webView == null) return;
        loadAttempts++;
        mainFrameFailed = false;
        String url = targetUrl();
        Log.i(TAG, "loadTarget attempt=" + loadAttempts + " force=" + force + " url=" + url);
        if (force) {
            webView.stopLoading();
            webView.clearHistory();
        }
        webView.loadUrl(url);
    }

    private void showErrorPage(int code, String desc) {
        if (webView == null) return;
        // Angle brackets in the description are escaped, so error text can't inject markup into
        // the page.
        String safe = desc == null ? "" : desc.replace("<", "&lt;").replace(">", "&gt;");
        String html = "<!doctype html><html><body style='font-family:sans-serif;padding:24px;background:#0b0c0e;color:#e2e8f0'>"
                + "<h3>SolviRen 无法打开登录页</h3>"
                + "<p>错误 " + code + ": " + safe + "</p>"
                + "<p>目标：" + targetUrl() + "</p>"
                + "<p><a style='color:#93c5fd' href='" + targetUrl() + "'>点此重试</a></p>"
                + "</body></html>";
        // The target is used as the base URL, so the retry link and the page's origin match the
        // app. Finishing this page also triggers another registration attempt.
        webView.loadDataWithBaseURL(targetUrl(), html, "text/html", "UTF-8", null);
    }

    /**
     * The SDK's id is preferred and persisted. The stored copy is the fallback, and if both are
     * empty the previous value is kept. Any exception leaves registrationId unchanged.
     */
    private void refreshRegistrationId() {
        try {
            String id = JPushInterface.getRegistrationID(this);
            if (id != null && !id.isEmpty()) {
                registrationId = id;
                DingdongJPushReceiver.saveRegistrationId(this, id);
                return;
            }
            String saved = DingdongJPushReceiver.readSavedRegistrationId(this);
            if (saved != null && !saved.isEmpty()) {
                registrationId = saved;
            }
        } catch (Throwable ignored) {
        }
    }

    private void tryRegisterWithServer() {
        if (webView == null) return;
        refreshRegistrationId();
        final String rid = registrationId;
        if (rid == null || rid.length() < 8) {
            Log.i(TAG, "tryRegister skip: no registration_id yet");
            return;
        }
        // The id is placed inside a single-quoted JavaScript string, so backslashes and quotes are
        // escaped and line breaks are dropped to keep the literal intact.
        String esc = rid.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "");
        // 先用 Cookie 登记，失败时改用 Bearer 会话 token 重试；
        // 同时尝试调用前端的 registerOnce（若存在）。失败不抛错，仅 console。
        String js =
                "(function(){try{"
                        + "var rid='" + esc + "';"
                        + "if(!rid)return;"
                        + "if(window.__ddb_jpush_registered===rid)return;"
                        + "function headers(){var h={'content-type':'application/json','accept':'application/json'};try{var s=localStorage.getItem('rakazo:space-id');if(s)h['x-rakazo-space-id']=s;}catch(_){}return h;}"
                        + "function go(h){return fetch('/rpc/notifications/registerPush',{method:'POST',credentials:'include',headers:h,body:JSON.stringify({json:{token:rid}})});}"
                        + "var h=headers();var p=/^\\/app(\\/|$)/.test(location.pathname||'')||!!localStorage.getItem('rakazo:space-id');"
                        // 未登录时不注册
                        + "if(!p){console.log('[ddb-jpush] wait login');return;}"
                        + "go(h).then(function(r){if(r&&r.ok){window.__ddb_jpush_registered=rid;console.log('[ddb-jpush] registered cookie',rid.slice(0,8));return null;}console.warn('[ddb-jpush] cookie status',r&&r.status);var h2=Object.assign({},h);try{if(window.SolviRenNative&&SolviRenNative.getSessionToken){var tk=SolviRenNative.getSessionToken();if(tk){try{tk=decodeURIComponent(tk);}catch(_){}h2['Authorization']='Bearer '+tk;}}}catch(_){}if(!h2.Authorization)return;return go(h2).then(function(r2){if(r2&&r2.ok){window.__ddb_jpush_registered=rid;console.log('[ddb-jpush] registered bearer',rid.slice(0,8));}else console.warn('[ddb-jpush] bearer status',r2&&r2.status);});}).catch(function(e){console.warn('[ddb-jpush] register err',e);});"
                        + "try{if(window.__dingdongJpush&&window.__dingdongJpush.registerOnce){window.__dingdongJpush.registerOnce();}}catch(_){}"
                        + "}catch(e){console.warn('[ddb-jpush] inject err',e);}})();";
        // Evaluation is queued on the view's own thread, which is required for WebView calls.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Channels exist only from API 26. Calling this on every onCreate just re-submits the same id,
     * which the system treats as an update.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "SolviRen 消息", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Bot 回复与系统消息（极光推送）");
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    /**
     * Methods exposed to page script. The WebView invokes them off the main thread, so they read
     * only the volatile page URL and the CookieManager.
     */
    public class NativeBridge {
        @JavascriptInterface
        public String getJPushRegistrationId() {
            return registrationId == null ? "" : registrationId;
        }

        @JavascriptInterface
        public String getCookieHeader() {
            try {
                // Returns nothing unless the current page shares the target's scheme and host, so
                // pages from other origins in this WebView don't receive the cookies.
                if (!isAppPage(currentPageUrl)) return "";
                String c = CookieManager.getInstance().getCookie(targetUrl());
                return c == null ? "" : c;
            } catch (Throwable t) {
                return "";
            }
        }

        /** 从 Cookie 头里取出 better-auth 会话 token（供注入脚本以 Bearer 方式重试登记） */
        @JavascriptInterface
        public String getSessionToken() {
            try {
                if (!isAppPage(currentPageUrl)) return "";
                String c = CookieManager.getInstance().getCookie(targetUrl());
                if (c == null || c.isEmpty()) return "";
                // The __Secure- prefixed name is tried first and the plain name second. The value
                // is returned raw, and the script URL-decodes it.
                String v = extractCookie(c, "__Secure-better-auth.session_token");
                if (v.isEmpty()) v = extractCookie(c, "better-auth.session_token");
                return v;
            } catch (Throwable t) {
                return "";
            }
        }
    }

    /**
     * Scheme and host are compared case-insensitively, while port and path are ignored. For
     * example, a page under /app on the target host matches.
     */
    private boolean isAppPage(String url) {
        if (url == null || url.isEmpty()) return false;
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(targetUrl());
        String host = page.getHost();
        String scheme = page.getScheme();
        return host != null && host.equalsIgnoreCase(base.getHost())
                && scheme != null && scheme.equalsIgnoreCase(base.getScheme());
    }

    /**
     * Splits a Cookie header on ';' and returns the trimmed value of the first exact name match.
     * For example, "a=1; better-auth.session_token=xyz" yields "xyz" for that name, and "xname="
     * never matches "name=".
     */
    private static String extractCookie(String cookie, String name) {
        if (cookie == null || name == null) return "";
        for (String part : cookie.split(";")) {
            String t = part.trim();
            String prefix = name + "=";
            if (t.startsWith(prefix)) return t.substring(prefix.length()).trim();
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer, granted or not, restarts the first load after 300 ms. initialLoadStarted and
        // loadAttempts are cleared, so a load already started by the fallback is repeated with a
        // fresh retry budget.
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            permissionFlowDone = true;
            handler.postDelayed(() -> {
                initialLoadStarted = false;
                loadAttempts = 0;
                startInitialLoad();
                refreshRegistrationId();
                tryRegisterWithServer();
            }, 300);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume to the push SDK, then retries registration. A WebView still blank or on
        // about: is force-loaded once permission handling is finished.
        JPushInterface.onResume(this);
        refreshRegistrationId();
        tryRegisterWithServer();
        if (permissionFlowDone && webView != null) {
            String u = webView.getUrl();
            if (u == null || u.startsWith("about:") || u.isEmpty()) {
                loadTarget(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookies are flushed to persistent storage, so the session survives if the process is
        // killed while paused.
        JPushInterface.onPause(this);
        try {
            CookieManager.getInstance().flush();
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the poll. foreground is cleared only if it still points to this instance, so a
        // newer activity stays registered.
        handler.removeCallbacks(pollRegistration);
        if (foreground == this) foreground = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
