package cn.renvodor.v6app.push;

import android.content.Context;
import android.content.Intent;

import cn.renvodor.v6app.plugin.YfPushNotifications;

/**
 * Shows the number of open messages and tasks on the app's icon.
 */
public class TaskReporter {
    public static void report(Context context, int total) {
        Intent intent = new Intent(YfPushNotifications.ACTION_SET_BADGE_NUMBER);
        intent.putExtra(YfPushNotifications.KEY_BADGE_NUMBER, total);
        context.sendBroadcast(intent);
    }
}
