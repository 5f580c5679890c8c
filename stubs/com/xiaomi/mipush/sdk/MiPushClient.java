// Stand-in for Xiaomi push's MiPushClient (the real service is not served by any registry and is not
// rebuilt): remembers the registration locally; no service is contacted.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {
    private MiPushClient() {
    }

    /**
     * No registration result ever reaches a receiver, unlike the real client.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        context.getSharedPreferences("mipush", Context.MODE_PRIVATE).edit()
                .putString("app_id", appId)
                .putString("app_key", appKey)
                .apply();
    }
}
