/*
 * Stand-in for the JPush SDK's JPushMessageReceiver: turns the stand-in's broadcasts into the callbacks
 * that the app overrides. Actions (extras): cn.jpush.android.intent.REGISTRATION (cn.jpush.android.REGISTRATION_ID),
 * .NOTIFICATION_RECEIVED and .NOTIFICATION_OPENED (cn.jpush.android.NOTIFICATION_CONTENT_TITLE), .MESSAGE_RECEIVED.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "cn.jpush.android.intent.REGISTRATION": {
                String rid = intent.getStringExtra("cn.jpush.android.REGISTRATION_ID");
                context.getSharedPreferences(JPushInterface.PREFS, Context.MODE_PRIVATE)
                        .edit().putString(JPushInterface.KEY_RID, rid).apply();
                onRegister(context, rid);
                break;
            }
            case "cn.jpush.android.intent.NOTIFICATION_RECEIVED":
                onNotifyMessageArrived(context, notification(intent));
                break;
            case "cn.jpush.android.intent.NOTIFICATION_OPENED":
                onNotifyMessageOpened(context, notification(intent));
                break;
            case "cn.jpush.android.intent.MESSAGE_RECEIVED":
                // Delivers an empty CustomMessage, where the SDK's carries the message text and
                // extras.
                onMessage(context, new CustomMessage());
                break;
        }
    }

    private static NotificationMessage notification(Intent intent) {
        NotificationMessage message = new NotificationMessage();
        // Only the title is filled in; the SDK's NotificationMessage carries more, such as content
        // and extras.
        message.notificationTitle = intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        return message;
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }
}
