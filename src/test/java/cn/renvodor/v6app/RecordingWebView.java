/*
 * Records every script and callback passed to evaluateJavascript, after the default shadow has
 * handled it, so tests can read what the bridge sent and answer a script by hand.
 */
package cn.renvodor.v6app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every script a web view is asked to run, so a test reads the bridge's answers and events
 * in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Both lists grow under one lock, so index i in scripts and in callbacks always belongs to
        // the same call.
        synchronized (scripts) {
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    public List<String> scripts() {
        synchronized (scripts) {
            // Returns a copy taken under the lock, so a test can iterate it while more scripts are
            // recorded.
            return new ArrayList<>(scripts);
        }
    }
}
