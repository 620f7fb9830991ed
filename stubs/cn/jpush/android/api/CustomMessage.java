/* Stand-in for the JPush SDK's CustomMessage: the app reads none of its fields. */
package cn.jpush.android.api;

public class CustomMessage {
}
