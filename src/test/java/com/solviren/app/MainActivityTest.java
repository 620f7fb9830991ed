package com.solviren.app;

import static org.junit.Assert.assertEquals;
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
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String TARGET = "https://demo.app.chatbot.example/";

    static ActivityController<MainActivity> launch(boolean notificationsGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (notificationsGranted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ShadowWebView webViewOf(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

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
        assertEquals("Mozilla/5.0 (Linux; Android 15; Pixel) AppleWebKit/537.36 Chrome/130 Mobile",
                webView.getSettings().getUserAgentString());
        assertTrue(shadowOf(webView).getJavascriptInterface("SolviRenNative") instanceof MainActivity.NativeBridge);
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
        assertNull(webViewOf(activity).getLastLoadedUrl());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idleFor(300);
        assertEquals(TARGET, webViewOf(activity).getLastLoadedUrl());
    }

    @Test
    public void withoutAnAnswerItLoadsAfterEightSeconds() {
        MainActivity activity = launch(false).get();
        idleFor(7900);
        assertNull(webViewOf(activity).getLastLoadedUrl());
        idleFor(100);
        assertEquals(TARGET, webViewOf(activity).getLastLoadedUrl());
    }
}
