package cn.renvodor.v6app;

import android.os.Bundle;

import cn.renvodor.v6app.plugin.AndroidNotch;
import cn.renvodor.v6app.plugin.ImagePicker;
import cn.renvodor.v6app.plugin.QrCode;
import cn.renvodor.v6app.plugin.RealPersonAuth;
import cn.renvodor.v6app.plugin.YfAppPlatform;
import cn.renvodor.v6app.plugin.YfFileOperator;
import cn.renvodor.v6app.plugin.YfGeolocation;
import cn.renvodor.v6app.plugin.YfPushNotifications;
import cn.renvodor.v6app.plugin.YfWebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher: Capacitor's bridge, with the app's native plugins registered beside Capacitor's
 * own.
 */
public class MainActivity extends BridgeActivity {
    private static final List<Class<? extends Plugin>> PLUGINS = Arrays.asList(
            AndroidNotch.class,
            ImagePicker.class,
            QrCode.class,
            RealPersonAuth.class,
            YfAppPlatform.class,
            YfFileOperator.class,
            YfGeolocation.class,
            YfPushNotifications.class,
            YfWebView.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState, PLUGINS);
    }
}
