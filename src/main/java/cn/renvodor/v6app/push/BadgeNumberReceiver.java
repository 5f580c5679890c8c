package cn.renvodor.v6app.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.renvodor.v6app.plugin.YfPushNotifications;

/**
 * Sets the launcher's badge on the app's icon through the Huawei launcher's badge provider.
 */
public class BadgeNumberReceiver extends BroadcastReceiver {
    private static final String TAG = "BadgeNumberReceiver";
    private static final Uri BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/");

    @Override
    public void onReceive(Context context, Intent intent) {
        int badgeNumber = intent.getIntExtra(YfPushNotifications.KEY_BADGE_NUMBER, 0);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        if (launcher == null) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putString("package", context.getPackageName());
        extras.putString("class", launcher.getClassName());
        extras.putInt("badgenumber", badgeNumber);
        try {
            context.getContentResolver().call(BADGE_URI, "change_badge", null, extras);
        } catch (IllegalArgumentException | SecurityException e) {
            // Launchers other than Huawei's have no badge provider.
            Log.w(TAG, "the launcher does not take badges", e);
        }
    }
}
