/*
 * Wraps a WebView for the bridge base class and stores the wrapper in viewHolder, turning
 * JavaScript on first if it is off; a null view skips that step.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import bridge.WebViewHolder;

public final class WebViewBridge extends WebViewBridgeBase {
    @SuppressLint({"SetJavaScriptEnabled"})
    public WebViewBridge(WebView webView) {
        if (webView != null && !webView.getSettings().getJavaScriptEnabled()) {
            webView.getSettings().setJavaScriptEnabled(true);
        }
        super.viewHolder = new WebViewHolder(webView);
    }
}
