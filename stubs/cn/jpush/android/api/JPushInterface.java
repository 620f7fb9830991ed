/*
 * Stand-in for the JPush SDK's JPushInterface (no registry serves the SDK and its push server can't be had):
 * only what the app calls. The registration id is the one of the last registration broadcast.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    /** Where JPushMessageReceiver keeps the id of the last registration broadcast. */
    public static final String PREFS = "jpush_standin";
    public static final String KEY_RID = "registration_id";

    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RID, "");
    }

    /** The SDK's session statistics: nothing to report without its server. */
    public static void onResume(Context context) {
    }

    /**
     * Empty as well, where the SDK's onPause reports session statistics.
     */
    public static void onPause(Context context) {
    }
}
