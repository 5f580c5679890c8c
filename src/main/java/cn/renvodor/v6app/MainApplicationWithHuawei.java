/*
 * Runs app startup on the HMS (Huawei Mobile Services) push platform: after the base setup it
 * starts the HMS agent, asks for a push token and only logs the result code, then registers a
 * receiver for badge-number broadcasts.
 */
package cn.renvodor.v6app;

import android.content.IntentFilter;
import android.util.Log;

import cn.renvodor.v6app.push.BadgeNumberReceiver;

import com.huawei.android.hms.agent.HMSAgent;

public class MainApplicationWithHuawei extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        HMSAgent.init(this);
        HMSAgent.Push.getToken(resultCode ->
                Log.d("MainApplicationWithHuaw", "getToken() called with: resultCode = [" + resultCode + "]"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.szmeizhi.erpApp.SET_BADGE_NUMBE");
        // The receiver is registered on the application context, and the code never unregisters
        // it.
        getApplicationContext().registerReceiver(new BadgeNumberReceiver(), intentFilter);
    }
}
