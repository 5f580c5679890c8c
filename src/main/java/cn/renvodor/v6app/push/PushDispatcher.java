package cn.renvodor.v6app.push;

import android.content.Context;
import android.content.Intent;

import cn.renvodor.v6app.plugin.YfPushNotifications;

import com.getcapacitor.JSObject;

/**
 * Hands what the push channels' receivers get to YfPushNotifications, whichever channel it came
 * from.
 */
public class PushDispatcher {
    static final String KEY_TOKEN = "token";
    static final String KEY_CHANNEL = "channel";

    /**
     * The registration info that the page reads through getRegInfo.
     */
    public static void dispatchToken(Context context, String token, String channel) {
        JSObject regInfo = new JSObject();
        regInfo.put(KEY_TOKEN, token);
        regInfo.put(KEY_CHANNEL, channel);
        YfPushNotifications.setupRegId(regInfo.toString());
    }

    /**
     * A notification that has arrived in the tray.
     */
    public static void handleArrived(Context context, NotificationInfo notificationInfo) {
        YfPushNotifications.fireNotifiEvent(YfPushNotifications.EVENT_RECEIVE_NOTIFICATION, notificationInfo);
    }

    /**
     * A notification that the user opened: the page hears of it, and the app comes to the front.
     */
    public static void dispatchMessage(Context context, NotificationInfo notificationInfo) {
        YfPushNotifications.fireNotifiEvent(YfPushNotifications.EVENT_OPEN_NOTIFICATION, notificationInfo);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
