/*
 * Capacitor plugin that tells the web layer how far its content must stay below the top edge, in
 * density-independent units. Before Android P it reports the status bar height. From P on it uses
 * the display cutout's safe top inset, and falls back to the status bar height when the window
 * reports no cutout.
 */
package cn.renvodor.v6app.plugin;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class AndroidNotch extends Plugin {
    private static final String TAG = "AndroidNotch";

    /**
     * getRootWindowInsets needs API 23; it is only called on the P branch.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private WindowInsets getInsets() {
        View v = bridge.getWebView();
        return v.getRootWindowInsets();
    }

    private int getStatusBarHeight() {
        Resources resources = getActivity().getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return getActivity().getResources().getDimensionPixelSize(resId);
        }

        return 0;
    }

    @PluginMethod
    public void getInsetsTop(PluginCall call) {
        JSObject ret = new JSObject();
        float pxRatio = getActivity().getResources().getDisplayMetrics().density;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Dividing by density turns pixels into dp: a 72 px bar at density 3.0 gives 24.
            ret.put("insetsTop", getStatusBarHeight() / pxRatio);
        } else {
            DisplayCutout displayCutout = getInsets().getDisplayCutout();
            int safeInsetTop = displayCutout != null ? displayCutout.getSafeInsetTop() : getStatusBarHeight();
            ret.put("insetsTop", safeInsetTop / pxRatio);
        }

        call.success(ret);
    }
}
