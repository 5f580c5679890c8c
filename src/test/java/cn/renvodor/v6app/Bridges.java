package cn.renvodor.v6app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts MainActivity and talks to its bridge as the web page does, through the
 * androidBridge interface, reading the answers from the scripts the bridge runs in the web view.
 */
public class Bridges {
    private static int lastCallbackId;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Bridges() {
        // FileProvider keeps its roots in a static cache, while each test has new folders.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // No browser on this host offers custom tabs, as on a device without one.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public RecordingWebView webView() {
        WebView webView = activity.getBridge().getWebView();
        return Shadow.extract(webView);
    }

    /**
     * Posts a plugin call; returns its callback id.
     */
    public String post(String pluginId, String methodName, JSObject options) {
        String callbackId = String.valueOf(++lastCallbackId);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options == null ? new JSObject() : options);
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /**
     * The next answer to the call, as window.Capacitor.fromNative gets it: {success, data|error}.
     */
    public JSObject answer(String callbackId) {
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        String[] found = new String[1];
        await(() -> {
            for (String script : webView().scripts()) {
                if (script.startsWith("window.Capacitor.fromNative(") && script.contains(marker)) {
                    found[0] = script;
                    return true;
                }
            }
            return false;
        });
        try {
            return new JSObject(found[0].substring("window.Capacitor.fromNative(".length(), found[0].length() - 1));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public JSObject call(String pluginId, String methodName, JSObject options) {
        return answer(post(pluginId, methodName, options));
    }

    /**
     * Runs the main looper until the condition holds; the plugins' own thread runs meanwhile.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
