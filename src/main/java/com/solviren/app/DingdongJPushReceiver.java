/*
 * Receives push-SDK callbacks and keeps the latest registration id in private SharedPreferences,
 * so the id outlives the process. onRegister stores the trimmed id first and then hands it to
 * MainActivity, which queues a server-registration attempt when an activity instance is live.
 * MainActivity also reads the stored copy back when the SDK reports no id. The notification and
 * custom-message callbacks only log and defer to the base receiver.
 */
package com.solviren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * 极光回调：注册成功写入本地，再由 MainActivity 注入 WebView 登记到服务端。
 */
public class DingdongJPushReceiver extends JPushMessageReceiver {

    private static final String TAG = "DingdongJPush";
    public static final String PREFS = "dingdong_jpush";
    public static final String KEY_RID = "registration_id";

    /**
     * Null or blank ids are ignored, so a stored id is never overwritten with nothing. The trimmed
     * value is written with asynchronous apply(), and any failure is logged and swallowed.
     */
    public static void saveRegistrationId(Context ctx, String rid) {
        if (rid == null || rid.trim().isEmpty()) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            sp.edit().putString(KEY_RID, rid.trim()).apply();
            Log.i(TAG, "saved registration_id len=" + rid.trim().length());
        } catch (Throwable t) {
            Log.w(TAG, "save rid failed", t);
        }
    }

    /**
     * Returns the empty default both when nothing was stored and when the read throws, and callers
     * treat empty as "no id".
     */
    public static String readSavedRegistrationId(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return sp.getString(KEY_RID, "");
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        // Only the length is logged, never the id itself.
        Log.i(TAG, "onRegister ridLen=" + (registrationId == null ? 0 : registrationId.length()));
        // Saving comes before the activity hand-off, so the id is persisted even when
        // onJPushRegistered returns early because no activity is live.
        saveRegistrationId(context, registrationId);
        MainActivity.onJPushRegistered(registrationId);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        Log.i(TAG, "notify arrived title=" + (message == null ? "" : message.notificationTitle));
        super.onNotifyMessageArrived(context, message);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Log.i(TAG, "notify opened");
        super.onNotifyMessageOpened(context, message);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.i(TAG, "custom message");
        super.onMessage(context, customMessage);
    }
}
