// Stand-in for JPush's JPushInterface (push service, not used here): hands custom messages to the app's receiver.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

/**
 * The push service. No server pushes here: deliverCustomMessage (called by a test or a run that
 * plays the push server) broadcasts a custom message to the app's receiver the way the service
 * would, as ACTION_MESSAGE_RECEIVED with the message's JSON under EXTRA_EXTRA.
 */
public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /**
     * The alias always takes; the callback is told at once.
     */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        if (callback != null) {
            callback.gotResult(0, alias, null);
        }
    }

    /**
     * Delivers a custom message whose extra JSON is extraJson (e.g. {"type":"1","name":"Ann","mid":"7"})
     * to this app's receivers of ACTION_MESSAGE_RECEIVED.
     */
    public static void deliverCustomMessage(Context context, String extraJson) {
        Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_EXTRA, extraJson);
        context.sendBroadcast(intent);
    }
}
