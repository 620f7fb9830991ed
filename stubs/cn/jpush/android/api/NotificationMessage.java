/* Stand-in for the JPush SDK's NotificationMessage: only the field that the app reads. */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationTitle;
}
