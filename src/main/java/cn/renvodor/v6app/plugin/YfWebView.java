/*
 * Opens URLs in a separate YfWebViewActivity, reports back when it closes, and clears the app's
 * caches. open passes url, credential and baseUrl as extras, starts the activity for request code
 * 10010 and returns a new webViewId. handleOnActivityResult sends webViewClosed with that id and,
 * for 10010, fires any document event the activity returned. Only the latest id is kept, so it
 * names the view opened most recently.
 */
package cn.renvodor.v6app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import cn.renvodor.v6app.FileDeleter;
import cn.renvodor.v6app.yfwebview.YfWebViewActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.szmeizhi.erpApp.R;

import com.google.common.base.Strings;

import java.io.File;
import java.util.UUID;

@NativePlugin(requestCodes = {10010})
public class YfWebView extends Plugin {
    public static final String OPEN_URL = "url";
    public static final String BASE_URL = "baseUrl";
    public static final String CREDENTIAL = "credential";
    public static final String ACCESS_ID = "accessID";

    public static final String DOCUMENT_EVENT = "documentEvent";
    public static final String RETURN_DATA = "returnData";
    private static final String WEB_VIEW_ID = "webViewId";
    private static final String WEB_VIEW_CLOSE_EVENT = "webViewClosed";
    private String webViewId;

    private JSObject createResponseData() {
        JSObject response = new JSObject();
        response.put(YfWebView.WEB_VIEW_ID, webViewId);
        return response;
    }

    // Skips null, which getExternalCacheDir returns when external storage is not available.
    private void deleteCacheDir(File dirFile) {
        if (dirFile == null) {
            return;
        }

        FileDeleter.deleteRecursively(dirFile, false);
    }

    @PluginMethod
    public void clearCache(final PluginCall call) {
        final Activity activity = getActivity();
        File cacheDir = activity.getCacheDir();
        deleteCacheDir(cacheDir);
        File externalCacheDir = activity.getExternalCacheDir();
        deleteCacheDir(externalCacheDir);

        activity.runOnUiThread(() -> {
            WebView webView = activity.findViewById(R.id.webview);
            webView.clearCache(true);
            call.success();
        });

    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleOnActivityResult(requestCode, resultCode, intent);

        // The close event is sent for every activity result, whatever its request code.
        notifyListeners(WEB_VIEW_CLOSE_EVENT, createResponseData());
        switch (requestCode) {
            case 10010:
                if (intent == null) {
                    return;
                }
                String documentEvent = intent.getStringExtra(YfWebView.DOCUMENT_EVENT);
                // A null or empty event name is ignored.
                if (Strings.isNullOrEmpty(documentEvent)) {
                    return;
                }
                this.getBridge().triggerDocumentJSEvent(documentEvent);
                return;
        }

    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString(YfWebView.OPEN_URL);
        String credential = call.getString(YfWebView.CREDENTIAL);
        String baseUrl = call.getString(YfWebView.BASE_URL);
        Log.v("YfWebViewDebug", "url=" + url);

        Intent intent = new Intent(this.getContext(), YfWebViewActivity.class);
        intent.putExtra(OPEN_URL, url);
        intent.putExtra(CREDENTIAL, credential);
        intent.putExtra(BASE_URL, baseUrl);
        this.getActivity().startActivityForResult(intent, 10010);

        // Made after the activity starts, replacing the previous id, and returned in the response.
        webViewId = UUID.randomUUID().toString();
        call.success(createResponseData());
    }


}
