/*
 * Robolectric tests for MainActivity: each builds the activity through launch, then reads the
 * WebView's state from its ShadowWebView or calls the WebViewClient and JavaScript bridge
 * directly. Delayed behaviour (the load after the permission prompt, load retries, the about: page
 * fallback) is checked by advancing the main looper's clock with idleFor. launch, webViewOf and
 * idleFor are package-visible so DingdongJPushReceiverTest reuses them.
 */
package com.solviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page the activity loads, and the origin whose cookies the bridge hands out.
     */
    static final String TARGET = "https://demo.app.chatbot.example/";

    /**
     * Granting POST_NOTIFICATIONS before setup decides the path: granted, the page loads at once;
     * otherwise the activity first asks for it. setup runs the activity up to resumed.
     */
    static ActivityController<MainActivity> launch(boolean notificationsGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (notificationsGranted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ShadowWebView webViewOf(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /**
     * Advances the paused main looper's clock, running every task posted to fire within that span.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchSetsUpTheWebViewAndLoadsWebUrl() {
        ShadowWebSettings.setDefaultUserAgent(
                "Mozilla/5.0 (Linux; Android 15; Pixel; wv) AppleWebKit/537.36 Version/4.0 Chrome/130 Mobile");
        MainActivity activity = launch(true).get();
        WebView webView = activity.findViewById(R.id.webview);

        assertEquals(TARGET, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The default agent loses the wv token and Version/4.0: Pixel; wv) AppleWebKit/537.36
        // Version/4.0 Chrome/130 becomes Pixel) AppleWebKit/537.36 Chrome/130.
        assertEquals("Mozilla/5.0 (Linux; Android 15; Pixel) AppleWebKit/537.36 Chrome/130 Mobile",
                webView.getSettings().getUserAgentString());
        assertTrue(shadowOf(webView).getJavascriptInterface("SolviRenNative") instanceof MainActivity.NativeBridge);
        // With the permission already granted, no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void launchCreatesTheMessageChannel() {
        launch(true);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        NotificationChannel channel = nm.getNotificationChannel(MainActivity.CHANNEL_ID);
        assertNotNull(channel);
        assertEquals("SolviRen 消息", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Bot 回复与系统消息（极光推送）", channel.getDescription());
    }

    @Test
    public void withoutNotificationPermissionItAsksAndLoadsAfterTheAnswer() {
        MainActivity activity = launch(false).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // Nothing loads while the request is open.
        assertNull(webViewOf(activity).getLastLoadedUrl());

        // A denial still leads to the load, within 300 ms of the answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(300);
        assertEquals(TARGET, webViewOf(activity).getLastLoadedUrl());
    }

    @Test
    public void withoutAnAnswerItLoadsAfterEightSeconds() {
        MainActivity activity = launch(false).get();
        // With no answer the load waits exactly 8 s after launch: nothing at 7.9 s, the page at 8
        // s.
        idleFor(7900);
        assertNull(webViewOf(activity).getLastLoadedUrl());
        idleFor(100);
        assertEquals(TARGET, webViewOf(activity).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersCookiesOnlyOnTheAppsOwnPages() {
        DingdongJPushReceiver.saveRegistrationId(RuntimeEnvironment.getApplication(), "saved-0000001");
        WebView webView = launch(true).get().findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        MainActivity.NativeBridge bridge =
                (MainActivity.NativeBridge) shadowOf(webView).getJavascriptInterface("SolviRenNative");
        // The bridge returns the id saved through DingdongJPushReceiver, with no broadcast in this
        // test.
        assertEquals("saved-0000001", bridge.getJPushRegistrationId());

        CookieManager.getInstance().setCookie(TARGET, "better-auth.session_token=plain");
        // The bridge answers by the URL of the page last started; this one is on TARGET's https
        // origin.
        client.onPageStarted(webView, TARGET + "app/chat", null);
        assertEquals("plain", bridge.getSessionToken());
        CookieManager.getInstance().setCookie(TARGET, "__Secure-better-auth.session_token=secure");
        // Once both cookies exist, the __Secure- one wins for the token, while the header returns
        // both as the cookie store lists them.
        assertEquals("secure", bridge.getSessionToken());
        assertEquals("better-auth.session_token=plain; __Secure-better-auth.session_token=secure",
                bridge.getCookieHeader());

        // The same host over http, or another host, gets empty strings from both getters.
        client.onPageStarted(webView, "http://demo.app.chatbot.example/", null);
        assertEquals("", bridge.getSessionToken());
        client.onPageStarted(webView, "https://other.example/", null);
        assertEquals("", bridge.getSessionToken());
        assertEquals("", bridge.getCookieHeader());
    }

    /** A request that answers isForMainFrame, the one thing the client asks of it. */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void loadErrorsRetryUpToFourAttemptsThenShowTheErrorPage() {
        WebView webView = launch(true).get().findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "<net::ERR_NAME_NOT_RESOLVED>";
            }
        };

        // Loading about:blank first makes a reload show up as a change of the last loaded URL.
        webView.loadUrl("about:blank");
        // A subresource error is ignored: no reload follows.
        client.onReceivedError(webView, request(false), error);
        idleFor(1200);
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        // Three main-frame failures each reload TARGET within 1200 ms; with the launch load that
        // makes four attempts.
        for (int attempt = 2; attempt <= 4; attempt++) {
            webView.loadUrl("about:blank");
            client.onReceivedError(webView, request(true), error);
            idleFor(1200);
            assertEquals(TARGET, shadow.getLastLoadedUrl());
        }
        assertNull(shadow.getLastLoadDataWithBaseURL());
        // The fourth main-frame failure in a row shows the error page instead, with code -2, the
        // description HTML-escaped (< becomes &lt;) and a link back to TARGET.
        client.onReceivedError(webView, request(true), error);
        idleFor(1200);
        String page = shadow.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("错误 -2: &lt;net::ERR_NAME_NOT_RESOLVED&gt;"));
        assertTrue(page.contains("href='" + TARGET + "'"));

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // An SSL error cancels the handler and replaces the page with code -200, checked without
        // idling; a null SslError is enough for this path.
        client.onReceivedSslError(webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("错误 -200: "));
    }

    /**
     * Serves one RoboCookieManager whose flush only counts calls. The count is static and outlives
     * a test, so readers take a baseline instead of expecting zero.
     */
    @Implements(CookieManager.class)
    public static class ShadowFlushCountingCookieManager {
        static int flushes;
        private static final CookieManager COOKIES = new RoboCookieManager() {
            @Override
            public void flush() {
                flushes++;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return COOKIES;
        }
    }

    @Test
    @Config(shadows = ShadowFlushCountingCookieManager.class)
    public void aboutPagesGiveWayToTheTargetAndPauseFlushesCookies() {
        ActivityController<MainActivity> controller = launch(true);
        WebView webView = controller.get().findViewById(R.id.webview);
        webView.loadUrl("about:blank");
        // A finished about:blank page gives way to TARGET within 400 ms.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        idleFor(400);
        assertEquals(TARGET, shadowOf(webView).getLastLoadedUrl());

        // Left on about:blank so that the reload of TARGET on resume is visible.
        webView.loadUrl("about:blank");
        int flushes = ShadowFlushCountingCookieManager.flushes;
        // Pausing flushes the cookies exactly once.
        controller.pause();
        assertEquals(flushes + 1, ShadowFlushCountingCookieManager.flushes);
        controller.resume();
        // Resuming on an about: page loads TARGET at once, without idling.
        assertEquals(TARGET, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        MainActivity activity = launch(true).get();
        // The shadow's canGoBack flag decides: true goes back one step in the WebView and keeps
        // the activity, false finishes it.
        webViewOf(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webViewOf(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webViewOf(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
