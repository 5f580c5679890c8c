package cn.renvodor.v6app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.renvodor.v6app.push.BadgeNumberReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithTheNinePluginsUnderTheHuaweiApplication() {
        Bridges bridges = new Bridges();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplicationWithHuawei);
        // The agent was initialised before the token request: the stand-in reports a missing
        // service, not a missing init.
        assertEquals("getToken() called with: resultCode = [1]",
                ShadowLog.getLogsForTag("MainApplicationWithHuaw").get(0).msg);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof BadgeNumberReceiver
                        && wrapper.intentFilter.hasAction("com.szmeizhi.erpApp.SET_BADGE_NUMBE")));
        for (String plugin : new String[]{"AndroidNotch", "ImagePicker", "QrCode", "RealPersonAuth", "YfAppPlatform",
                "YfFileOperator", "Geolocation", "YfPushNotifications", "YfWebView"}) {
            assertNotNull(plugin, bridges.activity.getBridge().getPlugin(plugin));
        }
        assertEquals("cn.renvodor.v6app.plugin.YfGeolocation",
                bridges.activity.getBridge().getPlugin("Geolocation").getInstance().getClass().getName());
        assertEquals("http://localhost", bridges.webView().getLastLoadedUrl());
        assertEquals("ACME", bridges.call("YfAppPlatform", "getAppBrand", null).getJSObject("data").getString("brand"));
    }
}
