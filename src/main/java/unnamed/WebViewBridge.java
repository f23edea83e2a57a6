/*
 * Exposes a WebView, runs JavaScript source in it, and tears it down.
 */
package unnamed;

import android.webkit.WebView;

public interface WebViewBridge {

    void loadJavaScript(String script);

    WebView getWebView();

    void destroy();

}
