// Stand-in for Huawei push's PushReceiver (the real service is not served by any registry and is not
// rebuilt): turns the push service's broadcasts into onToken / onEvent calls.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_PUSH = "com.huawei.intent.action.PUSH";
    public static final String EXTRA_DEVICE_TOKEN = "device_token";
    public static final String EXTRA_EVENT = "event";

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    /**
     * Handles only token and event broadcasts; there is no onPushMsg or onPushState as in the real
     * receiver, so pass-through messages are dropped.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REGISTRATION.equals(action)) {
            String token = intent.getStringExtra(EXTRA_DEVICE_TOKEN);
            if (token != null) {
                onToken(context, token, intent.getExtras());
            }
        } else if (ACTION_PUSH.equals(action)) {
            String event = intent.getStringExtra(EXTRA_EVENT);
            if (event != null) {
                onEvent(context, Event.valueOf(event), intent.getExtras());
            }
        }
    }
}
