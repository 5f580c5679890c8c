/*
 * Forwards each push token that the HMS push service delivers to PushDispatcher, tagged with the
 * channel name "huawei".
 */
package cn.renvodor.v6app.push;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

public class HuaweiPushReceiver extends PushReceiver {
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        PushDispatcher.dispatchToken(context,token,"huawei");
    }
}
