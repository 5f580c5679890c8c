package cn.renvodor.v6app.yfwebview;

import android.webkit.WebView;

/**
 * What a form button or a sheet's menu item does, given the web view it acts on.
 */
interface WebViewAction {
    void run(WebView webView);
}
