/*
 * Application subclass that keeps BaseApplication's setup and then registers MiPushClient push. It
 * registers only in the app's main process, because Application.onCreate runs again in each
 * process the app starts.
 */
package cn.renvodor.v6app;

import android.app.ActivityManager;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MainApplicationWithXiaomi extends BaseApplication {

    private void registerXiaomiPush() {
        if(isMainProcess()) {
            MiPushClient.registerPush(getBaseContext(), "XIAOMI_APP_ID", "XIAOMI_APP_KEY");
        }
    }

    /**
     * True when a running process has this process's pid and also the application's default
     * process name; other processes of the same app carry different names.
     */
    private boolean isMainProcess() {
        ActivityManager manager = getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == myPid && mainProcessName.equals(process.processName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerXiaomiPush();
    }
}
