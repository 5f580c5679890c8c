/*
 * Capacitor plugin whose getAppBrand answers with a fixed brand string, upper-cased, under the
 * brand key, and logs it at debug level.
 */
package cn.renvodor.v6app.plugin;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class YfAppPlatform extends Plugin {
    private static final String TAG = "YfAppPlatform";

    @PluginMethod
    public void getAppBrand(PluginCall call) {
        JSObject ret = new JSObject();
        String brand = "acme".toUpperCase();
        Log.d(TAG, "getAppBrand(): " + brand);

        ret.put("brand", brand);
        call.success(ret);
    }
}
