package com.solviren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DingdongJPushReceiverTest {

    /**
     * Idles the main looper after the broadcast so the receiver and any task it posts have run
     * before the caller asserts.
     */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void register(String rid) {
        send(new Intent("cn.jpush.android.intent.REGISTRATION").putExtra("cn.jpush.android.REGISTRATION_ID", rid));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(DingdongJPushReceiver.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void registrationIsSavedTrimmedAndInjectedIntoThePage() {
        DingdongJPushReceiver.saveRegistrationId(RuntimeEnvironment.getApplication(), "saved-0000001");
        ShadowWebView webView = MainActivityTest.webViewOf(MainActivityTest.launch(true).get());
        assertTrue(webView.getLastEvaluatedJavascript().contains("var rid='saved-0000001';"));

        // A blank id trims to nothing and leaves the stored one in place.
        register("   ");
        assertEquals("saved-0000001", prefs().getString(DingdongJPushReceiver.KEY_RID, ""));
        register("short1");
        assertEquals("short1", prefs().getString(DingdongJPushReceiver.KEY_RID, ""));
        // short1 is stored, yet the page still holds the id from launch, so a stored id isn't
        // always pushed into the page.
        assertTrue(webView.getLastEvaluatedJavascript().contains("var rid='saved-0000001';"));

        // As Java source; the broadcast carries ab'cd\12345 padded with spaces, which is stored
        // trimmed, and in the page script the quote becomes \' and the backslash \\.
        register("  ab'cd\\12345  ");
        assertEquals("ab'cd\\12345", prefs().getString(DingdongJPushReceiver.KEY_RID, ""));
        assertTrue(webView.getLastEvaluatedJavascript().contains("ab\\'cd\\\\12345"));

        // A later direct save doesn't replace the id from the broadcast, even after 8 s of looper
        // time.
        DingdongJPushReceiver.saveRegistrationId(RuntimeEnvironment.getApplication(), "other-0000001");
        MainActivityTest.idleFor(8000);
        assertEquals("ab'cd\\12345", prefs().getString(DingdongJPushReceiver.KEY_RID, ""));
    }

    @Test
    public void pushMessagesReachTheCallbacks() {
        send(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "Bot 回复"));
        send(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED"));
        send(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED"));
        List<String> logs = ShadowLog.getLogsForTag("DingdongJPush").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        // One entry per callback, in broadcast order; the opened broadcast carries no title and
        // its line shows none.
        assertEquals(List.of("notify arrived title=Bot 回复", "notify opened", "custom message"), logs);
    }
}
