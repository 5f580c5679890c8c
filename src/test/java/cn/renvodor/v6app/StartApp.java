/*
 * Starts the ERP server, builds the app's bridge through Bridges, and then does by hand what the
 * WebView would: it asks the bridge's local server for the root page, reads the page as UTF-8 and
 * prints the plugin names the page registers. Nothing is asserted, and all output goes to standard
 * out. The server is stopped in the finally block, so it ends even if building the bridge or
 * loading the page throws.
 */
package cn.renvodor.v6app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.google.common.io.ByteStreams;

import erpserver.ErpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's start: the app under Robolectric, the host, beside the ERP server stand-in. The
 * host's part is to start MainActivity and, as the WebView would, ask the bridge for the page.
 * Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ErpServer erpServer = new ErpServer();
        // start() returns the address that is printed.
        System.out.println("ERP server stand-in at " + erpServer.start());
        try {
            Bridge bridge = new Bridges().activity.getBridge();
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            // The WebView asks for the app's root with its trailing slash.
            String url = bridge.getWebView().getUrl() + "/";
            // The request goes through the local server's interception, the same path a WebView
            // load takes, so the page comes back with whatever the bridge adds to it.
            WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(new PageRequest(url));
            String page = new String(ByteStreams.toByteArray(response.getData()), StandardCharsets.UTF_8);
            System.out.println("Page loaded: " + url + " (" + response.getMimeType() + ", " + page.length() + " characters)");
            // Each match of p['Name'] = {} in the page adds one name: a page containing
            // p['QrCode'] = {} prints " QrCode".
            Matcher plugin = Pattern.compile("p\\['([A-Za-z]+)'\\] = \\{\\}").matcher(page);
            StringBuilder plugins = new StringBuilder();
            while (plugin.find()) {
                plugins.append(' ').append(plugin.group(1));
            }
            System.out.println("Plugins on the bridge:" + plugins);
        } finally {
            // Stopping in finally frees the server even when the page request or the parsing
            // fails.
            erpServer.stop();
        }
    }

    /** The request the WebView makes for the app's page. */
    private static class PageRequest implements WebResourceRequest {
        private final Uri url;

        PageRequest(String url) {
            this.url = Uri.parse(url);
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        /**
         * A main-frame GET with no redirect, no gesture and no headers, which matches the first
         * load of a page.
         */
        @Override
        public boolean isForMainFrame() {
            return true;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
